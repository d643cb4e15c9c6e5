// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase): an overlay on the activity that dims
// the screen, rings the focused view in the border colour and shows the title; a tap removes it.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

public class FancyShowCaseView extends FrameLayout {
    private final Activity activity;
    private final View focus;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] ownLocation = new int[2];
    private final int[] focusLocation = new int[2];

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        focus = builder.focus;
        setWillNotDraw(false);
        setFitsSystemWindows(builder.fitSystemWindows);
        setBackgroundColor(0xB3000000);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        ring.setColor(builder.borderColor);

        TextView title = new TextView(activity);
        TextViewCompat.setTextAppearance(title, builder.titleStyle);
        title.setGravity(builder.titleGravity);
        title.setText(builder.title);
        addView(title, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setOnClickListener(v -> ((ViewGroup) getParent()).removeView(this));
    }

    public void show() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getLocationInWindow(ownLocation);
        focus.getLocationInWindow(focusLocation);
        float x = focusLocation[0] - ownLocation[0] + focus.getWidth() / 2f;
        float y = focusLocation[1] - ownLocation[1] + focus.getHeight() / 2f;
        float radius = Math.max(focus.getWidth(), focus.getHeight()) / 2f + ring.getStrokeWidth();
        // Only a ring is drawn, so the focused view stays dimmed under the overlay; the library
        // instead cuts a clear hole around it.
        canvas.drawCircle(x, y, radius, ring);
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private int borderColor = Color.WHITE;
        private int titleStyle;
        private int titleGravity = Gravity.CENTER;
        private boolean fitSystemWindows;
        private View focus;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder focusBorderColor(int color) {
            borderColor = color;
            return this;
        }

        public Builder titleStyle(int style, int gravity) {
            titleStyle = style;
            titleGravity = gravity;
            return this;
        }

        public Builder fitSystemWindows(boolean fit) {
            fitSystemWindows = fit;
            return this;
        }

        public Builder focusOn(View view) {
            focus = view;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
