/*
 * Closed float interval min..max used as a ComparableMatcher, with equality under which every
 * empty interval is the same.
 */
package range;

final class FloatRange implements ComparableMatcher {
    private final float min;
    private final float max;

    public FloatRange(float start, float endInclusive) {
        this.min = start;
        this.max = endInclusive;
    }

    @Override
    public boolean matches(Comparable value) {
        // The value must be a Number, else the cast throws ClassCastException; it is narrowed to
        // float before the test.
        return containsValue(((Number) value).floatValue());
    }

    public boolean containsValue(float value) {
        return value >= min && value <= max;
    }


    public boolean isEmpty() {
        // Written as a negation so a NaN bound, for which every comparison is false, also counts
        // as empty, as does 2..1.
        return !(min <= max);
    }


    @Override
    public boolean equals(Object other) {
        if (other instanceof FloatRange) {
            if (isEmpty() && ((FloatRange) other).isEmpty()) return true;
            return min == ((FloatRange) other).min && max == ((FloatRange) other).max;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Every empty range hashes to -1, matching equals.
        if (isEmpty()) return -1;
        // Adding 0.0f turns -0.0 into 0.0, which equals counts as the same bound.
        return 31 * java.lang.Float.floatToIntBits(min + 0.0f) + java.lang.Float.floatToIntBits(max + 0.0f);
    }


    @Override
    public String toString() {
        return min + ".." + max;
    }



}
