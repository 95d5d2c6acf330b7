/*
 * Decodes a little-endian framed message into six fields. parse reads an 8-byte header of type and
 * body length, then cuts out the body. Only for type 0 with a non-empty body does it read one
 * skipped string, a byte array and five strings through MessageReader; every other outcome returns
 * null.
 */
package com.tapsdk.tapad;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 消息解码器
 *
 * <p>消息格式说明：
 * <ul>
 *   <li>消息头 (8 字节)：
 *   	<ul>
 *   	  <li>0-3: 消息类型 (4 字节, little-endian)</li>
 *   	  <li>4-7: 消息长度 (4 字节, little-endian)</li>
 *   	</ul>
 *   </li>
 *   <li>消息体：根据消息类型不同，格式也不同</li>
 * </ul>
 *
 * <p>仅处理类型为 0 的消息。
 *
 * <p>本类仅持有解码结果数据。
 */
public final class MessageDecoder {

	public byte[] payload;
	public String adId;
	public String dspId;
	public String creativeId;
	public String bApp;
	public String iApp;

	/**
	 * 解析消息数据
	 *
	 * @param data 消息数据
	 * @return 解析结果，格式不符时返回 null
	 */
	public static MessageDecoder parse(byte[] data) {
		Frame envelope;
		// data must not be null; arrays shorter than the header yield null.
		if (data.length >= 8) {
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			int type = buffer.getInt();
			int length = buffer.getInt();
			// The declared length must fit in what follows the header. For an 18-byte array, a
			// length of 10 passes, while 11 or any negative value yields null; bytes after the
			// body are ignored.
			if (length >= 0 && length <= buffer.remaining()) {
				byte[] body = new byte[length];
				buffer.get(body);
				envelope = new Frame(type, body);
			} else {
				envelope = null;
			}
		} else {
			envelope = null;
		}
		if (envelope != null && envelope.type == 0) {
			byte[] body = envelope.body;
			if (body.length != 0) {
				try {
					MessageReader reader = new MessageReader(body);
					MessageDecoder message = new MessageDecoder();
					// 跳过首个字符串字段
					reader.readString();
					// The read order is fixed. A MessageFormatException from any read discards the
					// partly filled result and returns null.
					message.payload = reader.readBytes();
					message.adId = reader.readString();
					message.dspId = reader.readString();
					message.creativeId = reader.readString();
					message.bApp = reader.readString();
					message.iApp = reader.readString();
					return message;
				} catch (MessageFormatException ex) {
					return null;
				}
			}
		}
		return null;
	}
}
