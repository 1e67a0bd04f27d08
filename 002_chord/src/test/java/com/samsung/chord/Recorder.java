/*
 * Captures each listener callback as an Object array with the method name first and the arguments
 * after it in parameter order, so tests index arguments from 1. await removes and returns the
 * oldest entry for a method, idling the main looper between scans until a 20 s deadline. has peeks
 * without removing or waiting, and waitUntil polls any condition in the same way. Every access to
 * the list goes through the instance lock, and entries come only from the listener methods,
 * because add is private.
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
     * Kept in arrival order, so repeated calls of one method are consumed oldest first.
     */
    private final List<Object[]> events = new ArrayList<Object[]>();

    private synchronized void add(Object... event) {
        events.add(event);
    }

    /** Takes the first recorded call of that method, waiting up to 20 s for it. */
    Object[] await(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Leaves only by returning a match, or by the AssertionError that fail throws.
        while (true) {
            // Idling first lets callbacks that are queued on the main looper be recorded before
            // the scan.
            ShadowLooper.idleMainLooper();
            synchronized (this) {
                for (Iterator<Object[]> it = events.iterator(); it.hasNext();) {
                    Object[] event = it.next();
                    // Element 0 is compared with equals, so the method name must match exactly.
                    if (event[0].equals(method)) {
                        it.remove();
                        return event;
                    }
                }
                // Checked after a full scan, so an event present at the deadline is still
                // returned.
                if (System.currentTimeMillis() > end) {
                    fail("no " + method + " within 20 s");
                }
            }
            // The sleep happens outside the synchronized block, so callbacks on other threads can
            // add entries while await waits.
            Thread.sleep(10);
        }
    }

    /** Idles the main looper until the condition holds, for up to 20 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // A condition that is already true returns immediately, without idling.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 20 s");
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Unlike await, this leaves the entry in place and does not wait.
     */
    synchronized boolean has(String method) {
        // Main-looper callbacks run here on the same thread and re-enter the monitor through add.
        ShadowLooper.idleMainLooper();
        for (Object[] event : events) {
            if (event[0].equals(method)) {
                return true;
            }
        }
        return false;
    }

    public void onStarted(String node, int reason) {
        add("onStarted", node, reason);
    }

    public void onNetworkDisconnected() {
        add("onNetworkDisconnected");
    }

    public void onError(int reason) {
        add("onError", reason);
    }

    public void onConnected(int interfaceType) {
        add("onConnected", interfaceType);
    }

    public void onDisconnected(int interfaceType) {
        add("onDisconnected", interfaceType);
    }

    public void onNodeLeft(String a, String b) {
        add("onNodeLeft", a, b);
    }

    public void onNodeJoined(String a, String b) {
        add("onNodeJoined", a, b);
    }

    public void onDataReceived(String a, String b, String type, byte[][] data) {
        // The data array lands at [4].
        add("onDataReceived", a, b, type, data);
    }

    public void onFileWillReceive(String a, String b, String name, String id, String c, String d,
            long size) {
        // The name is at [3], the id at [4] and the size at [7].
        add("onFileWillReceive", a, b, name, id, c, d, size);
    }

    public void onFileChunkReceived(String a, String b, String name, String id, String c, String d,
            long size, long received) {
        add("onFileChunkReceived", a, b, name, id, c, d, size, received);
    }

    public void onFileReceived(String a, String b, String name, String id, String c, String d,
            long size, String path) {
        add("onFileReceived", a, b, name, id, c, d, size, path);
    }

    public void onFileChunkSent(String a, String b, String name, String id, String c, String d,
            long total, long chunk, long sent) {
        // total, chunk and sent land at [7], [8] and [9].
        add("onFileChunkSent", a, b, name, id, c, d, total, chunk, sent);
    }

    public void onFileSent(String a, String b, String name, String id, String c, String d) {
        add("onFileSent", a, b, name, id, c, d);
    }

    public void onFileFailed(String a, String b, String name, String id, String c, int error) {
        // The error code lands at [6].
        add("onFileFailed", a, b, name, id, c, error);
    }
}
