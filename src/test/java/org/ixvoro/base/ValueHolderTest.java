/*
 * Pins how ValueHolder handles strong and weak values, using an anonymous subclass whose release
 * does nothing. A strong value is kept when a weak one is set afterward, and clear empties the
 * holder in both cases.
 */
package org.ixvoro.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValueHolderTest {

    private final ValueHolder<Object> holder = new ValueHolder<Object>() {
        @Override
        public void release() {
        }
    };

    @Test
    public void strongValueWinsOverALaterWeakOneAndClearDropsBoth() {
        Object strong = new Object();
        Object weak = new Object();
        holder.setValue(strong, false);
        holder.setValue(weak, true);
        // A second setValue argument of true marks the value weak, yet the strong value stored
        // first is still returned.
        assertSame(strong, holder.getValue());

        holder.clear();
        assertFalse(holder.hasValue());
        assertNull(holder.getValue());
    }

    @Test
    public void weakValueIsReadThroughItsReferenceUntilCleared() {
        Object weak = new Object();
        holder.setValue(weak, true);
        assertTrue(holder.hasValue());
        assertSame(weak, holder.getValue());

        holder.clear();
        // weak is still strongly reachable here, so only clear() can have dropped it
        assertFalse(holder.hasValue());
        assertNull(holder.getValue());
    }
}
