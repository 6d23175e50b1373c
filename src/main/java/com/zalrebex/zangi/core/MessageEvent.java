/*
 * Carries one messaging event, decoding the numeric event code into an RtmpEventType and an
 * optional message type code into a MessageType when the object is built. Text messages and file
 * transfers use different constructors; fields a constructor does not set stay null, or zero for
 * fileSize.
 */
package com.zalrebex.zangi.core;

public class MessageEvent {

	private String message;
	private RtmpEventType eventType;
	private MessageType instMessageType;
	private String tid;
	private String from;
	private String fileName;
	private int fileSize;
	
	public MessageEvent (String message,int eventType){
		this.message = message;
		this.eventType= RtmpEventType.fromCode(eventType);
	}
	public MessageEvent (String message,int eventType, int msgTypeID){
		this.message = message;
		this.eventType = RtmpEventType.fromCode(eventType);
		// A code with no MessageType constant, such as 17, leaves instMessageType null.
		this.instMessageType = MessageType.fromCode(msgTypeID);	
	}
	public MessageEvent (String tid, String from, String fileName,int fileSize,int eventType){
		this.tid = tid;
		this.from = from;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.eventType = RtmpEventType.fromCode(eventType);
	}
	
	public MessageEvent (byte[] message,int eventType){
		// Decodes the bytes with the platform default charset, as new String(byte[]) does.
		this.message = new String(message);
		this.eventType= RtmpEventType.fromCode(eventType);
	}
	
	public MessageEvent (byte[] message,int eventType,int msgTypeId) {
		this.message = new String(message);
		this.eventType= RtmpEventType.fromCode(eventType);
		this.instMessageType = MessageType.fromCode(msgTypeId);
	}
	
	public RtmpEventType getEventType() {
		return eventType;
	}
	public String getFileName() {
		return fileName;
	}
	public int getFileSize() {
		return fileSize;
	}
	public String getFrom() {
		return from;
	}
	public MessageType getInstMessageType() {
		return instMessageType;
	}
	public String getMessage() {
		return message;
	}
	public String getTid() {
		return tid;
	}
	
}
