/*
 * Lets a PreferenceActivity use AppCompat features by forwarding content-view, menu, title and
 * lifecycle calls to an AppCompatDelegate. The delegate is created lazily on first use and kept
 * for the activity's life. Subclasses call setContentView and the other overridden methods as
 * usual and get the delegate's handling instead of the plain framework one.
 */
package app.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

public abstract class DelegatingPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    
    /**
     * Created with a null AppCompatCallback; whichever override runs first creates it, normally
     * onCreate.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }


    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    
    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    
    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed, and the delegate set up, before super.onCreate, so
        // that views inflated afterwards are created by AppCompat.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    
    @Override
    protected void onDestroy() {
        // Destroy, stop, post-create and post-resume run the framework's handling first and then
        // the delegate's.
        super.onDestroy();
        getDelegate().onDestroy();
    }

    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    
    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Only the title is forwarded; the color argument reaches just the framework.
        getDelegate().setTitle(title);
    }

    
    @Override
    public void setContentView(int layoutResId) {
        // The content-view setters skip PreferenceActivity's own setContentView and place the
        // layout in the delegate's content area.
        getDelegate().setContentView(layoutResId);
    }

    
    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
