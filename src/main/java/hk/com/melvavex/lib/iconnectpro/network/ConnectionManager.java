/*
 * Keeps one process-wide link to the gateway, reached either directly on the LAN or through the
 * web server, and exchanges Packet frames over it. A caller starts the UDP server, then picks
 * connect, connectViaLAN or connectViaWeb. Each of these replaces the TCPClient and points the
 * Gateway singleton at the chosen address. On success it also sets connected and the Gateway
 * state. sendAndGetReply then uses that client for one request and reply, and quit stops the UDP
 * server and closes the current socket.
 */
package hk.com.melvavex.lib.iconnectpro.network;

import android.content.Context;
import android.os.Bundle;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.CheckCommand;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;

import java.net.InetAddress;

/*
 * Manages the connection to the gateway, either via LAN or via the web server
 */
public class ConnectionManager {
	private final static String TAG = "ConnectionManager";
	
	public final static int MSG_ID_QUIT = -1;
	public final static int MSG_ID_OK_REPLY = 0;  // reply from gateway is OK
	public final static int MSG_ID_ERROR_REPLY = 1;  // reply from gateway may some error
	public final static int MSG_ID_AUTO_CONNECT = 2;
	public final static int MSG_ID_CONNECT_VIA_LAN = 3;
	public final static int MSG_ID_CONNECT_VIA_WEB = 4;
	
	public final static String MSG_KEY_OK_REPLY = "Packet";
	public final static String MSG_KEY_ERROR_REPLY = "ErrorCode";
	
	public final static int MSG_RESULT_OK = 0;
	public final static int MSG_RESULT_GATEWAY_NOT_FOUND = 1;
	public final static int MSG_RESULT_GATEWAY_NOT_CONNECTED = 2;
	public final static int MSG_RESULT_SERVER_NOT_CONNECTED = 3;
	public final static int MSG_RESULT_SOCKET_ERROR = 4;
	public final static int MSG_RESULT_SOCKET_READ_TIMEOUT = 5;
	
	private final static App.Logger logger = App.logger;
	
	private static ConnectionManager _instance = new ConnectionManager();
	
	private Gateway _gateway;
	private UDPServer _udpsrvr;
	private TCPClient _client;
	
	/**
	 * Set false at the start of every connect attempt and true only after the socket opens;
	 * callers read it directly.
	 */
	public boolean connected;
	
	private ConnectionManager() {
		connected = false;
		_gateway = Gateway.getInstance();
		_udpsrvr = UDPServer.getInstance();
		_client = null;
	}
	
	public static synchronized ConnectionManager getInstance() {
		return _instance;
	}
	
	public void quit() {
		Common.logWithTID(TAG, "ask ConnectionManager to stop");
		// set the UDP to quit
		_udpsrvr.quit();
		// and end the link, so that the next start logs in afresh
		if (_client != null) {
			_client.close();
		}
	}
	
	/*
	 * starts the UDP server
	 */
	public void start(Context ctx) {
		_udpsrvr.start(ctx);
	}
	
	/**
	 * Failures come back as a packet, not an exception: the command is CODE_INTERNAL_ERROR and the
	 * single content byte holds the reason. A read timeout from TCPClient gives content {2}, while
	 * a reply that Packet.deform rejects gives the byte of code 255.
	 */
	public Packet sendAndGetReply(Packet pkt) {
		Packet reply_pkt;
		
		Bundle result = _client.send(pkt.form());
		int code = _client.getCode(result);
		
		if (code == TCPClient.MSG_RESULT_OK) {
			byte[] reply_msg = _client.getMessage(result);
			reply_pkt = Packet.deform(reply_msg);
			if (reply_pkt == null) {
				byte[] err_msg = formErrorReply(Codes.CODE_INTERNAL_ERROR.getValue());
				reply_pkt = new Packet(Codes.CODE_INTERNAL_ERROR, err_msg);
			}
		} else {
			byte[] err_msg = formErrorReply(code);
			reply_pkt = new Packet(Codes.CODE_INTERNAL_ERROR, err_msg);
		}
		
		return reply_pkt;
	}
	
