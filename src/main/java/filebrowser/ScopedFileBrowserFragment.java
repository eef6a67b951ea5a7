/*
 * The file browser tab from Android 11 (R), where scoped storage hides other apps' files from
 * plain File listing: the user grants a folder through the system folder picker, and the tab lists
 * it through DocumentFile. Folders open on tap and are kept on a stack; files toggle their check
 * mark, and the checked documents' content URIs go to shareList.
 */
package filebrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;

import com.lanlera.shareapps.BaseShareFragment;
import com.lanlera.shareapps.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import app.share.AppUtils;

public class ScopedFileBrowserFragment extends BaseShareFragment {

    /** Folders opened so far, the granted folder first; the top one is listed. */
    private final Stack<DocumentFile> folders = new Stack<>();
    private final List<DocumentFile> files = new ArrayList<>();
    /** Checked documents, kept across folders. */
    private final Set<Uri> selected = new LinkedHashSet<>();
    private ItemAdapter adapter;
    private TextView emptyView;
    private LinearLayout actionBar;
    private Button shareButton;

    private final ActivityResultLauncher<Uri> folderPicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), this::onFolderPicked);

    private void onFolderPicked(Uri treeUri) {
        // A cancelled picker returns null and leaves the current listing.
        if (treeUri == null) {
            return;
        }
        try {
            requireContext().getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        folders.clear();
        selected.clear();
        folders.push(DocumentFile.fromTreeUri(requireContext(), treeUri));
        showFolder();
    }

    /** Lists the top folder: subfolders first, then files, each by name. */
    private void showFolder() {
        files.clear();
        if (!folders.isEmpty()) {
            List<DocumentFile> children = new ArrayList<>(Arrays.asList(folders.peek().listFiles()));
            Collections.sort(children, (a, b) -> {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
            });
            files.addAll(children);
        }
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        updateActionBar();
    }

    private void updateActionBar() {
        if (selected.size() > 0) {
            actionBar.setVisibility(View.VISIBLE);
            shareButton.setText(getString(R.string.share) + "(" + selected.size() + ")");
        } else {
            actionBar.setVisibility(View.GONE);
            shareButton.setText(R.string.share);
        }
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DocumentFile file = files.get(position);
        if (file.isDirectory()) {
            folders.push(file);
            showFolder();
        } else {
            if (!selected.remove(file.getUri())) {
                selected.add(file.getUri());
            }
            adapter.notifyDataSetChanged();
            updateActionBar();
        }
    }

    /**
     * One checked document keeps its own type; several are sent as application/octet-stream,
     * as the direct file browser does.
     */
    private void shareSelected() {
        if (selected.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>(selected);
        String type = "application/octet-stream";
        if (uris.size() == 1) {
            String single = requireContext().getContentResolver().getType(uris.get(0));
            if (single != null) {
                type = single;
            }
        }
        shareList(uris, uris, type);
    }

    private void clearSelection() {
        selected.clear();
        adapter.notifyDataSetChanged();
        updateActionBar();
    }

    /** Back first clears the check marks, then goes up one folder. */
    @Override
    public boolean canShare() {
        if (!selected.isEmpty()) {
            clearSelection();
            return true;
        }
        if (folders.size() > 1) {
            folders.pop();
            showFolder();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scoped_browser, container, false);
        root.findViewById(R.id.pick_folder).setOnClickListener(v -> folderPicker.launch(null));
        emptyView = root.findViewById(R.id.empty_txt);
        actionBar = root.findViewById(R.id.action_bar);
        shareButton = root.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(v -> shareSelected());
        root.findViewById(R.id.clearButton).setOnClickListener(v -> clearSelection());
        ListView list = root.findViewById(R.id.list);
        adapter = new ItemAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this::onItemClick);
        showFolder();
        return root;
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.browser_listview_item, parent, false);
            }
            DocumentFile file = files.get(position);
            ((TextView) view.findViewById(R.id.file_name)).setText(file.getName());
            TextView size = view.findViewById(R.id.size);
            CheckBox checkBox = view.findViewById(R.id.checkbox);
            ImageView icon = view.findViewById(R.id.icon);
            // The row handles the tap, so the check box only shows the state.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            if (file.isDirectory()) {
                icon.setImageResource(R.drawable.f099_folder_closed);
                size.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
            } else {
                icon.setImageResource(R.drawable.file_generic);
                size.setVisibility(View.VISIBLE);
                size.setText(AppUtils.formatFileSize(file.length()));
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(selected.contains(file.getUri()));
            }
            return view;
        }
    }
}
