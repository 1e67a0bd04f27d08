/*
 * Stand-in for the native core "chord-v1.5" behind com.samsung.android.sdk.chord.ChordAgent: a
 * Robolectric shadow that implements the agent's native methods on ChordCore and hands the core's
 * events back to the agent's own ...CB methods. Registered in 001_samsung's robolectric.properties.
 */
package com.samsung.chord.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.samsung.android.sdk.chord.ChordAgent", isInAndroidSdk = false)
public class ShadowSdkChordAgent extends AgentEvents {
    /**
     * Robolectric runs this empty body in place of the SDK ChordAgent's own static initializer, so
     * none of that initializer's code runs when the class is loaded under this shadow.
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
    protected void setUsingInterface(String name) {
        core().setUsingInterface(name);
    }

    @Implementation
    protected void setConnectivityState(int state) {
        core().setConnectivityState(state);
    }

    @Implementation
    protected int getChordAgentState() {
        return core().getState();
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
    protected int joinChannel(String channel) {
        return core().joinChannel(channel);
    }

    @Implementation
    protected int leaveChannelEx(String channel) {
        return core().leaveChannel(channel);
    }

    @Implementation
    protected void setLivenessTimeout(long milliseconds) {
        core().setLivenessTimeout(milliseconds);
    }

    @Implementation
    protected void setUdpDiscover(boolean enabled) {
        core().setUdpDiscover(enabled);
    }

    @Implementation
    protected void setNodeExpiry(boolean enabled) {
        core().setNodeExpiry(enabled);
    }

    @Implementation
    protected int getDiscoveryPortNumber() {
        return ChordCore.discoveryPort();
    }

    @Implementation
    protected String getDiscoveryIP() {
        return ChordCore.discoveryAddress();
    }

    @Implementation
    protected void setSmartDiscovery(boolean enable) {
        core().setSmartDiscovery(enable);
    }

    @Implementation
    protected void resetSmartDiscoveryPeriod() {
        core().resetSmartDiscoveryPeriod();
    }

    @Implementation
    protected boolean setSecureMode(boolean on) {
        core().setSecureMode(on);
        return true;
    }

    @Implementation
    protected boolean setSendFileLimit(int limit) {
        core().setSendFileLimit(limit);
        return true;
    }

    @Implementation
    protected String getVersion() {
        return ChordCore.VERSION;
    }

    // The callers pass the node first and the channel second.
    @Implementation
    protected String getNodeIpAddress(String node, String channel) {
        return core().getNodeIpAddress(node, channel);
    }

    @Implementation
    protected int sendData(String node, String channel, String type, byte[][] payload) {
        return core().sendData(node, channel, type, payload) ? 1 : 0;
    }

    @Implementation
    protected String shareFile(String node, String channel, String type, String path, long tag)
            throws Exception {
        return core().shareFiles(node, channel, type, new String[] { path }, false);
    }

    @Implementation
    protected int acceptFile(String channel, String id, long offset, int mode, long tag) {
        return core().accept(channel, id);
    }

    @Implementation
    protected int rejectFile(String channel, String id) {
        return core().reject(channel, id);
    }

    @Implementation
    protected int cancelFile(String channel, String id) {
        return core().cancel(channel, id);
    }

    @Implementation
    protected String multishareFiles(String node, String channel, String type, String[] paths,
            long tag) throws Exception {
        return core().shareFiles(node, channel, type, paths, true);
    }

    @Implementation
    protected int multiacceptFiles(String channel, String id, long first, int last, long mode) {
        return core().accept(channel, id);
    }

    @Implementation
    protected int multirejectFiles(String channel, String id) {
        return core().reject(channel, id);
    }

    @Implementation
    protected int multicancelFiles(String channel, String id) {
        return core().cancel(channel, id);
    }

    // ---------------------------------------------------------------- file events

    // Each argument is placed where the agent's event puts it for IChordChannelListener: the
    // transfer id as the file handle or task id, the file name as the file name.
    @Override
    public void offered(ChordCore.Transfer t) {
        if (t.multi) {
            ChordCore.call(agent, "onMultiFileNotifiedCB", t.peer, t.channel, t.names[0], t.id,
                    t.type, t.names.length, t.totalSize(), t.type);
        } else {
            ChordCore.call(agent, "onFileNotifiedCB", t.peer, t.channel, t.id, t.hash, t.type,
                    t.names[0], t.sizes[0], t.type);
        }
    }

    @Override
    public void chunk(ChordCore.Transfer t, int index, long done, long length) {
        if (t.multi && t.incoming) {
            ChordCore.call(agent, "onMultiChunkReceivedCB", t.peer, t.channel, t.names[index], t.id,
                    t.type, index, t.sizes[index], done);
        } else if (t.multi) {
            ChordCore.call(agent, "onMultiChunkSentCB", t.peer, t.channel, t.paths[index], t.id,
                    t.type, index, t.sizes[index], done, length);
        } else if (t.incoming) {
            ChordCore.call(agent, "onChunkReceivedCB", t.peer, t.channel, t.id, t.hash, t.type,
                    t.names[0], t.sizes[0], done);
        } else {
            ChordCore.call(agent, "onChunkSentCB", t.peer, t.channel, t.id, t.type, t.names[0],
                    t.paths[0], t.sizes[0], done, t.sizes[0]);
        }
    }

    @Override
    public void fileDone(ChordCore.Transfer t, int index, String path) {
        if (t.multi && t.incoming) {
            ChordCore.call(agent, "onMultiFileReceivedCB", t.peer, t.channel, t.names[index], t.id,
                    t.type, index, t.sizes[index], path);
        } else if (t.multi) {
            ChordCore.call(agent, "onMultiFileSentCB", t.peer, t.channel, path, t.id, t.type, index,
                    t.sizes[index]);
        } else if (t.incoming) {
            ChordCore.call(agent, "onFileReceivedCB", t.peer, t.channel, t.id, t.hash, t.type,
                    t.names[0], t.sizes[0], path);
        } else {
            ChordCore.call(agent, "onFileSentCB", t.peer, t.channel, t.id, t.type, t.names[0], path,
                    t.sizes[0]);
        }
    }

    @Override
    public void fileFailed(ChordCore.Transfer t, int index, int code) {
        if (t.multi) {
            ChordCore.call(agent, "onMultiFileFailedCB", t.peer, t.channel, t.names[index], t.id,
                    index, code);
        } else {
            ChordCore.call(agent, "onFileFailedCB", t.peer, t.channel, t.id, t.type, t.names[0],
                    code);
        }
    }

    @Override
    public void finished(ChordCore.Transfer t, int code) {
        ChordCore.call(agent, "onMultiFileFinishedCB", t.peer, t.channel, t.id, code);
    }
}
