/*
 * Carries one push message as text fields and converts it to and from a single separator-joined
 * string for storage. serialize writes six fields in the order _t, _c, _tp, ext, _p, _u, each
 * followed by \r\n, and deserialize reads them back in that same order. messageId is not part of
 * the string, so it is lost on the round trip and must be set again. getSaveKey returns it raw,
 * possibly null.
 */
package com.belvatro.jf.sdk.push.model;

import com.belvatro.jf.sdk.push.util.StringUtils;

import java.io.Serializable;

public class MessageModel implements Serializable{
	private String messageId;
	private String _t;
	private String _c;
	private String _p;
	private String _u;
	//消息类型 1文本，2 网页， 3 引导游戏
	private String _tp;
	
	/**
	 * 消息类型为网页时，需要的标题
	 */
	private String ext;
	
	
	private static final String SEPARATOR="\r\n";
	
	public MessageModel(){}
	
	public MessageModel(String messageId,String _t,String _c,String _p,String _tp,String ext,String _u){
		this.messageId=messageId;
		this._t=_t;
		this._c=_c;
		this._p=_p;
		this._tp=_tp;
		this.ext=ext;
		this._u=_u;
	}
	/**
	 * Getters return empty text whenever StringUtils.isNull reports the field, so callers never
	 * get null from them.
	 */
	public String get_t() {
		return StringUtils.isNull(_t)?"":_t;
	}
	public void set_t(String _t) {
		this._t = _t;
	}
	public String get_c() {
		return StringUtils.isNull(_c)?"":_c;
	}
	public void set_c(String _c) {
		this._c = _c;
	}
	public String get_p() {
		return StringUtils.isNull(_p)?"":_p;
	}
	public void set_p(String _p) {
		this._p = _p;
	}
	public String get_tp() {
		return StringUtils.isNull(_tp)?"":_tp;
	}
	public void set_tp(String _tp) {
		this._tp = _tp;
	}
	public String getExt() {
		return StringUtils.isNull(ext)?"":ext;
	}
	public void setExt(String ext) {
		this.ext = ext;
	}
	public String get_u() {
		return StringUtils.isNull(_u)?"":_u;
	}
	public void set_u(String _u) {
		this._u = _u;
	}
	
	public String getSaveKey(){
		return messageId;
	}
	
	public String serialize(){
		String t=StringUtils.isNull(_t)?"":_t;
		String c=StringUtils.isNull(_c)?"":_c;
		String p=StringUtils.isNull(_p)?"":_p;
		String tp=StringUtils.isNull(_tp)?"":_tp;
		String e=StringUtils.isNull(ext)?"":ext;
		String u=StringUtils.isNull(_u)?"":_u;
		// Example: _t "Hi", _c "Body", the rest null, gives "Hi\r\nBody\r\n\r\n\r\n\r\n\r\n". A
		// field that itself holds \r\n would shift every later field when read back.
		return t+SEPARATOR+c+SEPARATOR+tp+SEPARATOR+e+SEPARATOR+p+SEPARATOR+u+SEPARATOR;
	}
	
	
	public static MessageModel deserialize(String ser){
		if(StringUtils.isNull(ser)){
			return null;
		}
		// The limit -1 keeps trailing empty parts, so serialize output splits into seven parts,
		// the last empty, and empty fields keep their positions.
		String datas[] = ser.split(SEPARATOR,-1);
		// Fewer than six parts means the text did not come from serialize, so null is returned.
		if(datas==null||datas.length<6){
			return null;
		}
		MessageModel m = new MessageModel();
		
		m.set_t(datas[0]);
		m.set_c(datas[1]);
		m.set_tp(datas[2]);
		m.setExt(datas[3]);
		m.set_p(datas[4]);
		m.set_u(datas[5]);
		
		
		return m;
	}

	public String getMessageId() {
		return StringUtils.isNull(messageId)?"":messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	
	
	

}
