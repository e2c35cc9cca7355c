/*
 * Stand-in part shared by GatewayStandIn (the home gateway device) and RelayStandIn (the relay
 * server): a TCP listener that speaks the app's frame format (network/Packet.java), one thread per
 * connection, any number of connections at once, one reply per request in order.
 *
 * Frame: [length][message id][key][command ^ key][content ^ key ...][~(sum of the bytes before)].
 * Requests are read with an unsigned length (a 250-byte firmware chunk makes a 255-byte frame);
 * replies stay at 127 bytes or less, since the app reads the length as a signed byte.
 */
package standin;

import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class FrameServer {
	public static final int PORT = 25123;

	// the one content byte of this stand-ins' CODE_INTERNAL_ERROR replies
	public static final int ERR_BAD_FRAME = 3;
	public static final int ERR_BAD_REQUEST = 4;
	public static final int ERR_NO_SENSOR = 5;
	public static final int ERR_NO_ACCOUNT = 6;
	public static final int ERR_NOT_UPDATING = 7;
	public static final int ERR_NOT_LOGGED_IN = 8;
	public static final int ERR_GATEWAY_OFFLINE = 9;

	/** One client connection; sessionId is the gateway ID a relay session has logged in with. */
	protected static class Conn {
		final Socket socket;
		int sessionId = -1;
		Conn(Socket socket) {
			this.socket = socket;
		}
	}

	protected final String host;
	private final Random random = new Random();
	private ServerSocket server;
	private Thread acceptThread;
	private final List<Conn> conns = new ArrayList<Conn>();

	protected FrameServer(String host) {
		this.host = host;
	}

	/** Answers one request; must not return null. */
	protected abstract Packet handle(Conn conn, Packet request);

	/** Called when a connection ends. */
	protected void closed(Conn conn) {
	}

	public synchronized boolean isRunning() {
		return server != null;
	}

	/** Starts listening on host:25123; does nothing when already running. */
	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(host), PORT));
		server = ss;
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop(ss);
			}
		}, getClass().getSimpleName() + "-accept");
		t.setDaemon(true);
		t.start();
		acceptThread = t;
	}

	/** Closes the listener and every open connection, which frees the port. */
	public void stop() {
		List<Conn> open;
		Thread t;
		synchronized (this) {
			if (server != null) {
				try {
					server.close();
				} catch (IOException e) {
				}
				server = null;
			}
			t = acceptThread;
			acceptThread = null;
		}
		// the port is free only once the accept call has returned
		if (t != null) {
			try {
				t.join(3000);
			} catch (InterruptedException e) {
			}
		}
		synchronized (this) {
			open = new ArrayList<Conn>(conns);
		}
		for (Conn c : open) {
			try {
				c.socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void acceptLoop(ServerSocket ss) {
		while (!ss.isClosed()) {
			final Conn conn;
			try {
				conn = new Conn(ss.accept());
			} catch (IOException e) {
				break;
			}
			synchronized (this) {
				conns.add(conn);
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					serve(conn);
				}
			}, getClass().getSimpleName() + "-conn");
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Conn conn) {
		try {
			DataInputStream in = new DataInputStream(conn.socket.getInputStream());
			OutputStream out = conn.socket.getOutputStream();
			while (true) {
				int len = in.readUnsignedByte();
				byte[] msg = new byte[Math.max(len, 1)];
				msg[0] = (byte)len;
				in.readFully(msg, 1, msg.length - 1);
				Packet request = decode(msg);
				Packet reply;
				if (request == null) {
					reply = error(ERR_BAD_FRAME);
				} else if (request.getCommand() == null) {
					reply = error(ERR_BAD_REQUEST);
				} else {
					reply = handle(conn, request);
				}
				out.write(encode(reply, msg.length > 1 ? msg[1] : 0));
				out.flush();
			}
		} catch (IOException e) {
			// the client went away, or stop() closed the socket
		} finally {
			try {
				conn.socket.close();
			} catch (IOException e) {
			}
			synchronized (this) {
				conns.remove(conn);
			}
			closed(conn);
		}
	}

	public static Packet error(int code) {
		return new Packet(Codes.CODE_INTERNAL_ERROR, new byte[] {(byte)code});
	}

	/** A request frame as a Packet (command null when the code is unknown), or null when malformed. */
	static Packet decode(byte[] msg) {
		int len = msg.length;
		if (len < 5 || (msg[0] & 0xff) != len) {
			return null;
		}
		int sum = 0;
		for (int i = 0; i < len - 1; i++) {
			sum += msg[i];
		}
		if (msg[len - 1] != (byte)~(sum & 0xff)) {
			return null;
		}
		byte key = msg[2];
		byte[] content = new byte[len - 5];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte)(msg[4 + i] ^ key);
		}
		return new Packet(Codes.fromValue((msg[3] ^ key) & 0xff), content);
	}

	byte[] encode(Packet reply, byte msgId) {
		byte[] content = reply.getContent();
		if (content.length > 127 - 5) {
			throw new IllegalStateException("reply too long: " + content.length);
		}
		int len = content.length + 5;
		byte[] b = new byte[len];
		byte key;
		synchronized (random) {
			key = (byte)random.nextInt(256);
		}
		b[0] = (byte)len;
		b[1] = msgId;
		b[2] = key;
		b[3] = (byte)(reply.getCommand().getValue() ^ key);
		for (int i = 0; i < content.length; i++) {
			b[4 + i] = (byte)(content[i] ^ key);
		}
		int sum = 0;
		for (int i = 0; i < len - 1; i++) {
			sum += b[i];
		}
		b[len - 1] = (byte)~(sum & 0xff);
		return b;
	}
}
