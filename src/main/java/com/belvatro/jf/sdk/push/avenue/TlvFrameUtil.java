/*
 * Converts between TlvMessage, TlvFrame and wire bytes. TlvMessage.encode turns messages into
 * frames and can AES-encrypt the body. encodeInternal writes a fixed 44-byte header followed by
 * the body, and decode reverses that, passing the body of every service except the session service
 * through SessionServerSecurityInfo.decode. One process-wide atomic counter supplies sequence
 * numbers to messages and pings alike.
 */
package com.belvatro.jf.sdk.push.avenue;

import android.text.TextUtils;
import android.util.Log;

import com.belvatro.jf.sdk.push.network.SessionServerSecurityInfo;
import com.belvatro.jf.sdk.push.util.ByteConvert;
import com.belvatro.jf.sdk.push.util.SecurityHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class TlvFrameUtil {
    private static String TAG = TlvFrameUtil.class.getSimpleName();

    private static AtomicInteger seq = new AtomicInteger(0);

    public static int nextSeq() {
        // The first call returns 1; increments are atomic across threads, and the value wraps to
        // negative after Integer.MAX_VALUE.
        return seq.incrementAndGet();
    }

    /**
     * The no-arg TlvMessage keeps the caller's seq so the reply matches the push; with no fields
     * set, encodeMap yields an empty body.
     */
    public static TlvFrame generatePushResponseFrame(int returnCode, int seq, int msgId) {
        TlvMessage resp = new TlvMessage();
        resp.serviceId = TlvConstants.GET_MSG_SERVICEID;
        resp.msgId = msgId;
        resp.sequence = seq;

        resp.returnCode = returnCode;
        return TlvFrameUtil.encodeMessage(resp);
    }

    public static TlvFrame generateShakeHandFrame(String aesKey, String rsaKey, String rsaVer){

        String aesKeyPack = "";

        // Unless both rsaKey and rsaVer are present, clientKey is sent as an empty string.
        if (!TextUtils.isEmpty(rsaKey) && !TextUtils.isEmpty(rsaVer)) {
            aesKeyPack = SecurityHelper.encryptRsaBase64(rsaKey, aesKey);
        }
        TlvMessage shakeHandRequest = new TlvMessage(TlvConstants.SS_SERVICEID, TlvConstants.SS_MSGID_SHAKEHAND);
        shakeHandRequest.putString("clientKey", aesKeyPack);
        shakeHandRequest.putString("version", rsaVer);

        // putInt(String, String) parses "1", so platform is written as an int TLV.
        shakeHandRequest.putInt("platform", "1");

        // No AES key is passed, and decode skips decryption for SS_SERVICEID, so the handshake
        // body travels as plain TLV.
        return encodeMessage(shakeHandRequest);
    }

    private static TlvFrame encodeMessage(TlvMessage tlvMsg)
    {
        try
        {
            return tlvMsg.encode();
        }
        catch (Exception ex)
        {
            Log.e(TAG , "error" , ex );
            // Any encoding failure returns null, so callers must check the result.
            return null;
        }
    }



    public static TlvFrame generateEncFrame(TlvMessage tlvMsg, String aesKey) {
        try {
            return tlvMsg.encode(aesKey);
        } catch (Exception ex) {
            Log.e(TAG, "error", ex);
            return null;
        }
    }

    /**
     * Service and msg id 0 with no body produce a header-only 44-byte packet.
     */
    public static TlvFrame pingFrame() {
        TlvFrame ret = new TlvFrame();
        ret.magicByte = TlvFrame.MAGIC_REQUEST;

        ret.serviceId = 0;
        ret.msgId = 0;

        ret.sequence = TlvFrameUtil.nextSeq();
        ret.body = null;
        return ret;

    }

    public static byte[] encodeRequest(TlvFrame frame) {
        return encodeInternal(frame, TlvFrame.MAGIC_REQUEST);
    }

    public static byte[] encodeResponse(TlvFrame frame) {
        return encodeInternal(frame, TlvFrame.MAGIC_RESPONSE);
    }

    private static byte[] encodeInternal(TlvFrame frame, int firstByte) {
        // A 12-byte body gives 44 + 12 = 56.
        int packageLen = TlvFrame.HEAD_LEN + (frame.body == null ? 0 : frame.body.length);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(packageLen);

            // The magic byte comes from the firstByte argument; frame.magicByte is not used here.
            bos.write(firstByte);//first byte , represent the package means request or response

            // The header length goes out as a single byte; 44 fits.
            bos.write(TlvFrame.HEAD_LEN);
            bos.write(1);//VERSION_MAIN
            bos.write(0xff);//VERSION_MINOR


            //package length
            bos.write(ByteConvert.intToBytes(packageLen));

            //protocol
            bos.write(ByteConvert.intToBytes(frame.serviceId));

            bos.write(ByteConvert.intToBytes(frame.msgId));

            bos.write(ByteConvert.intToBytes(frame.sequence));

            //ServiceContext
            bos.write(0);
            // decode reads these four context bytes back as protocolContext, mustReach, format and
            // encoding; only the last is set, to 1.
            bos.write(0);
            bos.write(0);
            bos.write(1);


            //error code
            bos.write(ByteConvert.intToBytes(frame.returnCode));


            // Sixteen zero bytes complete HEAD_LEN: 8 single bytes plus 5 four-byte ints plus 16
            // makes 44.
            bos.write(new byte[16]);
            //body
            if (frame.body != null) {
                bos.write(frame.body);
            }
            byte[] ret = bos.toByteArray();
            bos.close();
            return ret;
        } catch (IOException ex) {
            Log.e(TAG, "encode error", ex);
        }
        // Reached only after an IOException, so the caller gets null.
        return null;
    }

    /**
     * ByteBuffer.wrap treats limit as a length counted from offset, and reading starts at offset;
     * too few bytes for the header or the declared packageLen throws BufferUnderflowException.
     */
    public static TlvFrame decode(byte[] data, int offset, int limit) {
        ByteBuffer bb = ByteBuffer.wrap(data, offset, limit);
        int firstByte = bb.get() & 0xFF; //0xa2;
        int headlen = bb.get() & 0xFF;//headlen;
        int versionMain = bb.get() & 0xFF;// versionMain;
        int versionMinor = bb.get() & 0xFF;// versionMinor;

        int packageLen = bb.getInt();
        int serviceId = bb.getInt();
        int msgId = bb.getInt();
        int seq = bb.getInt();

        int protocolContext = bb.get() & 0xFF;
        int mustReach = bb.get() & 0xFF;
        int format = bb.get() & 0xFF;
        int encoding = bb.get() & 0xFF;

        int errCode = bb.getInt();

        TlvFrame frame = new TlvFrame();
        frame.magicByte = firstByte;
        frame.serviceId = serviceId;
        frame.msgId = msgId;
        frame.sequence = seq;
        //set return code
        frame.returnCode = errCode;

        // The position is absolute in data, hence offset is added; the received headlen is used,
        // so extra header bytes are skipped.
        bb.position(offset + headlen);

        // A ping's packageLen of 44 gives an empty body; a packageLen below headlen gives a
        // negative size and the allocation throws.
        int len = packageLen - headlen;
        byte[] body = new byte[len];

        bb.get(body);

        if (body != null && body.length != 0) {
            // Session-service bodies are kept as received; for every other service, a null from
            // decoding makes the whole frame decode return null.
            if (serviceId != TlvConstants.SS_SERVICEID) {
                body = SessionServerSecurityInfo.decode(body);
                if (body == null) {
                    Log.e(TAG, "Decode Encrypt body error " + frame);
                    return null;
                }
            }
        }
        frame.body = body;
        return frame;
    }
}
