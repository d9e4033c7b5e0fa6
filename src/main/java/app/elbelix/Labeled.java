/*
 * Exposes a single text label through getLabel.
 */
package app.elbelix;

public interface Labeled{
    public String getLabel();
}
