// Stand-in for dinuscxj's CircleProgressBar (com.dinuscxj.progressbar): a ProgressBar drawn as a
// circular arc of its progress, with the formatter's text in the middle; a null formatter draws
// no text.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleProgressBar extends ProgressBar {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    /**
     * Null until set, so no text shows; the library itself defaults to a percentage formatter.
     */
    private ProgressFormatter progressFormatter;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        // Colour and stroke attributes from the layout are ignored in this stub, unlike the
        // library, which reads them.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setProgressFormatter(ProgressFormatter formatter) {
        progressFormatter = formatter;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float inset = arcPaint.getStrokeWidth() / 2;
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(arcBounds, -90, 360f * getProgress() / getMax(), false, arcPaint);
        if (progressFormatter != null) {
            CharSequence text = progressFormatter.format(getProgress(), getMax());
            canvas.drawText(text.toString(), getWidth() / 2f, getHeight() / 2f, textPaint);
        }
    }

    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }
}
