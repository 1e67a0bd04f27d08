/*
 * Stand-in for the native core "chord" behind the v1.0 com.samsung.chord.ChordAgent: a Robolectric
 * shadow that implements the agent's native methods on ChordCore and hands the core's events back
 * to the agent's own ...CB methods. Registered in 002_chord's robolectric.properties.
 */
package com.samsung.chord.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.samsung.chord.ChordAgent", isInAndroidSdk = false)
public class ShadowChordAgent extends AgentEvents {
    /**
     * Robolectric runs this empty body in place of ChordAgent's own static initializer, so none of
     * that initializer's code runs when the class is loaded under this shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int ChordInit(String tempDirectory) {
        return core().init(tempDirectory);
    }

    @Implementation
    protected boolean ChordRelease() {
        core().release();
        return true;
    }

    @Implementation
    protected void setUsingInterface(String subnet) {
        core().setUsingInterface(subnet);
    }

    @Implementation
    protected void setConnectivityState(int state) {
        core().setConnectivityState(state);
    }

    @Implementation
    protected boolean ChordStart() {
        return core().start();
    }

    @Implementation
    protected boolean ChordStop() {
        return core().stop();
    }

    @Implementation
    protected int joinChannel(String channelName, int maxListening) {
        return core().joinChannel(channelName);
    }

    @Implementation
    protected int leaveChannelEx(String channelName) {
        return core().leaveChannel(channelName);
    }

    @Implementation
    protected void setLivenessTimeout(long timeoutMilliseconds) {
        core().setLivenessTimeout(timeoutMilliseconds);
    }

    @Implementation
    protected void setUdpDiscover(boolean isUdp) {
        core().setUdpDiscover(isUdp);
    }

    @Implementation
    protected void setNodeExpiry(boolean isNodeExpiry) {
        core().setNodeExpiry(isNodeExpiry);
    }

    @Implementation
    protected int getDiscoveryPortNumber() {
        return ChordCore.discoveryPort();
    }

    @Implementation
    protected String getDiscoveryIP() {
        return ChordCore.discoveryAddress();
    }

    // The callers pass the node first and the channel second.
    @Implementation
    protected String getNodeIpAddress(String node, String channel) {
        return core().getNodeIpAddress(node, channel);
    }

    @Implementation
    protected int sendData(String node, String channel, String type, byte[][] payload) {
        return core().sendData(node, channel, type, payload) ? 0 : 1;
    }

    @Implementation
    protected String shareFile(String node, String channel, String type, String path, long offset) {
        try {
            return core().shareFiles(node, channel, type, new String[] { path }, false);
        } catch (ChordCore.CoreException e) {
            return null;
        }
    }

    @Implementation
    protected boolean acceptFile(String channel, String id, long maxFileSize, int bufferCount,
            long freeSpace) {
        return core().accept(channel, id) == 0;
    }

    @Implementation
    protected boolean rejectFile(String channel, String id) {
        return core().reject(channel, id) == 0;
    }

    @Implementation
    protected boolean cancelFile(String channel, String id) {
        return core().cancel(channel, id) == 0;
    }

    // ---------------------------------------------------------------- file events

    // The transaction id goes where FileEvent keeps it for IChordChannelListener's transactionId.
    @Override
    public void offered(ChordCore.Transfer t) {
        ChordCore.call(agent, "onFileNotifiedCB", t.peer, t.channel, t.names[0], t.id, t.type,
                null, t.sizes[0], null);
    }

    @Override
    public void chunk(ChordCore.Transfer t, int index, long done, long length) {
        if (t.incoming) {
            ChordCore.call(agent, "onChunkReceivedCB", t.peer, t.channel, t.names[0], t.id, t.type,
                    null, t.sizes[0], done);
        } else {
            ChordCore.call(agent, "onChunkSentCB", t.peer, t.channel, t.names[0], t.id, t.type,
                    null, t.sizes[0], length, done);
        }
    }

    @Override
    public void fileDone(ChordCore.Transfer t, int index, String path) {
        if (t.incoming) {
            ChordCore.call(agent, "onFileReceivedCB", t.peer, t.channel, t.names[0], t.id, t.type,
                    null, t.sizes[0], path);
        } else {
            ChordCore.call(agent, "onFileSentCB", t.peer, t.channel, t.names[0], t.id, t.type,
                    null, t.sizes[0]);
        }
    }

    @Override
    public void fileFailed(ChordCore.Transfer t, int index, int code) {
        ChordCore.call(agent, "onFileFailedCB", t.peer, t.channel, t.names[0], t.id, null, code);
    }

    @Override
    public void finished(ChordCore.Transfer t, int code) {
        // v1.0 has no several-file transfers.
    }
}
