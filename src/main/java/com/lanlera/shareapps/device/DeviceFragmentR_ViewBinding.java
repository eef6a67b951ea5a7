/*
 * Binds a DeviceFragmentR to its layout. The share and cancel buttons get debounced click
 * listeners that call onClickShare and onClickCancel. The two picker buttons and the share panel
 * are only stored in fields, and the fragment attaches the picker clicks itself after binding.
 * unbind nulls all five fields, detaches the two listeners, and throws if called a second time.
 */
package com.lanlera.shareapps.device;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.shareapps.R;

public class DeviceFragmentR_ViewBinding implements Unbinder {
  private DeviceFragmentR target;

  private View shareButtonView;

  private View cancelButtonView;

  public DeviceFragmentR_ViewBinding(final DeviceFragmentR target, View source) {
    this.target = target;

    View view;
    // Throws with this description if the layout lacks the id, so the layout must contain every
    // view bound here.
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
    // No listeners are set for these buttons here; DeviceFragmentR sets them in onViewCreated, so
    // they must be bound before that point.
    target.selectFilesBtn = Utils.findRequiredViewAsType(source, R.id.selectFilesBtn, "field 'selectFilesBtn'", Button.class);
    target.selectFoldersBtn = Utils.findRequiredViewAsType(source, R.id.selectFoldersBtn, "field 'selectFoldersBtn'", Button.class);
    target.llShare = Utils.findRequiredViewAsType(source, R.id.llShare, "field 'llShare'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    DeviceFragmentR target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnShare = null;
    target.btnCancel = null;
    target.selectFilesBtn = null;
    target.selectFoldersBtn = null;
    target.llShare = null;

    // Detaching the listeners stops later taps from calling into a fragment whose fields are
    // already null.
    shareButtonView.setOnClickListener(null);
    shareButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
