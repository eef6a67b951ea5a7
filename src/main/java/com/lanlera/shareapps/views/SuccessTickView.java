/*
 * Draws a check mark from two rounded bars on a canvas rotated 45 degrees, and animates it by
 * changing the bars' lengths. animateTick resets both lengths and runs an Animation whose
 * applyTransformation sets leftPhase, leftLength and rightLength for the current time and then
 * invalidates. draw reads those fields to place the bars, with all sizes given in dp through dp().
 */
package com.lanlera.shareapps.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanlera.shareapps.R;

public class SuccessTickView extends View {

    private Paint paint;
    private boolean leftPhase;
    /**
     * -1 marks the density as not yet read. The field initializers below call dp(), which runs
     * after View's constructor has finished, so getResources() is available.
     */
    private float density = -1;
    private final float cornerRadius = dp(1.2f);
    private final float strokeWidth = dp(3);
    private final float shortLeg = dp(15);
    private final float longLeg = dp(25);
    private final float shortOffset = dp(3.3f);
    private final float longLegOffset = longLeg + dp(6.7f);

    //tick attributes
    private float leftLength;
    private float rightLength;
    private float kneeX;

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }


    private void initState() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.success_tick));
        leftLength = shortLeg;
        rightLength = longLeg;
        leftPhase = false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // rotate canvas by 45 degrees around its center
        float startAngle = 45.0f;
        canvas.rotate(startAngle, width / 2, height / 2);

        int initialShortLegEndY = (int) (height / 1.4);
        int initialLongLegEndX = (int) (width / 1.2);

        // Example at density 2 with a 140 by 140 view: the end Y is 100, the end X is 116,
        // shortLeg is 30.5 and strokeWidth is 6.5, so kneeX = (116 + 30.5) / 2 + 5.5 = 78.75.
        kneeX = ((initialLongLegEndX + shortLeg) / 2) + strokeWidth - 1;

        RectF longLeg = new RectF();
        // In the left phase the horizontal bar grows rightward from x 0. Otherwise its right edge
        // stays at kneeX and it extends leftward by leftLength, so shrinking leftLength pulls it
        // toward the knee.
        if (leftPhase) {
            longLeg.left = 0;
            longLeg.right = longLeg.left + leftLength;
            // The getter is used because the local RectF named longLeg hides the field.
            longLeg.top = (initialShortLegEndY + getLongLeg()) / 2;
            longLeg.bottom = longLeg.top + strokeWidth;
        } else {
            longLeg.right = ((initialLongLegEndX + shortLeg) / 2) + strokeWidth - 1;
            longLeg.left = longLeg.right - leftLength;
            longLeg.top = (initialShortLegEndY + getLongLeg()) / 2;
            longLeg.bottom = longLeg.top + strokeWidth;
        }

        // draw left stroke
        canvas.drawRoundRect(longLeg, cornerRadius, cornerRadius, paint);

        RectF shortLeg = new RectF();
        // The vertical bar's bottom sits just below the horizontal bar's top, and the bar grows
        // upward by rightLength. In the example it spans x 73.25 to 79.75 with its bottom at
        // 80.75.
        shortLeg.bottom = (initialShortLegEndY + getLongLeg()) / 2 + strokeWidth - 1;
        shortLeg.left = ((float) (initialLongLegEndX + getShortLeg()) / 2);
        shortLeg.right = shortLeg.left + strokeWidth;
        shortLeg.top = shortLeg.bottom - rightLength;

        // draw right stroke
        canvas.drawRoundRect(shortLeg, cornerRadius, cornerRadius, paint);
    }

    private float getShortLeg() {
        return shortLeg;
    }

    private float getLongLeg() {
        return longLeg;
    }

    private float getLongLegOffset() {
        return longLegOffset;
    }

    private float getShortOffset() {
        return shortOffset;
    }

    private float getLeftLength() {
        return leftLength;
    }

    private float getKneeX() {
        return kneeX;
    }

    public float dp(float value) {
        // Adds 0.5 after scaling; for example, 15 dp at density 2 gives 30.5.
        if (density == -1) {
            Resources r = getResources();
            DisplayMetrics dm = r.getDisplayMetrics();
            density = dm.density;
        }
        return value * density + 0.5f;
    }

    private void setLeftPhase(boolean phase) {
        leftPhase = phase;
    }

    private void setLeftLength(float length) {
        leftLength = length;
    }

    private void setRightLength(float length) {
        rightLength = length;
    }

    public void animateTick(Animation.AnimationListener listener) {

        // Both bars start at zero and stay there until the time passes 0.54, since no branch below
        // covers earlier times.
        leftLength = 0.0f;
        rightLength = 0.0f;
        invalidate();

        Animation animation = new Animation() {
            //This method should calculate the stroke lengths of
            // both the tick parts at various intervals and repaint the canvas
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // Phase one: the horizontal bar grows from 0 to kneeX starting at x 0. Past 0.65
                // the vertical bar also starts, reaching longLegOffset at 0.84.
                if (interpolatedTime > 0.54d && interpolatedTime <= 0.7d) {
                    setLeftPhase(true);
                    setLeftLength(getKneeX() * ((interpolatedTime - 0.54f) / 0.16f));
                    if (interpolatedTime > 0.65d) {
                        setRightLength(getLongLegOffset() * ((interpolatedTime - 0.65f) / 0.19f));
                    }
                    invalidate();
                } else if (interpolatedTime > 0.7d && interpolatedTime <= 0.84d) {
                    // Phase two: the bar, now anchored at the knee, shrinks from kneeX but not
                    // below shortOffset, while the vertical bar keeps growing; at 0.77 the bar is
                    // kneeX / 2 long.
                    setLeftPhase(false);
                    setLeftLength(getKneeX() * (1 - ((interpolatedTime - 0.7f) / 0.14f)));
                    setLeftLength((getLeftLength() < getShortOffset()) ? getShortOffset() : getLeftLength());
                    setRightLength(getLongLegOffset() * ((interpolatedTime - 0.65f) / 0.19f));
                    invalidate();
                } else if (interpolatedTime > 0.84d && interpolatedTime <= 1.0f) {
                    // Phase three: the bar grows from shortOffset to shortLeg and the vertical bar
                    // shrinks from longLegOffset to longLeg, ending at the same lengths that
                    // initState sets.
                    setLeftPhase(false);
                    setLeftLength(getShortOffset() + ((getShortLeg() - getShortOffset()) * ((interpolatedTime - 0.84f) / 0.16f)));
                    setRightLength(getLongLeg() + ((getLongLegOffset() - getLongLeg()) * (1 - ((interpolatedTime - 0.84f) / 0.16f))));
                    invalidate();
                }
            }
        };

        animation.setDuration(750);
        animation.setStartOffset(100);
        startAnimation(animation);
        animation.setAnimationListener(listener);
    }
}
