package hk.com.melvavex.lib.iconnectpro;

import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.ConnectionManager;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * Every exchange with the gateway, on the LAN or through the server. Each call sends one request
 * on the ConnectionManager link and returns the reply, which is never null: a failed exchange
 * comes back as a CODE_INTERNAL_ERROR packet with one content byte. Calls are made from several
 * background tasks at once, so only one exchange runs at a time.
 */
public class GatewayHelper {
	private static final String TAG = "GatewayHelper";
	
	// singleton pattern
	private static GatewayHelper _instance = new GatewayHelper();
	private GatewayHelper() {
		// empty
	}
	public static synchronized GatewayHelper getInstance() {
		return _instance;
	}
	
	private Packet exchange(Codes code, byte[] content) {
		// A reply with another command is only logged and is still returned; callers test
		// getCommand.
		Packet reply = ConnectionManager.getInstance().sendAndGetReply(new Packet(code, content));
		if (reply.getCommand() != code) {
			Common.logWithTID(TAG, "command " + code + " failed, reply = " + reply.getCommand());
		}
		return reply;
	}
	
	/**
	 * Reply: product id (an ASCII letter), gateway version major, minor, patch, then RF version
	 * major, minor, extra. A good reply marks the gateway connected (state 3).
	 */
	public synchronized Packet getVersion() {
		Packet reply = exchange(Codes.CODE_GET_VERSION, new byte[0]);
		byte[] c = reply.getContent();
		// A short or mismatched reply leaves Gateway untouched.
		if (reply.getCommand() == Codes.CODE_GET_VERSION && c.length >= 7) {
			Gateway gateway = Gateway.getInstance();
			gateway.productID = c[0];
			// Each part is packed as two decimal digits: 1, 2, 3 gives 10203. Parts must stay
			// below 100 to keep the fields apart.
			gateway.gatewayVersion = (c[1] & 0xff) * 10000 + (c[2] & 0xff) * 100 + (c[3] & 0xff);
			// Packed the same way: 1, 2, 3 gives 10203.
			gateway.rfVersion = ((c[4] & 0xff) * 100 + (c[5] & 0xff)) * 100 + (c[6] & 0xff);
			gateway.state = Gateway.STATE_CONNECTED;
		}
		return reply;
	}
	
	/**
	 * Payload: year - 2000, month 1..12, day, hour, minute, second of the phone's local time.
	 */
	public synchronized Packet setTime() {
		Calendar now = Calendar.getInstance();
		// Each field is one byte, so the year must lie in 2000..2255.
		byte[] content = new byte[] {
				(byte)(now.get(Calendar.YEAR) - 2000), (byte)(now.get(Calendar.MONTH) + 1),
				(byte)now.get(Calendar.DAY_OF_MONTH), (byte)now.get(Calendar.HOUR_OF_DAY),
				(byte)now.get(Calendar.MINUTE), (byte)now.get(Calendar.SECOND) };
		return exchange(Codes.CODE_SET_TIME, content);
	}
	
	/**
	 * Logs in to the server with the stored gateway ID. The server's error codes come back as
	 * they are; a good reply sets state 2.
	 */
	public synchronized Packet loginServer(String password) {
		Packet reply = exchange(Codes.CODE_LOGIN_SERVER,
				accountContent(Gateway.getInstance().getGatewayID(), password));
		// Only the command is checked; the content is not read.
		if (reply.getCommand() == Codes.CODE_LOGIN_SERVER) {
			Gateway.getInstance().state = Gateway.STATE_LOGINED;
		}
		return reply;
	}
	
	public synchronized Packet setAccountInGateway() {
		Gateway gateway = Gateway.getInstance();
		return exchange(Codes.CODE_SET_ACCOUNT_IN_GATEWAY,
				accountContent(gateway.getGatewayID(), gateway.getPassword()));
	}
	
	/**
	 * Reply: gateway ID (4 bytes, -1 for none), password length, password. The stored ID is left
	 * alone; the caller compares the two.
	 */
	public synchronized Packet getAccountInGateway() {
		return exchange(Codes.CODE_GET_ACCOUNT_IN_GATEWAY, new byte[0]);
	}
	
	/**
	 * The stored ID is kept, since ServerHelper.removeAC sends it next.
	 */
	public synchronized Packet removeAccountInGateway() {
		return exchange(Codes.CODE_REMOVE_ACCOUNT_IN_GATEWAY,
				idBytes(Gateway.getInstance().getGatewayID(), 0));
	}
	
	public synchronized Packet changePassword(String newPassword) {
		return exchange(Codes.CODE_CHANGE_ACCOUNT_PASSWORD,
				accountContent(Gateway.getInstance().getGatewayID(), newPassword));
	}
	
