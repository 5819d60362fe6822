// Stands in for the toggle library's switch (com.github.angads25.toggle.LabeledSwitch): a rounded track
// with a thumb at the "on" or "off" end and the label ON or OFF beside it. A tap flips it and tells
// the listener; setOn changes it without telling.
package com.github.angads25.toggle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

public class LabeledSwitch extends View {

    private boolean on;
    private OnToggledListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    /**
     * Custom attributes in attrs, such as the starting state, colours or label texts, are not read
     * in this stub, unlike the toggle library, which styles the switch from them.
     */
    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    public boolean isOn() {
        return on;
    }

    public void setOnToggledListener(OnToggledListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // The thumb jumps at once here, with no animation, unlike the library's switch.
        on = !on;
        invalidate();
        if (listener != null) {
            listener.onSwitched(this, on);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (64 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2;
        track.set(0, 0, width, height);
        paint.setColor(on ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0x9E, 0x9E, 0x9E));
        canvas.drawRoundRect(track, radius, radius, paint);

        float thumbX = on ? width - radius : radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX, radius, radius * 0.8f, paint);

        paint.setTextSize(height * 0.4f);
        float labelX = on ? (width - height) / 2 : height + (width - height) / 2;
        float labelY = radius - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(on ? "ON" : "OFF", labelX, labelY, paint);
    }
}
