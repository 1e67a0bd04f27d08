/*
 * Carries one file-transfer event as a flat record of public fields: sender, file name, hash and
 * type, the exchange id, size, offset, chunk size, reason and temp path. The two constructors
 * differ only in whether the multi-file task fields are filled.
 */
package com.samsung.chord.event;

/**
 * A single-file (3300-3306) or multi-file (3320-3327) event. taskId and index are set only for
 * multi-file events.
 */
public class FileEvent extends ChannelEvent {
	public String fromNode;
	public String fileName;
	public String fileHash;
	public String fileType;
	public String exchangeId;
	public long fileSize;
	public long offset;
	public long chunkSize;
	public int reason;
	public String tmpFilePath;
	public String taskId;
	public int index;

	/**
	 * For single-file events; taskId keeps Java's default of null and index its default of 0.
	 */
	public FileEvent(String channelName, String fromNode, String fileName, String fileHash, String fileType,
			String exchangeId, long fileSize, long offset, long chunkSize, int reason, String tmpFilePath) {
		super(channelName);
		this.fromNode = fromNode;
		this.fileName = fileName;
		this.fileHash = fileHash;
		this.fileType = fileType;
		this.exchangeId = exchangeId;
		this.fileSize = fileSize;
		this.offset = offset;
		this.chunkSize = chunkSize;
		this.reason = reason;
		this.tmpFilePath = tmpFilePath;
	}

	/**
	 * Delegates the shared fields to the single-file constructor, then sets taskId and index.
	 */
	public FileEvent(String channelName, String fromNode, String fileName, String fileHash, String fileType,
			String exchangeId, long fileSize, long offset, long chunkSize, int reason, String tmpFilePath,
			String taskId, int index) {
		this(channelName, fromNode, fileName, fileHash, fileType, exchangeId, fileSize, offset, chunkSize, reason,
				tmpFilePath);
		this.taskId = taskId;
		this.index = index;
	}
}
