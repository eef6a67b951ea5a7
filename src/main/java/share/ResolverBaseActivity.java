package share;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.shareactivity.ResolverDrawerLayout;

public abstract class ResolverBaseActivity extends Activity {

	private ResolverDrawerLayout drawerLayout;

	public ResolverBaseActivity() {
	}


	/**
	 * The layout passed in is never the window content. The resolver drawer layout always is, and
	 * layoutResID is inflated into its empty_scroll container instead.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.sharectivity_resolver);
		drawerLayout = findViewById(R.id.drawer_layout);

		// This must run after drawerLayout is assigned, because setOutsideClickListener uses it. A
		// tap outside the drawer finishes the activity.
		setOutsideClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final ViewGroup emptyParent = findViewById(R.id.empty_scroll);

		// inflate the caller's layout into the empty container
		View.inflate(this, layoutResID, emptyParent);

		// Null when the inflated layout has no list, recycler or scroll view. The drawer receives
		// it as is.
		drawerLayout.setScrollableChildView(findScrollableChild(emptyParent));
	}

	/**
	 * Searches recursively from the root for the first scrollable child
	 * (a list, recycler or scroll view).
	 * @param root viewgroup to search
	 * @return the found subview, otherwise null
	 */
	private View findScrollableChild(ViewGroup root) {
		View childView = null;
		// Depth-first search, so a match nested under an earlier child wins over a later sibling.
		for (int i=0; i<root.getChildCount(); i++) {
			childView = root.getChildAt(i);

			boolean isScrollable = ((childView instanceof AbsListView) || (childView instanceof RecyclerView) || (childView instanceof ScrollView));

			if (isScrollable){
				return childView;
			}else if (childView instanceof ViewGroup){
				View possible = findScrollableChild((ViewGroup) childView);
				if (possible != null){
					return possible;
				}
			}
		}
		return null;
	}

	/**
	 * @param onClickListener called when the user clicks outside the drawer
	 */
	public void setOutsideClickListener(View.OnClickListener onClickListener) {
		drawerLayout.setOnClickOutsideListener(onClickListener);
	}
}
