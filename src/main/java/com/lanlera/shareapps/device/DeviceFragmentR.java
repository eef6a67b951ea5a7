/*
 * Lets the user pick files or a whole folder through the system document pickers, gathers the
 * chosen content Uris in selectedUris and offers them for sharing. Pickers are launched with
 * request codes 101 for files and 102 for a folder tree, and onActivityResult branches on those
 * codes. Picked files are added directly, while a folder is walked by UriCollectTask behind a
 * modal progress dialog. After each change updateShareButton shows the share panel with a count,
 * and cancel empties the set and hides the panel.
 */
package com.lanlera.shareapps.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.ShareFragment;
import app.share.ThreadPoolTask;
import app.share.AppUtils;
import app.share.DebugLog;
import app.share.FileUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class DeviceFragmentR extends ShareFragment {

    /**
     * A HashSet, so a Uri picked twice, by file or by folder, counts once; its size drives the
     * share label and only cancel empties it.
     */
    public Set<Uri> selectedUris = new HashSet<>();

    @BindView(R.id.btnShare)
    protected Button btnShare;

    @BindView(R.id.btnCancel)
    protected Button btnCancel;

    @BindView(R.id.selectFilesBtn)
    protected Button selectFilesBtn;

    @BindView(R.id.selectFoldersBtn)
    protected Button selectFoldersBtn;

    @BindView(R.id.llShare)
    protected LinearLayout llShare;

    /**
     * Set in onCreate; the permission calls and DocumentFile lookups in later handlers depend on
     * it.
     */
    private Context context;

    // Walks the document tree and collects the uris of all non-hidden files
    public static ArrayList<Uri> collectFiles(DocumentFile root) {
        // Uses an explicit stack instead of recursion, so deep trees don't deepen the call stack.
        // The root itself is only listed, never added. Example: a root holding a.txt, .x and a
        // folder sub that contains b.txt yields [a.txt, b.txt].
        ArrayList<Uri> result = new ArrayList<>();
        Stack<DocumentFile> documentFiles = new Stack<>();
        documentFiles.push(root);
        while (!documentFiles.empty()) {
            DocumentFile documentFile = documentFiles.pop();
            DocumentFile[] files = documentFile.listFiles();
            // A null listFiles() result is skipped, so that entry adds nothing.
            if (files != null) {
                for (DocumentFile file : files) {
                    if (file.isFile()) {
                        String fileName = file.getName();
                        // Entries whose getName() value starts with "." are left out.
                        if (!fileName.startsWith(".")) result.add(file.getUri());
                    } else {
                        // Anything that is not a file is pushed and listed later, so the last
                        // subfolder listed is the first one visited.
                        documentFiles.push(file);
                    }
                }
            }
        }
        return result;
    }


    private int getSelectedCount() {
        return selectedUris.size();
    }

    private void onSelectFilesClick(View v) {
        openFilePicker();
    }

    private void onSelectFoldersClick(View v) {
        openFolderPicker();
    }

    private void openFilePicker() {
        // Any MIME type with multiple selection allowed; the result returns under code 101.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");

        // 创建选择器
        Intent chooser = Intent.createChooser(intent, getString(R.string.select_files));
        startActivityForResult(chooser, 101);
    }



    private void openFolderPicker() {
        try {
            // The result returns under code 102; a failure to launch is only printed.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
            intent.addFlags(flags);
            startActivityForResult(intent, 102);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the selection unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 101) {
                // 处理文件选择结果
                ClipData clipData = data.getClipData();
                if (clipData == null) {
                    Uri fileUri = data.getData();
                    selectedUris.add(fileUri);
                    DebugLog.logErrorWithTag("EasyShare", "fileUri = " + fileUri);

                } else {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri fileUri = clipData.getItemAt(i).getUri();
                        if (fileUri != null) selectedUris.add(fileUri);
                    }
                }

                updateShareButton();
            } else if (requestCode == 102) {
                // 处理文件夹选择结果
                try {
                    Uri uri = data.getData();
                    // Only the read bit from the returned flags is kept, and the grant is made
                    // persistable. If any step throws, the folder is not scanned.
                    int takeFlags = data.getFlags()
                            & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    context.grantUriPermission(context.getPackageName(), uri, takeFlags);
                    context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    if (uri != null) {
                        if (DocumentsContract.isTreeUri(uri)) {
                            DocumentFile parent = DocumentFile.fromTreeUri(context, uri);
                            // The walk can be long, so it runs in the task; the button refresh
                            // happens in the task's onPostExecute.
                            new UriCollectTask().executeOnThreadPool(parent);
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    @OnClick(R.id.btnCancel)
    public void onClickCancel() {
        // The whole selection is cleared, not just the panel, so the next pick starts from zero.
        selectedUris.clear();
        llShare.setVisibility(View.GONE);
    }

    @OnClick(R.id.btnShare)
    public void onClickShare() {
        if (selectedUris.size() > 0) {
            // The list follows the HashSet's iteration order, not the order of picking.
            ArrayList<Uri> uris = new ArrayList<>(selectedUris);
            int size = uris.size();
            // Stays generic unless exactly one item is shared. For one file the type comes from
            // its extension: photo.jpg gives image/jpeg, and an .apk's package-archive type is
            // sent as application/zip. An empty or unknown extension keeps the default.
            String mimeType = "application/octet-stream";
            if (size == 1) {
                Uri uri = uris.get(0);
                DocumentFile file = DocumentFile.fromSingleUri(context, uri);
                String extension = AppUtils.getEntryExtension(file);
                if (!TextUtils.isEmpty(extension)) {
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    String extensionMimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                    if (extensionMimeType != null) {
                        mimeType = extensionMimeType;
                        if (mimeType.equals("application/vnd.android.package-archive"))
                            mimeType = "application/zip";
                    }

                }
            }


            shareItems(uris, uris, mimeType);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Saved once here for onActivityResult and onClickShare.
        context = getContext();
        FileUtils.getStorageRoots(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_layout_30, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come first: it fills selectFilesBtn and selectFoldersBtn, which are then
        // wired by hand, while the share and cancel clicks are wired by the binding.
        ButterKnife.bind(this, view);
        selectFilesBtn.setOnClickListener(this::onSelectFilesClick);
        selectFoldersBtn.setOnClickListener(this::onSelectFoldersClick);
    }

    public void updateShareButton() {
        // With 3 selected, the label reads the share text followed by (3). With none, the panel is
        // hidden and the plain label restored.
        int count = getSelectedCount();
        if (count > 0) {
            llShare.setVisibility(View.VISIBLE);
            btnShare.setText(getString(R.string.share) + "(" + count + ")");
        } else {
            llShare.setVisibility(View.GONE);
            btnShare.setText(R.string.share);
        }
    }

    /**
     * Scans the folder tree passed as the first argument and merges its files into selectedUris. A
     * dialog the user can't cancel stays up until the scan ends.
     */
    private class UriCollectTask extends ThreadPoolTask<DocumentFile, Void, Void> {
        private ProgressDialog progressDialog;
        private DocumentFile currentEntry;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.waiting));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(DocumentFile... file) {
            // Only the first argument is used.
            currentEntry = file[0];
            ArrayList<Uri> files = collectFiles(currentEntry);
            if (files.size() > 0) {
                for (Uri f : files) {
                    if (!selectedUris.contains(f)) selectedUris.add(f);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The refreshed count covers earlier picks as well as this folder's files.
            progressDialog.dismiss();
            updateShareButton();
        }

    }
}