	private byte[] formErrorReply(int err_code) {
		return new byte[]{(byte)err_code};
	}
	
	/**
	 * Connects straight to a given address, skipping the UDP search; the address goes through
	 * Gateway.indicateConnectViaLAN and the socket opens to _gateway.server_ip, and on failure
	 * _client is set back to null.
	 */
	public int connect(InetAddress ip) {
		int result = MSG_RESULT_OK;
		connected = false;
		
		_gateway.indicateConnectViaLAN(ip);
		
		Common.logWithTID(TAG, "creating TCPClient ...");
		_client = new TCPClient();
		Common.logWithTID(TAG, "connect to gateway ...");
		
		try {
			_client.connect(_gateway.server_ip);
		} catch (Exception e) {
			Common.logWithTID(TAG, "gateway not connected");
			_client = null;
			result = MSG_RESULT_GATEWAY_NOT_CONNECTED;
			return result;
		}

		connected = true;		
		Common.logWithTID(TAG, "gateway connected");
		
		// Success on a direct link marks the gateway STATE_LOGINED at once; no login packet is
		// sent here.
		_gateway.state = Gateway.STATE_LOGINED;
		
		return result;
	}
	
	public int connectViaLAN() {
		int result = MSG_RESULT_OK;
		connected = false;

		// Clears any address from an earlier broadcast, so the wait below only succeeds on a
		// freshly received one.
		_udpsrvr.resetIP();
		
		boolean checked;
		// Polls the UDP server with a limit of 1500 + 3000 = 4500 and a step of 100 until it
		// reports the gateway's IP; checked tells which way the wait ended.
		checked = Common.waitUntilOrTimeExpired(1500 + 3000, 100, new CheckCommand() {

			@Override
			public boolean check() {
				return (_udpsrvr.getIP() != null);
			}
			
		});
		
		Common.logWithTID(TAG, "(connectViaLAN) Check if have IP from UDP after 1.5 seconds");
		if (checked) {
			// it can have the Gateway's IP, so try connect to it
			Common.logWithTID(TAG, "connect via LAN (has IP from UDP) ...");
			_gateway.indicateConnectViaLAN(_udpsrvr.getIP());
			Common.logWithTID(TAG, "creating TCPClient ...");
			_client = new TCPClient();
			Common.logWithTID(TAG, "connect to gateway ...");
			try {
				_client.connect(_gateway.server_ip);
			} catch (Exception e) {
				Common.logWithTID(TAG, "gateway not connected");
				result = MSG_RESULT_GATEWAY_NOT_CONNECTED;
				return result;
			}
			
			connected = true;
			Common.logWithTID(TAG, "gateway connected");
			
			_gateway.state = Gateway.STATE_LOGINED;
		} else {
			// No gateway answered within the wait, so no TCP connection is tried and the caller
			// can fall back to connectViaWeb.
			result = MSG_RESULT_GATEWAY_NOT_FOUND;
		}
		
		return result;
	}
	
	public int connectViaWeb() {
		connected = false;
		
		logger.debug("ConnectionManager: connect via Web (no IP from UDP) ...");
		_gateway.indicateConnectViaWeb();
		
		logger.debug("ConnectionManager: creating TCPClient ...");
		_client = new TCPClient();
		logger.debug("ConnectionManager: starting TCPClient ...");
		try {
			_client.connect(_gateway.server_ip);
		} catch (Exception e) {
			Common.logWithTID(TAG, "server not connected");
			return MSG_RESULT_SERVER_NOT_CONNECTED;
		}

		connected = true;
		// A web link reaches only the server, so the state is STATE_SERVER_CONNECTED rather than
		// STATE_LOGINED.
		_gateway.state = Gateway.STATE_SERVER_CONNECTED;

		logger.debug("ConnectionManager: server connected");
		
		return MSG_RESULT_OK;
	}
}
