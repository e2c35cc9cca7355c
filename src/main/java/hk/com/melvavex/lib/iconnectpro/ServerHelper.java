/*
 * Sends account commands to the server through ServerManager and mirrors the results into the
 * Gateway singleton. Each method builds a byte payload and blocks on sendAndGetReply. A reply
 * whose command code equals the request code counts as success. The reply, or null when none
 * arrives, is returned for the caller to inspect. Creating an account stores the returned gateway
 * ID and the password, removing one resets them, and changing the password leaves local state
 * untouched.
 */
package hk.com.melvavex.lib.iconnectpro;

import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;
import hk.com.melvavex.lib.iconnectpro.network.ServerManager;

import java.io.UnsupportedEncodingException;

public class ServerHelper {
	private static final App.Logger logger = App.logger;
	private static final String TAG = "ServerHelper";

	// singleton pattern
	private static ServerHelper _instance = new ServerHelper();
	private ServerHelper() {
		// empty
	}
	public static synchronized ServerHelper getInstance() {
		return _instance;
	}

	public Packet removeAC() {
		byte []content;
		Packet reply = null;
		Packet pkt;
		Gateway gateway = Gateway.getInstance();
		
		content = new byte[4];
		// The payload is just the four-byte gateway ID, converted with the same byte-order flag
		// used to decode it in createAC.
		byte []gid = Common.intToByteArray(gateway.getGatewayID(), false);
		System.arraycopy(gid, 0, content, 0, 4);
		
		pkt = new Packet(Codes.CODE_REMOVE_ACCOUNT_IN_SERVER, content);
		reply = ServerManager.getInstance().sendAndGetReply(pkt);
		
		if (reply != null) {
			if (reply.getCommand() == Codes.CODE_REMOVE_ACCOUNT_IN_SERVER) {
				logger.debug(TAG + ": Account in server removed");
				
				// Local credentials are reset only when the server confirms; on a null or
				// mismatched reply they stay as they were.
				gateway.setGatewayID(Gateway.NO_GATEWAY_ID);
				gateway.setPassword("");
			}
			else {
				logger.debug(TAG + ": Account removed failed");
			}
		}
		
		return reply;
	}
	
	public Packet createAC(String password) {
		logger.debug(TAG + ": createAC ...");
		
		byte []arr;
		try {
			arr = password.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, an empty password is sent with length byte 0.
			arr = new byte[0];
		}
		
		// The payload is one length byte followed by the UTF-8 bytes. The length is masked to
		// eight bits, so a 300-byte password records 44 while all 300 bytes are still copied.
		byte []content = new byte[1+arr.length];
		
		content[0] = (byte)(arr.length & 0xff);
		System.arraycopy(arr, 0, content, 1, arr.length);
		
		Packet pkt = new Packet(Codes.CODE_CREATE_ACCOUNT, content);
		Packet reply = ServerManager.getInstance().sendAndGetReply(pkt);
		
		if (reply != null) {
			if (reply.getCommand() == Codes.CODE_CREATE_ACCOUNT) {
				logger.debug(TAG + ": Account created");
				
				byte[] replyContent = reply.getContent();
				logger.debug(TAG + ": reply = " + replyContent[0] + "," + replyContent[1] + "," + replyContent[2] + "," + replyContent[3]);
				
				// Reads the new gateway ID from the first four reply bytes, using the same flag as
				// when the ID is sent.
				int gid = Common.byteArrayToInt(replyContent, false);
				logger.debug(TAG + String.format(": reply gid = %x", gid));

				Gateway gateway = Gateway.getInstance();
				gateway.setGatewayID(gid);
				gateway.setPassword(password);
				
			}
			else {
				logger.debug(TAG + ": Account created failed");
			}
		}
		
		return reply;
	}

	public Packet changePassword(String newPassword) {
		Packet pkt;
		Packet reply = null;
		logger.debug(TAG + ": changePassword ...");
		byte []content;
		
		byte []arr;
		try {
			arr = newPassword.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			arr = new byte[0];
		}

		Gateway gateway = Gateway.getInstance();
		content = new byte[5+arr.length];
		int gid = gateway.getGatewayID();
		// Writes the ID least-significant byte first, so 0x12345678 becomes 78 56 34 12. The
		// length byte goes at index 4 and the password from index 5.
		content[3] = (byte)((gid >> 24) & 0xff);
		content[2] = (byte)((gid >> 16) & 0xff);
		content[1] = (byte)((gid >> 8) & 0xff);
		content[0] = (byte)((gid >> 0) & 0xff);
		content[4] = (byte)(arr.length & 0xff);
		System.arraycopy(arr, 0, content, 5, arr.length);
		
		pkt = new Packet(Codes.CODE_CHANGE_ACCOUNT_PASSWORD_IN_SERVER, content);
		reply = ServerManager.getInstance().sendAndGetReply(pkt);
		
		if (reply != null) {
			// On success the password stored in Gateway is not updated here.
			if (reply.getCommand() == Codes.CODE_CHANGE_ACCOUNT_PASSWORD_IN_SERVER) {
				logger.debug(TAG + ": Password changed");
			}
			else {
				logger.debug(TAG + ": Password change failed");
			}
		}
		
		return reply;
	}
}
