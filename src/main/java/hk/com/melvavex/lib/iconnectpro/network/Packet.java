/*
 * Builds and parses the framed, checksummed messages carried by TCPClient. A frame is length,
 * message id, key, command, content and checksum, where length counts every byte, so 3 content
 * bytes give an 8-byte frame. form XORs the command and content with the key, the low byte of the
 * current time. The key stays unmasked, so deform can undo the XOR after first checking the
 * checksum over the masked bytes.
 */
package hk.com.melvavex.lib.iconnectpro.network;

import hk.com.melvavex.lib.iconnectpro.Common;

import java.util.Calendar;

public class Packet {
	private static final String TAG = "Packet";
	
	/**
	 * Shared by all packets and advanced once per form call, so each outgoing frame takes the next
	 * id.
	 */
	private static byte _msg_id = 0;
	private Codes _cmd;
	private byte[] _content;
	
	public Packet(Codes cmd, byte[] content) {
		_cmd = cmd;
		_content = content;
	}
	
	public byte[] getContent() {
		return _content;
	}
	
	public Codes getCommand() {
		return _cmd;
	}
	
	public byte[] form() {
		int len = _content.length + 5;
		byte[] frame = new byte[len];
		
		frame[0] = (byte)len;
		Calendar now = Calendar.getInstance();
		frame[1] = _msg_id;
		_msg_id = (_msg_id == 255)? 0 : (byte)(_msg_id + 1);
		frame[2] = (byte)(now.getTimeInMillis() & 0xFFL);
		frame[3] = (byte)_cmd.getValue();
		if (_content.length > 0) {
			System.arraycopy(_content, 0, frame, 4, _content.length);
		}
		Common.logWithTID(TAG, "cmd = (int)" + frame[3] + ", content = { "
				+ Common.getHexValue(_content, ',') + " }");
		
		for (int i = 3; i < len - 1; i++)
			frame[i] = (byte)(frame[i] ^ frame[2]);
		
		int checksum = 0;
		for (int i = 0; i < len - 1; i++)
			checksum += frame[i];
		// Summing signed bytes and keeping the low 8 bits equals an unsigned sum mod 256; for a
		// low byte of 0x12 the stored checksum is 0xED.
		checksum = checksum & 255;
		byte inv_checksum = (byte) ~checksum;
		
		frame[len - 1] = inv_checksum;
		Common.logWithTID(TAG, "encrypted = { "	
				+ Common.getHexValue(frame, ',') + " }");
		
		return frame;
	}
	
	public static Packet deform(byte[] msg) {
		Packet packet = null;
		
		if (msg != null && msg.length >= 5 && msg.length == msg[0]) {
			int len = msg[0];
			int checksum = 0;
			for (int i = 0; i < len - 1; i++)
				checksum += msg[i];
			checksum = checksum & 255;
			byte inv_checksum = (byte) ~checksum;

			if (msg[len - 1] == inv_checksum) {
				// Unmasks in place, so the array passed in is changed.
				for (int i = 3; i < len - 1; i++)
					msg[i] = (byte)(msg[i] ^ msg[2]);
				
				Common.logWithTID(TAG, "msg = { " + Common.getHexValue(msg, ',') + " }");				
				
				Codes cmd = Codes.fromValue(Common.byteToUnsignedInt(msg[3]));
				
				len = len - 5;
				byte[] content = new byte[len];
				if (len > 0)
					System.arraycopy(msg, 4, content, 0, len);
				packet = new Packet(cmd, content);
			}
		}
		
		return packet;
	}	
}
