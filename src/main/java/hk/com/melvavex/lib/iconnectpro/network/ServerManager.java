/*
 * Holds a single TCP link from the app to the remote server, kept apart from the gateway link in
 * ConnectionManager. connectServer resolves Gateway.serverIP(), opens a new TCPClient to it and
 * sets connected on success. sendAndGetReply then sends one Packet and turns the reply or any
 * failure into a Packet. Until a connect succeeds, sendAndGetReply returns null, so callers must
 * check for it.
 */
package hk.com.melvavex.lib.iconnectpro.network;

import android.os.Bundle;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;

import java.net.InetAddress;
import java.net.UnknownHostException;

/*
 * Manages the connection to the server
 */
public class ServerManager {
	private final static String TAG = "ServerManager";
	
	public final static int MSG_ID_QUIT = -1;
	public final static int MSG_ID_OK_REPLY = 0;  // reply from gateway is OK
	public final static int MSG_ID_ERROR_REPLY = 1;  // reply from gateway may some error
	public final static int MSG_ID_CONNECT = 2;
	
	public final static String MSG_KEY_OK_REPLY = "Packet";
	public final static String MSG_KEY_ERROR_REPLY = "ErrorCode";
	
	public final static int MSG_RESULT_OK = 0;
	public final static int MSG_RESULT_SERVER_NOT_CONNECTED = 1;
	public final static int MSG_RESULT_SOCKET_ERROR = 2;
	public final static int MSG_RESULT_SOCKET_READ_TIMEOUT = 3;
	
	private final static App.Logger logger = App.logger;
	
	private static ServerManager _instance = new ServerManager();
	
	private TCPClient _client;
	
	public boolean connected;
	
	private ServerManager() {
		connected = false;
		_client = null;
	}
	
	public static synchronized ServerManager getInstance() {
		return _instance;
	}
	
	/**
	 * The new TCPClient replaces the old one before the name is resolved, and connected stays
	 * false on either failure path below.
	 */
	public int connectServer() {
		connected = false;
		
		logger.debug("ServerManager: creating TCPClient ...");
		_client = new TCPClient();
		InetAddress ip = null;
		try {
			// InetAddress.getByName takes a host name or a literal address; a name that cannot be
			// resolved is reported as MSG_RESULT_SERVER_NOT_CONNECTED.
			ip = InetAddress.getByName(Gateway.serverIP());
		} catch (UnknownHostException e) {
			return MSG_RESULT_SERVER_NOT_CONNECTED;
		}
		logger.debug("ServerManager: starting TCPClient ...");
		try {
			_client.connect(ip);
		} catch (Exception e) {
			Common.logWithTID(TAG, "server not connected");
			return MSG_RESULT_SERVER_NOT_CONNECTED;
		}

		connected = true;
		logger.debug("ServerManager: server connected");
		
		return MSG_RESULT_OK;
	}
	
	public Packet sendAndGetReply(Packet pkt) {
		Packet reply_pkt;
		Bundle result;
		
		if (!connected) {
			Common.logWithTID(TAG, "not yet connected, sendAndGetReply just send back null");
			return null;
		}
		
		result = _client.send(pkt.form());
		int code = _client.getCode(result);
		
		if (code == TCPClient.MSG_RESULT_OK) {
			byte[] reply_msg = _client.getMessage(result);
			Common.logWithTID(TAG, "Reply Count = " + reply_msg.length);
			Common.logWithTID(TAG, "value = { " + Common.getHexValue(reply_msg, ',') + " }");
			// A reply whose length byte or checksum does not match becomes an internal-error
			// packet carrying code 255 instead of a null return.
			reply_pkt = Packet.deform(reply_msg);
			if (reply_pkt == null) {
				byte[] err_msg = formErrorReply(Codes.CODE_INTERNAL_ERROR.getValue());
				reply_pkt = new Packet(Codes.CODE_INTERNAL_ERROR, err_msg);
			}
		} else {
			// The content byte carries TCPClient's result code, for example 1 when the write fails
			// or 2 when no reply arrives in time.
			byte[] err_msg = formErrorReply(code);
			reply_pkt = new Packet(Codes.CODE_INTERNAL_ERROR, err_msg);
		}
		
		return reply_pkt;
	}
	
	private byte[] formErrorReply(int err_code) {
		return new byte[]{(byte)err_code};
	}
}
