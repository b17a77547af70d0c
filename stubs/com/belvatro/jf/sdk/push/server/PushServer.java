// Replacement for the push SDK's two servers, which can't be had here: the HTTP dispatch server
// (answers the session server's address) and the TCP session server (TLV frames: handshake with
// its own RSA key pair, get mid, set user info, report, ping, and pushing messages to registered
// users). It reuses the SDK's avenue classes for TLV bodies but keeps its own session keys.
// Run on its own: mvn -q compile exec:java [-Dexec.args="APP_ID APP_KEY"]
package com.belvatro.jf.sdk.push.server;

import android.util.Base64;

import com.belvatro.jf.sdk.push.avenue.TlvConstants;
import com.belvatro.jf.sdk.push.avenue.TlvFrame;
import com.belvatro.jf.sdk.push.avenue.TlvFrameUtil;
import com.belvatro.jf.sdk.push.avenue.TlvMessage;
import com.belvatro.jf.sdk.push.util.ByteConvert;
import com.belvatro.jf.sdk.push.util.SecurityHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

public class PushServer {
    public static final int DISPATCH_PORT = 18600;
    public static final int SESSION_PORT = 18601;
    public static final String RSA_VERSION = "2.0.0";
    private static final byte[] IV = "0000000000000000".getBytes();

    private final Map<Integer, String> appKeys = new HashMap<Integer, String>();
    private final KeyPair rsa;
    private final Map<String, String> mIds = new HashMap<String, String>(); // appId:userid -> mId
    /** Registered connections by mId. */
    public final Map<String, Connection> users = Collections.synchronizedMap(new HashMap<String, Connection>());
    /** Reports by device id: each a {displayLog, clickLog} pair. */
    public final Map<String, List<String[]>> reports = Collections.synchronizedMap(new HashMap<String, List<String[]>>());
    /** Sequences of pushed messages that a client answered. */
    public final List<Integer> pushAnswers = Collections.synchronizedList(new ArrayList<Integer>());
    /** Open connections. */
    public final Set<Connection> connections = Collections.synchronizedSet(new HashSet<Connection>());
    public volatile int pings;

    public PushServer(int appId, String appKey) throws Exception {
        appKeys.put(appId, appKey);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        rsa = gen.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        int appId = args.length > 1 ? Integer.parseInt(args[0]) : 791000070;
        String appKey = args.length > 1 ? args[1] : "YOUR_APP_KEY";
        new PushServer(appId, appKey).start(DISPATCH_PORT, SESSION_PORT);
        System.out.println("dispatch on http://localhost:" + DISPATCH_PORT + "/dispatch, session on 127.0.0.1:" + SESSION_PORT);
    }

