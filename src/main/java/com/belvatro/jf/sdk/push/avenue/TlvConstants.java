/*
 * Holds the protocol's constants: timeouts in milliseconds, service and message ids, and
 * per-service TLV field tables in "code,name,type" form that TlvConfigs loads through serviceMaps.
 * The predicates at the end classify a decoded TlvFrame by matching its serviceId, msgId and magic
 * byte, and they return false for null.
 */
package com.belvatro.jf.sdk.push.avenue;

public class TlvConstants {

    public static final int CONN_TIMEOUT = 5000;
    public static final int LINGER_TIMEOUT = 5000;
    /**
     * 60000 * 4 = 240000 ms, four minutes between pings.
     */
    public static final int PING_INTERVAL = 60000 * 4;
    public static final int CHECKTIMEOUT_INTERVAL = 1000;
    public static final int SHAKEHAND_TIMEOUT = 6000;
    /**
     * 3000 * 2 = 6000 ms.
     */
    public static final int LOGIN_TIMEOUT = 3000 * 2;
    public static final int OTHERMESSAGE_TIMEOUT = 15000;

    public static final int CODE_RSA_ERROR = -10862401;

    /**
     *   tlv request
     */
    public static final int SS_SERVICEID = 1;
    public static final int SS_MSGID_SHAKEHAND = 5;

    public static final int GET_MSG_SERVICEID = 3;
    public static final int GET_MSG_MSGID = 200;

    public static final int PUSH_SERVICEID = 55900;
    public static final int PUSH_MSGID_RECEIVE_MSGCLICKED = 3;
    public static final int RS_SERVICEID = 55605;
    public static final int RS_MSGID_RECEIVE_SETUSERINFO = 200;
    public static final int RS_MSGID_RECEIVE_GETMID = 202;


    /**
     * Each code is written as a 16-bit TLV tag, so it must fit in a short; codes may repeat across
     * tables, for example 1000 failReason here and in rsTlvConfigs, because lookups are keyed per
     * service.
     */
    public static String[] ssTlvConfigs = new String[]{
            //ss server response
            "1000,failReason,string",

            //ss server request
            "1,clientKey,string",
            "2,version,string",
            "3,serverKey,bytes",
            "4,publicKey,string",

            "5,platform,int"
    };

    /**
     * Entry order does not matter because entries go into maps; code 5 here is createTime for
     * service 3, while the session table uses 5 for platform.
     */
    public static String[] msgTlvConfigs = new String[]{
            //msg server request
            "15,messageId,string",
            "8,messageType,int",
            "16,generator,int",
            "17,content,string",
            "18,data,string",
            "19,title,string",
            "20,styleId,int",
            "21,receiverType,int",
            "22,userId,string",
            "23,areaId,int",
            "24,receiver,string",
            "5,createTime,string"
    };
    public static String[] rsTlvConfigs = new String[]{
            //rs server response
            "1000,failReason,string",
            //rs server request
            "2,appId,int",
            "3,appKey,string",
            "34,areaId,int",
            "35,userId,string",
            "36,roleName,string",
            "37,extInfo,string",
            "38,platform,int",
            "46,deviceId,string",
            "47,deviceToken,string",
            "31,ticket,string",
            "50,mId,string"
    };

    /**
     * Fields for service PUSH_SERVICEID.
     */
    public static String[] pushTlvConfigs = new String[]{
            "19,resultCode,int",
            "1,appId,int",
            "7,deviceId,string",
            "9,displayLog,string",
            "3,clickLog,string"
    };

    /**
     * Static initializers run in textual order, so the config arrays above must stay declared
     * before this table or their slots here would be null. TlvConfigs.init casts column 0 to
     * Integer and column 1 to String[], so a row of other types throws during class
     * initialization.
     */
    public static final Object[][] serviceMaps = new Object[][]{
            //1,
            {TlvConstants.SS_SERVICEID, TlvConstants.ssTlvConfigs},
            //3,
            {TlvConstants.GET_MSG_SERVICEID, TlvConstants.msgTlvConfigs},
            {TlvConstants.PUSH_SERVICEID, TlvConstants.pushTlvConfigs},
            //55605,
            {TlvConstants.RS_SERVICEID, TlvConstants.rsTlvConfigs}
    };


    /**
     * A frame counts as a response only with MAGIC_RESPONSE; for example serviceId 1, msgId 5 and
     * magic 0xa2 is the handshake reply.
     */
    public static boolean isResponse(TlvFrame resp, int serviceId, int msgId) {
        if (resp == null) {
            return false;
        }
        if ((resp.serviceId == serviceId) && (resp.msgId == msgId) && (resp.magicByte == TlvFrame.MAGIC_RESPONSE)) {
            return true;
        }
        return false;
    }

    public static boolean isRequest(TlvFrame resp, int serviceId, int msgId) {
        if (resp == null) {
            return false;
        }
        if ((resp.serviceId == serviceId) && (resp.msgId == msgId) && (resp.magicByte == TlvFrame.MAGIC_REQUEST)) {
            return true;
        }
        return false;
    }
    /**
     * A server push arrives as a request frame (magic 0xa1) for service 3, msg 200, not as a
     * response.
     */
    public static boolean isPush(TlvFrame resp) {
        return isRequest(resp, GET_MSG_SERVICEID, GET_MSG_MSGID);
    }

    public static boolean isShakeHandsResponse(TlvFrame resp) {
        return isResponse(resp, SS_SERVICEID, SS_MSGID_SHAKEHAND);
    }
    public static boolean isSetUserInfoResponse(TlvFrame resp) {
        return isResponse(resp, RS_SERVICEID, RS_MSGID_RECEIVE_SETUSERINFO);
    }

    public static boolean isMsgClickedResponse(TlvFrame resp) {
        return isResponse(resp, PUSH_SERVICEID, PUSH_MSGID_RECEIVE_MSGCLICKED);
    }
    public static boolean isGetMidResponse(TlvFrame resp) {
        return isResponse(resp, RS_SERVICEID, RS_MSGID_RECEIVE_GETMID);
    }

    /**
     * Ping replies are matched as responses with service and msg id 0, the same ids pingFrame
     * sends.
     */
    public static boolean isPing(TlvFrame resp) {
        return isResponse(resp, 0, 0);
    }
}
