/*
 * Test listener that implements the manager, channel and network listener interfaces by appending
 * each callback to a list as an Object array: element 0 is the method name and the rest are the
 * arguments in call order. Tests then call await to remove and return the oldest matching entry,
 * has to check for one without removing it, or waitUntil to poll any condition. All three idle the
 * Robolectric main looper so that posted callbacks run before anything is inspected. The list is
 * the only shared state, and every read or write of it happens under the instance lock, so a
 * callback thread and the polling test thread don't race.
 */
package com.samsung.chord;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records every listener call as {method, args...}; await idles the main looper until one comes. */
class Recorder implements IChordManagerListener, IChordChannelListener,
        ChordManager.INetworkListener {
    /**
     * Kept in arrival order; because await removes the first match, two calls of the same method
     * are consumed one per await, oldest first.
     */
    private final List<Object[]> events = new ArrayList<Object[]>();

    /**
     * Synchronized so an append from a callback thread can't interleave with await's iteration and
     * removal.
     */
    synchronized void add(Object... event) {
        events.add(event);
    }

    /** Takes the first recorded call of that method, waiting up to 20 s for it. */
    Object[] await(String method) throws InterruptedException {
        // The deadline is wall-clock time, 20000 ms from the first call, and is not reset by later
        // loops.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs pending main-looper tasks before scanning, since callbacks delivered through
            // the main looper are only recorded once those tasks execute.
            ShadowLooper.idleMainLooper();
            synchronized (this) {
                for (Iterator<Object[]> it = events.iterator(); it.hasNext();) {
                    Object[] event = it.next();
                    if (event[0].equals(method)) {
                        // Removing through the iterator avoids ConcurrentModificationException and
                        // makes the entry unavailable to a later await, so each await consumes
                        // exactly one occurrence.
                        it.remove();
                        return event;
                    }
                }
                // The deadline is checked only after a full scan, so an event that is present at
                // the deadline is still returned.
                if (System.currentTimeMillis() > end) {
                    // fail throws AssertionError, which is the only way out of the loop other than
                    // a match.
                    fail("no " + method + " within 20 s");
                }
            }
            // Sleeping outside the synchronized block lets callbacks on other threads call add in
            // the meantime.
            Thread.sleep(10);
        }
    }

    /** Idles the main looper until the condition holds, for up to 20 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any idling, so a condition that is already true returns
        // at once without running looper tasks.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 20 s");
            }
            Thread.sleep(10);
            // Idling after the sleep lets the next check see anything that was posted during the
            // pause.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Unlike await, this leaves the match in place and checks only once, without waiting.
     */
    synchronized boolean has(String method) {
        // Idling while holding the lock works for main-looper callbacks, because they call add on
        // this same thread and the monitor is reentrant.
        ShadowLooper.idleMainLooper();
        for (Object[] event : events) {
            if (event[0].equals(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each entry has the method name first, so an argument's index is its parameter position plus
     * one: here the name is at [1] and the reason at [2].
     */
    public void onStarted(String name, int reason) {
        add("onStarted", name, reason);
    }

    public void onNetworkDisconnected() {
        add("onNetworkDisconnected");
    }

    public void onError(int code) {
        add("onError", code);
    }

    public void onStopped(int reason) {
        add("onStopped", reason);
    }

    public void onConnected(int interfaceType) {
        add("onConnected", interfaceType);
    }

    public void onDisconnected(int interfaceType) {
        add("onDisconnected", interfaceType);
    }

    public void onNodeJoined(String a, String b) {
        add("onNodeJoined", a, b);
    }

    public void onNodeLeft(String a, String b) {
        add("onNodeLeft", a, b);
    }

    public void onDataReceived(String a, String b, String type, byte[][] payload) {
        // The payload array is stored by reference at index 4, which is where tests read it.
        add("onDataReceived", a, b, type, payload);
    }

    public void onFileWillReceive(String a, String b, String handle, String hash, String type,
            String name, long size) {
        // In offer entries, the handle is at [3] and the size at [7].
        add("onFileWillReceive", a, b, handle, hash, type, name, size);
    }

    public void onFileChunkReceived(String a, String b, String handle, String hash, String type,
            String name, long size, long received) {
        // Here received is at [8], after the size at [7].
        add("onFileChunkReceived", a, b, handle, hash, type, name, size, received);
    }

    public void onFileReceived(String a, String b, String handle, String hash, String type,
            String name, long size, String path) {
        add("onFileReceived", a, b, handle, hash, type, name, size, path);
    }

    public void onFileChunkSent(String a, String b, String handle, String type, String name,
            String path, long size, long sent, long total) {
        // The sent count lands at [8] and total at [9].
        add("onFileChunkSent", a, b, handle, type, name, path, size, sent, total);
    }

    public void onFileSent(String a, String b, String handle, String type, String name,
            String path) {
        add("onFileSent", a, b, handle, type, name, path);
    }

    public void onFileFailed(String a, String b, String handle, String type, String name,
            int error) {
        add("onFileFailed", a, b, handle, type, name, error);
    }

    public void onMultiFilesWillReceive(String a, String b, String name, String task, int count,
            String type, long size) {
        add("onMultiFilesWillReceive", a, b, name, task, count, type, size);
    }

    public void onMultiFilesChunkReceived(String a, String b, String name, String task, int index,
            String type, long size, long offset) {
        add("onMultiFilesChunkReceived", a, b, name, task, index, type, size, offset);
    }

    public void onMultiFilesReceived(String a, String b, String name, String task, int index,
            String type, long size, String path) {
        add("onMultiFilesReceived", a, b, name, task, index, type, size, path);
    }

    public void onMultiFilesChunkSent(String a, String b, String path, String task, int index,
            String type, long size, long offset, long chunk) {
        add("onMultiFilesChunkSent", a, b, path, task, index, type, size, offset, chunk);
    }

    public void onMultiFilesSent(String a, String b, String path, String task, int index,
            String type) {
        add("onMultiFilesSent", a, b, path, task, index, type);
    }

    public void onMultiFilesFailed(String a, String b, String name, String task, int index,
            int reason) {
        add("onMultiFilesFailed", a, b, name, task, index, reason);
    }

    public void onMultiFilesFinished(String a, String b, String task, int reason) {
        add("onMultiFilesFinished", a, b, task, reason);
    }
}
