/*
 * Documents tab of the main screen before Android 13: lists the PDF, Word, Excel, PowerPoint and text
 * files that the media store knows, lets the user check several and shares the checked ones.
 */
package documents;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.ShareFragment;

import java.util.ArrayList;

public class DocumentsFragment extends ShareFragment {
    /**
     * The count of these types sets how many "?" placeholders loadDocuments writes, and the array
     * itself is passed as the matching selection arguments.
     */
    static final String[] MIME_TYPES = {"application/pdf", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation", "text/plain"};

    /**
     * names and uris are parallel lists: index i is both row i of the list and the content URI of
     * that document.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<Uri> uris = new ArrayList<>();
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // A height of 0 with weight 1 lets the list take all the space the share button leaves.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button share = new Button(getContext());
        share.setText(R.string.share);
        share.setOnClickListener(v -> shareItems(checkedUris(), null, "*/*"));
        root.addView(share);
        loadDocuments();
        return root;
    }

    private void loadDocuments() {
        // Both lists are cleared before a reload so that they stay parallel and rows are not
        // duplicated.
        names.clear();
        uris.clear();
        // Builds "mime_type IN (?" and one ",?" for each further type; the ")" is appended in the
        // query call, so eight types give eight placeholders.
        StringBuilder selection = new StringBuilder(MediaStore.Files.FileColumns.MIME_TYPE + " IN (?");
        for (int i = 1; i < MIME_TYPES.length; i++) {
            selection.append(",?");
        }
        Uri table = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = requireContext().getContentResolver().query(table,
                new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME},
                selection.append(')').toString(), MIME_TYPES, MediaStore.Files.FileColumns.DISPLAY_NAME)) {
            // A null cursor leaves the list empty instead of failing.
            while (cursor != null && cursor.moveToNext()) {
                // The content URI is the files table URI with the row's _ID appended.
                uris.add(Uri.withAppendedPath(table, String.valueOf(cursor.getLong(0))));
                names.add(cursor.getString(1));
            }
        }
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, names));
    }

    private ArrayList<Uri> checkedUris() {
        ArrayList<Uri> checked = new ArrayList<>();
        // Positions are checked against the indices of uris; a position the array does not hold
        // reads as false, so only the checked rows are shared.
        SparseBooleanArray positions = list.getCheckedItemPositions();
        for (int i = 0; i < uris.size(); i++) {
            if (positions.get(i)) {
                checked.add(uris.get(i));
            }
        }
        return checked;
    }
}
