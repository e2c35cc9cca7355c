/*
 * Wraps one socket to port 25123 and runs request and reply exchanges of length-prefixed frames.
 * connect must succeed before send, since send writes to and reads from the streams connect opens.
 * send writes the whole frame, then keeps reading until one complete frame arrives or 15000 ms
 * pass. It returns a Bundle whose code and bytes are read back with getCode and getMessage.
 */
package hk.com.melvavex.lib.iconnectpro.network;

import android.os.Bundle;

import hk.com.melvavex.lib.iconnectpro.Common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;

/*
 * TCP client that sends packets and reads back the replies
 */
public class TCPClient {
	private final static String TAG = "TCPClient";	

	private final static String KEY_RESULT_CODE = "result_code";
	private final static String KEY_MSG = "msg";
	
	public final static int MSG_RESULT_OK = 0;
	public final static int MSG_RESULT_SOCKET_ERROR = 1;
	public final static int MSG_RESULT_SOCKET_READ_TIMEOUT = 2;

	/**
	 * Used both as the socket read timeout and as the overall reply deadline in send.
	 */
	private final int TIMEOUT_PERIOD = 15000;
	private final int SERVER_PORT = 25123;

	private Socket _socket;
	private OutputStream _output;
	private InputStream _input;
	private InetAddress _addr;
	
	public TCPClient() {
		_socket = null;
		_output = null;
		_input = null;
		_addr = null;
	}

	public void connect(InetAddress addr) throws Exception {
		Common.logWithTID(TAG, "connect using ip: " + addr);
		_addr = addr;

		// Closes any earlier socket first, so calling connect again does not keep the previous one
		// open.
		close();
		_socket = new Socket(_addr, SERVER_PORT);
		_socket.setSoTimeout(TIMEOUT_PERIOD);
        _output = _socket.getOutputStream();
        _input = _socket.getInputStream();
	}
	
	public void close() {
		try {
			if (_socket != null) {
				_socket.close();
			}
		} catch (IOException e) {
			Common.logWithTID(TAG, "Can't close the link");
		}
	}
	
	public Bundle send(byte[] msg) {
		try {
			sendTo(msg);
		} catch (Exception e) {
			Common.logWithTID(TAG, "Can't send to gateway");
			return formError(MSG_RESULT_SOCKET_ERROR);
		}
		
		Common.logWithTID(TAG, "reading back ...");
		Calendar now = Calendar.getInstance();
		// Deadline for the whole reply; each socket read gives up after TIMEOUT_PERIOD, and failed
		// reads are retried until this time has passed.
		long endTime = now.getTimeInMillis() + TIMEOUT_PERIOD;
		byte[] b = null;
		boolean checking = true;
		while (checking) {
			try {
				b = readFrom();
			} catch (Exception e) {
			}
			if (b != null) {
				checking = false;
			} else if (endTime <= Calendar.getInstance().getTimeInMillis()) {
				checking = false;
			}
		}
		
		Bundle result;
		if (b == null) {
			Common.logWithTID(TAG, "timeout when read reply");
			result = formError(MSG_RESULT_SOCKET_READ_TIMEOUT);
		} else {
			result = formResult(MSG_RESULT_OK, b);
		}
		
		return result;
	}
	
	public int getCode(Bundle result) {
		return result.getInt(KEY_RESULT_CODE);
	}
	
	public byte[] getMessage(Bundle result) {
		return result.getByteArray(KEY_MSG);
	}
	
	private Bundle formError(int code) {
		return formResult(code, null);
	}
	
	private Bundle formResult(int code, byte[] data) {
		Bundle result = new Bundle();
		result.putInt(KEY_RESULT_CODE, code);
		result.putByteArray(KEY_MSG, data);
		return result;
	}
	
	private void sendTo(byte[] buf) throws IOException {
		DataOutputStream dos = new DataOutputStream(_output);
     	dos.write(buf, 0, buf.length);
	}
	

	private byte[] readFrom() throws IOException {
		DataInputStream dis = new DataInputStream(_input);
		// The first byte is the total frame length including itself, read as a signed byte, so
		// only lengths 1 to 127 are taken; a length byte of 6 yields a 6-byte array with 5 more
		// bytes read after it.
		byte len = dis.readByte();
		if (len < 1) {
			throw new IOException("invalid reply length: " + len);
		}
		byte[] data = new byte[len];
		data[0] = len;
		// readFully blocks until every remaining byte arrives or throws, so a partly received
		// frame is never returned.
		dis.readFully(data, 1, len - 1);
		
		return data;
	}
}
