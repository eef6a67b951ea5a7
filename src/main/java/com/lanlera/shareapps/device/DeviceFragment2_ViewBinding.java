/*
 * Binds a DeviceFragment2 to its layout. The constructor looks up the share and cancel buttons,
 * the share panel, the path row and its horizontal scroller, and stores each one in the fragment's
 * fields. Taps on the two buttons call the fragment's onClickShare and onClickCancel through
 * debouncing listeners. unbind clears every bound field and both listeners, and it throws if the
 * binding was already cleared.
 */
package com.lanlera.shareapps.device;

import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.share.R;

public class DeviceFragment2_ViewBinding implements Unbinder {
  private DeviceFragment2 target;

  private View shareButtonView;

  private View cancelButtonView;

  public DeviceFragment2_ViewBinding(final DeviceFragment2 target, View source) {
    this.target = target;

    View view;
    // The description string names both the field and the click method, so a missing id is
    // reported against both.
    view = Utils.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
    target.btnShare = Utils.castView(view, R.id.btnShare, "field 'btnShare'", Button.class);
    shareButtonView = view;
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
    // These three views are only assigned to fields and get no listeners, so unbind needs no saved
    // reference for them.
    target.llShare = Utils.findRequiredViewAsType(source, R.id.llShare, "field 'llShare'", LinearLayout.class);
    target.llPath = Utils.findRequiredViewAsType(source, R.id.llPath, "field 'llPath'", LinearLayout.class);
    target.horizontalScrollView = Utils.findRequiredViewAsType(source, R.id.horizontalScrollView, "field 'horizontalScrollView'", HorizontalScrollView.class);
  }

  @Override
  public void unbind() {
    DeviceFragment2 target = this.target;
    // After unbind the fragment's view fields are null, so the fragment must not touch them until
    // it is bound again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnShare = null;
    target.btnCancel = null;
    target.llShare = null;
    target.llPath = null;
    target.horizontalScrollView = null;

    shareButtonView.setOnClickListener(null);
    shareButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
