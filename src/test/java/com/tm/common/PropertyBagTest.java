package com.tm.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The settings of CoreConfig, CallConfig and DataConfig: each getter gives the value put under the
 * key when it has the getter's type, else the caller's default.
 */
public class PropertyBagTest {

    private final PropertyBag bag = new PropertyBag() {
    };

    @Test
    public void valuesAreReadBackUnderTheirTypeAndMissingKeysGiveTheDefault() {
        bag.put("s", "text");
        bag.put("b", true);
        bag.put("i", 850);
        bag.put("l", 55000L);
        bag.put("d", 15.5);
        bag.put("a", new String[]{"x", "y"});

        assertEquals("text", bag.getString("s", ""));
        assertTrue(bag.getBoolean("b", false));
        assertEquals(850, bag.getInt("i", 0));
        assertEquals(55000L, bag.getLong("l", 0));
        assertEquals(15.5, bag.getDouble("d", 0), 0);
        assertArrayEquals(new String[]{"x", "y"}, bag.getStringArray("a", null));

        assertEquals("none", bag.getString("missing", "none"));
        assertEquals(22L, bag.getLong("missing", 22));
    }

    @Test
    public void aValueOfAnotherTypeGivesTheDefaultExceptLosslessWidening() {
        bag.put("s", "5");
        bag.put("l", 1L << 40);
        bag.put("i", 7);
        bag.put("b", true);

        // A String holding "5" is not parsed, so the default is returned.
        assertEquals(-1, bag.getInt("s", -1));
        // 1L << 40 is 1099511627776, too large for an int. The stored Long gives the default
        // rather than a narrowed value.
        assertEquals(-1, bag.getInt("l", -1));
        assertEquals("dflt", bag.getString("b", "dflt"));
        // An Integer is not read as a boolean.
        assertFalse(bag.getBoolean("i", false));

        // An Integer widens to long and double without loss, so these getters return its value.
        assertEquals(7L, bag.getLong("i", 0));
        assertEquals(7.0, bag.getDouble("i", 0), 0);
    }

    @Test
    public void aLaterPutReplacesTheValueAlsoWithAnotherType() {
        bag.put("k", 1);
        bag.put("k", "one");
        assertEquals("one", bag.getString("k", ""));
        // The replaced int is gone, so getInt gives the default.
        assertEquals(0, bag.getInt("k", 0));
    }
}
