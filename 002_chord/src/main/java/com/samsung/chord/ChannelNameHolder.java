package com.samsung.chord;

/**
 * Payload of every channel event (3101-3306) that ChordManager routes by channel name.
 */
/* package */interface ChannelNameHolder {
    String getChannelName();
}
