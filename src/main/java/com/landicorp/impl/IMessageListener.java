/*
 * Callback that MisPos fills through setMsg and then triggers with showMessage after each status
 * change.
 */
package com.landicorp.impl;

import com.landicorp.model.MessageBean;

public interface IMessageListener {
	public abstract void showMessage();
	public abstract MessageBean getMsg();
	public abstract void setMsg(MessageBean msg);
}
