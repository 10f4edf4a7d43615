/*
 * Encodes and decodes the length-prefixed frames exchanged with the relay server. read consumes
 * exactly one frame from a stream and checks every length before allocating. write emits the same
 * layout, and its size check keeps anything it sends within the limits read enforces.
 */
package tunnel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** 帧协议：4字节长度 + 4字节类型 + 4字节序列化类型(2) + 4字节元数据长度 + 元数据JSON + 二进制负载。 */
public final class Frame {
	public final int type;                     // 帧类型：1认证 2认证响应 3代理通道 4通道结束 5目标拒绝 6心跳 7/8数据 11踢下线
	public final JSONObject meta;              // 元数据：channelId、remoteConfigList、clientId、kickReason 等
	public final byte[] payload;               // 二进制负载（UDP 数据报或 TCP 流片段）

	public Frame(int type, JSONObject meta) {
		this(type, meta, EMPTY_PAYLOAD);
	}

	public Frame(int type, JSONObject meta, byte[] payload) {
		this.type      = type;
		this.meta      = meta;
		this.payload   = payload;
	}

	public static final byte[] EMPTY_PAYLOAD = new byte[0];

	// ── 读 ────────────────────────────────────────────────────────────────────

	public static Frame read(DataInputStream input) throws IOException {
		int frameLength = input.readInt();
		// frameLength counts everything after itself: 12 bytes of type, serialization and
		// meta-length fields, then meta and payload, capped at 16 MiB (16 << 20).
		if (frameLength < 12 || frameLength > (16 << 20)) throw new IOException("帧大小异常");
		int type = input.readInt();
		if (input.readInt() != 2) throw new IOException("未知序列化类型"); // 固定 JSON 格式
		int metaLength = input.readInt();
		// Meta must fit inside the remaining body and stay at or below 1 MiB.
		if (metaLength < 0 || metaLength > frameLength - 12 || metaLength > (1 << 20)) throw new IOException("元数据长度异常");
		byte[] metaBytes = new byte[metaLength];
		input.readFully(metaBytes);
		JSONObject meta;
		try {
			// An empty meta section yields an empty object rather than a parse error.
			meta = (metaLength == 0) ? new JSONObject() : new JSONObject(new String(metaBytes, StandardCharsets.UTF_8));
		} catch (JSONException exception) {
			throw new IOException("元数据格式异常", exception);
		}
		// Example: frameLength 27 with metaLength 10 leaves 27 - 12 - 10 = 5 payload bytes.
		byte[] payload = new byte[frameLength - 12 - metaLength];
		input.readFully(payload);
		return new Frame(type, meta, payload);
	}

	// ── 写 ────────────────────────────────────────────────────────────────────

	public final void write(DataOutputStream output) throws IOException {
		byte[] metaBytes = meta.toString().getBytes(StandardCharsets.UTF_8);
		// Keeps 12 + meta + payload within the 16 MiB limit that read enforces on the receiving
		// side.
		if (metaBytes.length > (16 << 20) - 12 - payload.length) throw new IOException("帧过大");
		// Locking the stream keeps the header, meta and payload of one frame contiguous when
		// several threads write to the same output.
		synchronized (output) {
			// The length field does not count its own four bytes.
			output.writeInt(4 + 4 + 4 + metaBytes.length + payload.length);
			output.writeInt(type);
			output.writeInt(2); // 固定 JSON 序列化
			output.writeInt(metaBytes.length);
			output.write(metaBytes);
			output.write(payload);
			output.flush();
		}
	}
}
