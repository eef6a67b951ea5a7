/*
 * Lists installed apps in a searchable, sortable list and exports chosen ones as APK files or
 * split-package archives into the backup directory, optionally sharing them. onCreateView builds
 * ItemAdapter over the shared apps list, starts LoadAppsTask, which clears that list and then adds
 * one InstalledAppInfo per scanned package, and registers PackageChangeReceiver to add or remove
 * entries as packages change. ItemAdapter shows a query-filtered view of the same list, rebuilt
 * only inside its notifyDataSetChanged, so every change to apps or to the query is followed by
 * that call. Checked flags live on the InstalledAppInfo objects and drive the action bar through
 * refreshSelectionUi, while ZipShareTask turns a chosen list into FileProvider uris.
 */
package app.sharelist;

import model.FileItem;

import app.settings.AppSettings;

import app.share.AppUtils;
import app.share.AppUtils.InstalledAppInfo;
import app.share.FileUtils;
import app.share.ThreadPoolTask;

import com.lanlera.shareapps.ImageLoadingFragment;
import com.lanlera.shareapps.R;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ShareAppsFragment extends ImageLoadingFragment
		implements OnItemClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	private ListView listView;

	private Context context;

	protected Button shareButton;

	protected Button cancelButton;

	protected LinearLayout actionLayout;

	private AppSettings settings;

	private ItemAdapter adapter;

	private PackageManager packageManager;

	private PackageChangeReceiver receiver;

	/**
	 * Current search text from the SearchView; null or empty makes ItemAdapter show every app.
	 */
	private String query;

	/**
	 * Options menu kept from onCreateOptionsMenu so clearSelection can reset the check-all item;
	 * it stays null until the menu is created.
	 */
	private Menu menu;

	private SearchView searchView;

	/**
	 * True between onCreate and onDestroy; task callbacks check it before touching the list, the
	 * adapter or the progress dialog.
	 */
	private boolean created = false;

	/**
	 * Master list of InstalledAppInfo, shared by the adapter as allItems, the load task, the
	 * package receiver and the selection helpers.
	 */
	private List apps = new ArrayList();

	/**
	 * False while LoadAppsTask runs; getView starts icon loads only once the scan has finished.
	 */
	private boolean loaded = false;

	/**
	 * Builds the per-app context menu with an icon-and-label header; item ids 1 to 5 must match
	 * the switch in onContextItemSelected, and positions outside the adapter range get no menu.
	 */
	private final OnCreateContextMenuListener contextMenuListener = new OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			int pos = info.position;
			if (pos >= 0 && pos < adapter.getCount()) {
				// getItemAtPosition goes through the adapter's filtered items, so the position
				// maps to the visible row rather than to an index in apps.
				InstalledAppInfo appInfo = (InstalledAppInfo) listView.getItemAtPosition(info.position);
				View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_context_header, null, false);
				ImageView iconImage = headerView.findViewById(R.id.icon);
				loadImageSerial(appInfo.packageName, iconImage);
				TextView titleText = headerView.findViewById(R.id.title);
				String title = appInfo.name;
				if (title != null) {
					titleText.setText(title);
				}
				menu.setHeaderView(headerView);
				menu.add(0, 1, 0, R.string.item_menu_share_as_apks);
				menu.add(0, 5, 0, R.string.item_menu_share_package);
				menu.add(0, 2, 0, R.string.context_menu_uninstall);
				menu.add(0, 3, 0, R.string.context_menu_uninstall_system_app);
				menu.add(0, 4, 0, R.string.menu_app_details);
			}
		}
	};

	/**
	 * Static accessors that expose private state to the nested adapter, receiver and task classes,
	 * which call them with ShareAppsFragment.this.
	 */
	static ListView getListView(ShareAppsFragment fragment) {
		return fragment.listView;
	}

	static ItemAdapter getAdapter(ShareAppsFragment fragment) {
		return fragment.adapter;
	}

	static Context getContext(ShareAppsFragment fragment) {
		return fragment.context;
	}

	static List getApps(ShareAppsFragment fragment) {
		return fragment.apps;
	}

	static PackageManager getPackageManager(ShareAppsFragment fragment) {
		return fragment.packageManager;
	}

	static AppSettings getSettings(ShareAppsFragment fragment) {
		return fragment.settings;
	}

	static boolean isCreated(ShareAppsFragment fragment) {
		return fragment.created;
	}

	static boolean isLoaded(ShareAppsFragment fragment) {
		return fragment.loaded;
	}

	static String getQuery(ShareAppsFragment fragment) {
		return fragment.query;
	}

	static void setLoaded(ShareAppsFragment fragment, boolean value) {
		fragment.loaded = value;
	}

	static void refreshSelectionUi(ShareAppsFragment fragment) {
		fragment.refreshSelectionUi();
	}

	/**
	 * Writes one app's package into parent and returns the written file, or null when the file
	 * could not be created, is not writable or the copy fails. Slashes in label and version become
	 * spaces so the name stays one path segment, for example label "A/B" and version "1.0" give "A
	 * B_1.0.apk". versionName must be non-null, which buildZip ensures.
	 */
	public static DocumentFile exportApk(Context context, DocumentFile parent, InstalledAppInfo appInfo) {
		// Apps with split APKs are packed into one .apks archive
		String name;
		if (appInfo.entries != null) {
			name = appInfo.name.replaceAll("/", " ") + "_" + appInfo.versionName.replaceAll("/", " ") + ".apks";
		} else {
			name = appInfo.name.replaceAll("/", " ") + "_" + appInfo.versionName.replaceAll("/", " ") + ".apk";
		}
		// A file of the same name is deleted first so the export does not sit beside an older
		// copy.
		DocumentFile old = parent.findFile(name);
		if (old != null) {
			old.delete();
		}
		DocumentFile target;
		if (appInfo.entries != null) {
			target = parent.createFile("application/apks", name);
		} else {
			// For single APKs every ".apk" substring is removed from the name handed to
			// createFile, with the package-archive MIME type supplied separately; the .apks branch
			// passes its full name.
			target = parent.createFile("application/vnd.android.package-archive", name.replace(".apk", ""));
		}
		boolean result = false;
		if (target != null && target.canWrite()) {
			List entries = appInfo.entries;
			if (entries != null) {
				// Split apps: the base path and split paths in entries are packed together into
				// one zip written to target.
				result = AppUtils.packSplitsIntoZip(context, entries, target);
			} else {
				// Single APK: the file at sourceDir is copied through a file uri into target.
				result = AppUtils.copyUriToFile(context, Uri.fromFile(new File(appInfo.sourceDir)), target);
			}
		}
		if (result) {
			return target;
		}
		return null;
	}

	/**
	 * Counts over the master list, not the filtered one, so checked apps hidden by the search
	 * still count.
	 */
	private int countSelected() {
		int n = 0;
		for (int i = 0; i < apps.size(); i++) {
			if (((InstalledAppInfo) apps.get(i)).checked) {
				n++;
			}
		}
		return n;
	}

	private void onShareClick(View v) {
		shareSelected();
	}

	private void onCancelClick(View v) {
		clearSelection();
	}

	/**
	 * Listens for package add, replace and remove broadcasts; these carry a package: data uri, so
	 * the filter needs the package scheme to match them. The receiver is unregistered in
	 * onDestroyView.
	 */
	private void registerPackageReceiver() {
		receiver = new PackageChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		getActivity().registerReceiver(receiver, filter);
	}

	private void setAllChecked(boolean checked) {
		if (checked) {
			for (int i = 0; i < apps.size(); i++) {
				((InstalledAppInfo) apps.get(i)).checked = true;
			}
		} else {
			for (int i = 0; i < apps.size(); i++) {
				((InstalledAppInfo) apps.get(i)).checked = false;
			}
		}
	}

	/**
	 * Shares a text built from a string resource with the package name filled in, through a
	 * chooser.
	 */
	private void shareText(String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text, packageName));
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
	}

	/**
	 * Shows or hides the action bar from the checked count; with 3 apps checked the bar is visible
	 * and the button reads the share string followed by "(3)".
	 */
	private void refreshSelectionUi() {
		int count = countSelected();
		if (count > 0) {
			actionLayout.setVisibility(View.VISIBLE);
			shareButton.setText(getString(R.string.share) + "(" + count + ")");
		} else {
			actionLayout.setVisibility(View.GONE);
			shareButton.setText(R.string.share);
		}
	}

	/**
	 * Each call starts a fresh scan, and the task's onPreExecute empties apps before results
	 * arrive.
	 */
	public void startLoading() {
		new LoadAppsTask().executeOnThreadPool();
	}

	/**
	 * Unchecks every app in the master list, hides the action bar and resets the check-all menu
	 * item to its unchecked state and icon when the menu exists.
	 */
	public void clearSelection() {
		setAllChecked(false);
		adapter.notifyDataSetChanged();
		actionLayout.setVisibility(View.GONE);
		if (menu != null && menu.findItem(R.id.action_check_all) != null) {
			menu.findItem(R.id.action_check_all).setChecked(false);
			menu.findItem(R.id.action_check_all).setIcon(R.drawable.ic_select_toggle_normal);
		}
	}

	/**
	 * Does nothing with no selection; otherwise the checked apps are copied into a separate list
	 * that the task exports and shares.
	 */
	public void shareSelected() {
		if (countSelected() >= 1) {
			ArrayList selected = new ArrayList();
			for (int i = 0; i < apps.size(); i++) {
				if (((InstalledAppInfo) apps.get(i)).checked) {
					selected.add(apps.get(i));
				}
			}
			new ZipShareTask(true).executeOnThreadPool(selected);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Storing the query and then notifying rebuilds the filtered items; returning false leaves
		// the SearchView's default handling in place.
		query = newText;
		adapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Returns true after clearing a visible selection and false when the action bar was hidden or
	 * not yet created, so the caller can tell whether the request was handled here.
	 */
	@Override
	public boolean canShare() {
		if (actionLayout != null && actionLayout.getVisibility() == View.VISIBLE) {
			clearSelection();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Context is kept for the tasks and adapter; settings supplies the sort type and the
		// show-system-apps option.
		this.context = context;
		settings = AppSettings.getInstance(context);
	}

	/**
	 * Maps menu ids: 1 exports and shares, 2 exports and only shows a toast, 3 starts
	 * ACTION_DELETE for the package, 4 opens app details and 5 shares the package name as text. It
	 * returns true in every case, including out-of-range positions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo contextMenuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		int pos = contextMenuInfo.position;
		if (pos >= 0 && pos < adapter.getCount()) {
			InstalledAppInfo appInfo = (InstalledAppInfo) listView.getItemAtPosition(contextMenuInfo.position);
			List selectedItems = new ArrayList();
			selectedItems.add(appInfo);
			switch (item.getItemId()) {
			case 1: {
				new ZipShareTask(true).executeOnThreadPool(selectedItems);
				break;
			}
			case 2: {
				new ZipShareTask(false).executeOnThreadPool(selectedItems);
				break;
			}
			case 3: {
				Uri packageUri = Uri.parse("package:" + appInfo.packageName);
				Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
				startActivity(intent);
				break;
			}
			case 4: {
				// Tries the standard app details settings screen first; if starting it throws, it
				// falls back to an explicit settings component with the package in the "pkg"
				// extra, and failures of both are only logged.
				try {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + appInfo.packageName));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						String APP_PKG_NAME = "pkg";
						String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
						String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME));
						intent.putExtra(APP_PKG_NAME, appInfo.packageName);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						startActivity(intent);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				break;
			}
			case 5: {
				shareText(appInfo.packageName);
				break;
			}
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu to be called; packageManager set here is used by
		// loadDrawable and by the scan started from onCreateView.
		setHasOptionsMenu(true);
		created = true;
		packageManager = getActivity().getPackageManager();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first means the menu holds only the items inflated from this fragment's
		// resource.
		menu.clear();
		inflater.inflate(R.menu.menu_share_list, menu);
		this.menu = menu;
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		if (searchView != null) {
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_share_list, parent, false);
		shareButton = rootView.findViewById(R.id.ok);
		shareButton.setOnClickListener(v -> onShareClick(v));
		cancelButton = rootView.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(v -> onCancelClick(v));
		actionLayout = rootView.findViewById(R.id.action_layout);
		listView = rootView.findViewById(R.id.list);
		// The adapter wraps apps itself, so items added to apps show up after the next
		// notifyDataSetChanged.
		adapter = new ItemAdapter(getActivity(), apps);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		// The adapter is set before the scan starts because the task's progress and completion
		// callbacks call adapter.notifyDataSetChanged.
		startLoading();
		registerPackageReceiver();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		created = false;
		// The adapter is dropped here; task callbacks that run later are skipped by the created
		// check.
		adapter = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView, so each created view registers and
		// unregisters one receiver.
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Tapping a row opens its context menu; selection happens only through the row's checkbox
		// or check-all.
		view.showContextMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// The item's current state is read before flipping it: from unchecked, every app in the
		// master list is checked and the select-all icon is shown; from checked, all are cleared.
		case R.id.action_check_all: {
			boolean checked = item.isChecked();
			setAllChecked(!checked);
			item.setChecked(!checked);
			if (checked) {
				item.setIcon(R.drawable.ic_select_toggle_normal);
			} else {
				item.setIcon(R.drawable.ic_select_toggle_all);
			}
			refreshSelectionUi();
			adapter.notifyDataSetChanged();
			break;
		}
		case R.id.action_order: {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The dialog preselects the stored sort type; a choice re-sorts the master list in
			// place, refreshes the view and saves the choice for later scans and broadcasts.
			builder.setTitle(R.string.action_order).setSingleChoiceItems(R.array.file_order_names,
					settings.getAppSortType(), (dialog, which) -> {
						FileItem.sort(apps, which);
						adapter.notifyDataSetChanged();
						dialog.dismiss();
						settings.setAppSortType(which);
					});
			builder.show();
			break;
		}
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Icon source for the image loader, keyed by package name. A bitmap whose rowBytes times
	 * height exceeds 147456 bytes is scaled to 192 by 192 without filtering; if the fragment is
	 * not added, the original drawable is returned instead. Unknown packages and out-of-memory
	 * errors yield null.
	 */
	@Override
	public Drawable loadDrawable(String pkg) {
		try {
			Drawable drawable = packageManager.getApplicationIcon(pkg);
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap.getRowBytes() * bitmap.getHeight() > 147456) {
					bitmap = Bitmap.createScaledBitmap(bitmap, 192, 192, false);
					if (isAdded()) {
						return new BitmapDrawable(getResources(), bitmap);
					}
				}
			}
			return drawable;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError ooe) {
		}
		return null;
	}

	/**
	 * Presents the master list: allItems is the list passed in, and items is either that same list
	 * or a filtered copy rebuilt on each notifyDataSetChanged. Positions refer to items, so row
	 * lookups go through getItem rather than apps.
	 */
	public class ItemAdapter extends BaseAdapter {

		private Context context;

		private LayoutInflater inflater;

		private List items;

		private List allItems;

		public ItemAdapter(Context context, List items) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.allItems = items;
			this.items = items;
		}

		/**
		 * Case-insensitive substring match on the app label, for example query "map" keeps "Maps";
		 * a null or empty query returns allItems itself instead of a copy.
		 */
		private List filterItems() {
			if (TextUtils.isEmpty(query)) {
				return allItems;
			}
			List ret = new ArrayList();
			Iterator iter = allItems.iterator();
			while (iter.hasNext()) {
				InstalledAppInfo fi = (InstalledAppInfo) iter.next();
				if (fi.name.toUpperCase().contains(query.toUpperCase())) {
					ret.add(fi);
				}
			}
			return ret;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the ViewHolder stored in the view's tag. The icon comes from memoryCache, then
		 * from a still-present, unrecycled bitmap in recycledBitmaps, and otherwise is loaded
		 * serially, but only after the scan has finished.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.item_share_apps, null);
				holder = new ViewHolder();
				holder.icon = view.findViewById(R.id.icon);
				holder.title = view.findViewById(R.id.title);
				holder.size = view.findViewById(R.id.size);
				holder.version = view.findViewById(R.id.version);
				holder.checkBox = view.findViewById(R.id.select_checkbox);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			view.setId(position);
			String packageName = ((InstalledAppInfo) items.get(position)).packageName;
			if (memoryCache.get(packageName) != null) {
				Bitmap bitmap = memoryCache.get(packageName);
				holder.icon.setImageBitmap(bitmap);
			} else if (recycledBitmaps.containsKey(packageName) && recycledBitmaps.get(packageName).get() != null && !recycledBitmaps.get(packageName).get().isRecycled()) {
				Bitmap bitmap = recycledBitmaps.get(packageName).get();
				holder.icon.setImageBitmap(bitmap);
			} else {
				if (isLoaded(ShareAppsFragment.this)) {
					loadImageSerial(((InstalledAppInfo) items.get(position)).packageName, holder.icon);
				}
			}
			if (((InstalledAppInfo) items.get(position)).name != null) {
				holder.title.setText(((InstalledAppInfo) items.get(position)).name);
			}
			// System apps and user apps get different title colours from resources.
			if (((InstalledAppInfo) items.get(position)).system) {
				holder.title.setTextColor(getResources().getColor(R.color.color_system));
			} else {
				holder.title.setTextColor(getResources().getColor(R.color.color_user));
			}
			if (((InstalledAppInfo) items.get(position)).versionName != null) {
				holder.version.setText(((InstalledAppInfo) items.get(position)).versionName);
			}
			if (((InstalledAppInfo) items.get(position)).sizeText != null) {
				holder.size.setText(((InstalledAppInfo) items.get(position)).sizeText);
			}
			// The row position is stored as the checkbox tag so the click handler finds its item
			// in the filtered list, flips its flag, then refreshes the list and the action bar.
			holder.checkBox.setTag(Integer.valueOf(position));
			holder.checkBox.setChecked(((InstalledAppInfo) items.get(position)).checked);
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = ((Integer) v.getTag()).intValue();
					((InstalledAppInfo) adapter.getItem(index)).checked = !((InstalledAppInfo) adapter.getItem(index)).checked;
					adapter.notifyDataSetChanged();
					refreshSelectionUi();
				}
			});
			return view;
		}

		/**
		 * Recomputes items from allItems and the current query before notifying, so any change to
		 * apps or query becomes visible only through this call.
		 */
		@Override
		public void notifyDataSetChanged() {
			items = filterItems();
			super.notifyDataSetChanged();
		}
	}

	public class ViewHolder {
		ImageView icon;
		TextView title;
		TextView version;
		TextView size;
		CheckBox checkBox;
	}

	/**
	 * Keeps apps in step with installs and removals: an added package is looked up, appended and
	 * the list re-sorted; a removed one is deleted at its first match by package name. A replace
	 * broadcast only refreshes the view.
	 */
	public class PackageChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The package name is the scheme-specific part of the broadcast's package: uri; an
			// empty one is ignored.
			String pkg = intent.getData().getSchemeSpecificPart();
			if (TextUtils.isEmpty(pkg)) {
				return;
			}
			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
				InstalledAppInfo info = AppUtils.getInstalledAppInfo(context, pkg);
				if (info != null) {
					apps.add(info);
					FileItem.sort(apps, settings.getAppSortType());
				}
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				if (apps != null) {
					for (int i = 0; i < apps.size(); i++) {
						if (pkg.equals(((InstalledAppInfo) apps.get(i)).packageName)) {
							apps.remove(i);
							break;
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * onPreExecute resets the list and loaded flag, the background scan publishes each qualifying
	 * app, onProgressUpdate appends it, and onPostExecute sorts the finished list.
	 */
	private class LoadAppsTask extends ThreadPoolTask<Void, InstalledAppInfo, Void> {

		private SimpleDateFormat dateFormat;

		protected Void scanInstalledApps(Void... params) {
			try {
				List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
				for (PackageInfo packageInfo : packageInfos) {
					// Skip core uids; system apps only when enabled and launchable
					if (packageInfo.applicationInfo.uid < 10000 || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (!settings.isShowSystemApp() || packageManager.getLaunchIntentForPackage(packageInfo.packageName) == null)) {
						continue;
					}
					InstalledAppInfo app = new InstalledAppInfo();
					app.name = packageInfo.applicationInfo.loadLabel(packageManager).toString();
					app.packageName = packageInfo.packageName;
					app.versionName = packageInfo.versionName;
					app.versionCode = packageInfo.versionCode;
					app.sourceDir = packageInfo.applicationInfo.publicSourceDir;
					if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						app.system = true;
					}
					long size = 0;
					// entries holds the base path first, then the split paths, and size sums them
					// all; a 20 MB base with two 5 MB splits gives 30 MB.
					if (packageInfo.splitNames != null && packageInfo.splitNames.length > 0) {
						app.entries = new ArrayList(Arrays.asList(packageInfo.applicationInfo.splitPublicSourceDirs));
						app.entries.add(0, packageInfo.applicationInfo.publicSourceDir);
						Iterator iterator = app.entries.iterator();
						while (iterator.hasNext()) {
							String path = (String) iterator.next();
							size = size + new File(path).length();
						}
					} else {
						size = new File(app.sourceDir).length();
					}
					app.size = size;
					app.sizeText = AppUtils.formatFileSize(size);
					app.lastModified = packageInfo.firstInstallTime;
					// Uses the "yyyy-MM-dd HH:mm" formatter created in onPreExecute, which runs
					// before the background scan.
					app.modifiedDate = dateFormat.format(new Date(app.lastModified));
					publishProgress(app);
				}
			} catch (Exception e) {
				// Any exception ends the scan early; apps already published stay in the list.
				e.printStackTrace();
			}
			return null;
		}

		protected void onAppsFound(InstalledAppInfo... params) {
			// Skips adds after onDestroy, when the adapter has been set to null.
			if (isCreated(ShareAppsFragment.this)) {
				InstalledAppInfo info = params[0];
				apps.add(info);
				adapter.notifyDataSetChanged();
			}
		}

		protected void onScanDone(Void result) {
			super.onPostExecute(result);
			// loaded is set before the guard, so later getView calls load icons even when the
			// refresh below is skipped.
			setLoaded(ShareAppsFragment.this, true);
			if (isCreated(ShareAppsFragment.this) && !getActivity().isFinishing()) {
				FileItem.sort(apps, settings.getAppSortType());
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return scanInstalledApps(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			onScanDone(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoaded(ShareAppsFragment.this, false);
			apps.clear();
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}

		@Override
		protected void onProgressUpdate(InstalledAppInfo... values) {
			onAppsFound(values);
		}
	}

	/**
	 * asZip true shares the exported files when done; false only reports completion with a toast.
	 */
	private class ZipShareTask extends ThreadPoolTask<List, Void, Boolean> {

		private ProgressDialog progressDialog;

		private boolean asZip;

		private ArrayList uris = new ArrayList();

		private ArrayList mimeTypes = new ArrayList();

		public ZipShareTask(boolean asZip) {
			this.asZip = asZip;
		}

		/**
		 * Exports every app into the backup directory. Only files that were written get a
		 * FileProvider uri. The authority must be "<package>.fileprovider". mimeTypes collects each
		 * file's MIME type.
		 */
		protected Boolean buildZip(List... params) {
			InstalledAppInfo appInfo = null;
			Iterator iterator = params[0].iterator();
			while (iterator.hasNext()) {
				appInfo = (InstalledAppInfo) iterator.next();
				String dirPath = FileUtils.getBackupDirPath();
				// exportApk calls replaceAll on versionName, so a null one is replaced with an
				// empty string first.
				if (appInfo.versionName == null) {
					appInfo.versionName = "";
				}
				DocumentFile parent = DocumentFile.fromFile(new File(dirPath));
				DocumentFile target = exportApk(context, parent, appInfo);
				if (target != null) {
					// The uri points at the written file in the backup directory under the app's
					// ".fileprovider" authority; only written files get a uri and a MIME type.
					Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(dirPath, target.getName()));
					uris.add(uri);
					mimeTypes.add(target.getType());
				}
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.message_building_zip));
			// The dialog cannot be cancelled, so it stays up until onZipDone dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * Success is judged by how many uris were collected, not by result: with at least one, it
		 * shares the uris and types or shows the done toast; with none, it shows the failure
		 * toast.
		 */
		protected void onZipDone(Boolean result) {
			if (isCreated(ShareAppsFragment.this) && progressDialog != null) {
				progressDialog.dismiss();
			}
			if (uris.size() > 0) {
				if (asZip) {
					shareItems(uris, mimeTypes, "application/zip");
				} else {
					Toast.makeText(context, R.string.message_zip_done, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, R.string.file_list_multi_share_failed, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Boolean doInBackground(List[] params) {
			return buildZip(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onZipDone(result);
		}
	}
}
