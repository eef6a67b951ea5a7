/*
 * Lists APK archives found on storage and lets the user open, share or delete them one at a time
 * through a context menu, or delete a checked batch at once. A LoadApksTask scans the root folder
 * and then a ShareApks directory on external storage in the background. It streams each found
 * ApkInfo into the shared items list, then sorts the list by the stored sort order. ApkListAdapter
 * shows a view of that same list, filtered by searchQuery and recomputed on every
 * notifyDataSetChanged. Icons come from the memory cache, a weak-reference cache or an async load,
 * and the delete button caption tracks how many items are checked.
 */
package com.lanlera.shareapps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.documentfile.provider.DocumentFile;

import com.lanlera.shareapps.apps.InstallApksActivity;

import app.settings.AppSettings;

import model.FileItem;

import app.share.AppUtils;
import app.share.AppUtils.ApkInfo;
import app.share.AppUtils.ApkInfoCallback;
import app.share.ThreadPoolTask;
import app.share.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ApkActivityFragment extends BaseImageLoadingFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	/**
	 * Toggles the selected flag of the row's ApkInfo, using the position that getView stored as
	 * the checkbox tag, then refreshes the list and the delete button count. The tag is a position
	 * in the adapter's visible (filtered) list, so the lookup goes through adapter.getItem rather
	 * than items.
	 */
	View.OnClickListener checkBoxClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			boolean select = ((ApkInfo) adapter.getItem(pos)).selected;
			((ApkInfo) adapter.getItem(pos)).selected = !select;
			adapter.notifyDataSetChanged();
			updateDeleteButton();
		}
	};
	private Context context;
	/**
	 * Cleared in onDestroy; onLoadFinished checks it so a scan that finishes after that does not touch
	 * the views.
	 */
	private boolean active = false;
	/**
	 * Master list of scan results, which the adapter holds as allItems; scanning, sorting and
	 * deletions all change it in place, so the adapter must be notified after each change.
	 */
	private List<ApkInfo> items = new ArrayList<>();
	private ListView listView;
	private TextView emptyView;
	private Button deleteButton;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Stores the application context, which is later used for strings, toasts and AppUtils
		// calls.
		this.context = context.getApplicationContext();
		settings = AppSettings.getInstance(this.context);
	}

	public class ViewHolder {
		ImageView icon;

		TextView title;

		TextView detail;
		TextView version;
		TextView size;
		CheckBox checkBox;
	}

	/**
	 * Background scan whose callbacks pass each found ApkInfo through publishProgress,
	 * onProgressUpdate and addItem, so rows appear one by one while the scan runs.
	 */
	private class LoadApksTask extends ThreadPoolTask {

		private ProgressDialog progressDialog;
		/**
		 * Called by AppUtils.scanFolder for each APK it finds; it forwards the result as a
		 * one-element array, which addItem reads as values[0].
		 */
		private ApkInfoCallback progressListener = new ApkInfoCallback() {
			@Override
			public void onApkInfoLoaded(ApkInfo appInfo) {
				publishProgress(new ApkInfo[] { appInfo });
			}
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			emptyView.setVisibility(View.GONE);
			// Empties the list before a new scan so entries are not duplicated; the dialog cannot
			// be cancelled, so the user waits until onLoadFinished dismisses it.
			items.clear();
			adapter.notifyDataSetChanged();
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(requireActivity());
				progressDialog.setOwnerActivity(requireActivity());
				progressDialog.setMessage(context
						.getString(R.string.search_for_installed_apps));
				progressDialog.setCancelable(false);
			}
			progressDialog.show();
		}

		protected void onLoadFinished(Void v) {
			super.onPostExecute(v);
			// Returns early if the fragment is no longer active or its host is finishing; the
			// dialog is still dismissed then unless its activity is already destroyed.
			if (!active || requireActivity().isFinishing()) {
				if (!progressDialog.getOwnerActivity().isDestroyed()) {
					progressDialog.dismiss();
				}
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (items == null || items.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}

			// Items arrive in scan order, so the full list is sorted once here with the saved
			// order before the final refresh.
			FileItem.sort(items, settings.getApkSortType());
			adapter.notifyDataSetChanged();
		}

		/**
		 * Scans the passed folder first, then the ShareApks folder under external storage; an
		 * exception stops the remaining scan and is only logged, so items already found stay
		 * listed.
		 */
		protected Void scanFolders(DocumentFile... params) {
			try {
				AppUtils.loadApkInfos(params[0], context, progressListener);
				File dir = new File(Environment.getExternalStorageDirectory(),
						"ShareApks");
				AppUtils.loadApkInfos(DocumentFile.fromFile(dir), context,
						progressListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return scanFolders((DocumentFile[]) params);
		}

		protected void addItem(ApkInfo... values) {
			ApkInfo appInfo = values[0];

			items.add(appInfo);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoadFinished((Void) result);

		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			addItem((ApkInfo[]) values);
		}

	}

	/**
	 * Folder handed to the first scan; onCreateView sets it from FileUtils.getBackupDocument.
	 */
	public DocumentFile rootFolder;
	private AppSettings settings;

	/**
	 * Starts scanning for APK files in the given folder.
	 */
	public void scanApks(DocumentFile file) {
		LoadApksTask loader = new LoadApksTask();
		// The folder is wrapped in an array because doInBackground receives its arguments as
		// Object[] and scanFolders reads params[0].
		loader.executeOnThreadPool(new DocumentFile[] { file });
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Resolves the row through the ListView, so the position refers to the adapter's visible
		// list, not to items.
		ApkInfo appInfo = (ApkInfo) listView.getItemAtPosition(info.position);

		switch (item.getItemId()) {

		// Id 1 is the Open entry: a file ending in .apks goes to InstallApksActivity with the
		// file's uri as data and the title as the name extra, and any other file goes to
		// AppUtils.install.
		case 1:
			DocumentFile path = appInfo.file;
			if (path.getName().endsWith(".apks")) {
				Intent installIntent = new Intent(context, InstallApksActivity.class);
				installIntent.setData(path.getUri());
				installIntent.putExtra("name", appInfo.name);
				startActivity(installIntent);
			} else {
				AppUtils.installApk(context, path, null);
			}
			break;
		case 2:// delete apk

			final DocumentFile apkFile = appInfo.file;
			AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
			builder.setTitle(R.string.delete).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.delete_file_alert))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Only when delete() returns true is the toast shown and the entry removed;
							// otherwise the dialog closes with no change.
							boolean deleted = apkFile.delete();
							if (deleted) {
								Toast.makeText(context,
										R.string.file_delete_succss_res,
										Toast.LENGTH_SHORT).show();

								items.remove(appInfo);
								adapter.notifyDataSetChanged();
								updateDeleteButton();
							}
						}
					}).setNegativeButton(android.R.string.cancel, null);
			builder.create().show();

			break;

		// Id 3 is Share: it builds a FileProvider URI with the package name plus .fileprovider as
		// authority, and passes it to shareList along with the file's URI and a zip MIME type.
		case 3:

			DocumentFile sharedFile = appInfo.file;
			Uri fileUri = sharedFile.getUri();
			String mimeType = "application/zip";
			ArrayList<Uri> files = new ArrayList<Uri>();

			ArrayList<Uri> uris = new ArrayList<>();
			uris.add(FileProvider.getUriForFile(context, context.getPackageName()
					+ ".fileprovider", new File(AppUtils.getFilePath(sharedFile))));

			files.add(fileUri);
			shareList(uris, files, mimeType);

			break;

		default:
			break;
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Marks the fragment active; onCreateView sets this again when the view is created.
		active = true;
	}

	private SearchView searchView;
	/**
	 * Current filter text, set by onQueryTextChange; when it is null or empty, all items are shown.
	 */
	private String searchQuery;
	private ApkListAdapter adapter;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.main_activity_actions, menu);
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));

		// The search view can be null when the menu item has no action view, so the listeners are
		// attached only when it exists.
		if (searchView != null) {
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_main, container,
				false);
		emptyView = rootView.findViewById(R.id.empty_view);
		active = true;
		listView = rootView.findViewById(R.id.listView);
		// The adapter gets the same items list object, so every later change to items shows up
		// after notifyDataSetChanged.
		adapter = new ApkListAdapter(requireActivity(), items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setCacheColorHint(0);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		deleteButton = rootView.findViewById(R.id.btnDeleteApps);
		deleteButton.setOnClickListener(this);

		rootFolder = FileUtils.getBackupDocument();
		// A fresh scan starts each time the view is created.
		scanApks(rootFolder);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so that a scan still running skips its finishing UI updates.
		active = false;
	}

	/**
	 * Adapter holding two references: allItems is the shared list, and visibleItems is either that
	 * same list or a filtered copy of it.
	 */
	public class ApkListAdapter extends BaseAdapter {
		private List visibleItems;
		private List<ApkInfo> allItems;
		private LayoutInflater inflater;
		private Context context;

		public ApkListAdapter(Context context, List items) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.allItems = items;
			visibleItems = items;
		}

		/**
		 * Does a case-insensitive substring match of each title against searchQuery; for example,
		 * the query "cam" keeps the title "Camera" because "CAMERA" contains "CAM". With no query
		 * it returns the shared list itself, not a copy.
		 */
		private List filterItems() {
			if (TextUtils.isEmpty(searchQuery)) {
				return allItems;
			} else {
				List list = new ArrayList();

				for (ApkInfo it : allItems) {
					if (it.name.toString().toUpperCase()
							.contains(searchQuery.toUpperCase())) {
						list.add(it);
					}
				}
				return list;
			}
		}

		@Override
		public int getCount() {
			return visibleItems.size();
		}

		@Override
		public Object getItem(int position) {
			return visibleItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.apk_list_item_2, null);
				holder = new ViewHolder();

				holder.icon = convertView
						.findViewById(R.id.apkIcon);
				holder.title = convertView
						.findViewById(R.id.apkTitle);
				holder.version = convertView
						.findViewById(R.id.textVersion);
				holder.version.setVisibility(View.VISIBLE);
				holder.size = convertView.findViewById(R.id.textSize);
				holder.checkBox = convertView
						.findViewById(R.id.checkBox);
				holder.detail = convertView
						.findViewById(R.id.textDetail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows are recycled, so every text, the checkbox state and the listener are set on
			// each call; the checkbox tag carries the current position for checkBoxClickListener.
			convertView.setId(position);
			String path = AppUtils.getFilePath(((ApkInfo) visibleItems
					.get(position)).file);

			loadIconInto(path, holder.icon);
			// A null title shows empty text instead of leaving a recycled row's old title in
			// place.
			if (((ApkInfo) visibleItems.get(position)).name != null) {
				holder.title.setText(((ApkInfo) visibleItems.get(position)).name);
			} else {
				holder.title.setText("");
			}
			holder.detail.setText(((ApkInfo) visibleItems.get(position)).modifiedDate);
			holder.version
					.setText(((ApkInfo) visibleItems.get(position)).versionName);
			holder.size.setText(((ApkInfo) visibleItems.get(position)).sizeText);

			holder.checkBox.setTag(position);
			holder.checkBox
					.setChecked(((ApkInfo) visibleItems.get(position)).selected);
			holder.checkBox.setOnClickListener(checkBoxClickListener);

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// Filtering is redone on every notify, so code that changes items or searchQuery only
			// has to call this; the count and positions then follow the new filter.
			visibleItems = filterItems();

			super.notifyDataSetChanged();
		}

	}

	/**
	 * Counts checked entries across all items, including those hidden by the current filter.
	 */
	private int countSelected() {
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).selected) {
				count++;
			}
		}
		return count;
	}

	@Override
	public Drawable loadBitmap(String path) {

		// For .apks archives, the icon entry of the matching listed item's base.apk is passed to
		// AppUtils.loadApkIconWithEntry; for other paths it stays null.
		String iconEntry = null;
		if (path.endsWith(".apks")) {
			for (ApkInfo info : items) {
				if (path.equals(AppUtils.getFilePath(info.file))) {
					iconEntry = info.iconEntryPath;
					break;
				}
			}
		}
		return AppUtils.loadApkIconWithEntry(context, path,
				iconEntry);
	}

	private void updateDeleteButton() {
		int total = countSelected();
		if (total > 0) {
			String txt = getString(R.string.delete);
			// For example, three checked items give the delete string followed by (3).
			String caption = txt + "(" + total + ")";
			deleteButton.setText(caption);
			deleteButton.setEnabled(true);
		} else {

			deleteButton.setEnabled(false);
			deleteButton.setText(R.string.delete);
		}
	}

	private void loadIconInto(String path, ImageView view) {
		// Tries the memory cache first, then a weak reference in removedBitmaps if its bitmap is
		// still present and not recycled, and only then starts loadImage.
		if (memoryCache.get(path) != null) {
			view.setImageBitmap(((Bitmap) memoryCache.get(path)));
		} else if (removedBitmaps.containsKey(path)
				&& ((WeakReference) removedBitmaps.get(path)).get() != null
				&& !((Bitmap) ((WeakReference) removedBitmaps.get(path)).get()).isRecycled()) {
			view.setImageBitmap((Bitmap) ((WeakReference) removedBitmaps.get(path)).get());
		} else {
			loadImage(path, view);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String newText) {
		// Returns false and ignores the text; filtering happens only in onQueryTextChange.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Stores the query and re-runs the adapter filter through notifyDataSetChanged.
		searchQuery = query;
		adapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the delete button so its caption matches the current checked count.
		updateDeleteButton();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int id = item.getItemId();

		 // The sort dialog preselects the saved order; picking one sorts items, refreshes the list
		 // and saves the choice.
		 if (id == R.id.menu_sort) {

				new AlertDialog.Builder(requireActivity())
						.setTitle(R.string.sort_order)
						.setSingleChoiceItems(R.array.sort_entries,
								settings.getApkSortType(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int item) {
										FileItem.sort(items, item);
										adapter.notifyDataSetChanged();
										dialog.dismiss();
										settings.setApkSortType(item);
									}
								}).show();

			}else if(id == android.R.id.home){
				requireActivity().finish();
			}

		return true;
	}

	/**
	 * Builds the context menu header from the row's icon and title, then adds Open (1), Share (3)
	 * and Delete (2); onContextItemSelected switches on these ids.
	 */
	private final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			View headerView = LayoutInflater.from(requireActivity()).inflate(
					R.layout.ctx_list_item, null, false);

			ImageView imageView = headerView
					.findViewById(R.id.imageView);
			ApkInfo apkInfo = (ApkInfo) listView
					.getItemAtPosition(info.position);
			String path = AppUtils.getFilePath(apkInfo.file);
			loadIconInto(path, imageView);
			TextView textTitle = headerView
					.findViewById(R.id.textTitle);
			textTitle.setText(apkInfo.name);
			menu.setHeaderView(headerView);
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.open);
			menu.add(Menu.NONE, 3, Menu.NONE, R.string.action_share);
			menu.add(Menu.NONE, 2, Menu.NONE, R.string.delete);
		}
	};

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnDeleteApps) {
			AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
			builder.setTitle(R.string.delete).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.delete_file_alert))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Gathers entries that are checked and whose file delete() returns true,
							// then removes them in a second loop so items is not changed while
							// being indexed. Because of the short-circuit, delete() is called only for
							// checked entries, and those where it returns false stay listed and
							// checked.
							List<ApkInfo> deleteList = new ArrayList<>();
							for (int i = 0; i < items.size(); i++) {
								if (items.get(i).selected
										&& items.get(i).file.delete()) {
									ApkInfo info = items.get(i);
									deleteList.add(info);
								}

							}
							for (int i = 0; i < deleteList.size(); i++) {
								items.remove(deleteList.get(i));
							}

							adapter.notifyDataSetChanged();

							updateDeleteButton();
						}
					}).setNegativeButton(android.R.string.cancel, null);
			builder.create().show();

		}
	}

	@Override
	public void onItemClick(AdapterView parent, final View view, int position,
			long id) {
		// A plain tap opens the same context menu as a long press.
		view.showContextMenu();

	}
}
