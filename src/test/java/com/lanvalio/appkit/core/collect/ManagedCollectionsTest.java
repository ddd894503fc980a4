/*
 * Checks that ManagedLinkedHashSet keeps insertion order and ManagedTreeSet keeps sorted order,
 * that both drop duplicates, and that both answer positional get and indexOf. Four adds with one
 * repeat leave three items: linked holds shaver, base, app, and sorted holds app, base, shaver, so
 * shaver sits at index 2.
 */
package com.lanvalio.appkit.core.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ManagedCollectionsTest {

    @Test
    public void setsKeepTheirOrderAndUniqueness() {
        ManagedLinkedHashSet<String> linked = new ManagedLinkedHashSet<>();
        ManagedTreeSet<String> sorted = new ManagedTreeSet<>();
        for (String s : new String[] {"shaver", "base", "shaver", "app"}) {
            linked.add(s);
            sorted.add(s);
        }
        assertFalse(linked.add("base"));
        assertEquals("[shaver, base, app]", linked.toString());
        assertEquals(2, linked.indexOf("app"));
        assertEquals("base", linked.get(1));

        assertEquals(3, sorted.size());
        assertEquals("app", sorted.get(0));
        assertEquals(2, sorted.indexOf("shaver"));
        assertEquals("shaver", sorted.higher("base"));
    }
}
