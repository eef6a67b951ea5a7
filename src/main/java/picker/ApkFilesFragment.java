package picker;

import com.lanlera.shareapps.ApkActivityFragment;

/**
 * The App archives tab below Android 13: the APK files list of ApkActivityFragment, under the name
 * MainActivity uses.
 */
public class ApkFilesFragment extends ApkActivityFragment {
}
