/*
 * Holds one static method that does nothing when called.
 */
package app.ralberen;

public abstract class StubHelper {
    public static void noOp() {
    }
}
