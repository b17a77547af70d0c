/*
 * Keeps one TCP connection to a push session server and runs a background thread that reads
 * length-prefixed frames from it. createSocket tries the given "host:port" entries in order until
 * one connects, then starts the receiver thread. The receiver thread buffers bytes, splits them
 * into frames, acknowledges push frames, and hands every decoded frame to the callback. The
 * socket, its streams and the receiver thread are fields shared between callers and the receiver.
 * Either closeSocket or a read error in the receiver tears the connection down. The send methods
 * work only while isAlive() holds.
 */
package com.belvatro.jf.sdk.push.network;

import com.belvatro.jf.sdk.push.avenue.TlvConstants;
import com.belvatro.jf.sdk.push.avenue.TlvFrame;
import com.belvatro.jf.sdk.push.avenue.TlvFrameUtil;
import com.belvatro.jf.sdk.push.callback.MessageReceiveCallback;
import com.belvatro.jf.sdk.push.util.ByteConvert;
import com.belvatro.jf.sdk.push.util.PushLog;
import com.belvatro.jf.sdk.push.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SessionServerConnector {
    private static final String TAG = SessionServerConnector.class.getSimpleName();

    /**
     * Null whenever no connection is open; both closeSocket and the receiver thread's error path
     * reset it.
     */
    private Socket mSocket; // session server socket
    private Thread mMessageReceiveThread; // thread for receive message from
    // server side

    private OutputStream out;
    private InputStream in;

    /**
     * Invoked on the receiver thread, once per decoded frame, after any push acknowledgement has
     * been sent.
     */
    private MessageReceiveCallback mMessageReceiveCallback;

    public SessionServerConnector(MessageReceiveCallback messageReceiveCallback) {
        mMessageReceiveCallback = messageReceiveCallback;
    }

    /**
     * 创建与push服务器的链接，内部会启动收消息线程
     */
    public boolean createSocket(String[] serverAddrs) {
        if (serverAddrs == null || serverAddrs.length == 0) {
            return false;
        }
        // Addresses are tried in array order and the first success ends the loop; with {a, b}, a
        // failing connect to a falls through to b, and false means every entry failed.
        for (int i = 0; i < serverAddrs.length; i++) {
            boolean ret = createSocket(serverAddrs, i);
            if (ret == true) {
                return true;
            }
        }

        return false;
    }

    private boolean createSocket(String[] serverAddrs, int i) {
        // Each entry is split on ':' into host (s[0]) and port (s[1]).
        String[] s = StringUtils.splitString(serverAddrs[i], ":");
        PushLog.info(TAG, "creating socket " + serverAddrs[i] + " ...");
        try {
            // An already live connection counts as success for whichever entry is being tried, so
            // no second socket or receiver thread is created.
            if (isAlive()) {
                // socket is already created
                PushLog.info(TAG, "socket is already started");
                return true;
            }

            mSocket = new Socket();
            // Nagle is disabled so small frames go out at once; linger of 5 makes close block up
            // to 5 seconds while unsent data drains.
            mSocket.setTcpNoDelay(true);
            mSocket.setSoLinger(true, 5);
            // Socket.connect takes its timeout in milliseconds; a refused or timed-out connect
            // throws IOException, handled below so the caller moves to the next address.
            mSocket.connect(new InetSocketAddress(s[0], Integer.parseInt(s[1])), TlvConstants.CONN_TIMEOUT);
            out = mSocket.getOutputStream();
            in = mSocket.getInputStream();

            // start message receiver thread
            if (mMessageReceiveThread != null && mMessageReceiveThread.isAlive()) {
                PushLog.warn(TAG, "receive thread is still alive in createSocket");
            }

            // A fresh receiver thread is started for every new connection; it reads from the `in`
            // stream assigned just above.
            mMessageReceiveThread = new Thread(receiverRunnable);
            mMessageReceiveThread.start();

            PushLog.info(TAG, "create socket ok");
            return true;
        } catch (IOException exception) {
            PushLog.exception("@createSocket exception", exception);
            // Closing the half-opened socket lets the next address start from a clean state.
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {

                }
            }
            mSocket = null;
        }
        return false;
    }

    public boolean closeSocket() {
        PushLog.info(TAG, "Closing socket ...");
        // close the socket
        if (mSocket != null) {
            try {
                // Shutting down and closing the socket ends the receiver's blocked read with EOF
                // or an exception, which stops its loop; interrupt() alone does not unblock a
                // socket read.
                mSocket.shutdownOutput();
            } catch (Exception e) {
                PushLog.exception(TAG, e);
            }
            try {
                mSocket.shutdownInput();
            } catch (Exception e) {
                PushLog.exception(TAG, e);
            }
            try {
                mSocket.close();
            } catch (Exception e) {
            }
        }

        // 等待收消息线程结束
        if (mMessageReceiveThread != null) {
            PushLog.info(TAG, "waiting for receive thread to stop ...");

            mMessageReceiveThread.interrupt();
            try {
                // Waits at most 5 seconds; the fields below are cleared even if the thread has not
                // finished.
                mMessageReceiveThread.join(5 * 1000);
            } catch (Exception e) {
            }

            PushLog.info(TAG, "waiting finished");
        }

        mSocket = null;
        in = null;
        out = null;
        mMessageReceiveThread = null;

        PushLog.info(TAG, "Close socket ok");
        return true;
    }

    /** 
     * 链接是否成功
     */
    public boolean isAlive() {
        // All five checks must pass, so a socket that was shut down in one direction already
        // counts as dead.
        return (mSocket != null && !mSocket.isClosed() && mSocket.isConnected() && !mSocket.isInputShutdown() && !mSocket.isOutputShutdown());
    }

    /** 
     * 解析数据包长度
     */
    private int readFrameLen(byte[] buffer, int offset) {
        // Needs four bytes at offset; -1 tells the caller the length is not yet readable and more
        // data must be read.
        if (buffer.length < offset + 4) {
            return -1;
        }
        int frameLen = ByteConvert.bytesToInt(buffer, offset);
        PushLog.debug(TAG, "frame length: " + frameLen);
        return frameLen;
    }

    // receive message from server
    private byte[] bbuf = new byte[10000];

    private Runnable receiverRunnable = new Runnable() {

        @Override
        public void run() {
            PushLog.info(TAG, "receive thread started, thread id=" + Thread.currentThread().getId());

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Length of the frame being assembled, kept across reads so a split frame is not
            // re-parsed; -1 means its header has not been read yet.
            int needFlen = -1;
            try {
                InputStream input = in;
                while (true) {
                    int len = 0;
                    int n = 0;
                    // Reads until at least 8 bytes are available in total, since the frame length
                    // sits in bytes 4 to 7 of the frame header.
                    while(true){
                        n = input.read(bbuf, len, bbuf.length - len);
                        if (n == -1) {
                            throw new Exception("Read EOF");
                        }
                        len += n;
                        if (len + bos.size() >= 8) {
                            break;
                        }
                    }
                    bos.write(bbuf, 0, len);
                    PushLog.debug(TAG, "Receive Buffer:" + len);
                    if (needFlen < 0) {
                        // the pending frame starts at the beginning of the buffered data
                        needFlen = readFrameLen(bos.toByteArray(), 4);
                        if (needFlen < 0) {
                            continue;
                        }
                    }
                    
                    int allLen = bos.size();
                    // The partial frame stays in bos and the outer loop reads more bytes onto it.
                    if (needFlen > allLen) {
                        PushLog.debug(TAG, "Read not enough");
                        continue;
                    }
                    byte[] buffered = bos.toByteArray();
                    int pos = 0;
                    // Example: 30 buffered bytes with a first frame length of 20 decode bytes
                    // 0..19 and move pos to 20. The next length is read from bytes 24..27, say 16;
                    // since 16 > 10 the loop breaks, keeping needFlen = 16.
                    while (pos < allLen) {
                        if (needFlen < 0) {
                            needFlen = readFrameLen(buffered, pos + 4);
                            if (needFlen < 0) {
                                break;
                            }
                        }
                        if (needFlen > (allLen - pos)) {
                            break;
                        }
                        // The length covers the whole frame including its header, which is why pos
                        // advances by exactly needFlen.
                        TlvFrame message = TlvFrameUtil.decode(buffered, pos, needFlen);
                        if (message == null) {
                            throw new Exception("Decode message error, message is null");
                        }
                        // The push acknowledgement echoes the frame's sequence and msgId with
                        // result 0, and is sent before the callback sees the frame.
                        if (message.serviceId == TlvConstants.GET_MSG_SERVICEID) {
                            // push message, send response to server
                            TlvFrame respMessage = TlvFrameUtil.generatePushResponseFrame(0, message.sequence, message.msgId);
                            pushResponseMessage(respMessage);
                        }
                        PushLog.info(TAG, "ReceiveMessage: " + message.toString());
                        mMessageReceiveCallback.onReceive(message);

                        pos += needFlen;
                        needFlen = -1;
                    }
                    // bos重置
                    bos.reset();
                    // Unconsumed tail bytes, such as the 10 in the example above, are put back
                    // into bos ahead of the next read.
                    if (pos < allLen) {
                        PushLog.info(TAG, "ReStore some bytes : " + (allLen - pos));
                        bos.write(buffered, pos, allLen - pos);
                    }
                }
            } catch (Exception ex) {
                PushLog.exception(TAG, ex);
                // Any failure, including EOF or a frame that will not decode, ends the thread and
                // drops the connection.
                if (mSocket != null) {
                    try {
                        mSocket.shutdownOutput();
                    } catch (Exception e) {
                        PushLog.exception(TAG, e);
                    }
                    try {
                        mSocket.shutdownInput();
                    } catch (Exception e) {
                        PushLog.exception(TAG, e);
                    }
                    try {
                        mSocket.close();
                    } catch (IOException e) {
                    }
                }
                // The callback is not told that the connection was lost; callers learn it through
                // isAlive().
                mSocket = null;
                in = null;
                out = null;
                PushLog.info(TAG, "receiver thread stopped, thread id = " + Thread.currentThread().getId());
            }
        }
    };

    /**
     * 服务器发来的push消息，回的response
     */
    public boolean pushResponseMessage(TlvFrame message) {
        if (!isAlive()) {
            PushLog.error(TAG, "socket is not alive before sending message");
            return false;
        }

        // encode
        byte[] content = TlvFrameUtil.encodeResponse(message);
        // send
        try {
            // Writes can come from caller threads and, for push acknowledgements, from the
            // receiver thread.
            out.write(content);
            out.flush();
            return true;
        } catch (Exception ex) {
            PushLog.exception(TAG, ex);
            return false;
        }
    }

    /**
     * 给PUSH服务器发送请求消息
     */
    public boolean pushRequestMessage(TlvFrame message) {
        // Returns false without encoding anything when the connection is down.
        if (!isAlive()) {
            PushLog.error(TAG, "socket is not alive before sending message");
            return false;
        }
        // encode
        byte[] content = TlvFrameUtil.encodeRequest(message);

        // send
        try {
            out.write(content);
            out.flush();
            PushLog.info(TAG, "send message ok");
            return true;
        } catch (Exception ex) {
            PushLog.exception(TAG, ex);
            return false;
        }
    }

}
