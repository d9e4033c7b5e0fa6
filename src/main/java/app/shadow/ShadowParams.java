/*
 * Mutable shadow settings; the initializer sets offsets and blur to zero and alpha to 32.
 */
package app.shadow;

public final class ShadowParams{
    public int offsetX;
    public int offsetY;
    public int blurRadius;
    public int alpha;
    {
        alpha = 32;
        blurRadius = 0;
        offsetY = 0;
        offsetX = 0;
    }
}
