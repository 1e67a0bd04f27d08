/*
 * Runs one chord node the way an application would. run starts the manager on the first available
 * interface with this object as the manager listener, and from then on everything happens in
 * callbacks delivered on the chord-events handler thread. onStarted joins the configured channel
 * and stores the returned channel; onNodeJoined then uses it to send each new node a UTF-8
 * greeting, plus the file named by chord.file when that property is set. onFileWillReceive accepts
 * every offer. After sleeping for chord.seconds, run posts the shutdown to the same thread so that
 * it runs in order with the callbacks.
 */
package com.samsung.chord.example;

import android.os.Handler;
import android.os.HandlerThread;

import com.samsung.chord.ChordManager;
import com.samsung.chord.IChordChannel;
import com.samsung.chord.IChordChannelListener;
import com.samsung.chord.IChordManagerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One node of the v1.0 API, as an application uses it: starts, joins a channel, sends each node
 * that joins a short text (and a file when chord.file is given), accepts every file offered,
 * prints every event, then leaves, stops and exits after chord.seconds. Runs on Robolectric, with
 * the stand-in core of stubs/: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ChordExample implements IChordManagerListener, IChordChannelListener {
    private final String channelName = System.getProperty("chord.channel", "example");
    /**
     * Null when chord.file is unset, in which case onNodeJoined sends only the greeting.
     */
    private final String file = System.getProperty("chord.file");
    private ChordManager manager;
    /**
     * Null until onStarted joins the channel; the node and file callbacks dereference it, so they
     * depend on onStarted having run first.
     */
    private IChordChannel channel;

    @Test
    public void run() throws Exception {
        // This machine has no Wi-Fi device: run in the code's emulator mode.
        ShadowBuild.setBrand("generic");
        // A relay broadcast address that is already set is kept; otherwise the loopback broadcast
        // address is used.
        if (System.getProperty("chord.relay.broadcast") == null) {
            System.setProperty("chord.relay.broadcast", "127.255.255.255");
        }
        HandlerThread events = new HandlerThread("chord-events");
        events.start();
        manager = ChordManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setTempDirectory(Files.createTempDirectory("chord-example").toString());
        // The event looper is set before start so that the listener calls are delivered on the
        // chord-events thread.
        manager.setHandleEventLooper(events.getLooper());
        // get(0) throws IndexOutOfBoundsException if no interface type is available.
        manager.start(manager.getAvailableInterfaceTypes().get(0), this);

        // With the default of 30, the node runs for 30000 ms before shutting down.
        Thread.sleep(1000L * Integer.getInteger("chord.seconds", 30));
        // Posting leave and stop to the events thread keeps them serialized with the callbacks
        // that use manager and channel.
        new Handler(events.getLooper()).post(() -> {
            manager.leaveChannel(channelName);
            manager.stop();
            System.out.println("stopped");
        });
        // quitSafely still runs the shutdown that was already posted before the looper exits, and
        // join waits for that, so "stopped" is printed before run returns.
        events.quitSafely();
        events.join();
    }

    public void onStarted(String node, int reason) {
        channel = manager.joinChannel(channelName, this);
        System.out.println("started as " + node + ", joined channel " + channelName);
    }

    public void onNetworkDisconnected() {
        System.out.println("network disconnected");
    }

    public void onError(int reason) {
        System.out.println("error " + reason);
    }

    // The channel's events give the node first, then the channel.
    public void onNodeJoined(String node, String channelName) {
        System.out.println("node joined: " + node);
        // The greeting is a single byte array inside the payload array, matching onDataReceived,
        // which prints only data[0].
        channel.sendData(node, "text", new byte[][] {
                ("hello from " + manager.getName()).getBytes(StandardCharsets.UTF_8) });
        if (file != null) {
            channel.sendFile(node, "file", file, 0);
        }
    }

    public void onNodeLeft(String node, String channelName) {
        System.out.println("node left: " + node);
    }

    public void onDataReceived(String node, String channelName, String type, byte[][] data) {
        // Only the first payload element is decoded; any further elements are ignored.
        System.out.println("data from " + node + ": " + new String(data[0], StandardCharsets.UTF_8));
    }

    public void onFileWillReceive(String node, String channelName, String fileName, String id,
            String type, String groupId, long size) {
        System.out.println("file offered by " + node + ": " + fileName + ", accepting");
        // Accepting uses the id from the offer; the chunk, received and failed events for that
        // transfer then arrive on this same listener.
        channel.acceptFile(id, size, 1, 0);
    }

    public void onFileChunkReceived(String node, String channelName, String fileName, String id,
            String type, String groupId, long size, long received) {
    }

    public void onFileReceived(String node, String channelName, String fileName, String id,
            String type, String groupId, long size, String path) {
        System.out.println("file received from " + node + ": " + path + " (" + size + " bytes)");
    }

    public void onFileChunkSent(String node, String channelName, String fileName, String id,
            String type, String groupId, long total, long chunk, long sent) {
    }

    public void onFileSent(String node, String channelName, String fileName, String id,
            String type, String groupId) {
        System.out.println("file sent to " + node + ": " + fileName);
    }

    public void onFileFailed(String node, String channelName, String fileName, String id,
            String groupId, int error) {
        System.out.println("file failed with " + node + ": " + fileName + " (" + error + ")");
    }
}
