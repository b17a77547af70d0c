/*
 * Converts ints and shorts to big-endian bytes and back, so 0x01020304 becomes {1, 2, 3, 4}.
 */
package com.belvatro.jf.sdk.push.util;

/**
 * 字节转换类，高位在前（与ByteBuffer默认字节序一致）
 */
public class ByteConvert {

	public static byte[] intToBytes(int n) {
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	public static byte[] shortToBytes(short n) {
		return new byte[] { (byte) (n >>> 8), (byte) n };
	}

	public static int bytesToInt(byte[] b) {
		return bytesToInt(b, 0);
	}

	public static int bytesToInt(byte[] b, int offset) {
		// Masking each byte with 0xFF stops sign extension, so {-1, -1, -1, -2} gives -2. The
		// array must hold four bytes starting at offset.
		return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8)
				| (b[offset + 3] & 0xFF);
	}
}
