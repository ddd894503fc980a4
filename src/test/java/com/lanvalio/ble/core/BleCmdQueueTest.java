/*
 * Exercises BleCmdQueue with commands that only record their name when run. Commands run one at a
 * time, and the next starts only after receivedResp and a main-looper idle. Higher priority runs
 * first and equal priorities keep push order. cancel removes an origin's waiting commands, and
 * setInactive decides whether anything runs.
 */
package com.lanvalio.ble.core;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleCmdQueueTest {

    private final List<String> ran = new ArrayList<>();
    private final BleCmdQueue queue = new BleCmdQueue("18:B7:9E:00:00:01");

    private BleCmd cmd(String name, String origin, int priority) {
        // The anonymous subclass overrides the package-private run and getOwner, which requires
        // this test to be in the same package.
        return new BleCmd(origin, "18:B7:9E:00:00:01", priority) {
            @Override void run() { ran.add(name); }
            @Override String getOwner() { return "test"; }
        };
    }

    private void response() {
        // receivedResp alone does not run the next command, because the next one is posted to the
        // main looper and only idling runs it.
        queue.receivedResp();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runsOneAtATimeByPriorityThenPushOrder() {
        queue.setInactive(false);
        queue.push(cmd("a", "x", 0));
        queue.push(cmd("b", "x", 0));
        queue.push(cmd("c", "x", 5));
        queue.push(cmd("d", "x", 0));
        // Only the first push runs at once, and the rest wait for responses.
        assertEquals(List.of("a"), ran);
        queue.receivedResp();
        assertEquals(List.of("a"), ran);
        shadowOf(Looper.getMainLooper()).idle();
        response();
        response();
        response();
        // c, with priority 5, goes ahead of b and d, which keep their push order.
        assertEquals(List.of("a", "c", "b", "d"), ran);
    }

    @Test
    public void cancelDropsTheOriginsCommandsAndFreesTheQueue() {
        queue.setInactive(false);
        queue.push(cmd("x1", "x", 0));
        queue.push(cmd("y1", "y", 0));
        queue.push(cmd("x2", "x", 0));
        queue.push(cmd("y2", "y", 0));
        queue.cancel("x");
        // x1 was already running and stays recorded. cancel drops x2 and frees the queue, so y1
        // starts without a response, and two responses later only y2 has followed.
        assertEquals(List.of("x1", "y1"), ran);
        response();
        response();
        assertEquals(List.of("x1", "y1", "y2"), ran);
    }

    @Test
    public void inactiveQueueRunsNothingAndDropsWhatItHeld() {
        queue.push(cmd("a", "x", 0));
        assertEquals(List.of(), ran);
        // Turning active runs a, which was held while the queue was inactive.
        queue.setInactive(false);
        queue.push(cmd("b", "x", 0));
        // Going inactive drops b, which was still waiting behind a. After reactivating, c runs at
        // once with no response to a needed.
        queue.setInactive(true);
        queue.setInactive(false);
        queue.push(cmd("c", "x", 0));
        assertEquals(List.of("a", "c"), ran);
    }
}
