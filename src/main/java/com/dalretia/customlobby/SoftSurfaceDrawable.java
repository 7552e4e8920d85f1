/*
 * Draws a soft, extruded surface for a view background: a rounded face with a light shadow to the
 * upper left and a dark shadow to the lower right, blended toward an inner (pressed-in) shadow as
 * intrusion rises from 0 to 1. The construction mode fixes the starting depth, intrusion and face
 * inset. Stateful modes turn view states into target depth, intrusion and strength values in
 * onStateChange. transition either animates the drawn values toward those targets or sets them at
 * once, and draw reads the current values on each frame.
 */
package com.dalretia.customlobby;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.animation.AccelerateDecelerateInterpolator;

final class SoftSurfaceDrawable extends Drawable {
    static final int FLAT = 0;
    static final int RAISED = 1;
    static final int INSET = 2;
    static final int BUTTON = 3;
    static final int INPUT = 4;
    static final int EDGE = 5;
    static final int ENTRY_CIRCLE = 6;
    private final Context context;
    private final int mode;
    private final float density;
    private final float radius;
    private final float restingDepth;
    /**
     * One shared paint is reconfigured for every pass in draw, so each shadow pass clears its
     * shadow layer before the next plain fill.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF face = new RectF();
    private final Path inside = new Path();
    private final Path outside = new Path();
    /**
     * Current drawn values, in dp for depth and 0..1 for intrusion and strength; the animator
     * moves them toward the matching target fields.
     */
    private float depth;
    private float intrusion;
    private float strength = 1f;
    /**
     * End values of the latest transition; onStateChange compares against these, not the animated
     * values, so a repeated state mid-animation is ignored.
     */
    private float targetDepth;
    private float targetIntrusion;
    private float targetStrength = 1f;
    private ValueAnimator animator;
    private int opacity = 255;
    private ColorFilter filter;
    SoftSurfaceDrawable(Context context, int mode, int radiusDp) {
        this.context = context.getApplicationContext();
        this.mode = mode;
        density = context.getResources().getDisplayMetrics().density;
        radius = radiusDp * density;
        boolean wide = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        // EDGE rests at 1, ENTRY_CIRCLE at 4, and other modes at 8 on screens whose smallest width
        // is at least 600dp, else 4.
        restingDepth = mode == EDGE ? 1f : mode == ENTRY_CIRCLE ? 4f : wide ? 8f : 4f;
        // INPUT starts at 6 and FLAT at 0 regardless of screen width; INPUT and INSET start fully
        // pushed in.
        targetDepth = depth = mode == INPUT ? 6f : mode == FLAT ? 0f : restingDepth;
        intrusion = mode == INPUT || mode == INSET ? 1f : 0f;
        targetIntrusion = intrusion;
    }
    @Override public boolean isStateful() {
        return mode == BUTTON || mode == INPUT || mode == EDGE || mode == ENTRY_CIRCLE;
    }
    private static boolean has(int[] states, int state) {
        for (int stateId : states) if (stateId == state) return true;
        return false;
    }
    @Override protected boolean onStateChange(int[] states) {
        if (!isStateful()) return false;
        // An empty state set counts as enabled, so a drawable with no states yet still draws at
        // full strength.
        boolean enabled = states.length == 0 || has(states, android.R.attr.state_enabled);
        boolean pressed = has(states, android.R.attr.state_pressed);
        boolean selected = has(states, android.R.attr.state_selected) || has(states, android.R.attr.state_checked);
        boolean focused = has(states, android.R.attr.state_focused);
        boolean hovered = has(states, android.R.attr.state_hovered);
        // Worked case: BUTTON on a wide screen rests at depth 8, goes to 4 when hovered or
        // focused, and to 4 with intrusion 1 when pressed or selected. The disabled check
        // afterwards overrides any of these with depth 2 at strength 0.35.
        float nextIntrusion = mode == INPUT || pressed || selected ? 1f : 0f;
        float nextDepth = mode == INPUT
            ? (focused ? 2f : 6f)
            : pressed || selected ? (mode == EDGE ? 1f : 4f)
            : hovered || focused ? restingDepth / 2f : restingDepth;
        float nextStrength = enabled ? 1f : 0.35f;
        if (!enabled) nextDepth = 2f;
        // Returning false when nothing changed tells the framework no redraw is needed.
        if (nextDepth == targetDepth && nextIntrusion == targetIntrusion && nextStrength == targetStrength) return false;
        transition(nextDepth, nextIntrusion, nextStrength);
        return true;
    }
    private boolean reducedMotion() {
        try {
            // An animator duration scale of 0 or less turns the transition into an instant jump;
            // any failure to read the setting is treated the same way.
            return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) <= 0f;
        } catch (Exception ignored) {
            return true;
        }
    }
    private void transition(float nextDepth, float nextIntrusion, float nextStrength) {
        if (animator != null) animator.cancel();
        targetDepth = nextDepth;
        targetIntrusion = nextIntrusion;
        targetStrength = nextStrength;
        // Without a callback or while hidden, nobody would see the frames, so the values are set
        // directly.
        if (getCallback() == null || !isVisible() || reducedMotion()) {
            depth = nextDepth;
            intrusion = nextIntrusion;
            strength = nextStrength;
            invalidateSelf();
            return;
        }
        // Starting from the current drawn values, not the old targets, lets an interrupted
        // animation continue smoothly from where it stopped.
        float depthFrom = depth;
        float intrusionFrom = intrusion;
        float strengthFrom = strength;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(300L);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(value -> {
            float progress = (float) value.getAnimatedValue();
            depth = depthFrom + (nextDepth - depthFrom) * progress;
            intrusion = intrusionFrom + (nextIntrusion - intrusionFrom) * progress;
            strength = strengthFrom + (nextStrength - strengthFrom) * progress;
            invalidateSelf();
        });
        animator.start();
    }
    @Override public void jumpToCurrentState() {
        if (animator != null) animator.cancel();
        depth = targetDepth;
        intrusion = targetIntrusion;
        strength = targetStrength;
        invalidateSelf();
    }
    @Override public boolean setVisible(boolean visible, boolean restart) {
        // Finishing the transition at once on hide keeps an animator from running for a surface
        // nobody sees.
        if (!visible) jumpToCurrentState();
        return super.setVisible(visible, restart);
    }
    private int alphaColor(int color, float alphaFraction) {
        // The fraction is clamped to 0..1 and scaled by setAlpha's value; with opacity 255 and
        // fraction 0.5, round(127.5) gives alpha 128, which replaces the color's own alpha byte.
        int alpha = Math.round(opacity * Math.max(0f, Math.min(1f, alphaFraction)));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Raised modes leave room for their outer shadows: 12dp for ENTRY_CIRCLE and 4dp for
        // others; at density 2, ENTRY_CIRCLE's face is 24px in from each edge.
        int inset = mode == FLAT || mode == INPUT || mode == INSET || mode == EDGE ? 0
            : mode == ENTRY_CIRCLE ? 12 : 4;
        float offset = inset * density;
        face.set(bounds.left + offset, bounds.top + offset, bounds.right - offset, bounds.bottom - offset);
        if (face.width() <= 0 || face.height() <= 0) return;
        // The radius is capped at half the shorter side, so a 40px radius on a 60×30 face becomes
        // 15, giving a pill shape.
        float effectiveRadius = Math.min(radius, Math.min(face.width(), face.height()) / 2f);
        paint.setColorFilter(filter);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(alphaColor(AnyModUi.BACKGROUND, 1f));
        paint.clearShadowLayer();
        float shadow = depth * density;
        // Outer shadows fade as intrusion grows, reaching zero when fully pushed in. The face is
        // filled with each shadow and then once more plain, so the shadows' fill does not tint the
        // face.
        if (mode != FLAT && intrusion < 1f) {
            // A radius of 0 would remove the shadow layer, so the blur is held at a minimum of
            // 0.1.
            paint.setShadowLayer(Math.max(0.1f, shadow * 2f), -shadow, -shadow, alphaColor(AnyModUi.HIGHLIGHT, strength * (1f - intrusion)));
            canvas.drawRoundRect(face, effectiveRadius, effectiveRadius, paint);
            paint.setShadowLayer(Math.max(0.1f, shadow * 2f), shadow, shadow, alphaColor(AnyModUi.SHADOW, strength * (1f - intrusion)));
            canvas.drawRoundRect(face, effectiveRadius, effectiveRadius, paint);
            paint.clearShadowLayer();
        }
        canvas.drawRoundRect(face, effectiveRadius, effectiveRadius, paint);
        if (intrusion > 0f && mode != FLAT) {
            // Inner shadow: draw a frame around the face, clipped to the face, so only its shadow shows inside.
            inside.reset();
            inside.addRoundRect(face, effectiveRadius, effectiveRadius, Path.Direction.CW);
            outside.reset();
            // With even-odd fill the inner rounded rectangle is cut out of the large rectangle,
            // leaving a frame whose inner edge matches the face.
            outside.setFillType(Path.FillType.EVEN_ODD);
            // The outer rectangle reaches at least 32dp past the bounds, so its blurred outer edge
            // never falls inside the clip.
            float far = Math.max(bounds.width(), bounds.height()) + density * 32f;
            outside.addRect(face.left - far, face.top - far, face.right + far, face.bottom + far, Path.Direction.CW);
            outside.addRoundRect(face, effectiveRadius, effectiveRadius, Path.Direction.CW);
            int clip = canvas.save();
            canvas.clipPath(inside);
            paint.setShadowLayer(Math.max(0.1f, shadow * 2f), -shadow, -shadow, alphaColor(AnyModUi.HIGHLIGHT, strength * intrusion));
            canvas.drawPath(outside, paint);
            paint.setShadowLayer(Math.max(0.1f, shadow * 2f), shadow, shadow, alphaColor(AnyModUi.SHADOW, strength * intrusion));
            canvas.drawPath(outside, paint);
            paint.clearShadowLayer();
            canvas.restoreToCount(clip);
        }
    }
    @Override public void setAlpha(int alpha) { opacity = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { filter = colorFilter; invalidateSelf(); }
    @Override @SuppressWarnings("deprecation") public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
