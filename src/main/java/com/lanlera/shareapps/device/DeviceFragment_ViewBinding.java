/*
 * Binds a DeviceFragment to its layout: a RecyclerView, the share and cancel buttons, the share
 * panel, the path row with its horizontal scroller, and an empty-state TextView. Each view is
 * found by id and stored in the fragment's fields. Taps on the two buttons call the fragment's
 * onClickShare and onClickCancel through debouncing listeners. unbind nulls every field and
 * detaches both listeners, and the binding holds the fragment only until unbind runs.
 */
package com.lanlera.shareapps.device;

import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.share.R;

public class DeviceFragment_ViewBinding implements Unbinder {
  private DeviceFragment target;

  private View shareButtonView;

  private View cancelButtonView;

  public DeviceFragment_ViewBinding(final DeviceFragment target, View source) {
    this.target = target;

    View view;
    // Looked up and cast in one step; a missing id or a view of another type fails here with a
    // message naming the field.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
    target.btnShare = Utils.castView(view, R.id.btnShare, "field 'btnShare'", Button.class);
    shareButtonView = view;
    // Debounced, so two quick taps produce a single onClickShare call.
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
    target.llPath = Utils.findRequiredViewAsType(source, R.id.llPath, "field 'llPath'", LinearLayout.class);
    target.horizontalScrollView = Utils.findRequiredViewAsType(source, R.id.horizontalScrollView, "field 'horizontalScrollView'", HorizontalScrollView.class);
    // Bound last; like the other views without a click method, it needs no saved reference for
    // unbind.
    target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'", TextView.class);
  }

  @Override
  public void unbind() {
    DeviceFragment target = this.target;
    // Calling unbind twice fails here, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.btnShare = null;
    target.btnCancel = null;
    target.llShare = null;
    target.llPath = null;
    target.horizontalScrollView = null;
    target.empty = null;

    // Listeners are removed after the fields are nulled, using the saved views rather than the
    // fragment's fields.
    shareButtonView.setOnClickListener(null);
    shareButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