	public synchronized Packet registerSensor(int type, int channel) {
		// type and channel are sent as their low byte only.
		return exchange(Codes.CODE_REGISTER_SENSOR, new byte[] {(byte)type, (byte)channel});
	}
	
	public synchronized Packet removeSensor(int type, int channel) {
		return exchange(Codes.CODE_REMOVE_SENSOR, new byte[] {(byte)type, (byte)channel});
	}
	
	/**
	 * Reply: the version of that sensor family, then one status byte per channel from channel 1.
	 */
	public synchronized Packet getSensorStatus(int type) {
		Packet reply = exchange(Codes.CODE_GET_SENSOR_STATUS, new byte[] {(byte)type});
		if (reply.getCommand() == Codes.CODE_GET_SENSOR_STATUS) {
			// The status is stored only from a reply with the matching command.
			SensorHelper.getInstance().updateSensorStatus(type, reply.getContent());
		}
		return reply;
	}
	
	/**
	 * Reply: the sensor's data as its class reads it; for sockets, one on/off byte per channel.
	 */
	public synchronized Packet getSensorData(Sensor sensor) {
		Packet reply = exchange(Codes.CODE_GET_SENSOR_DATA,
				new byte[] {(byte)sensor.type, (byte)sensor.channel_no});
		if (reply.getCommand() == Codes.CODE_GET_SENSOR_DATA) {
			SensorHelper.getInstance().updateSensorData(sensor, reply.getContent());
		}
		return reply;
	}
	
	public synchronized Packet resetSensorMinMax(Sensor sensor) {
		return exchange(Codes.CODE_CLEAR_MIN_MAX, new byte[] {(byte)sensor.type, (byte)sensor.channel_no});
	}
	
	public synchronized Packet setSocketOnOff(int channel, boolean on) {
		byte state = (byte)(on ? 1 : 0);
		Packet reply = exchange(Codes.CODE_SET_SOCKET, new byte[] {(byte)channel, state});
		SensorHelper sHelper = SensorHelper.getInstance();
		// The local cache changes only for a socket already in the sensor list.
		if (reply.getCommand() == Codes.CODE_SET_SOCKET
				&& sHelper.getSensorIndex(SensorHelper.TYPE_SOCKET, channel) != -1) {
			sHelper.updateSocketData(channel, state);
		}
		return reply;
	}
	
	/**
	 * Payload: the hours (0..23) at which tariff 1 starts and ends.
	 */
	public synchronized Packet setEMPeriod(int fromHour, int toHour) {
		return exchange(Codes.CODE_SET_EM_PERIOD, new byte[] {(byte)fromHour, (byte)toHour});
	}
	
	public synchronized Packet startRFUpdateProcess() {
		return exchange(Codes.CODE_RF_START_UPDATE_PROCESS, new byte[0]);
	}
	
	/**
	 * The chunk is sent as it is: at 250 bytes it already fills a frame.
	 */
	public synchronized Packet writeRFCode(byte[] data) {
		return exchange(Codes.CODE_RF_WRITE_CODE, data);
	}
	
	public synchronized Packet startRFUpdate() {
		return exchange(Codes.CODE_RF_START_UPDATE, new byte[0]);
	}
	
	public synchronized Packet startASIXUpdateProcess() {
		return exchange(Codes.CODE_ASIX_START_UPDATE_PROCESS, new byte[0]);
	}
	
	public synchronized Packet writeASIXCode(byte[] data) {
		return exchange(Codes.CODE_ASIX_WRITE_CODE, data);
	}
	
	public synchronized Packet startASIXUpdate() {
		return exchange(Codes.CODE_ASIX_START_UPDATE, new byte[0]);
	}
	
	/**
	 * The ID lowest byte first, as ServerHelper writes it, then the password length and the UTF-8
	 * password.
	 */
	private static byte[] accountContent(int gid, String password) {
		byte[] arr;
		try {
			// A null password is sent as an empty one with length 0.
			arr = (password == null ? "" : password).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			arr = new byte[0];
		}
		// Layout: 4 ID bytes, 1 length byte, then the password. gid 0x01020304 with "ab" gives 04
		// 03 02 01 02 61 62.
		byte[] content = idBytes(gid, 1 + arr.length);
		// Only the low 8 bits of the length are sent, so the password must stay under 256 bytes.
		content[4] = (byte)(arr.length & 0xff);
		System.arraycopy(arr, 0, content, 5, arr.length);
		return content;
	}
	
	private static byte[] idBytes(int gid, int extra) {
		byte[] content = new byte[4 + extra];
		for (int i = 0; i < 4; i++) {
			// Lowest byte first, the same order as Common.intToByteArray(gid, false).
			content[i] = (byte)((gid >> (8 * i)) & 0xff);
		}
		return content;
	}
}
