// Stand-in for MaterialDesign's LayoutRipple (library not served by Maven Central): a clickable
// RelativeLayout that spreads a ripple from the touch point, rippleSpeed pixels a frame.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Draws a translucent circle from each touch-down point over the children, growing rippleSpeed
 * pixels a frame until it passes the view's diagonal.
 */
public class LayoutRipple extends RelativeLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rippleSpeed = 10f, x = -1, y, radius;

    public LayoutRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        paint.setColor(0x33000000);
    }

    public void setRippleSpeed(float rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            x = event.getX();
            y = event.getY();
            radius = 0;
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (x < 0) return;
        canvas.drawCircle(x, y, radius, paint);
        radius += rippleSpeed;
        if (radius < Math.hypot(getWidth(), getHeight())) postInvalidateOnAnimation();
        else x = -1;
    }
}
