/*
 * Status message handed to IMessageListener; type stays 0 when only text is given, and
 * TransProcess uses 1 while a transaction runs and 0 when it ends.
 */
package com.landicorp.model;

public class MessageBean {

	public int type;
	public String messageString;
	
	public MessageBean(int type,String message) {
		this.type = type;
		messageString = message;
	}
	
	public MessageBean(String message) {
		this.messageString = message;
	}
}
