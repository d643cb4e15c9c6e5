// Stand-in for thekhaeng's PushDownAnim (com.thekhaeng.pushdownanim): scales the view down while
// it is pressed, and sets its listeners.
package com.thekhaeng.pushdownanim;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class PushDownAnim {
    private static final float PUSHED_SCALE = 0.95f;
    private final View view;

    @SuppressLint("ClickableViewAccessibility")
    private PushDownAnim(View view) {
        this.view = view;
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                float scale = action == MotionEvent.ACTION_DOWN ? PUSHED_SCALE : 1f;
                v.animate().scaleX(scale).scaleY(scale).setDuration(100);
            }
            return false;
        });
    }

    public static PushDownAnim setPushDownAnimTo(View view) {
        return new PushDownAnim(view);
    }

    public PushDownAnim setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
        return this;
    }

    public PushDownAnim setOnLongClickListener(View.OnLongClickListener listener) {
        view.setOnLongClickListener(listener);
        return this;
    }
}
