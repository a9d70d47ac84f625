/*
 * Draws the toggle's normal arrow first and then, only while text is set, a filled rounded badge
 * with a border and centred bold text over it. setText stores the text and invalidates the
 * drawable so the next draw picks it up. The badge rectangle is refilled on each draw rather than
 * allocated.
 */
package it.lannorio.newsengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.content.ContextCompat;

/**
 * The drawer toggle's icon with a small rounded badge in its top right corner showing a short
 * text ("new" or the read-later count). The colours are colour resources.
 */
public class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {

    private final Paint backgroundPaint;
    private final Paint borderPaint;
    private final Paint textPaint;
    private final RectF badge = new RectF();
    private String text;

    public BadgeDrawerArrowDrawable(Context context, int backgroundColor, int borderColor, int textColor) {
        super(context);
        // Sizes scale with screen density: the border is 1 dp wide and the text 8 dp, which is 16
        // px at density 2.
        float density = context.getResources().getDisplayMetrics().density;

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ContextCompat.getColor(context, backgroundColor));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(ContextCompat.getColor(context, borderColor));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(context, textColor));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(8 * density);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (text == null || text.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        // The badge is 1.5 text sizes tall, at least as wide as it is tall, and flush with the top
        // right of the bounds. At density 2 the height is 24 px, and text measuring 20 px gives a
        // width of max(24, 20 + 12) = 32.
        float height = textPaint.getTextSize() * 1.5f;
        float width = Math.max(height, textPaint.measureText(text) + height / 2);
        badge.set(bounds.right - width, bounds.top, bounds.right, bounds.top + height);
        // A radius of half the height rounds the ends fully, and the fill is drawn before the
        // border so the border stays on top.
        canvas.drawRoundRect(badge, height / 2, height / 2, backgroundPaint);
        canvas.drawRoundRect(badge, height / 2, height / 2, borderPaint);
        // The ascent is negative, so subtracting half of descent plus ascent moves the baseline
        // down and centres the glyphs vertically in the badge.
        float baseline = badge.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, badge.centerX(), baseline, textPaint);
    }

    /**
     * The badge's text; null or empty hides the badge.
     */
    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }
}
