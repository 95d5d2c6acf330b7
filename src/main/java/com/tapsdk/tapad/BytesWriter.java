/*
 * Serializes ints, longs and length-prefixed UTF-8 strings into a growable byte array, least
 * significant byte first, advancing position as it goes. Each put reserves room through
 * ensureCapacity before writing and returns the writer for chaining.
 */
package com.tapsdk.tapad;

import java.nio.charset.StandardCharsets;

/**
 * 小型二进制写入器：按小端序依次写入数字和字符串。
 */
public final class BytesWriter {

	public int position;
	/**
	 * Starts at 64 bytes; only the first position bytes hold written data.
	 */
	public byte[] buffer = new byte[Math.max(16, 64)];

	public BytesWriter(int initialCapacity) {
		// 初始容量参数未使用，缓冲区固定初始大小。
	}

	public final void ensureCapacity(int additional) {
		int needed = position + additional;
		if (needed <= buffer.length) return;
		// Growth at least doubles. With 62 bytes written and 4 more requested, 66 exceeds 64, so
		// the buffer becomes 128 bytes.
		byte[] newBuf = new byte[Math.max(buffer.length * 2, needed)];
		System.arraycopy(buffer, 0, newBuf, 0, position);
		buffer = newBuf;
	}

	public final BytesWriter putInt(int v) {
		ensureCapacity(4);
		// 0x01020304 is written as 04 03 02 01.
		buffer[position++] = (byte) (v & 0xFF);
		buffer[position++] = (byte) ((v >>> 8) & 0xFF);
		buffer[position++] = (byte) ((v >>> 16) & 0xFF);
		buffer[position++] = (byte) ((v >>> 24) & 0xFF);
		return this;
	}

	public final BytesWriter putLong(long v) {
		// 长整型（8字节）需要更多空间检查
		ensureCapacity(8);
		buffer[position++] = (byte) (v & 0xFF);
		buffer[position++] = (byte) ((v >>> 8) & 0xFF);
		buffer[position++] = (byte) ((v >>> 16) & 0xFF);
		buffer[position++] = (byte) ((v >>> 24) & 0xFF);
		buffer[position++] = (byte) ((v >>> 32) & 0xFF);
		buffer[position++] = (byte) ((v >>> 40) & 0xFF);
		buffer[position++] = (byte) ((v >>> 48) & 0xFF);
		buffer[position++] = (byte) ((v >>> 56) & 0xFF);
		return this;
	}

	public final BytesWriter putString(String s) {
		// A null string is written exactly like an empty one: a zero length prefix with no bytes
		// after it.
		byte[] strBytes = (s == null ? "" : s).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		if (strBytes == null) {
			strBytes = new byte[0];
		}
		// The prefix counts UTF-8 bytes, not characters, so "é" becomes 02 00 00 00 followed by
		// its two bytes.
		putInt(strBytes.length);
		ensureCapacity(strBytes.length);
		System.arraycopy(strBytes, 0, buffer, position, strBytes.length);
		position += strBytes.length;
		return this;
	}
}