    public void start(int dispatchPort, final int sessionPort) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", dispatchPort), 0);
        http.createContext("/dispatch", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] out;
                try {
                    out = new JSONObject().put("code", 0)
                            .put("data", new JSONObject().put("addrs", "127.0.0.1:" + sessionPort)).toString().getBytes("utf-8");
                } catch (Exception e) {
                    throw new IOException(e);
                }
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            }
        });
        http.start();
        final ServerSocket server = new ServerSocket(sessionPort, 50, InetAddress.getByName("127.0.0.1"));
        daemon(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Connection c = new Connection(server.accept());
                        daemon(new Runnable() {
                            public void run() {
                                c.serve();
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** Sends a message to the user's connection as a 3/200 request; false when the user has none. */
    public boolean push(String mId, String messageId, String title, String content, int styleId, String link, String packageName) throws Exception {
        Connection c = users.get(mId);
        if (c == null) {
            return false;
        }
        TlvMessage msg = new TlvMessage(TlvConstants.GET_MSG_SERVICEID, TlvConstants.GET_MSG_MSGID);
        msg.putString("messageId", messageId);
        msg.putString("title", title);
        msg.putString("content", content);
        msg.putInt("styleId", styleId);
        msg.putString("data", new JSONObject().put("link", link).put("packageName", packageName).toString());
        return c.send(TlvFrameUtil.encodeRequest(msg.encode(c.key)));
    }

    public class Connection {
        private final Socket socket;
        private String key; // session key: the first 16 characters of the serverKey
        public String mId, deviceId, roleName;
        public int appId, areaId;

        Connection(Socket socket) {
            this.socket = socket;
        }

        synchronized boolean send(byte[] bytes) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void serve() {
            connections.add(this);
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[TlvFrame.HEAD_LEN];
                while (true) {
                    in.readFully(head);
                    TlvFrame frame = new TlvFrame();
                    frame.magicByte = head[0] & 0xFF;
                    frame.serviceId = ByteConvert.bytesToInt(head, 8);
                    frame.msgId = ByteConvert.bytesToInt(head, 12);
                    frame.sequence = ByteConvert.bytesToInt(head, 16);
                    frame.returnCode = ByteConvert.bytesToInt(head, 24);
                    byte[] body = new byte[ByteConvert.bytesToInt(head, 4) - TlvFrame.HEAD_LEN];
                    in.readFully(body);
                    if (body.length > 0 && frame.serviceId != TlvConstants.SS_SERVICEID) {
                        body = key == null ? null : SecurityHelper.decrypt("AES", "AES/CBC/PKCS5Padding", key.getBytes(), IV, body);
                        if (body == null) {
                            break;
                        }
                    }
                    frame.body = body;
                    TlvMessage req = new TlvMessage();
                    req.decode(frame);
                    handle(req);
                }
            } catch (Exception e) {
                // connection closed
            }
            users.values().remove(this);
            try {
                socket.close();
            } catch (IOException e) {
            }
            connections.remove(this);
        }

        private void handle(TlvMessage req) throws Exception {
            if (req.firstByte == TlvFrame.MAGIC_RESPONSE) {
                if (req.serviceId == TlvConstants.GET_MSG_SERVICEID) {
                    pushAnswers.add(req.sequence);
                }
                return;
            }
            TlvMessage resp = new TlvMessage();
            resp.serviceId = req.serviceId;
            resp.msgId = req.msgId;
            resp.sequence = req.sequence;
            String encKey = key;
            if (req.serviceId == 0 && req.msgId == 0) {
                pings++;
                encKey = null;
            } else if (req.serviceId == TlvConstants.SS_SERVICEID && req.msgId == TlvConstants.SS_MSGID_SHAKEHAND) {
                shakeHands(req, resp);
                encKey = null;
            } else if (req.serviceId == TlvConstants.RS_SERVICEID && req.msgId == TlvConstants.RS_MSGID_RECEIVE_GETMID) {
                String ticket = req.getString("ticket", "");
                int dot = ticket.indexOf('.');
                if (dot <= 0) {
                    fail(resp, "invalid ticket");
                } else {
                    String user = req.getInt("appId") + ":" + ticket.substring(0, dot);
                    synchronized (mIds) {
                        if (!mIds.containsKey(user)) {
                            mIds.put(user, String.valueOf(100001 + mIds.size()));
                        }
                        resp.putString("mId", mIds.get(user));
                    }
                }
            } else if (req.serviceId == TlvConstants.RS_SERVICEID && req.msgId == TlvConstants.RS_MSGID_RECEIVE_SETUSERINFO) {
                if (!req.getString("appKey", "").equals(appKeys.get(req.getInt("appId")))) {
                    fail(resp, "invalid appKey");
                } else {
                    appId = req.getInt("appId");
                    areaId = req.getInt("areaId");
                    roleName = req.getString("roleName");
                    deviceId = req.getString("deviceId");
                    mId = req.getString("userId");
                    users.put(mId, this);
                }
            } else if (req.serviceId == TlvConstants.PUSH_SERVICEID && req.msgId == TlvConstants.PUSH_MSGID_RECEIVE_MSGCLICKED) {
                String device = req.getString("deviceId");
                synchronized (reports) {
                    if (!reports.containsKey(device)) {
                        reports.put(device, new ArrayList<String[]>());
                    }
                    reports.get(device).add(new String[]{req.getString("displayLog"), req.getString("clickLog")});
                }
            } else {
                fail(resp, "unknown request " + req.serviceId + "/" + req.msgId);
            }
            send(TlvFrameUtil.encodeResponse(resp.encode(encKey)));
        }

        private void shakeHands(TlvMessage req, TlvMessage resp) throws Exception {
            String clientAes = null;
            if (RSA_VERSION.equals(req.getString("version"))) {
                try {
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
                    clientAes = new String(cipher.doFinal(Base64.decode(req.getString("clientKey"), Base64.DEFAULT)), "utf-8");
                } catch (Exception e) {
                    clientAes = null;
                }
            }
            if (clientAes == null || clientAes.length() != 16) {
                resp.returnCode = TlvConstants.CODE_RSA_ERROR;
                resp.putString("publicKey", Base64.encodeToString(rsa.getPublic().getEncoded(), Base64.NO_WRAP));
                resp.putString("version", RSA_VERSION);
                return;
            }
            String serverKey = UUID.randomUUID().toString().replace("-", "");
            resp.putBytes("serverKey", SecurityHelper.encrypt("AES", "AES/CBC/PKCS5Padding", clientAes.getBytes("utf-8"), IV, serverKey.getBytes("utf-8")));
            key = serverKey.substring(0, 16);
        }

        private void fail(TlvMessage resp, String reason) {
            resp.returnCode = -1;
            resp.putString("failReason", reason);
        }
    }
}
