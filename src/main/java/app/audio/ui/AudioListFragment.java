/*
 * Lists the device's music files in a searchable, sortable list where the user can select tracks
 * and share them. reloadTracks runs loadTracks on a new thread, then posts to the handler so
 * updateAdapter swaps in a fresh AudioAdapter on the fragment's thread. reloadTracks starts no
 * thread while the loading flag is set; the thread sets it and the posted runnable clears it.
 * Selection lives in each AudioTrack's selected flag, so row taps, select all and clearSelection
 * all change the same objects, and updateActionButtons shows the share bar only while at least one
 * track is selected. onViewCreated must find the views before it sets up the list and starts the
 * load.
 */
package app.audio.ui;

import app.settings.AppSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.ShareFragment;

import model.FileItem;
import app.share.AppUtils;
import app.share.MediaUtils;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioListFragment extends ShareFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	/**
	 * The list that selection, counting, sorting and sharing read. After updateAdapter it is the
	 * same object as allTracks and as the adapter's unfiltered list.
	 */
	protected ArrayList tracks = new ArrayList();
	private AudioAdapter adapter;
	protected TextView emptyView;
	/**
	 * Volatile because the loader thread and the fragment's thread both write it.
	 */
	private volatile boolean loading = false;
	protected RecyclerView recyclerView;
	private SearchView searchView;
	private Menu optionsMenu;
	protected Button cancelButton;
	protected Button shareButton;
	protected LinearLayout actionBar;
	/**
	 * Stays null until the user types; filterTracks treats null or empty as no filter.
	 */
	private String searchQuery;
	/**
	 * new Handler() binds to the Looper of the thread that constructs the fragment, so the
	 * loader's post runs its UI work there.
	 */
	private Handler handler = new Handler();
	/**
	 * loadTracks replaces this list with a new one instead of clearing it, so the list the adapter
	 * shows is left untouched until updateAdapter swaps it in.
	 */
	private ArrayList allTracks = new ArrayList();
	private AppSettings settings;
	private Context appContext;

	/**
	 * A row tap calls this after toggling a track, so the share bar and its count follow the new
	 * selection.
	 */
	static void refreshSelectionState(AudioListFragment fragment) {
		fragment.updateActionButtons();
	}

	private void setupRecyclerView() {
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
		this.recyclerView.setHasFixedSize(true);
		// appContext is set in onCreate, which runs before onViewCreated, so it is non-null here.
		this.recyclerView.addItemDecoration(new DividerItemDecoration(this.appContext, DividerItemDecoration.VERTICAL));
		// Installs an adapter at once. Before the first load allTracks is empty, so the empty view
		// shows until the posted runnable calls updateAdapter again.
		this.updateAdapter();
	}

	/**
	 * Counts over all loaded tracks, not only those the search shows. For example, with 3 tracks
	 * selected and 2 of them hidden by the query, the count is still 3.
	 */
	private int countSelected() {
		int count = 0;
		for (int i = 0; i < this.tracks.size(); ++i) {
			if (((AudioTrack) this.tracks.get(i)).selected) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Each call builds a new adapter over the whole list, so any search filter held by the old
	 * adapter is dropped even though searchQuery may still hold text. emptyView must already be
	 * found, so this needs onViewCreated to have run.
	 */
	private void updateAdapter() {
		this.tracks = this.allTracks;
		this.adapter = new AudioAdapter(this.tracks);
		if (this.recyclerView != null) {
			this.recyclerView.setAdapter(this.adapter);
		}
		if (this.tracks.size() == 0) {
			this.emptyView.setVisibility(View.VISIBLE);
		} else {
			this.emptyView.setVisibility(View.GONE);
		}
	}

	private void onShareClick(View view) {
		this.shareSelected();
	}

	private void onCancelClick(View view) {
		this.clearSelection();
	}

	/**
	 * Works on tracks, not the filtered list, so select all also marks tracks hidden by the
	 * current search.
	 */
	private void setAllSelected(boolean selected) {
		int i;
		if (selected) {
			for (i = 0; i < this.tracks.size(); ++i) {
				((AudioTrack) this.tracks.get(i)).selected = true;
			}
		} else {
			for (i = 0; i < this.tracks.size(); ++i) {
				((AudioTrack) this.tracks.get(i)).selected = false;
			}
		}
	}

	private void updateActionButtons() {
		int count = this.countSelected();
		if (count > 0) {
			this.actionBar.setVisibility(View.VISIBLE);
			// With two tracks selected, the label becomes the share string followed by "(2)".
			this.shareButton.setText(this.getString(R.string.share) + "(" + count + ")");
		} else {
			this.actionBar.setVisibility(View.GONE);
			this.shareButton.setText(R.string.share);
		}
	}

	static Handler getHandler(AudioListFragment fragment) {
		return fragment.handler;
	}

	static Context getAppContext(AudioListFragment fragment) {
		return fragment.appContext;
	}

	static AppSettings getSettings(AudioListFragment fragment) {
		return fragment.settings;
	}

	static AudioAdapter getAdapter(AudioListFragment fragment) {
		return fragment.adapter;
	}

	static String getSearchQuery(AudioListFragment fragment) {
		return fragment.searchQuery;
	}

	static void setLoading(AudioListFragment fragment, boolean loading) {
		fragment.loading = loading;
	}

	static void refreshAdapter(AudioListFragment fragment) {
		fragment.updateAdapter();
	}

	/**
	 * Runs on the loader thread. The query keeps only rows whose is_music column is non-zero,
	 * newest modified first, and the list is then re-sorted by the saved sort type.
	 */
	protected void loadTracks() {
		this.allTracks = new ArrayList();
		String[] projection = new String[]{"_id", "title", "artist", "_data", "duration"};
		Cursor cursor = this.appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "is_music!= 0", null, "date_modified desc");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long trackId = cursor.getLong(cursor.getColumnIndex("_id"));
					String path = cursor.getString(cursor.getColumnIndex("_data"));
					long duration = cursor.getLong(cursor.getColumnIndex("duration"));
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String artist = cursor.getString(cursor.getColumnIndex("artist"));
					// Skips rows with no path and any path containing the app's package name, so
					// files under the app's own storage are left out.
					if (path != null && !path.contains(this.appContext.getPackageName())) {
						File file = new File(path);
						// Only files larger than 10 KB are listed
						if (file.exists() && file.length() > 10240L) {
							AudioListFragment.AudioTrack track = new AudioListFragment.AudioTrack();
							track.trackId = trackId;
							track.path = path;
							track.duration = duration;
							track.artist = artist;
							track.title = title;
							// Size and lastModified are read from the file on disk, not from
							// MediaStore.
							track.size = file.length();
							track.lastModified = file.lastModified();
							track.name = title;
							this.allTracks.add(track);
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// Sorted on the loader thread before the list reaches the adapter.
		FileItem.sort(this.allTracks, this.settings.getMusicSortType());
	}

	/**
	 * Needs adapter and actionBar, so it must not be called before onViewCreated. It also unchecks
	 * the select all item and restores its plain icon, so the next tap selects all again.
	 */
	public void clearSelection() {
		this.setAllSelected(false);
		this.adapter.notifyDataSetChanged();
		this.actionBar.setVisibility(View.GONE);
		if (this.optionsMenu != null && this.optionsMenu.findItem(R.id.menu_select_all) != null) {
			this.optionsMenu.findItem(R.id.menu_select_all).setChecked(false);
			this.optionsMenu.findItem(R.id.menu_select_all).setIcon(R.drawable.ic_select_all);
		}
	}

	/**
	 * Does nothing when no track is selected. Otherwise it builds two lists in the same order: one
	 * of file URIs and one of content URIs. The content URIs use the authority package name plus
	 * ".fileprovider". FileProvider.getUriForFile throws IllegalArgumentException for a path
	 * outside the provider's configured roots.
	 */
	public void shareSelected() {
		int count = this.countSelected();
		if (count >= 1) {
			ArrayList contentUris = new ArrayList();
			ArrayList fileUris = new ArrayList();

			for (int i = 0; i < this.tracks.size(); ++i) {
				if (((AudioTrack) this.tracks.get(i)).selected) {
					fileUris.add(Uri.fromFile(new File(((AudioTrack) this.tracks.get(i)).path)));
					contentUris.add(FileProvider.getUriForFile(this.appContext, this.appContext.getPackageName() + ".fileprovider", new File(((AudioTrack) this.tracks.get(i)).path)));
				}
			}

			String mimeType = "audio/*";
			this.shareItems(contentUris, fileUris, mimeType);
		}
	}

	/**
	 * A call made while a load is running is ignored, not queued.
	 */
	public void reloadTracks() {
		if (!this.loading) {
			(new Thread() {
				public void run() {
					AudioListFragment.setLoading(AudioListFragment.this, true);
					AudioListFragment.this.loadTracks();
					AudioListFragment.getHandler(AudioListFragment.this).post(new Runnable() {
						public void run() {
							// When the fragment has lost its activity, the list is not rebuilt,
							// but allTracks already holds the new tracks and loading is still
							// cleared.
							if (AudioListFragment.this.getActivity() != null) {
								AudioListFragment.refreshAdapter(AudioListFragment.this);
							}

							AudioListFragment.setLoading(AudioListFragment.this, false);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Refilters on every keystroke. Returning false leaves SearchView's default handling in place.
	 */
	public boolean onQueryTextChange(String query) {
		this.searchQuery = query;
		this.adapter.applyFilter();
		return false;
	}

	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	public boolean onClose() {
		return false;
	}

	/**
	 * Returns true only after clearing a visible selection. Otherwise it returns false and changes
	 * nothing.
	 */
	public boolean isAdEligible() {
		if (this.actionBar != null && this.actionBar.getVisibility() == View.VISIBLE) {
			this.clearSelection();
			return true;
		} else {
			return false;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu would not be called for this fragment.
		this.setHasOptionsMenu(true);
		this.appContext = this.getContext();
		this.settings = AppSettings.getInstance(this.appContext);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items added before, so only this fragment's menu shows.
		menu.clear();
		inflater.inflate(R.menu.audio_list, menu);
		this.optionsMenu = menu;
		// When the item has no action view, searchView stays null and typing never filters.
		this.searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
		if (this.searchView != null) {
			this.searchView.setOnQueryTextListener(this);
			this.searchView.setOnCloseListener(this);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_audio_list, container, false);
	}

	/**
	 * Always returns true. For select all, the item's checked state flips. From unchecked, a tap
	 * selects every track and shows the checked icon; from checked, it deselects all and shows the
	 * plain icon.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean checked;
		switch (item.getItemId()) {
			case R.id.menu_select_all:
				checked = item.isChecked();
				this.setAllSelected(!checked);
				item.setChecked(!checked);
				if (checked) {
					item.setIcon(R.drawable.ic_select_all);
				} else {
					item.setIcon(R.drawable.ic_select_all_checked);
				}

				this.updateActionButtons();
				this.adapter.notifyDataSetChanged();
				break;
			case R.id.menu_sort:
				// The dialog starts at the saved sort. The choice sorts tracks, and the search's
				// filtered copy that the list shows, in place and is then saved.
				int sortType = this.settings.getMusicSortType();
				(new AlertDialog.Builder(this.getActivity())).setTitle(R.string.sort_by).setSingleChoiceItems(R.array.media_sort_types, sortType, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With no search active, tracks and the filtered list are the same object,
						// so it is sorted twice with the same result.
						FileItem.sort(AudioListFragment.this.tracks, which);
						FileItem.sort(AudioAdapter.getFilteredTracks(AudioListFragment.getAdapter(AudioListFragment.this)), which);
						AudioListFragment.getAdapter(AudioListFragment.this).notifyDataSetChanged();
						dialog.dismiss();
						// Saved last, so the next loadTracks sorts by the new choice.
						AudioListFragment.getSettings(AudioListFragment.this).setMusicSortType(which);
					}
				}).show();
			default:
				break;
		}

		return true;
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Leaving the screen drops every selection and hides the share bar.
	 */
	public void onStop() {
		super.onStop();
		this.clearSelection();
	}

	/**
	 * Views must be found before setupRecyclerView, because updateAdapter touches emptyView.
	 * reloadTracks comes last so its result lands in an adapter that already exists.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.recyclerView = view.findViewById(R.id.recycler_view);
		this.shareButton = view.findViewById(R.id.share_button);
		this.shareButton.setOnClickListener((clicked) -> this.onShareClick(clicked));
		this.cancelButton = view.findViewById(R.id.cancel_button);
		this.cancelButton.setOnClickListener((clicked) -> this.onCancelClick(clicked));
		this.actionBar = view.findViewById(R.id.selection_bar);
		this.emptyView = view.findViewById(R.id.empty_view);
		this.setupRecyclerView();
		this.reloadTracks();
	}

	/**
	 * An inner class, so it reads the fragment's searchQuery directly. Its allTracks is the list
	 * given to the constructor. filteredTracks is either that same list or a new list built by
	 * filterTracks.
	 */
	class AudioAdapter extends RecyclerView.Adapter {
		private List filteredTracks;
		private List allTracks;

		public AudioAdapter(List tracks) {
			this.allTracks = tracks;
			this.filteredTracks = tracks;
		}

		static List getFilteredTracks(AudioAdapter adapter) {
			return adapter.filteredTracks;
		}

		/**
		 * Case-insensitive substring match on title or artist, using upper case with the default
		 * locale, keeping the order of allTracks. For example, the query "bea" keeps a track
		 * titled "Beat It" or by "The Beatles". A track whose title and artist are both null never
		 * matches a non-empty query.
		 */
		private List filterTracks() {
			if (TextUtils.isEmpty(AudioListFragment.getSearchQuery(AudioListFragment.this))) {
				return this.allTracks;
			} else {
				ArrayList result = new ArrayList();
				// A title match adds the track. Only when the title is null or doesn't match is
				// the artist tested, and a miss there skips the track.
				for (AudioListFragment.AudioTrack track : (List<AudioListFragment.AudioTrack>) this.allTracks) {
					String title = track.title;
					if (title == null || !title.toUpperCase().contains(AudioListFragment.getSearchQuery(AudioListFragment.this).toUpperCase())) {
						String artist = track.artist;
						if (artist == null || !artist.toUpperCase().contains(AudioListFragment.getSearchQuery(AudioListFragment.this).toUpperCase())) {
							continue;
						}
					}
					result.add(track);
				}
				return result;
			}
		}

		public void applyFilter() {
			this.filteredTracks = this.filterTracks();
			super.notifyDataSetChanged();
		}

		public AudioAdapter.AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Uses the activity's inflater, so getActivity must be non-null when rows are created.
			View itemView = AudioListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.audio_list_item, parent, false);
			return new AudioAdapter.AudioViewHolder(itemView);
		}

		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			this.bindTrack((AudioAdapter.AudioViewHolder) holder, position);
		}

		public void bindTrack(AudioAdapter.AudioViewHolder holder, int position) {
			AudioListFragment.AudioTrack track = (AudioListFragment.AudioTrack) this.filteredTracks.get(position);
			holder.durationView.setText(MediaUtils.formatDuration(track.duration));
			holder.titleView.setText(track.title);
			holder.artistView.setText(track.artist);
			// Size is read from the file again at bind time rather than from the stored size
			// field.
			holder.sizeView.setText(AppUtils.formatFileSize((new File(track.path)).length()));
			holder.checkBox.setTag(position);
			// The checkbox is set from the track on every bind, so a recycled row never keeps
			// another track's state.
			holder.checkBox.setChecked(((AudioListFragment.AudioTrack) this.filteredTracks.get(position)).selected);
		}

		public int getItemCount() {
			return this.filteredTracks.size();
		}

		/**
		 * A thumbnail tap and a long press on the row both open the track in an external player. A
		 * plain row tap toggles its selection.
		 */
		public class AudioViewHolder extends RecyclerView.ViewHolder {
			public TextView artistView;
			public TextView sizeView;
			public CheckBox checkBox;
			public ImageView thumbnail;
			public TextView titleView;
			public TextView durationView;

			public AudioViewHolder(View itemView) {
				super(itemView);
				this.thumbnail = itemView.findViewById(R.id.thumbnail);
				this.titleView = itemView.findViewById(R.id.track_title);
				this.durationView = itemView.findViewById(R.id.track_duration);
				this.sizeView = itemView.findViewById(R.id.track_size);
				this.artistView = itemView.findViewById(R.id.track_artist);
				this.checkBox = itemView.findViewById(R.id.check_box);
				this.thumbnail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// getAdapterPosition returns -1 when the holder has no adapter position,
						// so the range check guards both that and a list that shrank.
						int position = AudioViewHolder.this.getAdapterPosition();
						if (position >= 0 && position < AudioAdapter.getFilteredTracks(AudioAdapter.this).size()) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(FileProvider.getUriForFile(AudioListFragment.getAppContext(AudioListFragment.this), AudioListFragment.getAppContext(AudioListFragment.this).getPackageName() + ".fileprovider", new File(((AudioListFragment.AudioTrack) AudioAdapter.getFilteredTracks(AudioAdapter.this).get(position)).path)), "audio/*");
								// Lets the player open the content URI.
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								AudioListFragment.this.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});
				itemView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						int position = AudioViewHolder.this.getAdapterPosition();
						if (position >= 0 && position < AudioAdapter.getFilteredTracks(AudioAdapter.this).size()) {
							AudioListFragment.AudioTrack track = (AudioListFragment.AudioTrack) AudioAdapter.getFilteredTracks(AudioAdapter.this).get(position);
							// The row's checkbox is updated in place instead of rebinding the
							// item.
							track.selected = !track.selected;
							AudioViewHolder.this.checkBox.setChecked(track.selected);
							AudioListFragment.refreshSelectionState(AudioListFragment.this);
						}
					}
				});
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						int position = AudioViewHolder.this.getAdapterPosition();
						if (position >= 0 && position < AudioAdapter.getFilteredTracks(AudioAdapter.this).size()) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(FileProvider.getUriForFile(AudioListFragment.getAppContext(AudioListFragment.this), AudioListFragment.getAppContext(AudioListFragment.this).getPackageName() + ".fileprovider", new File(((AudioListFragment.AudioTrack) AudioAdapter.getFilteredTracks(AudioAdapter.this).get(position)).path)), "audio/*");
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								AudioListFragment.this.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Returning true consumes the long press, so the row's click listener does
						// not also toggle selection.
						return true;
					}
				});
			}
		}
	}

	/**
	 * Fields used above but not declared here, such as selected, size, lastModified and name, come
	 * from FileItem.
	 */
	public class AudioTrack extends FileItem {
		public String path;
		public long trackId;
		/**
		 * Copied from MediaStore's duration column, in milliseconds, and shown through
		 * MediaUtils.formatDuration.
		 */
		public long duration;
		public String title;
		public String artist;
	}
}
