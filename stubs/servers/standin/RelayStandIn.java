/*
 * Stand-in for the relay server (relay-a.example / relay-b.example; stubs/hosts points both at
 * 127.0.0.2) that passes the app's commands on to the home gateway when the phone is away from home.
 *
 * Serves TCP 127.0.0.2:25123 in the app's frame format (FrameServer):
 * - accounts, with no login needed (ServerHelper): CODE_CREATE_ACCOUNT [len][password] gives a new
 *   id [id, lowest byte first]; CODE_REMOVE_ACCOUNT_IN_SERVER [id];
 *   CODE_CHANGE_ACCOUNT_PASSWORD_IN_SERVER [id][len][password];
 * - CODE_LOGIN_SERVER [id][len][password] (GatewayHelper.loginServer): CODE_GATEWAY_ID_NOT_FOUND for
 *   an unknown id, CODE_INVALID_PASSWORD for a wrong password, CODE_2ND_LOGIN while another open
 *   connection is logged in with the same id;
 * - once logged in, every other command goes on to the gateway stand-in whose account has that id,
 *   and its reply comes back unchanged (CODE_INTERNAL_ERROR when that gateway is not online).
 */
package standin;

import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

import java.util.HashMap;
import java.util.Map;

public class RelayStandIn extends FrameServer {
	private static final int FIRST_ID = 0x10000001;

	private final GatewayStandIn gateway;
	private final Map<Integer, String> accounts = new HashMap<Integer, String>();
	private final Map<Integer, Conn> sessions = new HashMap<Integer, Conn>();
	private int nextId = FIRST_ID;

	/** A relay that reaches the given gateway stand-in (may be null: no gateway online). */
	public RelayStandIn(GatewayStandIn gateway) {
		super("127.0.0.2");
		this.gateway = gateway;
	}

	/** Forgets every account; ids start again from 0x10000001. */
	public synchronized void reset() {
		accounts.clear();
		nextId = FIRST_ID;
	}

	/** Adds or replaces an account, e.g. one that a test's gateway already holds. */
	public synchronized void addAccount(int id, String password) {
		accounts.put(id, password);
	}

	/** The account's password, or null when there is no such account. */
	public synchronized String getPassword(int id) {
		return accounts.get(id);
	}

	@Override
	protected void closed(Conn conn) {
		synchronized (this) {
			if (sessions.get(conn.sessionId) == conn) {
				sessions.remove(conn.sessionId);
			}
		}
	}

	@Override
	protected Packet handle(Conn conn, Packet request) {
		Codes code = request.getCommand();
		byte[] c = request.getContent();
		synchronized (this) {
			switch (code) {
			case CODE_CREATE_ACCOUNT:
				String pwd = (c.length < 1 || (c[0] & 0xff) > c.length - 1) ? null
						: GatewayStandIn.password(withId(c));
				if (pwd == null) {
					return error(ERR_BAD_REQUEST);
				}
				int id = nextId++;
				accounts.put(id, pwd);
				return new Packet(code, new byte[] {(byte)id, (byte)(id >> 8), (byte)(id >> 16), (byte)(id >> 24)});
			case CODE_REMOVE_ACCOUNT_IN_SERVER:
				if (c.length < 4) {
					return error(ERR_BAD_REQUEST);
				}
				if (accounts.remove(GatewayStandIn.id(c)) == null) {
					return refusal(Codes.CODE_GATEWAY_ID_NOT_FOUND);
				}
				return new Packet(code, new byte[0]);
			case CODE_CHANGE_ACCOUNT_PASSWORD_IN_SERVER:
				String np = GatewayStandIn.password(c);
				if (np == null) {
					return error(ERR_BAD_REQUEST);
				}
				if (!accounts.containsKey(GatewayStandIn.id(c))) {
					return refusal(Codes.CODE_GATEWAY_ID_NOT_FOUND);
				}
				accounts.put(GatewayStandIn.id(c), np);
				return new Packet(code, new byte[0]);
			case CODE_LOGIN_SERVER:
				String lp = GatewayStandIn.password(c);
				if (lp == null) {
					return error(ERR_BAD_REQUEST);
				}
				int gid = GatewayStandIn.id(c);
				String known = accounts.get(gid);
				if (known == null) {
					return refusal(Codes.CODE_GATEWAY_ID_NOT_FOUND);
				}
				if (!known.equals(lp)) {
					return refusal(Codes.CODE_INVALID_PASSWORD);
				}
				Conn other = sessions.get(gid);
				if (other != null && other != conn) {
					return refusal(Codes.CODE_2ND_LOGIN);
				}
				if (sessions.get(conn.sessionId) == conn) {
					sessions.remove(conn.sessionId);
				}
				conn.sessionId = gid;
				sessions.put(gid, conn);
				return new Packet(code, new byte[0]);
			default:
				if (sessions.get(conn.sessionId) != conn) {
					return error(ERR_NOT_LOGGED_IN);
				}
				break;
			}
		}
		// handed on outside the relay's lock: the gateway answers one request at a time itself
		if (gateway == null || !gateway.isRunning() || gateway.getAccountId() != conn.sessionId) {
			return error(ERR_GATEWAY_OFFLINE);
		}
		return gateway.handle(request);
	}

	// the server's own error codes, each with one content byte as the app expects of any error reply
	private static Packet refusal(Codes code) {
		return new Packet(code, new byte[] {0});
	}

	// [len][password] as [0 0 0 0][len][password], the form GatewayStandIn.password reads
	private static byte[] withId(byte[] c) {
		byte[] r = new byte[4 + c.length];
		System.arraycopy(c, 0, r, 4, c.length);
		return r;
	}
}
