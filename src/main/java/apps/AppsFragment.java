package apps;

import app.sharelist.ShareAppsFragment;

/**
 * The Applications tab: the installed-apps list of ShareAppsFragment, under the name MainActivity
 * uses. reloadApps rescans the installed packages, as after the app-list permission is granted.
 */
public class AppsFragment extends ShareAppsFragment {

	public void reloadApps() {
		startLoading();
	}
}
