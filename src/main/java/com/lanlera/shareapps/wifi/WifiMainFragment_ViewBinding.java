/*
 * Binds twenty-three view fields of WifiMainFragment from a root view: layout sections, texts,
 * images, a ripple animation and two plain views. It also routes taps on the finish button to the
 * fragment's onClickFinish. Every field is resolved in the constructor, so the fragment can use
 * them as soon as binding returns. unbind reverses this by nulling each field and detaching the
 * listener, and it may be called at most once.
 */
package com.lanlera.shareapps.wifi;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.share.R;
import com.skyfishjy.library.RippleBackground;

public class WifiMainFragment_ViewBinding implements Unbinder {
  /**
   * Reference to the bound fragment. unbind sets it to null to mark the binding as cleared.
   */
  private WifiMainFragment target;

  /**
   * Saved so that the listener can still be detached in unbind after target.btnFinish has been
   * nulled.
   */
  private View btnFinishView;

  public WifiMainFragment_ViewBinding(final WifiMainFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup throws, naming the field, when the id is absent under source or the found
    // view is not of the given class. A stale layout therefore fails at bind time.
    target.llParent = Utils.findRequiredViewAsType(source, R.id.llParent, "field 'llParent'", LinearLayout.class);
    target.rippleAnimation = Utils.findRequiredViewAsType(source, R.id.rippleAnimation, "field 'rippleAnimation'", RippleBackground.class);
    target.llTransferAnim = Utils.findRequiredViewAsType(source, R.id.llTransferAnim, "field 'llTransferAnim'", LinearLayout.class);
    target.llInfo = Utils.findRequiredViewAsType(source, R.id.llInfo, "field 'llInfo'", LinearLayout.class);
    target.llFiles = Utils.findRequiredViewAsType(source, R.id.llFiles, "field 'llFiles'", LinearLayout.class);
    target.llSuccess = Utils.findRequiredViewAsType(source, R.id.llSuccess, "field 'llSuccess'", LinearLayout.class);
    target.llTransferInfo = Utils.findRequiredViewAsType(source, R.id.llTransferInfo, "field 'llTransferInfo'", LinearLayout.class);
    // Bound as a bare View with no class check, so any widget type with this id is accepted.
    target.viewTransferIndicator = Utils.findRequiredView(source, R.id.viewTransferIndicator, "field 'viewTransferIndicator'");
    target.tvTips = Utils.findRequiredViewAsType(source, R.id.tvTips, "field 'tvTips'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tvCount, "field 'tvCount'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    // The description names both the field and the click method, so a failure message covers both
    // uses of this one view.
    view = Utils.findRequiredView(source, R.id.btnFinish, "field 'btnFinish' and method 'onClickFinish'");
    target.btnFinish = Utils.castView(view, R.id.btnFinish, "field 'btnFinish'", Button.class);
    btnFinishView = view;
    // DebouncingOnClickListener swallows taps that arrive before the previous tap has been
    // processed, so a fast double tap triggers onClickFinish only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFinish();
      }
    });
    target.tvTotalInfo = Utils.findRequiredViewAsType(source, R.id.tvTotalInfo, "field 'tvTotalInfo'", TextView.class);
    // The views from here on come in pairs for the local side and the peer side: a container, an
    // image and a name text for each.
    target.centerImage = Utils.findRequiredViewAsType(source, R.id.centerImage, "field 'centerImage'", ImageView.class);
    target.tvProfile = Utils.findRequiredViewAsType(source, R.id.tvProfile, "field 'tvProfile'", TextView.class);
    target.llMy = Utils.findRequiredViewAsType(source, R.id.llMy, "field 'llMy'", LinearLayout.class);
    target.imgMy = Utils.findRequiredViewAsType(source, R.id.imgMy, "field 'imgMy'", ImageView.class);
    target.tvMyName = Utils.findRequiredViewAsType(source, R.id.tvMyName, "field 'tvMyName'", TextView.class);
    target.llPeer = Utils.findRequiredViewAsType(source, R.id.llPeer, "field 'llPeer'", LinearLayout.class);
    target.imgPeer = Utils.findRequiredViewAsType(source, R.id.imgPeer, "field 'imgPeer'", ImageView.class);
    target.tvPeerName = Utils.findRequiredViewAsType(source, R.id.tvPeerName, "field 'tvPeerName'", TextView.class);
    // Like viewTransferIndicator, this is kept as a plain View without a type check.
    target.dashLine = Utils.findRequiredView(source, R.id.dashLine, "field 'dashLine'");
  }

  @Override
  public void unbind() {
    WifiMainFragment target = this.target;
    // target is null only after an earlier unbind, so a second call throws instead of clearing
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is reset here, so the fragment keeps no views after
    // unbinding.
    target.llParent = null;
    target.rippleAnimation = null;
    target.llTransferAnim = null;
    target.llInfo = null;
    target.llFiles = null;
    target.llSuccess = null;
    target.llTransferInfo = null;
    target.viewTransferIndicator = null;
    target.tvTips = null;
    target.tvCount = null;
    target.tvSize = null;
    target.recyclerView = null;
    target.btnFinish = null;
    target.tvTotalInfo = null;
    target.centerImage = null;
    target.tvProfile = null;
    target.llMy = null;
    target.imgMy = null;
    target.tvMyName = null;
    target.llPeer = null;
    target.imgPeer = null;
    target.tvPeerName = null;
    target.dashLine = null;

    // Detaching the listener frees the anonymous class's captured reference to the fragment.
    btnFinishView.setOnClickListener(null);
    btnFinishView = null;
  }
}
