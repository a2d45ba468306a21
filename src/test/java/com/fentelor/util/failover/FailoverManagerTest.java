/*
 * Tests FailoverManager, which spreads perform calls over the FailoverCapable objects added to it
 * in turn. An object that returns null, or is marked failed, is taken out until the retry interval
 * given in milliseconds to the constructor has passed. Node returns its name while ok and null
 * otherwise. The threaded cases use spin-waits on thread state, latches and an observer to stop a
 * second caller at an exact point while a non-reentrant object is held. Timeouts turn a caller
 * that never wakes into a failure rather than a hang.
 */
package com.fentelor.util.failover;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.api.Test;

class FailoverManagerTest {

    static class Node implements FailoverCapable {
        String name;
        boolean ok = true, reentrant = true;
        /**
         * ok and reentrant are changed by the tests between calls.
         */
        Node(String name) { this.name = name; }
        public boolean isReentrant() { return reentrant; }
        /**
         * null is the failure signal that makes the manager move on.
         */
        public Object perform(Object param) { return ok ? name : null; }
        public void notifyFailure(FailoverManager fm, int notification) { }
    }

    @Test
    void rotatesAndFailsOver() throws Exception {
        // A 60-second interval keeps a failed object out for the whole test.
        FailoverManager fm = new FailoverManager("t", 60000);
        Node a = new Node("A"), b = new Node("B");
        assertTrue(fm.add(a));
        assertTrue(fm.add(b));
        // Adding the same object a second time is refused.
        assertFalse(fm.add(a));
        assertEquals("A", fm.perform(null));
        assertEquals("B", fm.perform(null));
        a.ok = false;
        // A's null moves this same call on to B, so the caller never sees the failure.
        assertEquals("B", fm.perform(null));
        a.ok = true;
        assertEquals("B", fm.perform(null)); // A stays out until the retry interval passes
        b.ok = false;
        // With every object out, perform throws instead of returning null.
        assertThrows(FailoverException.class, () -> fm.perform(null));
    }

    @Test
    void removingFirstFailedKeepsOthersScheduled() throws Exception {
        // With a zero interval, the failed objects become eligible again once the sleeps have
        // passed.
        FailoverManager fm = new FailoverManager("t", 0);
        Node x = new Node("X"), y = new Node("Y");
        fm.add(x);
        fm.add(y);
        fm.failed(x);
        // The sleep gives x and y different failure times, so x is scheduled first.
        Thread.sleep(2);
        fm.failed(y);
        // Removing x, the first one scheduled to return, must not drop y's schedule.
        fm.remove(x);
        Thread.sleep(5);
        assertEquals("Y", fm.perform(null));
    }

    @Test
    void failuresInOneMillisecondBothReturn() throws Exception {
        FailoverManager fm;
        Node x = new Node("X"), y = new Node("Y");
        long t;
        // Reruns the setup until both failures land in the same millisecond, which gives both the
        // same return time.
        do { // again until both failures fall in one millisecond
            fm = new FailoverManager("t", 0);
            fm.add(x);
            fm.add(y);
            t = System.currentTimeMillis();
            fm.failed(x);
            fm.failed(y);
        } while (System.currentTimeMillis() != t);
        Thread.sleep(5);
        // After the two checks, both objects are back in their original order, X then Y.
        fm.checkRotation();
        fm.checkRotation();
        assertEquals("X", fm.perform(null));
        assertEquals("Y", fm.perform(null));
    }

    @Test
    void secondFailureOfAnObjectAlreadyOutChangesNothing() throws Exception {
        FailoverManager fm = new FailoverManager("t", 60000);
        Node x = new Node("X");
        fm.add(x);
        fm.failed(x); // two calls sharing the reentrant object both fail
        fm.failed(x);
        // A repeated failure of an object already out must leave the manager able to throw rather
        // than wait.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> assertThrows(FailoverException.class, () -> fm.perform(null)));
    }

    @Test
    void failedNonReentrantCanBeRemovedAndAddedAgain() throws Exception {
        FailoverManager fm = new FailoverManager("t", 0);
        Node x = new Node("X");
        x.reentrant = false;
        // A failing non-reentrant object makes perform throw. With a zero interval, it serves the
        // next call.
        x.ok = false;
        fm.add(x);
        assertThrows(FailoverException.class, () -> fm.perform(null));
        x.ok = true;
        assertEquals("X", fm.perform(null));
        // remove and then add both report success for an object that failed earlier.
        assertTrue(fm.remove(x));
        assertTrue(fm.add(x));
    }

    @Test
    void waiterReturnsWhenHolderFailsOrIsRemoved() throws Exception {
        // Round false: the holder fails by returning null. Round true: the holder removes itself
        // and succeeds. Either way the waiting thread must wake.
        for (boolean removed : new boolean[] {false, true}) {
            FailoverManager fm = new FailoverManager("t", 60000);
            // Exceptions are swallowed; only whether the waiter ends is checked, by join.
            Thread waiter = new Thread(() -> { try { fm.perform(null); } catch (Exception e) { } });
            Node x = new Node("X") {
                public Object perform(Object param) {
                    waiter.start(); // the second thread waits in getNext while this call holds x
                    while (waiter.getState() != Thread.State.WAITING) Thread.onSpinWait();
                    // If remove returns true, the call succeeds with the name; otherwise the call
                    // fails.
                    return removed && fm.remove(this) ? name : null;
                }
            };
            // Non-reentrant, so the waiter cannot share x and blocks until x is failed or removed.
            x.reentrant = false;
            fm.add(x);
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
                if (removed) assertEquals("X", fm.perform(null));
                else assertThrows(FailoverException.class, () -> fm.perform(null));
                waiter.join();
            });
        }
    }

    @Test
    void releaseBetweenEmptyCheckAndWaitIsNotMissed() throws Exception {
        FailoverManager fm = new FailoverManager("t", 60000);
        // empty marks that the waiter has reached the observer report. released lets the observer
        // return.
        CountDownLatch empty = new CountDownLatch(1), released = new CountDownLatch(1);
        Object[] got = new Object[1];
        // got carries the waiter's result back to the test thread.
        Thread waiter = new Thread(() -> { try { got[0] = fm.perform(null); } catch (Exception e) { } });
        // "Active list empty" is reported between the waiter's empty check and its wait; the
        // release is made there.
        fm.addObserver((o, arg) -> { empty.countDown(); while (released.getCount() != 0) Thread.onSpinWait(); });
        Node x = new Node("X") {
            public Object perform(Object param) {
                // The waiter's own call succeeds at once.
                if (Thread.currentThread() == waiter) return name;
                waiter.start();
                while (empty.getCount() != 0) Thread.onSpinWait();
                return name;
            }
        };
        x.reentrant = false;
        fm.add(x);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            // x is released here, while the waiter is still held in the observer.
            assertEquals("X", fm.perform(null));
            // Only after the release is the waiter let through to its wait. It must still see x
            // free and take it, rather than wait forever.
            released.countDown();
            waiter.join();
        });
        // The waiter got X, so the release made during its check was not lost.
        assertEquals("X", got[0]);
    }
}
