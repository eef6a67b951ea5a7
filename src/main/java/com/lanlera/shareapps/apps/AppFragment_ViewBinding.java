/*
 * Connects an AppFragment to its inflated layout by finding the share button, cancel button and
 * share panel by id and storing them in the fragment's fields. Clicks on the two buttons are
 * routed to the fragment's onClickShare and onClickCancel. unbind undoes this by nulling those
 * fields and detaching both listeners, and it may run only once per binding.
 */
package com.lanlera.shareapps.apps;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.shareapps.R;

public class AppFragment_ViewBinding implements Unbinder {
  private AppFragment target;

  /**
   * Kept so unbind can detach the click listener after the fragment's own field has been cleared.
   */
  private View shareButtonView;

  private View cancelButtonView;

  public AppFragment_ViewBinding(final AppFragment target, View source) {
    this.target = target;

    View view;
    // Fails with an exception whose message uses this description if the layout has no such id.
    view = Utils.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
    target.btnShare = Utils.castView(view, R.id.btnShare, "field 'btnShare'", Button.class);
    shareButtonView = view;
    // A debouncing listener collapses rapid repeated taps into one onClickShare call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickCancel'");
    target.btnCancel = Utils.castView(view, R.id.btnCancel, "field 'btnCancel'", Button.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
    target.llShare = Utils.findRequiredViewAsType(source, R.id.llShare, "field 'llShare'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AppFragment target = this.target;
    // A second call fails here because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnShare = null;
    target.btnCancel = null;
    target.llShare = null;

    shareButtonView.setOnClickListener(null);
    shareButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
