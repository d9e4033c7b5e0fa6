/*
 * Iterates an int progression from first to last inclusive by step, descending when step is
 * negative.
 */
package range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIterator {

    private final int step;
    private final int end;

    private boolean hasRemaining;

    private int next;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        // An empty progression, such as 5 to 1 with step 1, sets next to end so the first nextInt
        // throws.
        this.hasRemaining = step > 0 ? first <= last : first >= last;
        this.next = hasRemaining ? first : end;
    }

    @Override
    public boolean hasNext() {
        return hasRemaining;
    }

    @Override
    public int nextInt() {
        int value = next;
        // Stopping on end before adding step means no value past last is formed, so last =
        // Integer.MAX_VALUE with step 1 cannot overflow. last must be first plus a whole number of
        // steps, e.g. 1, 4, 7 for 1..7 step 3.
        if (value == end) {
            if (!hasRemaining) throw new NoSuchElementException();
            hasRemaining = false;
        } else {
            next += step;
        }
        return value;
    }
}
