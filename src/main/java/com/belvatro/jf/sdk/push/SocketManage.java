/*
 * Keeps one push-server session per process. startConnector runs on a background thread: it builds
 * a connector whose receive callback sends incoming frames to processResponse, then connects,
 * shakes hands, fetches an mid when a ticket exists and sends user info, stopping PushService if
 * any step fails. Every request shares the lock and the msgResponse field. Each one clears
 * msgResponse, pushes a frame and waits on the lock with a timeout until the matching
 * handle*Response method stores the reply and notifies. Push frames become a broadcast
 * MessageModel whose display time is recorded for actionReportClickInfo to upload, while
 * checkRequestTimeout pings or asks for a quick start after inactivity.
 */
package com.belvatro.jf.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.belvatro.jf.sdk.push.avenue.TlvConstants;
import com.belvatro.jf.sdk.push.avenue.TlvFrame;
import com.belvatro.jf.sdk.push.avenue.TlvFrameUtil;
import com.belvatro.jf.sdk.push.avenue.TlvMessage;
import com.belvatro.jf.sdk.push.callback.MessageReceiveCallback;
import com.belvatro.jf.sdk.push.config.Config;
import com.belvatro.jf.sdk.push.model.ClickMsgModel;
import com.belvatro.jf.sdk.push.model.MessageModel;
import com.belvatro.jf.sdk.push.network.Request;
import com.belvatro.jf.sdk.push.network.SessionServerAddrs;
import com.belvatro.jf.sdk.push.network.SessionServerConnector;
import com.belvatro.jf.sdk.push.network.SessionServerSecurityInfo;
import com.belvatro.jf.sdk.push.util.AndroidInfo;
import com.belvatro.jf.sdk.push.util.BroadcastUtil;
import com.belvatro.jf.sdk.push.util.PreferenceInfo;
import com.belvatro.jf.sdk.push.util.PushLog;
import com.belvatro.jf.sdk.push.util.StringUtils;
import com.belvatro.jf.sdk.push.util.ThreadExecutor;
import com.belvatro.jf.sdk.push.util.TicketHelper;
import com.belvatro.jf.sdk.push.util.Time;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SocketManage {
    public final static String TAG = SocketManage.class.getSimpleName();
    /**
     * Created lazily on first use, and the Context given on that first call is the one kept for
     * the whole process.
     */
    private static SocketManage socketManage;
    public Context ctx;
    private SessionServerConnector mSessionServerConnector;
    
    /**
     * Monitor that request methods wait on and response handlers notify; paired with msgResponse,
     * which holds one reply slot, so only one request can be awaited at a time.
     */
    private Object lock = new Object();
    private TlvMessage msgResponse = null;
    /**
     * Refreshed whenever a request is pushed; checkRequestTimeout compares it with the current
     * time to decide when to ping.
     */
    private  long lastActiveTime=System.currentTimeMillis();
    
    private SocketManage(Context ctx) {
        this.ctx=ctx;
    }
    
    /**
     * Later calls return the existing instance and ignore their ctx argument.
     */
    public static SocketManage getSingleInstance(Context ctx){
        if(socketManage==null)
            socketManage=new SocketManage(ctx);
        return socketManage;
    }
    
    /**
     * Runs off the caller's thread because the request steps below block on lock.wait for up to
     * their timeouts; any exception is only logged.
     */
    public void startConnector(){
        ThreadExecutor.doAsync(new Runnable() {
            
            @Override
            public void run() {
                try {
                    initMsgReceive();
                    startSocket();
                } catch (Exception e) {
                    PushLog.exception("@startConnector", e);
                }
            }
        });
        
    }
    
    /**
     * The connector is built once and reused; only clear() nulls it, so the next start after
     * clear() creates a fresh one with a new callback into processResponse.
     */
    private void initMsgReceive() {
        if (mSessionServerConnector == null) {
           MessageReceiveCallback messageReceiveCallback = new MessageReceiveCallback() {                
            @Override
            public void onReceive(TlvFrame message) {
                PushLog.info(TAG, "received msg from socket");
                processResponse(message);
            }
        };           
            mSessionServerConnector = new SessionServerConnector(messageReceiveCallback);
        }
    }
    
    /**
     * The steps must run in this order: the shake hands stores the server key that
     * generateEncFrame needs for the getMid and setUserInfo frames, and getMid stores the user id
     * that setUserInfo reads.
     */
    private void startSocket(){
        if (mSessionServerConnector.isAlive()) {
            PushLog.info(TAG, "socket is running...");
            // Socket is running, just exit.
            return;
        }
       
        // 1. Get Addrs
        String[] addrs = SessionServerAddrs.getSessionServers(ctx);
        // A null or empty address list stops the service before any socket is opened.
        if(addrs==null||addrs.length==0){
            PushLog.error(TAG, "Session server addrs not found");
            PushService.actionStop();
            return;
        }
        
        // 2. Create Socket
        if(!mSessionServerConnector.createSocket(addrs)){
            PushLog.error(TAG, "Socket Start But create socket fail");
            PushService.actionStop();
            return;            
        }
        
        PushLog.info(TAG, "Socket create ok, begin shakehands ...");
        // 3. Start ShakeHands
        boolean bRet=shakeHands(ctx);
        if(!bRet){
            PushLog.error(TAG, "Shakehands failed");
            // The socket is already open at this point, so it is closed before stopping the
            // service.
            mSessionServerConnector.closeSocket();
            PushService.actionStop();
            return ;
        }
            
        // 4. get_ticket            
            String ticket=TicketHelper.my_getTicket(ctx,PreferenceInfo.getAppIdValue(ctx)+"",PreferenceInfo.getAreaIdValue(ctx)+"");
            // A null ticket skips the mid step and goes straight to setUserInfo with whatever user
            // id is already stored; on success getMid saves the returned mId as the user id
            // preference.
            if(ticket!=null){
                PushLog.info(TAG, "ticket obtained");
                
                int appId=PreferenceInfo.getAppIdValue(ctx);
                TlvMessage msg=new TlvMessage(TlvConstants.RS_SERVICEID, TlvConstants.RS_MSGID_RECEIVE_GETMID);
                msg.putInt("appId", appId);
                msg.putString("ticket", ticket);
                
                PushLog.debug(TAG, "appId: "+appId);
                Request req=new Request(ctx,null,msg);
                if(!getMid(req))
                {
                    PushLog.error(TAG, "get mid failed...");
                    PushService.actionStop();
                    return;
                }
            }
            
            
        // 5. setUserInfo
        boolean bSet=setUserInfo();
        // setUserInfo() already logs and stops the service on failure, so nothing more is needed
        // here.
        if(bSet==false){
            return ;
        }
        
        
            
    }    

    
    /**
     * Each recognised response type is decoded and passed to its handler, which fills msgResponse
     * and wakes the waiting request; any exception while decoding or handling is logged and the
     * frame is dropped.
     */
    private void processResponse(TlvFrame message) {
        try {
            if (TlvConstants.isShakeHandsResponse(message)) {
                TlvMessage asResp=new TlvMessage();
                asResp.decode(message);
                handleShakeHandResponse(asResp);                
            } else if (TlvConstants.isSetUserInfoResponse(message)) {
                TlvMessage asResp=new TlvMessage();
                asResp.decode(message);
                handleSetUserInfoResponse(asResp);                
            } else if (TlvConstants.isGetMidResponse(message)) {
                TlvMessage asResp=new TlvMessage();
                asResp.decode(message);
                handleGetMidResponse(asResp);                
            } else if (TlvConstants.isMsgClickedResponse(message)) {
                TlvMessage asResp=new TlvMessage();
                asResp.decode(message);
                handleReportResponse(asResp);                
            } else if (TlvConstants.isPing(message)) {           
                TlvMessage asResp = new TlvMessage();
                asResp.decode(message);
                handlePingResponse(asResp);                  
            }            
            else              
            {
                // Frames matching none of the response checks are decoded here, and only those
                // that TlvConstants.isPush accepts produce a notification.
                TlvMessage res=new TlvMessage();
                res.decode(message);
                PushLog.debug(TAG, "decoded: "+res.toString()+"isPush: "+TlvConstants.isPush(message));
                if(TlvConstants.isPush(message)){
                    MessageModel model=new MessageModel();
                    String p="";
                    String u="";
                    try {
                        // link and packageName are read from the JSON data only when styleId is
                        // not 1; a missing key or unparsable data leaves that value as the empty
                        // string, so the target falls back to this app below.
                        if(res.getInt("styleId")!=1){
                            JSONObject data=new JSONObject(res.getString("data"));
                            try {
                                u=data.getString("link");
                            } catch (Exception e) {}
                            try {
                                p=data.getString("packageName");
                            } catch (Exception e) {}
                        }
                    } catch (Exception e) {
                        PushLog.error(TAG, "data parse error");
                    }
                    
                    model.setMessageId(res.getString("messageId"));
                    model.set_c(res.getString("content"));
                    model.set_t(res.getString("title"));
                    model.set_p(p);
                    model.set_u(u);
                    model.set_tp(""+res.getInt("styleId"));
                    model.setExt(res.getString("memo"));
                    
                    Intent intent = new Intent(Config.PUSH_ACTION_SHOW_NOTIFICATION);
                    // Stores the display time under MSG_R_SETTING keyed by messageId; these
                    // entries become the displayLog sent by actionReportClickInfo.
                    PreferenceInfo.setMsgsValue(PreferenceInfo.MSG_R_SETTING, model.getMessageId(),ctx,Time.dateToStrDateTime24(new Date()));
                    // With no package in the message, the notification targets this app's own
                    // package.
                    if(StringUtils.isNull(model.get_p())){
                        intent.putExtra(Config.PUSH_TARGET_PACKAGE, ctx.getPackageName());
                    }else{
                        intent.putExtra(Config.PUSH_TARGET_PACKAGE, model.get_p());
                    }
                    
                    intent.putExtra(Config.PUSH_EXTRA_MESSAGE, model);                                                  
                    BroadcastUtil.sendBroadcast(ctx, intent);
                }
            }
         
        } catch (Exception e) {
            PushLog.exception(TAG, e);
}
    }
    
    /**
     * With no live connection, it asks for a quick start, cancels the log timer and reports
     * nothing. Otherwise it sends the display and click logs in one encrypted frame and waits up
     * to 6000 ms. Only a reply with returnCode 0 clears both stored logs, so a failed or timed-out
     * upload leaves them for the next period.
     */
    public void actionReportClickInfo(Context ctx) {
        if(mSessionServerConnector==null || !mSessionServerConnector.isAlive()){
            Intent intent = new Intent(Config.PUSH_ACTION_QUICK_START);
            intent.putExtra(Config.PUSH_TARGET_PACKAGE, ""+ctx.getPackageName());
            BroadcastUtil.sendBroadcast(ctx, intent);
            BroadcastUtil.cancelLogTimer();
            
            return;
        }
        int appId=PreferenceInfo.getAppIdValue(ctx);
        String deviceId=AndroidInfo.getDeviceId(ctx);
        List<ClickMsgModel> dLog=PreferenceInfo.getAllMsgs(PreferenceInfo.MSG_R_SETTING,ctx);
        List<ClickMsgModel> cLog=PreferenceInfo.getAllMsgs(PreferenceInfo.MSG_C_SETTING,ctx);
        
        // Nothing is sent when both logs are empty, so no frame goes out with two empty strings.
        if(dLog.isEmpty()&&cLog.isEmpty()){
            PushLog.debug(TAG, "no data to report");
            PushLog.info(TAG, "report stopped");
            return;
        }
        PushLog.info(TAG, "appId: "+appId+"deviceId: "+deviceId+"displayLog: "+dLog.size()+", clickLog: "+cLog.size());
        
        TlvMessage msg = new TlvMessage(TlvConstants.PUSH_SERVICEID, TlvConstants.PUSH_MSGID_RECEIVE_MSGCLICKED);
        msg.putInt("appId", appId);
        msg.putString("deviceId", deviceId);
        msg.putString("displayLog", getLog(dLog));
        msg.putString("clickLog", getLog(cLog));
        
        String serverKey = SessionServerSecurityInfo.getServerKey();
        TlvFrame frame = TlvFrameUtil.generateEncFrame(msg, serverKey);
        
        
        msgResponse = null;
        
        // Both branches refresh lastActiveTime, so even a failed push postpones the next ping
        // check.
        boolean bRet = mSessionServerConnector.pushRequestMessage(frame);
        if (!bRet) {
            lastActiveTime = System.currentTimeMillis();
            return;            
        }else {           
            lastActiveTime = System.currentTimeMillis();
            synchronized (lock) {
                try {
                    // The null check inside the lock skips waiting when the reply was already
                    // stored between the push and entering the block.
                    if (msgResponse == null)
                        lock.wait(6000);
                } catch (InterruptedException e) {
                    Log.w(TAG, "actionReport wait is Interrupted");
                }
            }
            
          if (msgResponse != null) {
              PushLog.debug(TAG, "actionReport Response result " + msgResponse.returnCode);              
              if(msgResponse.returnCode==0){
                  PreferenceInfo.clearMsgs(PreferenceInfo.MSG_C_SETTING, ctx);
                  PreferenceInfo.clearMsgs(PreferenceInfo.MSG_R_SETTING, ctx);
                  PushLog.info(TAG, "report stopped");
                  return;
              }

          }
          
          PushLog.error(TAG, "actionReport failed, waiting for next period");
          PushLog.info(TAG, "report stopped");
        }    
    }
    
    
    /**
     * Builds a JSON-style object of message id to times. For example, ids a and b with times t1
     * and t2 give {"a":"t1","b":"t2"}, because the trailing comma is cut before the closing brace.
     * An empty list leaves only "{" (length 1), so the result is the empty string.
     */
    private static String getLog(List<ClickMsgModel> model) {
        
        String rLog="";
        StringBuffer log = new StringBuffer("{");
        for(ClickMsgModel m : model){
            log.append("\"");
            log.append(m.getMsgId());
            log.append("\"");
            log.append(":");
            log.append("\"");
            log.append(m.getTimes());
            log.append("\"");
            log.append(",");
        }
        if(log.length()>1){
           rLog = log.substring(0, log.length() - 1) + "}";
        }
        PushLog.debug(TAG, rLog);
        return rLog;
    }
    
    /**
     * Stores the reply and then notifies; a reply that arrives after the waiter timed out stays in
     * msgResponse until the next request clears it.
     */
    public void handleReportResponse(TlvMessage msg){
        msgResponse = msg;
        synchronized (lock) {
            lock.notify();
        }
    }

    // SET_USER_INFO:START
    private boolean setUserInfo() {
        // Reads the app, area, user, role and extra info from preferences and sends them with
        // platform fixed at 1 and an empty deviceToken; a failure stops the service.
        PushLog.info(TAG, "call setUserInfo...");
        int appId = PreferenceInfo.getAppIdValue(ctx);
        String appKey = PreferenceInfo.getAppKeyValue(ctx);
        int areaId = PreferenceInfo.getAreaIdValue(ctx);
        String userId = PreferenceInfo.getUserIdValue(ctx);
        String roleName = PreferenceInfo.getRoleNameValue(ctx);
        String extInfo = PreferenceInfo.getExtInfoValue(ctx);
        String deviceId = AndroidInfo.getDeviceId(ctx);
        String deviceToken = "";
       
        TlvMessage msg = new TlvMessage(TlvConstants.RS_SERVICEID, TlvConstants.RS_MSGID_RECEIVE_SETUSERINFO);
        msg.putInt("appId", appId);
        msg.putString("appKey", appKey);
        msg.putInt("areaId", areaId);
        msg.putString("userId", userId);
        msg.putString("roleName", roleName);
        msg.putString("extInfo", extInfo);
        msg.putInt("platform", 1);
        msg.putString("deviceId", deviceId);
        msg.putString("deviceToken", deviceToken);
        
        PushLog.debug(TAG, "appId: "+appId+",areaId: "+areaId+",userId: "+userId+",roleName: "+roleName+",extInfo: "+extInfo+",deviceId: "+deviceId+",deviceToken: "+deviceToken);

        Request req = new Request(ctx, null, msg);
        
        if(!setUserInfo(req)){
            PushLog.error(TAG, "setUserInfo failed...");
            PushService.actionStop();
            return false;
        }
        return true;
        
        
    }
    
    /**
     * Encrypts the request with the server key from the shake hands. It returns true only when a
     * reply arrives within LOGIN_TIMEOUT with returnCode 0. A failed push returns false at once
     * without touching lastActiveTime.
     */
    public boolean setUserInfo(Request req) {
        
        String serverKey = SessionServerSecurityInfo.getServerKey();
        TlvFrame frame = TlvFrameUtil.generateEncFrame(req.msg, serverKey);
        
        
        msgResponse = null;
        
        boolean bRet = mSessionServerConnector.pushRequestMessage(frame);
        if (!bRet) {
            return false;            
        }else {
            lastActiveTime = System.currentTimeMillis();
            synchronized (lock) {
                try {
                    // Skips waiting if the reply was stored before the lock was taken.
                    if (msgResponse == null)
                        lock.wait(TlvConstants.LOGIN_TIMEOUT);
                } catch (InterruptedException e) {
                    Log.w(TAG, "setUserInfo wait is Interrupted");
                }
            }
            
          if (msgResponse != null) {
              Log.v(TAG, "setUserInfo Response result " + msgResponse.returnCode);
          }else{              
              Log.v(TAG, "setUserInfo Response is null ");
          }
          
          if (msgResponse == null || msgResponse.returnCode!=0){
              return false;
          }
        }     
        
        return true;
    }
    
    /**
     * Same store-then-notify pattern as the other handlers; the waiter reads msgResponse after
     * waking or timing out.
     */
    public void handleSetUserInfoResponse(TlvMessage msg) {
        msgResponse=msg;
        synchronized (lock) {
            lock.notify();
        }
        
    }
    // SET_USER_INFO:END
    
    // SHAKE_HANDS: START
    public boolean shakeHands(Context ctx) {
        //Start shake hands with server, to check rsa or get AESServerKey
        String rsaKey = SessionServerSecurityInfo.getRsaKey(ctx);
        // Sends the stored RSA key and version together with a new temporary AES key. Success is
        // judged not by the reply itself but by whether a server key is available afterwards;
        // handleShakeHandResponse saves that key when the returnCode is 0.
        String rsaVer = SessionServerSecurityInfo.getRsaVer(ctx);
        String aesKey = SessionServerSecurityInfo.initTempAes(ctx);
        TlvFrame frame=TlvFrameUtil.generateShakeHandFrame(aesKey, rsaKey, rsaVer); 
       
        msgResponse = null;
        boolean bRet=mSessionServerConnector.pushRequestMessage(frame);
        if(!bRet)
            return false;
        else {
            // Wait for shake hands response
            lastActiveTime = System.currentTimeMillis();
            // The wait can end by timeout or interruption; either way the server-key check below
            // decides the result.
            synchronized (lock) {
                try {
                    if (msgResponse == null)
                        lock.wait(TlvConstants.SHAKEHAND_TIMEOUT);
                } catch (InterruptedException e) {
                    PushLog.warn(TAG, "shakeHands wait is Interrupted");
                }
            }
        
            String serverKey = SessionServerSecurityInfo.getServerKey();
            if (TextUtils.isEmpty(serverKey)) {
                PushLog.warn(TAG, "shakeHands error");
                // Shake hands error
                return false;
            }
        }       
     // Shake hands successfully    
        return true;
    }
    
    /**
     * The reply is processed, saving any key, before msgResponse is set and the waiter notified,
     * so shakeHands finds the server key already stored when it wakes.
     */
    public void handleShakeHandResponse(TlvMessage msg) {
        handleShakeHandResponse(ctx, msg);
        synchronized (lock) {
            msgResponse = msg;
            lock.notify();
        }
    }
    
    /**
     * Return code 0 decrypts and saves the server key; CODE_RSA_ERROR saves the new public key and
     * version for later shake hands; any other code is only logged.
     */
    public void handleShakeHandResponse(Context ctx, TlvMessage resp) {
        if (resp.returnCode == 0) {
            // A success reply without a serverKey saves nothing.
            if (resp.getBytes("serverKey") == null) {
                Log.e(TAG, "Null ServerKey");
                return;
            }
            Log.v(TAG, "Have a New Server Key and Try to parse " + resp.getBytes("serverKey"));
            SessionServerSecurityInfo.decryptAndSaveServerKey(ctx, resp.getBytes("serverKey"));
        } else if (resp.returnCode == TlvConstants.CODE_RSA_ERROR) {
            // RSA has been updated
            String publicKey = resp.getString("publicKey");
            String version = resp.getString("version");
            Log.v(TAG, "Update RSA Version " + publicKey + " " + version);
            SessionServerSecurityInfo.saveRsaKey(ctx, publicKey, version);
        } else {
            Log.e(TAG, "Unknown return code : " + resp.returnCode);
        }
    }
   
    //SHAKE_HANDS: END   
    
    //GET_MID: START
    public boolean getMid(Request req) {
        
        // Same request/wait flow as setUserInfo(Request); on returnCode 0 the reply's mId is saved
        // as the user id preference before true is returned.
        String serverKey = SessionServerSecurityInfo.getServerKey();
        TlvFrame frame = TlvFrameUtil.generateEncFrame(req.msg, serverKey);
        
        
        msgResponse = null;
        
        boolean bRet = mSessionServerConnector.pushRequestMessage(frame);
        if (!bRet) {
            return false;            
        }else {
            lastActiveTime = System.currentTimeMillis();
            synchronized (lock) {
                try {
                    if (msgResponse == null)
                        lock.wait(TlvConstants.LOGIN_TIMEOUT);
                } catch (InterruptedException e) {
                    Log.w(TAG, "getMid wait is Interrupted");
                }
            }
            
          if (msgResponse != null) {
              Log.v(TAG, "getMid Response result " + msgResponse.returnCode);
              if(msgResponse.returnCode==0){
                  PreferenceInfo.setUserIdValue(ctx, msgResponse.getString("mId"));
              }else{
                  Log.v(TAG, "getMid Response error"+msgResponse.returnCode);
              }
          }else{              
              Log.v(TAG, "getMid Response is null ");
        }
          // A timeout or any nonzero return code gives false, which makes startSocket stop the
          // service.
          if (msgResponse == null || msgResponse.returnCode!=0){
              return false;
          }
        }
       
        return true;
        
    }
    
    
    /**
     * Stores the mid reply and wakes getMid.
     */
    public void handleGetMidResponse(TlvMessage msg) {
        msgResponse=msg;
        synchronized (lock) {
            lock.notify();
        }        
    }
    
    //GET_MID: END
    
   public void checkRequestTimeout() {
       // Meant to be called periodically and acts only once 220000 ms (220 s) have passed since
       // the last push. With the last push at time t, a call at t+200 s does nothing. A call at
       // t+230 s pings if the connector is alive, or otherwise broadcasts a quick-start request.
       long now = System.currentTimeMillis();
       if (now - lastActiveTime >= 220000L) {            
           if (mSessionServerConnector != null && mSessionServerConnector.isAlive()) {
               // Ping
               Log.v(TAG, "send ping request");
               ping();               
           }else{
               Intent intent = new Intent(Config.PUSH_ACTION_QUICK_START);
               intent.putExtra(Config.PUSH_TARGET_PACKAGE, ""+ctx.getPackageName());
               BroadcastUtil.sendBroadcast(ctx, intent);
               
               
           }
           
       }
   }

    /**
     * Waits OTHERMESSAGE_TIMEOUT for a reply and broadcasts a quick-start request if none arrives.
     * It returns false only when the push fails; a missing reply still returns true.
     */
    private boolean ping() {
        
       TlvFrame frame = TlvFrameUtil.pingFrame();
       
       msgResponse = null;
       
       boolean bRet = mSessionServerConnector.pushRequestMessage(frame);
       if (!bRet) {
           return false;
           
       }else {
           lastActiveTime = System.currentTimeMillis();
           synchronized (lock) {
               try {
                   if (msgResponse == null)
                       lock.wait(TlvConstants.OTHERMESSAGE_TIMEOUT);
               } catch (InterruptedException e) {
                   PushLog.warn(TAG, "ping wait is Interrupted");
               }
           }
           if(msgResponse==null){
               // No ping response, ask for a quick restart
               Intent intent = new Intent(Config.PUSH_ACTION_QUICK_START);
               intent.putExtra(Config.PUSH_TARGET_PACKAGE, ""+ctx.getPackageName());
               BroadcastUtil.sendBroadcast(ctx, intent);
              
           }
           
        }
       return true;
}
    /**
     * Any decoded ping frame from the server lands here and wakes ping().
     */
    public void handlePingResponse(TlvMessage msg) {
        msgResponse=msg;
        synchronized (lock) {
            lock.notify();
        } 
    }
    
    /**
     * Closes the socket and drops the connector so that the next startConnector builds a new one;
     * it does nothing if there is none.
     */
    public void clear(){
        if(mSessionServerConnector!=null){
            mSessionServerConnector.closeSocket();
            mSessionServerConnector=null;
        }
    }
    
    /**
     * Posts a message carrying only the given what code to mHandler on the main thread.
     */
    protected final void sendMessage(int what) {
		mHandler.sendMessage(mHandler.obtainMessage(what));
	}
    
    /**
     * Bound to the main looper; handleMessage here ignores every message it receives.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
		}
	};

}
