/*
 * Holds one received data message: the sending node, its payload type and its chunks, routed by
 * the inherited channel name.
 */
package com.samsung.chord.event;

/**
 * Data received from a node (3200).
 */
public class DataEvent extends ChannelEvent {
	public String fromNode;
	public String payloadType;
	public byte[][] payload;

	public DataEvent(String channelName, String fromNode, String payloadType, byte[][] payload) {
		super(channelName);
		this.fromNode = fromNode;
		this.payloadType = payloadType;
		this.payload = payload;
	}
}
