/*
 * Serializable holder pairing a message id with a times value, both kept as text and set through
 * the constructor or setters.
 */
package com.belvatro.jf.sdk.push.model;

import java.io.Serializable;

public class ClickMsgModel implements Serializable{
	
	private String msgId;
	private String times;
	public ClickMsgModel(String msgId,String times){
		this.msgId=msgId;
		this.times=times;
	}
	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getTimes() {
		return times;
	}
	public void setTimes(String times) {
		this.times = times;
	}
	
	

}
