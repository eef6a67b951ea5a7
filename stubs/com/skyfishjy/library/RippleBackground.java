/*
 * Stand-in for the RippleBackground view of com.skyfishjy.library (not served here): a plain
 * RelativeLayout holding its children. Starting and stopping the ripple draw nothing.
 */
package com.skyfishjy.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RippleBackground extends RelativeLayout {
    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRippleAnimation() {
    }

    public void stopRippleAnimation() {
    }
}
