/*
 * Holds one received data message, namely the channel it arrived on, the sending node, a type
 * string and the payload arrays, and exposes the channel through getChannelName so the manager can
 * route it by channel.
 */
package com.samsung.chord;

/* package */class DataEvent implements ChannelNameHolder {
    /**
     * Payload of data received (3200), read directly by ChordChannel.
     */
    public String channelName;
    public String nodeName;
    public String payloadType;
    public byte[][] payload;

    @Override
    public String getChannelName() {
        return channelName;
    }

    DataEvent(String channelName, String nodeName, String payloadType, byte[][] payload) {
        this.channelName = channelName;
        this.nodeName = nodeName;
        this.payloadType = payloadType;
        this.payload = payload;
    }
}
