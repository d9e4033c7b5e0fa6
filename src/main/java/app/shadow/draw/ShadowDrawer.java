/*
 * Paints soft shadows onto a Canvas for rectangles and arc wedges, using gradients built from
 * three alpha levels of one shadow color. setShadowColor derives those levels, and each draw call
 * loads them into static color and stop arrays before building a fresh shader. Both draw methods
 * apply the given matrix inside a save/restore pair. drawRectShadow always changes the passed
 * RectF in place, and drawArcShadow does so for non-negative sweeps.
 */
package app.shadow.draw;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

public class ShadowDrawer {
    /**
     * Static and shared by every instance; each draw call overwrites the color entries, and for
     * the radial arrays also stops 1 and 2, before building its shader.
     */
    private static final float[] LINEAR_STOPS;
    private static final int[] LINEAR_COLORS;
    private static final float[] RADIAL_STOPS;
    private static final int[] RADIAL_COLORS;
    private final Paint rectPaint;
    private final Paint arcPaint;
    private final Path arcPath;
    private final Paint colorPaint;
    private Paint clearPaint;
    /**
     * Three alpha levels of one color, set by setShadowColor: key is strongest, ambient fainter
     * and transparent fully clear.
     */
    private int keyColor;
    private int ambientColor;
    private int transparentColor;

    public void drawArcShadow(Canvas canvas, Matrix matrix, RectF bounds, int elevation, float startAngle, float sweepAngle) {
        boolean negativeSweep = false;
        if (sweepAngle < 0.0F) {
            negativeSweep = true;
        }

        Path path = this.arcPath;
        RectF arcBounds;
        // A negative sweep keeps the original bounds, runs the gradient from clear at the center
        // to the key color at the edge, and skips clipping.
        if (negativeSweep) {
            int[] colors = RADIAL_COLORS;
            colors[0] = 0;
            colors[1] = this.transparentColor;
            colors[2] = this.ambientColor;
            colors[3] = this.keyColor;
            arcBounds = bounds;
        } else {
            // The wedge path is built from the original bounds before they grow, so it outlines
            // the shape that the shadow surrounds.
            path.rewind();
            path.moveTo(bounds.centerX(), bounds.centerY());
            path.arcTo(bounds, startAngle, sweepAngle);
            path.close();
            arcBounds = bounds;
            // Negative insets enlarge the rect by elevation on every side; arcBounds is the same
            // object, so the caller's RectF grows too. The colors then fade from key at the inner
            // stop out to transparent.
            bounds.inset(-elevation, -elevation);
            int[] colors = RADIAL_COLORS;
            colors[0] = 0;
            colors[1] = this.keyColor;
            colors[2] = this.ambientColor;
            colors[3] = this.transparentColor;
        }

        // An empty or inverted rect gives a non-positive radius, and nothing is drawn.
        float radius = arcBounds.width() / 2.0F;
        if (!(radius <= 0.0F)) {
            float shadowSize = elevation;
            // Example: radius 50 and elevation 10 give innerStop 0.8 and a middle stop of 0.9, so
            // the fade fills the outer fifth of the radius.
            float innerStop = 1.0F - shadowSize / radius;
            float[] stops = RADIAL_STOPS;
            stops[1] = innerStop;
            stops[2] = innerStop + (1.0F - innerStop) / 2.0F;
            RadialGradient gradient = new RadialGradient(arcBounds.centerX(), arcBounds.centerY(), radius, RADIAL_COLORS, stops, Shader.TileMode.CLAMP);
            this.arcPaint.setShader(gradient);
            canvas.save();
            canvas.concat(matrix);
            // The radial gradient is circular, so the y axis is scaled by height over width to
            // match the bounds' aspect ratio.
            canvas.scale(1.0F, arcBounds.height() / arcBounds.width());
            if (!negativeSweep) {
                // Clipping out the wedge keeps the shadow from painting over the shape itself.
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawPath(path, this.clearPaint);
            }

            canvas.drawArc(arcBounds, startAngle, sweepAngle, true, this.arcPaint);
            canvas.restore();
        }
    }

    public void drawRectShadow(Canvas canvas, Matrix matrix, RectF bounds, int elevation) {
        // These two steps raise the top by elevation while the bottom stays put: top 100, bottom
        // 120 and elevation 8 become top 92, bottom 120.
        bounds.bottom += elevation;
        bounds.offset(0.0F, -elevation);
        // Transparent at the top, ambient at the midpoint, key color at the bottom.
        int[] colors = LINEAR_COLORS;
        colors[0] = this.transparentColor;
        colors[1] = this.ambientColor;
        colors[2] = this.keyColor;
        // the gradient spans the rect after it has been shifted up
        LinearGradient gradient = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, colors, LINEAR_STOPS, Shader.TileMode.CLAMP);
        this.rectPaint.setShader(gradient);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, this.rectPaint);
        canvas.restore();
    }

    public Paint getColorPaint() {
        return this.colorPaint;
    }

    public void setShadowColor(int color) {
        // setAlphaComponent keeps the RGB and replaces the alpha, so black becomes 0x44000000,
        // 0x14000000 and 0x00000000.
        this.keyColor = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 68);
        this.ambientColor = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 20);
        this.transparentColor = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 0);
        this.colorPaint.setColor(this.keyColor);
    }

    public ShadowDrawer() {
        // Defaults to opaque black.
        this(0xFF000000);
    }

    public ShadowDrawer(int color) {
        this.arcPath = new Path();
        this.clearPaint = new Paint();
        this.colorPaint = new Paint();
        // colorPaint must exist before this call, which sets it to the key color.
        this.setShadowColor(color);
        this.clearPaint.setColor(0);
        // rectPaint copies this paint, so it shares the dithering and fill style.
        this.arcPaint = new Paint(Paint.DITHER_FLAG);
        this.arcPaint.setStyle(Paint.Style.FILL);
        this.rectPaint = new Paint(this.arcPaint);
    }

    static {
        // Stops 1 and 2 of RADIAL_STOPS are rewritten by each arc draw.
        LINEAR_STOPS = new float[]{0.0F, 0.5F, 1.0F};
        LINEAR_COLORS = new int[3];
        RADIAL_STOPS = new float[]{0.0F, 0.0F, 0.5F, 1.0F};
        RADIAL_COLORS = new int[4];
    }
}
