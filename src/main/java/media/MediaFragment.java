/*
 * The main screen's media tab: images, videos and music, each a page of its own under a second
 * row of tabs. From Android 13 (TIRAMISU) images and videos are picked through the system photo
 * picker, which needs no permission; below that they are listed from MediaStore. Music is always
 * listed from MediaStore, so loadMedia reloads it once READ_MEDIA_AUDIO is granted.
 */
package media;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanlera.shareapps.BaseShareFragment;
import com.lanlera.shareapps.R;

import java.util.ArrayList;
import java.util.List;

import app.audio.ui.AudioListFragment;
import app.imagepicker.ImagePickerFragment;
import app.imagepicker.MediaPickFragment;
import ui.VideoListFragment;

public class MediaFragment extends BaseShareFragment {
    private final List<BaseShareFragment> pages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private AudioListFragment audioFragment;
    private ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioFragment = new AudioListFragment();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addPage(new MediaPickFragment(false), R.string.images);
            addPage(new MediaPickFragment(true), R.string.videos);
        } else {
            addPage(new ImagePickerFragment(), R.string.images);
            addPage(new VideoListFragment(), R.string.videos);
        }
        addPage(audioFragment, R.string.music);
    }

    private void addPage(BaseShareFragment page, int title) {
        pages.add(page);
        titles.add(getString(title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.media_pager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return pages.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        // Every page stays alive, so a selection survives switching between them.
        pager.setOffscreenPageLimit(pages.size() - 1);
        ((TabLayout) view.findViewById(R.id.media_tabs)).setupWithViewPager(pager);
    }

    /**
     * Reloads the music page; before its view exists there is nothing to reload, since it loads
     * when its view is created.
     */
    public void loadMedia() {
        if (audioFragment != null && audioFragment.getView() != null) {
            audioFragment.reloadTracks();
        }
    }

    /**
     * The back check of the page shown: it clears that page's selection and reports it did.
     */
    @Override
    public boolean canShare() {
        return pager != null && pages.get(pager.getCurrentItem()).canShare();
    }
}
