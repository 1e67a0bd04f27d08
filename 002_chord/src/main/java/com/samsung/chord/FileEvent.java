/*
 * Carries any file-transfer event in a single shape, so one class serves offers, chunks,
 * completion and failure alike. getChannelName exposes the channel for routing, and ChordChannel
 * reads the public fields it needs for each kind of event.
 */
package com.samsung.chord;

/* package */class FileEvent implements ChannelNameHolder {
    /**
     * Payload of the file events (3300-3306), read directly by ChordChannel.
     */
    public String channelName;
    public String nodeName;
    public String fileName;
    public String transactionId;
    public String fileType;
    public String exchangeId;
    public long fileSize;
    public long offset;
    public long chunkSize;
    public int reason;
    public String tmpFilePath;

    @Override
    public String getChannelName() {
        return channelName;
    }

    /**
     * Each parameter is assigned to the field of the same name without any checks, so null strings
     * and zero sizes pass through unchanged.
     */
    FileEvent(String channelName, String nodeName, String fileName, String transactionId,
            String fileType, String exchangeId, long fileSize, long offset, long chunkSize,
            int reason, String tmpFilePath) {
        this.channelName = channelName;
        this.nodeName = nodeName;
        this.fileName = fileName;
        this.transactionId = transactionId;
        this.fileType = fileType;
        this.exchangeId = exchangeId;
        this.fileSize = fileSize;
        this.offset = offset;
        this.chunkSize = chunkSize;
        this.reason = reason;
        this.tmpFilePath = tmpFilePath;
    }
}
