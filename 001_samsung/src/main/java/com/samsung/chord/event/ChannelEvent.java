package com.samsung.chord.event;

/**
 * Base of every event that ChordManager routes to a channel by its name.
 */
public class ChannelEvent {
	private String channelName;

	public ChannelEvent(String channelName) {
		this.channelName = channelName;
	}

	public String getChannelName() {
		return channelName;
	}
}
