/*
 * Draws a small countdown badge that shows the seconds left before a reward and then switches to a
 * wider claim label. Callers drive it only through setState. setState clamps its inputs, updates
 * the accessibility text, asks for a new layout when size-affecting state changes, and redraws;
 * getPreferredWidth and getPreferredHeight report the size for that state. onDraw draws either a
 * ring-only spinner (variant B before claiming) or a pill rounded on the left, with a progress
 * fill, a white border, a drawn icon and text. Paints, paths and rects are reused every frame, and
 * textPaint is set up again before each measurement or draw.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.group.utils.UIUtils;

public final class RewardCountdownView extends FrameLayout {
    public static final int PRIMARY_COLOR = Color.rgb(0, 227, 204);
    public static final int PRIMARY_DARK_COLOR = Color.rgb(0, 40, 36);
    public static final int PROGRESS_COLOR = Color.rgb(0, 201, 183);
    public static final int TRACK_COLOR = Color.argb(117, 255, 255, 255);
    public static final int ICON_COLOR = Color.rgb(89, 102, 124);
    public static final int COIN_COLOR = Color.rgb(248, 210, 114);
    public static final Typeface MEDIUM_TYPEFACE = Typeface.create("sans-serif-medium", 0);
    public static final Typeface BOLD_TYPEFACE = Typeface.create("sans-serif", 1);
    /**
     * Normalized in the constructor to "B" or "A", and fixed for the life of the view.
     */
    public final String variant;
    public final Paint fillPaint;
    public final Paint progressFillPaint;
    public final Paint whitePaint;
    public final Paint trackPaint;
    public final Paint progressPaint;
    public final Paint iconPaint;
    public final Paint textPaint;
    public final Path backgroundPath;
    public final Path clipPath;
    public boolean claimable;
    /**
     * setState writes the same clamped value to this field and to totalSeconds, so after
     * construction the two are always equal.
     */
    public int secondsLeft;
    public int totalSeconds;
    /**
     * Kept between 0 and 1 by setState; it sets the arc sweep in the spinner and the fill width in
     * the pill.
     */
    public float progress;
    public float textAlpha;
    public final RectF bounds;
    public final RectF tempRect;
    public final RectF iconRect;
    public final RectF arcRect;

    public RewardCountdownView(@NonNull Activity activity, @NonNull String variant) {
        super(activity);
        // Flag 1 is ANTI_ALIAS_FLAG, which gives the arcs, ovals and rounded paths smooth edges.
        this.fillPaint = new Paint(1);
        this.progressFillPaint = new Paint(1);
        this.whitePaint = new Paint(1);
        this.trackPaint = new Paint(1);
        this.progressPaint = new Paint(1);
        this.iconPaint = new Paint(1);
        this.textPaint = new Paint(1);
        this.backgroundPath = new Path();
        this.clipPath = new Path();
        this.bounds = new RectF();
        this.tempRect = new RectF();
        this.iconRect = new RectF();
        this.arcRect = new RectF();
        this.secondsLeft = 1;
        this.totalSeconds = 30;
        this.textAlpha = 1.0F;
        this.variant = "B".equals(variant) ? "B" : "A";
        // A ViewGroup skips onDraw by default; without this call the badge would never be drawn.
        this.setWillNotDraw(false);
        this.setClickable(false);
        this.setFocusable(false);
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.whitePaint.setColor(-1);
        this.whitePaint.setStyle(Paint.Style.FILL);
        this.trackPaint.setColor(TRACK_COLOR);
        this.trackPaint.setStyle(Paint.Style.STROKE);
        this.trackPaint.setStrokeWidth(this.getStrokeWidth());
        this.progressPaint.setColor(PROGRESS_COLOR);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeWidth(this.getStrokeWidth());
        this.progressPaint.setStrokeCap(Paint.Cap.ROUND);
        this.textPaint.setColor(-1);
        this.textPaint.setSubpixelText(true);
        // Runs after the paints are set up. Because totalSeconds starts at 30 and becomes 1 here,
        // this call also requests a layout and sets the first content description.
        this.setState(0.0F, 1, false);
    }

    public void setState(float progress, int secondsLeft, boolean claimable) {
        // Zero or negative seconds become 1; for example setState(0.5f, 0, false) shows 1.
        int safeSeconds = Math.max(secondsLeft, 1);
        boolean claimableChanged = this.claimable != claimable;
        // True only when claimable goes from false to true. Later claimable calls leave textAlpha
        // as it is.
        boolean showedClose = claimable && !this.claimable;
        // Because totalSeconds mirrors secondsLeft, every change in the count (5 to 4) counts as a
        // duration change and triggers requestLayout.
        boolean durationChanged = this.totalSeconds != safeSeconds;
        this.claimable = claimable;
        this.secondsLeft = safeSeconds;
        this.totalSeconds = safeSeconds;
        this.progress = Math.max(0.0F, Math.min(progress, 1.0F));
        if (showedClose) {
            // When the reward becomes claimable, variant B starts the label fully transparent and
            // variant A fully opaque.
            this.textAlpha = "B".equals(this.variant) ? 0.0F : 1.0F;
        } else if (!claimable) {
            this.textAlpha = 1.0F;
        }

        this.setContentDescription(claimable ? "退出并领奖" : this.secondsLeft + " 秒后领奖");
        // A layout is requested only when the size can change; the content width depends on
        // claimable and, for variant A, on totalSeconds.
        if (claimableChanged || durationChanged) {
            this.requestLayout();
        }

        this.invalidate();
    }

    public int getEdgePadding() {
        return UIUtils.dp2px(this.getContext(), 0.0F);
    }

    public int getStrokeWidth() {
        return UIUtils.dp2px(this.getContext(), 2.4F);
    }

    public int getPreferredWidth() {
        return this.getContentWidth() + this.getEdgePadding() * 2;
    }

    public int getPreferredHeight() {
        // 32dp tall when claimable and 30dp while counting down, plus padding on both sides.
        return UIUtils.dp2px(this.getContext(), this.claimable ? 32.0F : 30.0F) + this.getEdgePadding() * 2;
    }

    public int getContentWidth() {
        if (this.claimable) {
            // The claim state uses a fixed 108dp width, and variant B's ring needs only 30dp.
            return UIUtils.dp2px(this.getContext(), 108.0F);
        } else if ("B".equals(this.variant)) {
            return UIUtils.dp2px(this.getContext(), 30.0F);
        } else {
            // At least 10, so room is kept for two digits. With tabular numerals ("tnum") every
            // digit has the same width, so the width holds steady as the count falls.
            int maxSeconds = Math.max(this.totalSeconds, 10);
            int fallbackWidth = UIUtils.dp2px(this.getContext(), 93.0F);
            String maxSecondsText = String.valueOf(Math.max(maxSeconds, 1));
            this.textPaint.setTypeface(BOLD_TYPEFACE);
            this.textPaint.setFontFeatureSettings("tnum");
            this.textPaint.setTextSize(this.spToPx(10.0F));
            float maxSecondsWidth = (float) Math.ceil(this.textPaint.measureText(maxSecondsText));
            this.textPaint.setTypeface(MEDIUM_TYPEFACE);
            this.textPaint.setFontFeatureSettings(null);
            this.textPaint.setTextSize(this.spToPx(10.0F));
            float unitWidth = (float) Math.ceil(this.textPaint.measureText("秒后领奖"));
            // The sum of the 30dp icon lane, the digits, a 1dp gap, the unit text and 10dp of
            // trailing space, never less than 93dp. This leaves textPaint in the medium typeface,
            // which onDraw resets before use.
            int countdownWidth = Math.round(UIUtils.dp2px(this.getContext(), 30.0F) + maxSecondsWidth + UIUtils.dp2px(this.getContext(), 1.0F) + unitWidth + UIUtils.dp2px(this.getContext(), 10.0F));
            return Math.max(fallbackWidth, countdownWidth);
        }
    }

    // Rounds only the left end; the right edge stays square.
    public static void buildRoundedPath(Path path, RectF rect) {
        RectF clipped = new RectF(rect.left + 0.0F, rect.top + 0.0F, rect.right - 0.0F, rect.bottom - 0.0F);
        // Half the height gives a full semicircle on the left: a rect 30px tall gets a 15px
        // radius. The shape is added to path rather than replacing it, so callers reset the path
        // first.
        float radius = clipped.height() / 2.0F;
        path.addRoundRect(clipped, new float[]{radius, radius, 0.0F, 0.0F, 0.0F, 0.0F, radius, radius}, Path.Direction.CW);
    }

    public float spToPx(float sp) {
        // Unit 2 is COMPLEX_UNIT_SP, so text sizes follow the user's font scale.
        return TypedValue.applyDimension(2, sp, this.getResources().getDisplayMetrics());
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Variant B shows only a progress ring around the icon until the reward can be claimed.
        boolean showSpinner = "B".equals(this.variant) && !this.claimable;
        float left = this.getEdgePadding();
        float top = this.getEdgePadding();
        int innerWidth = this.getWidth() - this.getEdgePadding() * 2;
        // Before the first layout the width and height are 0, so the preferred content size is
        // used instead.
        float right = left + (innerWidth > 0 ? innerWidth : this.getContentWidth());
        int innerHeight = this.getHeight() - this.getEdgePadding() * 2;
        float bottom = top + (innerHeight > 0 ? innerHeight : UIUtils.dp2px(this.getContext(), this.claimable ? 32.0F : 30.0F));
        if (showSpinner) {
            // The ring box runs from 2 to 28dp, a 26dp circle centered at 15dp; the inset keeps
            // the 2.4dp stroke inside the 30dp badge.
            this.arcRect.set(left + UIUtils.dp2px(this.getContext(), 2.0F), top + UIUtils.dp2px(this.getContext(), 2.0F), left + UIUtils.dp2px(this.getContext(), 28.0F), top + UIUtils.dp2px(this.getContext(), 28.0F));
            canvas.drawArc(this.arcRect, -90.0F, 360.0F, false, this.trackPaint);
            // The sweep starts at 12 o'clock (-90 degrees) and runs clockwise: progress 0.25 gives
            // 90 degrees, ending at 3 o'clock.
            canvas.drawArc(this.arcRect, -90.0F, 360.0F * this.progress, false, this.progressPaint);
            // The 20dp icon placed at a 5dp offset shares the ring's center (5 + 10 = 15dp).
            this.drawIcon(canvas, left + UIUtils.dp2px(this.getContext(), 5.0F), top + UIUtils.dp2px(this.getContext(), 5.0F));
        } else {
            this.bounds.set(left, top, right, bottom);
            this.fillPaint.setColor(this.claimable ? PRIMARY_COLOR : PRIMARY_DARK_COLOR);
            this.fillPaint.setStyle(Paint.Style.FILL);
            if (this.claimable) {
                this.backgroundPath.reset();
                buildRoundedPath(this.backgroundPath, this.bounds);
            } else {
                int backgroundInset = UIUtils.dp2px(this.getContext(), 2.0F);
                // While counting down, the dark fill is inset 2dp on the left, top and bottom but
                // not on the right. Math.max keeps the bottom from rising above the top on very
                // short views.
                this.tempRect.set(this.bounds.left + backgroundInset, this.bounds.top + backgroundInset, this.bounds.right, Math.max(this.bounds.bottom - backgroundInset, this.bounds.top + backgroundInset));
                this.backgroundPath.reset();
                buildRoundedPath(this.backgroundPath, this.tempRect);
            }

            canvas.drawPath(this.backgroundPath, this.fillPaint);
            if (!this.claimable && this.progress > 0.0F) {
                int progressInset = UIUtils.dp2px(this.getContext(), 2.0F);
                // The fill grows from the right edge toward the left and is clipped to the same
                // left-rounded shape; for example, a 100px rect at progress 0.3 fills its right
                // 30px.
                RectF progressRect = new RectF(this.bounds.left + progressInset, this.bounds.top + progressInset, this.bounds.right, Math.max(this.bounds.bottom - progressInset, this.bounds.top + progressInset));
                this.clipPath.reset();
                buildRoundedPath(this.clipPath, progressRect);
                float progressWidth = progressRect.width() * this.progress;
                if (!(progressWidth <= 0.0F)) {
                    canvas.save();
                    canvas.clipPath(this.clipPath);
                    this.progressFillPaint.setColor(PROGRESS_COLOR);
                    this.progressFillPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(progressRect.right - progressWidth, progressRect.top, progressRect.right, progressRect.bottom, this.progressFillPaint);
                    canvas.restore();
                }
            }

            // White border: outer shape minus the inset shape (even-odd fill).
            int spinnerInset = UIUtils.dp2px(this.getContext(), 2.0F);
            this.backgroundPath.reset();
            this.backgroundPath.setFillType(Path.FillType.EVEN_ODD);
            buildRoundedPath(this.backgroundPath, this.bounds);
            // The inner shape extends 4dp past the right edge, so inside the view the even-odd
            // fill leaves the right side without a white border.
            RectF outerRect = new RectF(this.bounds.left + spinnerInset, this.bounds.top + spinnerInset, this.bounds.right + UIUtils.dp2px(this.getContext(), 4.0F), Math.max(this.bounds.bottom - spinnerInset, this.bounds.top + spinnerInset));
            buildRoundedPath(this.backgroundPath, outerRect);
            canvas.drawPath(this.backgroundPath, this.whitePaint);
            float iconX = left + UIUtils.dp2px(this.getContext(), 5.0F);
            // The icon top is 6dp when claimable and 5dp otherwise, which centers the 20dp icon in
            // a 32dp or 30dp badge.
            float iconY = top + UIUtils.dp2px(this.getContext(), this.claimable ? 6.0F : 5.0F);
            this.drawIcon(canvas, iconX, iconY);
            if (this.claimable) {
                float textLeft = this.bounds.left + UIUtils.dp2px(this.getContext(), 30.0F);
                // Despite its name this is the width available for the label: from textLeft to the
                // right edge, minus 11dp.
                float textRight = this.bounds.right - textLeft - UIUtils.dp2px(this.getContext(), 11.0F);
                this.textPaint.setTypeface(BOLD_TYPEFACE);
                this.textPaint.setFontFeatureSettings(null);
                this.textPaint.setTextSize(this.spToPx(12.0F));
                this.textPaint.setColor(-1);
                this.textPaint.setAlpha(Math.round(this.textAlpha * 255.0F));
                String closeText = "退出并领奖";
                float closeTextWidth = this.textPaint.measureText(closeText);
                // If the label does not fit at 12sp it drops to 11sp; it shrinks no further.
                if (closeTextWidth > textRight && textRight > 0.0F) {
                    this.textPaint.setTextSize(this.spToPx(11.0F));
                }

                // Centers the font's ascent-to-descent box in the badge. Ascent is negative, so
                // subtracting it moves the baseline down into that box.
                float textY = this.bounds.top + (this.bounds.height() - (this.textPaint.getFontMetrics().descent - this.textPaint.getFontMetrics().ascent)) / 2.0F - this.textPaint.getFontMetrics().ascent;
                canvas.drawText(closeText, textLeft, textY, this.textPaint);
                // Restores full alpha so later draws with textPaint are not faded.
                this.textPaint.setAlpha(255);
            } else {
                String seconds = String.valueOf(this.secondsLeft);
                String unit = "秒后领奖";
                float rowHeight = UIUtils.dp2px(this.getContext(), 14.0F);
                // The digits and the unit share a 14dp row centered vertically, and each baseline
                // is computed from the metrics of its own typeface.
                float rowTop = this.bounds.top + (this.bounds.height() - rowHeight) / 2.0F;
                float textLeft = this.bounds.left + UIUtils.dp2px(this.getContext(), 30.0F);
                this.textPaint.setTypeface(BOLD_TYPEFACE);
                this.textPaint.setFontFeatureSettings("tnum");
                this.textPaint.setTextSize(this.spToPx(10.0F));
                this.textPaint.setColor(-1);
                this.textPaint.setAlpha(255);
                float secondsWidth = (float) Math.ceil(this.textPaint.measureText(seconds));
                float secondsY = rowTop + (rowHeight - (this.textPaint.getFontMetrics().descent - this.textPaint.getFontMetrics().ascent)) / 2.0F - this.textPaint.getFontMetrics().ascent;
                canvas.drawText(seconds, textLeft, secondsY, this.textPaint);
                this.textPaint.setTypeface(MEDIUM_TYPEFACE);
                this.textPaint.setFontFeatureSettings(null);
                this.textPaint.setTextSize(this.spToPx(10.0F));
                // The unit starts 1dp after the digit width, which is rounded up so the unit never
                // overlaps the digits.
                float unitLeft = textLeft + secondsWidth + UIUtils.dp2px(this.getContext(), 1.0F);
                float unitY = rowTop + (rowHeight - (this.textPaint.getFontMetrics().descent - this.textPaint.getFontMetrics().ascent)) / 2.0F - this.textPaint.getFontMetrics().ascent;
                canvas.drawText(unit, unitLeft, unitY, this.textPaint);
            }
        }
    }

    public void drawIcon(Canvas canvas, float x, float y) {
        // Draws a 20dp icon at (x, y): a gradient disc, a smaller circle, two small rounded rects
        // and two small circles. It overwrites tempRect and iconPaint's color, so callers cannot
        // rely on either afterwards.
        this.iconRect.set(x, y, x + UIUtils.dp2px(this.getContext(), 20.0F), y + UIUtils.dp2px(this.getContext(), 20.0F));
        this.iconPaint.setStyle(Paint.Style.FILL);
        this.iconPaint.setShader(new LinearGradient(this.iconRect.left + this.iconRect.width() * 0.175F, this.iconRect.top + this.iconRect.height() * 0.075F, this.iconRect.left + this.iconRect.width() * 0.8F, this.iconRect.top + this.iconRect.height() * 0.925F, -1, Color.rgb(243, 243, 243), Shader.TileMode.CLAMP));
        canvas.drawOval(this.iconRect, this.iconPaint);
        // The shader must be cleared before the solid shapes; otherwise they would be painted with
        // the gradient instead of their own colors.
        this.iconPaint.setShader(null);
        this.tempRect.set(this.iconRect.left + UIUtils.dp2px(this.getContext(), 2.0F), this.iconRect.top + UIUtils.dp2px(this.getContext(), 2.0F), this.iconRect.left + UIUtils.dp2px(this.getContext(), 17.0F), this.iconRect.top + UIUtils.dp2px(this.getContext(), 17.0F));
        this.iconPaint.setColor(ICON_COLOR);
        canvas.drawOval(this.tempRect, this.iconPaint);
        this.iconPaint.setColor(-1);
        float eyeRadius = UIUtils.dp2px(this.getContext(), 1.5F);
        this.tempRect.set(this.iconRect.left + UIUtils.dp2px(this.getContext(), 5.0F), this.iconRect.top + UIUtils.dp2px(this.getContext(), 6.0F), this.iconRect.left + UIUtils.dp2px(this.getContext(), 8.0F), this.iconRect.top + UIUtils.dp2px(this.getContext(), 10.0F));
        canvas.drawRoundRect(this.tempRect, eyeRadius, eyeRadius, this.iconPaint);
        this.tempRect.set(this.iconRect.left + UIUtils.dp2px(this.getContext(), 11.0F), this.iconRect.top + UIUtils.dp2px(this.getContext(), 6.0F), this.iconRect.left + UIUtils.dp2px(this.getContext(), 14.0F), this.iconRect.top + UIUtils.dp2px(this.getContext(), 10.0F));
        canvas.drawRoundRect(this.tempRect, eyeRadius, eyeRadius, this.iconPaint);
        this.iconPaint.setColor(COIN_COLOR);
        this.tempRect.set(this.iconRect.left + UIUtils.dp2px(this.getContext(), 2.0F), this.iconRect.top + UIUtils.dp2px(this.getContext(), 12.0F), this.iconRect.left + UIUtils.dp2px(this.getContext(), 6.0F), this.iconRect.top + UIUtils.dp2px(this.getContext(), 16.0F));
        canvas.drawOval(this.tempRect, this.iconPaint);
        this.tempRect.set(this.iconRect.left + UIUtils.dp2px(this.getContext(), 13.0F), this.iconRect.top + UIUtils.dp2px(this.getContext(), 12.0F), this.iconRect.left + UIUtils.dp2px(this.getContext(), 17.0F), this.iconRect.top + UIUtils.dp2px(this.getContext(), 16.0F));
        canvas.drawOval(this.tempRect, this.iconPaint);
    }
}
