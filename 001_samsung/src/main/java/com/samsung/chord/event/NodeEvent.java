package com.samsung.chord.event;

/**
 * A node joined (3101) or left (3102) a channel; reason is the leave reason, -1 for a join.
 */
public class NodeEvent extends ChannelEvent {
	public String nodeName;
	public int reason;

	public NodeEvent(String channelName, String nodeName) {
		this(channelName, nodeName, -1);
	}

	public NodeEvent(String channelName, String nodeName, int reason) {
		super(channelName);
		this.nodeName = nodeName;
		this.reason = reason;
	}
}
