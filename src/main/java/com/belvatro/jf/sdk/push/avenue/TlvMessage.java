/*
 * Holds one message as a name-to-value map plus header fields, and converts it to and from the TLV
 * body of a TlvFrame. Encoding maps each name to its per-service code via TlvConfigs. Each value
 * is then written as a 2-byte tag, a 2-byte length that counts those 4 bytes, the value, and zero
 * padding to a 4-byte boundary. Decoding reads the same layout and uses TlvConfigs to restore
 * names and types. Stored values are Integer, String, byte[] or an ArrayList of strings.
 */
package com.belvatro.jf.sdk.push.avenue;

import android.text.TextUtils;
import android.util.Log;

import com.belvatro.jf.sdk.push.util.ByteConvert;
import com.belvatro.jf.sdk.push.util.SecurityHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TlvMessage {
    private static String TAG = TlvMessage.class.getSimpleName();
    //the encoding encoding
    public static final String encoding = "utf-8";

    /**
     * Field values keyed by name; serviceId must be set before encode or decode because both look
     * names up per service.
     */
    private HashMap<String, Object> data = new HashMap<String, Object>();

    /**
     * encode copies this into the frame's magicByte, but encodeRequest and encodeResponse write
     * their own magic byte on the wire.
     */
    public int firstByte;
    public int serviceId;
    public int msgId;
    public int sequence;
    public int returnCode;

    public TlvMessage() {
    }

    /**
     * Takes the next shared sequence number; the no-arg constructor leaves sequence 0 for the
     * caller to set.
     */
    public TlvMessage(int serviceid, int msgId) {
        this.serviceId = serviceid;
        this.msgId = msgId;
        this.sequence = TlvFrameUtil.nextSeq();
    }

    public void putBytes(String key, byte[] val) {
        this.data.put(key, val);
    }
    public void putString(String key, String val) {
        this.data.put(key, val);
    }

    public void putString(String key, int val) {
        // Stored as text, so it is encoded as a string TLV even though the value is numeric.
        this.data.put(key, String.valueOf(val));
    }

    public void putInt(String key, int val) {
        this.data.put(key, val);
    }

    public void putInt(String key, String val) {
        // A null or non-numeric val makes parseInt throw NumberFormatException.
        this.data.put(key, Integer.parseInt(val));
    }


    public String getString(String key) {
        // Throws ClassCastException if the key holds a non-String, such as a field decoded as int.
        return (String) this.data.get(key);
    }

    public byte[] getBytes(String key) {
        return (byte[]) this.data.get(key);
    }

    public int getInt(String key) {
        Integer ret = (Integer) this.data.get(key);
        // Returns 0 both for an absent key and for a stored 0.
        return ret == null ? 0 : ret;
    }

    public String getString(String key, String def) {
        String ret = (String) this.data.get(key);
        return ret == null ? def : ret;
    }

    public int getInt(String key, int def) {
        Integer ret = (Integer) this.data.get(key);
        return ret == null ? def : ret;
    }

    public ArrayList getStringList(String key) {
        // fromTlvMap builds these lists as ArrayList of String in arrival order.
        return (ArrayList) this.data.get(key);
    }

    public String getFailReason() {
        return this.getString("failReason");
    }

    public TlvFrame encode() throws IOException {
        return this.encode(null);
    }

    /**
     * Header fields are always copied; an empty or null body leaves data unchanged, and parse
     * errors propagate to the caller.
     */
    public void decode(TlvFrame frame) throws Exception {
        this.firstByte = frame.magicByte;
        this.serviceId = frame.serviceId;
        this.msgId = frame.msgId;
        this.sequence = frame.sequence;
        this.returnCode = frame.returnCode;

        byte[] body = frame.body;
        if (body != null && body.length > 0) {
            this.fromTlvMap(decodeMap(body));
        }
    }


    class TlvInfo {
        TlvInfo(short code, byte[] values) {
            this.code = code;
            this.values = values;
        }
        short code;
        byte[] values;
    }
    /**
     * tlv bytes -> list of tlv entries
     *
     * @param in
     * @return
     */
    public ArrayList<TlvInfo> decodeMap(byte[] in) throws BufferUnderflowException {
        ArrayList<TlvInfo> map = new ArrayList<TlvInfo>();
        if (in == null || in.length == 0) {
            return map;
        }
        ByteBuffer bb = ByteBuffer.wrap(in);
        // Stops once fewer than 4 bytes remain, so 1 to 3 trailing bytes are ignored.
        while (bb.hasRemaining() && bb.remaining() >= 4) {
            short type = bb.getShort();
            short len = bb.getShort();
            int len_i = 0;
            // Lengths above 32767 read back negative and are masked to unsigned; 0x8004 reads as
            // -32764 and becomes 32772.
            if (len < 0) {
                len_i = len & 0xFFFF;
            } else {
                len_i = len;
            }
            // The length counts the 4 tag and length bytes, so the value holds len_i - 4 bytes; a
            // len_i below 4 makes the allocation throw.
            byte[] buff = new byte[len_i - 4];
            bb.get(buff);

            TlvInfo prop = new TlvInfo(type, buff);
            map.add(prop);
            // The 4 header bytes do not change the remainder mod 4, so padding from len_i matches
            // what append00 wrote from the value length; a 5-byte string has len 9 and skips 3
            // bytes.
            consume00(bb, len_i);
        }
        return map;
    }
    /**
     * list of tlv entries -> data
     *
     * @param tlvmap
     */
    private void fromTlvMap(ArrayList<TlvInfo> tlvmap) {
        for (TlvInfo entry : tlvmap) {
            short code = entry.code;
            byte[] buff = entry.values;
            // An unknown code gives type 0 and a null key, so no branch below stores it.
            int type = TlvConfigs.getType(this.serviceId, code);
            String key = TlvConfigs.getKey(this.serviceId, code);
            if ((type == TlvConfigs.TYPE_STRING) || (type == TlvConfigs.TYPE_STRINGLIST)) {
                try {
                    String val = new String(buff, "UTF-8");

                    if (type == TlvConfigs.TYPE_STRING) {
                        this.data.put(key, val);
                    } else {
                        // Each repeated tag of a stringlist field appends to the same list.
                        ArrayList l = (ArrayList) this.data.get(key);
                        if (l == null) {
                            l = new ArrayList();
                        }
                        l.add(val);

                        this.data.put(key, l);
                    }
                } catch (Exception ex) {
                    Log.e(TAG,"tlv value is not a valid string");
                    continue;
                }
            } else if (type == TlvConfigs.TYPE_INT) {
                int val = ByteConvert.bytesToInt(buff);
                this.data.put(key, val);
            } else if (type == TlvConfigs.TYPE_BYTES) {
                this.data.put(key, buff);
            }
        }
    }


    /**
     * The body is always built, even when empty; AES/CBC/PKCS5Padding is applied only for a
     * non-empty aesKey, using the key's UTF-8 bytes and a fixed IV of sixteen '0' characters.
     */
    public TlvFrame encode(String aesKey) throws IOException {
        TlvFrame ret = new TlvFrame();
        ret.magicByte = firstByte;
        ret.serviceId = this.serviceId;

        ret.msgId = this.msgId;
        //not changed
        ret.sequence = this.sequence;

        //set return code
        ret.returnCode = this.returnCode;

        byte[] body = encodeMap(this.toTlvMap());
        //encrypt the body
        if (!TextUtils.isEmpty(aesKey)) {
            body = SecurityHelper.encrypt("AES", "AES/CBC/PKCS5Padding", aesKey.getBytes("utf-8"),
                    "0000000000000000".getBytes("utf-8"), body);
        }
        ret.body = body;
        return ret;
    }

    /**
     * Names missing from the service table all map to code 0, so they overwrite one another in
     * this map and are written with tag 0.
     */
    private HashMap<Short, Object> toTlvMap() {
        HashMap<Short, Object> out = new HashMap<Short, Object>();
        for (Map.Entry<String, Object> entry : this.data.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            out.put(TlvConfigs.getCode(this.serviceId, key), val);
        }
        return out;
    }

    /**
     * TLVs come out in HashMap order, not insertion order; null values are skipped, and types
     * other than Integer, String, ArrayList or byte[] are dropped.
     */
    public static byte[] encodeMap(HashMap<Short, Object> params) throws IOException {
        if (params == null || params.size() == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            for (Map.Entry<Short, Object> entry : params.entrySet()) {
                Short shortKey = entry.getKey();
                Object o = entry.getValue();
                if (o == null || shortKey == null) {
                    continue;
                }
                if ((o instanceof Integer)) {
                    writeInt(bos, shortKey, (Integer) o);
                } else if ((o instanceof String)) {
                    writeString(bos, shortKey, (String) o);
                } else if ((o instanceof ArrayList)) {
                    ArrayList l = (ArrayList) o;
                    // Each list element becomes its own string TLV under the same tag, which
                    // fromTlvMap gathers back into a list.
                    for (int i = 0; i < l.size(); i++) {
                        writeString(bos, shortKey, (String) l.get(i));
                    }
                } else if ((o instanceof byte[])) {
                    writeBytes(bos, shortKey, (byte[]) o);
                }
            }
            return bos.toByteArray();
        } finally {
            bos.close();
        }
    }


    private static void writeBytes(ByteArrayOutputStream bos, Short shortKey, byte[] o) throws IOException {

        bos.write(ByteConvert.shortToBytes(shortKey.shortValue()));
        // A 10-byte value gets length 14 and then 2 zero bytes; a value over 65531 bytes no longer
        // fits the unsigned length that decodeMap reads.
        bos.write(ByteConvert.shortToBytes((short) (o.length + 4)));
        bos.write(o);
        append00(bos, o.length);
    }
    /**
     * write string to bos
     *
     * @param bos
     * @param shortKey
     * @param o
     * @throws IOException
     */
    private static void writeString(ByteArrayOutputStream bos, Short shortKey, String o) throws IOException {
        byte[] bs;
        bos.write(ByteConvert.shortToBytes(shortKey.shortValue()));
        bs = o.getBytes("utf-8");
        bos.write(ByteConvert.shortToBytes((short) (bs.length + 4)));
        bos.write(bs);
        append00(bos, bs.length);
    }
    /**
     * write int to bos
     *
     * @param bos
     * @param key
     * @param val
     * @throws IOException
     */
    private static void writeInt(ByteArrayOutputStream bos, short key, Integer val) throws IOException {
        bos.write(ByteConvert.shortToBytes(key));
        // An int TLV is always 8 bytes, 4 of header and 4 of value, so it needs no padding.
        bos.write(ByteConvert.shortToBytes((short) 8));
        bos.write(ByteConvert.intToBytes(val.intValue()));
    }

    /**
     * append 00 in the end of the body
     *
     * @param bos
     * @param paramLen
     */
    private static void append00(ByteArrayOutputStream bos, int paramLen) {
        // Pads to a multiple of 4: 5 gets 3 zeros, and 8 gets none.
        int remain00 = paramLen % 4;
        if (remain00 > 0) {
            remain00 = 4 - remain00;

            for (int i = 0; i < remain00; i++) {
                bos.write(0);
            }
        }
    }

    private static void consume00(ByteBuffer bb, int paramLen) {
        // Called with the total entry length, which leaves the same remainder mod 4 as the value
        // length.
        int remain00 = 0;
        if (paramLen % 4 > 0) {
            remain00 = 4 - paramLen % 4;
        }
        for (int i = 0; i < remain00; i++) {
            bb.get();
        }
    }

    @Override
    public String toString() {
        // Shows the header fields followed by the name-to-value map.
        return serviceId + "," + msgId + "," + sequence + "," + returnCode+","+data.toString();
    }
}
