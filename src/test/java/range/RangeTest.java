/*
 * Checks by example the int and long range iterators and FloatRange. Each iterator is expected to
 * yield its start, then start plus each step, up to and including the last bound in either
 * direction. Once past that bound it reports no next element and its next call throws
 * NoSuchElementException. It yields nothing at all when the step points away from the last bound.
 * FloatRange is expected to hold both bounds, to be empty when reversed or given NaN, and to treat
 * all empty ranges as equal.
 */
package range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.NoSuchElementException;

/** The range iterators and FloatRange. */
public class RangeTest {
    @Test
    public void intIteratorCountsUpDownAndStopsWhenEmpty() {
        // Step 2 from 1 lands exactly on 5 (1, 3, 5), so the last bound is expected to be
        // included.
        IntRangeIterator up = new IntRangeIterator(1, 5, 2);
        assertEquals(1, up.nextInt());
        assertEquals(3, up.nextInt());
        assertEquals(5, up.nextInt());
        assertFalse(up.hasNext());
        assertThrows(NoSuchElementException.class, up::nextInt);
        IntRangeIterator down = new IntRangeIterator(3, 1, -1);
        // next() is checked here as well as nextInt(), unboxed through the cast.
        assertEquals(3, (int) down.next());
        assertEquals(2, down.nextInt());
        assertEquals(1, down.nextInt());
        assertFalse(down.hasNext());
        // The start lies above the last bound while the step is positive, so not even the start is
        // yielded.
        IntRangeIterator empty = new IntRangeIterator(5, 1, 1);
        assertFalse(empty.hasNext());
        assertThrows(NoSuchElementException.class, empty::nextInt);
    }

    @Test
    public void longIteratorCountsUpDownAndStopsWhenEmpty() {
        LongRangeIterator up = new LongRangeIterator(10L, 30L, 10L);
        assertEquals(10L, up.nextLong());
        assertEquals(20L, up.nextLong());
        assertEquals(30L, (long) up.next());
        assertFalse(up.hasNext());
        assertThrows(NoSuchElementException.class, up::nextLong);
        LongRangeIterator down = new LongRangeIterator(2L, 0L, -2L);
        assertEquals(2L, down.nextLong());
        assertEquals(0L, down.nextLong());
        assertFalse(down.hasNext());
        // This is the mirror case: a start below the last bound with a negative step, which is
        // also empty.
        LongRangeIterator empty = new LongRangeIterator(0L, 1L, -1L);
        assertFalse(empty.hasNext());
        assertThrows(NoSuchElementException.class, empty::nextLong);
    }

    @Test
    public void floatRangeContainsItsBoundsAndEmptyRangesAreEqual() {
        FloatRange range = new FloatRange(1.5f, 2.5f);
        assertTrue(range.containsValue(1.5f));
        assertTrue(range.containsValue(2.5f));
        assertFalse(range.containsValue(2.51f));
        assertTrue(range.matches(2));
        assertFalse(range.isEmpty());
        assertEquals(new FloatRange(1.5f, 2.5f), range);
        assertEquals(new FloatRange(1.5f, 2.5f).hashCode(), range.hashCode());
        assertNotEquals(new FloatRange(1.5f, 3f), range);

        FloatRange reversed = new FloatRange(2f, 1f);
        // A NaN bound is expected to make the range empty, just like a reversed one.
        FloatRange notANumber = new FloatRange(Float.NaN, 1f);
        assertTrue(reversed.isEmpty());
        assertTrue(notANumber.isEmpty());
        assertFalse(reversed.containsValue(1.5f));
        // Empty ranges compare equal whatever their bounds and share the hash -1.
        assertEquals(reversed, notANumber);
        assertEquals(-1, reversed.hashCode());
    }
}
