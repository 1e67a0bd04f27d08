/*
 * Carries the channel name and node name of a node joined or left event, posted as the message
 * payload and routed by its channel name.
 */
package com.samsung.chord;

/* package */class ChannelNode implements ChannelNameHolder {
    public String channelName;
    public String nodeName;

    @Override
    public String getChannelName() {
        return channelName;
    }

    ChannelNode(String channelName, String nodeName) {
        this.channelName = channelName;
        this.nodeName = nodeName;
    }
}
