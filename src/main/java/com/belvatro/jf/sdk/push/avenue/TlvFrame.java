/*
 * Carries one protocol packet: the header fields that TlvFrameUtil writes into its fixed 44-byte
 * header, plus the body bytes, which may be null.
 */
package com.belvatro.jf.sdk.push.avenue;

public class TlvFrame {


    public static final int HEAD_LEN = 44;


    public static final int MAGIC_REQUEST = 0xa1;//161
    public static final int MAGIC_RESPONSE = 0xa2;//162

    //protocol flag, request or response
    public int magicByte;
    public int serviceId;
    public int msgId;
    public int sequence;
    public int returnCode;
    public byte[] body;

    @Override
    public String toString() {
        // Shows the body length, or null when there is no body.
        return serviceId + "," + msgId + "," + sequence + "," + returnCode + "," + (body == null ? null : body.length);
    }
}
