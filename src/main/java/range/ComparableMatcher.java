/*
 * Tests whether one Comparable value matches; FloatRange implements it as inclusive containment.
 */
package range;

public interface ComparableMatcher {
    
    boolean matches(final Comparable value);
    
}
