/*
 * Stand-in for the native core: the events that both ChordAgent shadows hand back alike, to
 * callbacks of the same name and form in both agents.
 */
package com.samsung.chord.stubs;

import org.robolectric.annotation.RealObject;

abstract class AgentEvents implements ChordCore.Events {
    @RealObject
    protected Object agent;
    private ChordCore core;

    protected synchronized ChordCore core() {
        if (core == null) {
            core = new ChordCore(this);
        }
        return core;
    }

    @Override
    public void listening(String name) {
        ChordCore.call(agent, "onCoreListeningCB", name);
    }

    @Override
    public void stopped() {
        ChordCore.call(agent, "onCoreStoppedCB");
    }

    @Override
    public void serviceError(int code) {
        ChordCore.call(agent, "onNotifyServiceErrorCB", code);
    }

    @Override
    public void terminated() {
        ChordCore.call(agent, "onServiceTerminatedCB");
    }

    @Override
    public void joined(String node, String channel) {
        ChordCore.call(agent, "onJoinedEventCB", node, channel);
    }

    @Override
    public void left(String node, String channel, int reason) {
        ChordCore.call(agent, "onLeaveEventCB", node, channel, reason);
    }

    @Override
    public void data(String node, String channel, String type, byte[][] payload) {
        ChordCore.call(agent, "onDataReceivedCB", node, channel, type, payload);
    }
}
