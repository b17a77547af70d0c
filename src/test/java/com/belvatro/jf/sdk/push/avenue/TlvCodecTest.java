/*
 * Round-trips TLV messages through encoding, request framing and decoding, using a session key
 * obtained the way a client gets it from a handshake. Messages outside the handshake service are
 * encrypted with the session key, so a body encrypted with another key decodes to no frame.
 * Handshake messages encoded with a null key still read back their byte and string values, and a
 * refused handshake clears the stored session key.
 */
package com.belvatro.jf.sdk.push.avenue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.belvatro.jf.sdk.push.network.SessionServerSecurityInfo;
import com.belvatro.jf.sdk.push.util.SecurityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TlvCodecTest {
    /**
     * This IV encrypts the server key here, and the handshake succeeds only if the SDK decrypts
     * with the same IV.
     */
    private static final byte[] IV = "0000000000000000".getBytes();

    /** The session key as after a handshake: the server's key, encrypted with the client's temporary AES key. */
    private boolean handshake(String serverKey) throws Exception {
        // The server key is encrypted with the temporary AES key from initTempAes, as a server
        // would do it. decryptAndSaveServerKey must accept it for getServerKey to return a session
        // key.
        String aes = SessionServerSecurityInfo.initTempAes(RuntimeEnvironment.getApplication());
        byte[] enc = SecurityHelper.encrypt("AES", "AES/CBC/PKCS5Padding", aes.getBytes(), IV, serverKey.getBytes());
        return SessionServerSecurityInfo.decryptAndSaveServerKey(RuntimeEnvironment.getApplication(), enc);
    }

    private TlvMessage roundTrip(TlvMessage msg, String key) throws Exception {
        // Encodes with the given key, frames it as a request and decodes the whole buffer from
        // offset 0.
        byte[] bytes = TlvFrameUtil.encodeRequest(msg.encode(key));
        TlvFrame frame = TlvFrameUtil.decode(bytes, 0, bytes.length);
        TlvMessage back = new TlvMessage();
        back.decode(frame);
        return back;
    }

    @Test
    public void encryptedFrameReadsBack() throws Exception {
        handshake("abcdefghijklmnopqrstuvwxyz");
        String key = SessionServerSecurityInfo.getServerKey();
        // The session key is the first 16 characters of the 26-letter server key,
        // "abcdefghijklmnop".
        assertEquals("abcdefghijklmnop", key);

        // A 40000-character value checks that long bodies keep their length through encryption and
        // framing. The non-ASCII role name checks multi-byte strings.
        char[] longText = new char[40000];
        Arrays.fill(longText, 'x');
        TlvMessage msg = new TlvMessage(TlvConstants.RS_SERVICEID, TlvConstants.RS_MSGID_RECEIVE_SETUSERINFO);
        // A negative int checks that the sign survives the int encoding.
        msg.putInt("appId", -10862401);
        msg.putString("roleName", "角色1");
        msg.putString("extInfo", new String(longText));
        msg.returnCode = 7;
        TlvMessage back = roundTrip(msg, key);

        // The decoded message keeps the request magic byte, the sequence the encoder assigned and
        // return code 7.
        assertEquals(TlvFrame.MAGIC_REQUEST, back.firstByte);
        assertEquals(msg.sequence, back.sequence);
        assertEquals(7, back.returnCode);
        assertEquals(-10862401, back.getInt("appId"));
        assertEquals("角色1", back.getString("roleName"));
        assertEquals(40000, back.getString("extInfo").length());

        // a body that the session key can't decrypt gives no frame
        byte[] bytes = TlvFrameUtil.encodeRequest(msg.encode("ponmlkjihgfedcba"));
        assertNull(TlvFrameUtil.decode(bytes, 0, bytes.length));
    }

    @Test
    public void handshakeFrameIsPlainAndCarriesBytes() throws Exception {
        handshake("abcdefghijklmnopqrstuvwxyz");
        TlvMessage msg = new TlvMessage(TlvConstants.SS_SERVICEID, TlvConstants.SS_MSGID_SHAKEHAND);
        msg.putBytes("serverKey", new byte[]{1, 2, 3, 4, 5});
        msg.putString("version", "1.0.1");
        // A null key still round-trips, since the handshake service's body is read without
        // decryption.
        TlvMessage back = roundTrip(msg, null);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, back.getBytes("serverKey"));
        assertEquals("1.0.1", back.getString("version"));

        // a server key of 16 characters or fewer is refused
        assertFalse(handshake("sixteen-chars-16"));
        assertNull(SessionServerSecurityInfo.getServerKey());
    }
}
