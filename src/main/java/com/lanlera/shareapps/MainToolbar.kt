/*
 * A Toolbar that reflects the user's VIP billing state on one menu item, pulses a cart icon for
 * non-VIP users and can open the billing screens. While attached it receives VIP changes from
 * BillingManager. Each change re-reads isVipUser(), posts an icon update for the VIP menu item and
 * then posts a call to the optional VipStatusListener, in that queue order. The billing guide runs
 * 300 ms after a launch from the app icon, and the wait is cancelled if the window loses focus
 * first.
 */
package com.lanlera.shareapps

import account.isVipUser
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.lanlera.billing.BillingActivity
import com.lanlera.billing.BillingGuide
import app.core.AppUtils.createKeyframes
import app.core.findComponentActivity
import app.core.findFragmentActivity
import app.core.getAppDrawable
import app.core.launchInScope
import app.core.AppUtils.logError
import billing.BillingManager

class MainToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet) : Toolbar(context, attrs) {
    /**
     * Kept as a field so onWindowFocusChanged can remove this same instance. The activity is
     * looked up only when it runs, and nothing is shown if none is found.
     */
    private val billingGuideRunnable = Runnable {
        findComponentActivity()?.let { BillingGuide.showGuide(it) }
    }
    private var vipMenu: MenuItem? = null
    private val buyIcon = getAppDrawable(R.drawable.baseline_shopping_cart_24)
    private var pulseAnimator: ObjectAnimator? = null
    private var vipStateListener: BillingManager.VipStatusListener? = null

    /**
     * The update is posted to the view's queue. It does nothing while no menu item has been passed
     * to setVipMenu.
     */
    private fun postVipMenuUpdate(isVip: Boolean) {
        post{
            vipMenu?.let {
                if (isVip) {
                    logError("Billing", "已是VIP，不显示购买按钮")
                    it.setIcon(getAppDrawable(R.drawable.baseline_done_24))
                } else {
                    logError("Billing", "不是VIP且已查询到可购买商品，显示购买按钮")
                    it.setIcon(buyIcon)
                    // The level is set on the shared cart drawable before the animator is started
                    // or created.
                    buyIcon.level = 100
                    (pulseAnimator ?: createPulseAnimator(buyIcon))?.start()
                }
            }
        }
    }

    /**
     * Returns null when the drawable has no callback, so no pulse plays. The scale properties are
     * animated on the callback object itself.
     */
    private fun createPulseAnimator(drawable: Drawable, startDelay: Long = 500L): ObjectAnimator? {
        val callback = drawable.callback ?: return null
        // Odd keyframes take the end scale, even ones the start scale
        val keyframes = createKeyframes(5, 1f, 1.3f) { index: Int, _: Int, from: Float, to: Float ->
            if (index % 2 != 0) to else from
        }
        return ObjectAnimator.ofPropertyValuesHolder(
            callback,
            PropertyValuesHolder.ofKeyframe(
                View.SCALE_Y,
                *keyframes
            ),
            PropertyValuesHolder.ofKeyframe(
                View.SCALE_X,
                *keyframes
            )
        ).apply {
            duration = 500L
            this.startDelay = startDelay
            // Three runs of 500 ms follow a single 500 ms start delay, so one pulse sequence takes
            // about 2 s.
            repeatCount = 2
        }
    }

    fun showBillingActivity(host: FragmentActivity) {
        BillingActivity.start(host, 1){}
    }

    fun scheduleBillingGuide(isFromLaunch: Boolean) {
        if (isFromLaunch) {
            // The guide is shown only for launches from the app icon. The delay leaves a window in
            // which losing focus cancels it.
            postDelayed(billingGuideRunnable, 300)
        } else {
            logError("BillingGuide", "用户引导Billing不满足条件：不是用户点击AppIcon启动")
        }
    }

    fun refreshVipStatus() {
        val fragmentActivity = findFragmentActivity() ?: return
        fragmentActivity.launchInScope {
            BillingManager.queryAllPurchases()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration happens on every attach, with this view passed as the owner.
        // onVipStateChanged handles each callback.
        BillingManager.addVipListener(this) { onVipStateChanged(it) }
    }

    private fun onVipStateChanged(isVip: Boolean) {
        // Both the menu and the listener get the value from isVipUser(), not the callback
        // argument.
        val isVipNow = isVipUser()
        postVipMenuUpdate(isVipNow)
        // This is posted after postVipMenuUpdate's block, so the listener runs after the icon has
        // changed.
        post { vipStateListener?.onVipStatusChanged(isVipNow) }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) {
            // This only cancels a guide that is still waiting out its delay. A guide that has
            // already run is not affected.
            removeCallbacks(billingGuideRunnable)
        }
    }

    fun setVipMenu(menu: MenuItem) {
        vipMenu = menu
        // The current state is applied at once, so the icon is right before any VIP callback
        // arrives.
        postVipMenuUpdate(isVipUser())
    }

    fun setVipStateChangedListener(listener: BillingManager.VipStatusListener) {
        vipStateListener = listener
    }
}
