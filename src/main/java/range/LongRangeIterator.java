/*
 * Iterates a long progression from first to last inclusive by step, stopping exactly on last.
 */
package range;

import kotlin.collections.LongIterator;

import java.util.NoSuchElementException;

public final class LongRangeIterator extends LongIterator {

    private final long step;
    private final long end;

    private boolean hasRemaining;

    private long next;

    public LongRangeIterator(long first, long last, long step) {
        this.step = step;
        this.end = last;
        // An empty progression, such as 5 down to 9 with step -1, sets next to end so the first
        // nextLong throws NoSuchElementException.
        this.hasRemaining = step > 0L ? first <= last : first >= last;
        this.next = hasRemaining ? first : end;
    }

    @Override
    public boolean hasNext() {
        return hasRemaining;
    }

    @Override
    public long nextLong() {
        long value = next;
        // Checking end before adding step keeps last = Long.MAX_VALUE from overflowing.
        if (value == end) {
            if (!hasRemaining) throw new NoSuchElementException();
            hasRemaining = false;
        } else {
            next += step;
        }
        return value;
    }
}
