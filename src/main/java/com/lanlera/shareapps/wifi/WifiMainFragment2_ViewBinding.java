/*
 * Wires a WifiMainFragment2's view fields to views found by id under a root view, and sends taps
 * on the finish button to the fragment's onClickFinish. The constructor resolves every field at
 * once. unbind later clears those fields and the listener, and it may run only once for each
 * binding.
 */
package com.lanlera.shareapps.wifi;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.share.R;
import com.skyfishjy.library.RippleBackground;

public class WifiMainFragment2_ViewBinding implements Unbinder {
  /**
   * Held so that unbind can reach the fragment. unbind sets it to null, which is how a second call
   * is detected.
   */
  private WifiMainFragment2 target;

  /**
   * Kept apart from target.btnFinish because unbind nulls the fragment's fields before it removes
   * the listener.
   */
  private View btnFinishView;

  public WifiMainFragment2_ViewBinding(final WifiMainFragment2 target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws an exception that names the field if the id is missing under
    // source or the view has another type, so a layout mismatch fails here instead of as a later
    // null.
    target.rippleAnimation = Utils.findRequiredViewAsType(source, R.id.rippleAnimation, "field 'rippleAnimation'", RippleBackground.class);
    target.llInfo = Utils.findRequiredViewAsType(source, R.id.llInfo, "field 'llInfo'", LinearLayout.class);
    target.llFiles = Utils.findRequiredViewAsType(source, R.id.llFiles, "field 'llFiles'", LinearLayout.class);
    target.llSuccess = Utils.findRequiredViewAsType(source, R.id.llSuccess, "field 'llSuccess'", LinearLayout.class);
    target.llTransferInfo = Utils.findRequiredViewAsType(source, R.id.llTransferInfo, "field 'llTransferInfo'", LinearLayout.class);
    target.tvTips = Utils.findRequiredViewAsType(source, R.id.tvTips, "field 'tvTips'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tvCount, "field 'tvCount'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    // Found once as a plain View so that the same instance serves both the typed field and the
    // click listener.
    view = Utils.findRequiredView(source, R.id.btnFinish, "field 'btnFinish' and method 'onClickFinish'");
    target.btnFinish = Utils.castView(view, R.id.btnFinish, "field 'btnFinish'", Button.class);
    btnFinishView = view;
    // The debouncing listener ignores repeat taps that arrive before the earlier one is handled,
    // so a quick double tap runs onClickFinish once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFinish();
      }
    });
    target.tvTotalInfo = Utils.findRequiredViewAsType(source, R.id.tvTotalInfo, "field 'tvTotalInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    WifiMainFragment2 target = this.target;
    // Clearing target first means a repeated unbind finds null and throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rippleAnimation = null;
    target.llInfo = null;
    target.llFiles = null;
    target.llSuccess = null;
    target.llTransferInfo = null;
    target.tvTips = null;
    target.tvCount = null;
    target.tvSize = null;
    target.recyclerView = null;
    target.btnFinish = null;
    target.tvTotalInfo = null;

    // Removing the listener drops the anonymous class's reference to the fragment, which it
    // captured through the final constructor parameter.
    btnFinishView.setOnClickListener(null);
    btnFinishView = null;
  }
}
