/*
 * Stand-in for the home gateway device (the box on the home LAN that the app finds by UDP and talks
 * to over TCP; it holds the wireless sensors, the sockets and the remote-access account).
 *
 * - Announces itself: a 6-byte home id sent by UDP from its own address to 127.0.0.1:25122 about
 *   every second (the app's network/UDPServer takes the sender's address as the gateway's).
 * - Serves TCP 127.0.0.1:25123 (or another address given) in the app's frame format (FrameServer),
 *   with the request payloads that GatewayHelper sends and the reply layouts that the app's db
 *   classes read.
 * - Keeps registered sensors by type and channel with readings a test can set (Device fields), the
 *   remote-access account, the tariff-1 hours, the last time set, and the firmware versions; after a
 *   firmware upload and start-update it reports the version the app asks for. A test can make it
 *   refuse one command (refuse), as a gateway that fails a step.
 */
package standin;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.TreeMap;

public class GatewayStandIn extends FrameServer {
	public static final int UDP_PORT = 25122;

	// channels per sensor type (index = type 1, 2, 3, 5, 6, 7), as the app's sensor lists
	private static final int[] CHANNELS = {0, 10, 5, 5, 0, 30, 10, 20};

	/** One registered sensor. Its readings may be set by a test at any time. */
	public static class Device {
		public final int type;
		public final int channel;
		/** 0 connected, 1 low battery, 2 lost link */
		public int status = 0;
		/** temperature (for a soil sensor: the air temperature), 0.1 degree C */
		public int temp = 215;
		/** relative humidity, % */
		public int hum = 55;
		/** wind direction 0..15 from north, clockwise; 255 = none */
		public int windDir = 4;
		/** average wind speed and gust, 0.1 m/s */
		public int windSpeed = 32;
		public int gust = 58;
		/** rain today, this week, this month, in all, counted in 0.25 mm */
		public int rainToday = 8;
		public int rainWeek = 24;
		public int rainMonth = 96;
		public int rainTotal = 480;
		/** soil temperature, 0.1 degree C, and moisture 0 dry, 1 semi-dry, 2 moist, 3 wet */
		public int soilTemp = 142;
		public int moisture = 2;
		/** energy meter: Hz, power factor x100, volts, mA, W */
		public int hz = 50;
		public int factor = 95;
		public int volts = 230;
		public int milliAmps = 1250;
		public int watts = 275;
		/** energy in 0.01 kWh: in all, today at tariff 1 and 2, this week at tariff 1 and 2, this month */
		public int kwhTotal = 123456;
		public int kwhToday1 = 345;
		public int kwhToday2 = 120;
		public int kwhWeek1 = 2100;
		public int kwhWeek2 = 800;
		public int kwhMonth = 9800;
		/** socket switched on */
		public boolean on = false;

		// lowest and highest value since the last clear, and value at the last data reply
		private static final int TEMP = 0, HUM = 1, HEAT = 2, DEW = 3, AVG = 4, GUST = 5, CHILL = 6,
				SOIL = 7, AMPS = 8, WATTS = 9;
		private final int[] min = new int[10];
		private final int[] max = new int[10];
		private final boolean[] seen = new boolean[10];
		private final int[] last = new int[10];

		Device(int type, int channel) {
			this.type = type;
			this.channel = channel;
			Arrays.fill(last, Integer.MIN_VALUE);
		}

		void clearMinMax() {
			for (int i = 0; i < seen.length; i++) {
				seen[i] = false;
			}
		}

		private void track(int q, int v) {
			if (!seen[q] || v < min[q]) {
				min[q] = v;
			}
			if (!seen[q] || v > max[q]) {
				max[q] = v;
			}
			seen[q] = true;
		}

		// 0 level, 1 up, 2 down since the last data reply
		private int trend(int q, int v) {
			int t = (last[q] == Integer.MIN_VALUE || v == last[q]) ? 0 : (v > last[q]) ? 1 : 2;
			last[q] = v;
			return t;
		}

		private int heatIndex() {
			double t = temp / 10.0;
			if (t < 27) {
				return (int)Math.round(t);
			}
			double f = t * 9 / 5 + 32, r = hum;
			double hi = -42.379 + 2.04901523 * f + 10.14333127 * r - 0.22475541 * f * r
					- 0.00683783 * f * f - 0.05481717 * r * r + 0.00122874 * f * f * r
					+ 0.00085282 * f * r * r - 0.00000199 * f * f * r * r;
			return (int)Math.round((hi - 32) * 5 / 9);
		}

		private int dewPoint() {
			double t = temp / 10.0;
			double g = Math.log(Math.max(hum, 1) / 100.0) + 17.62 * t / (243.12 + t);
			return (int)Math.round(243.12 * g / (17.62 - g));
		}

		private int windChill() {
			double t = temp / 10.0, v = windSpeed * 0.36;
			if (t > 10 || v <= 4.8) {
				return (int)Math.round(t);
			}
			double p = Math.pow(v, 0.16);
			return (int)Math.round(13.12 + 0.6215 * t - 11.37 * p + 0.3965 * t * p);
		}

		/** The data reply of this sensor (sockets are answered for all channels elsewhere). */
		byte[] data() {
			Bytes b = new Bytes();
			switch (type) {
			case 1:
			case 2:
				int heat = heatIndex(), dew = dewPoint();
				track(TEMP, temp);
				track(HUM, hum);
				track(HEAT, heat);
				track(DEW, dew);
				b.u16(temp).u16(min[TEMP]).u16(max[TEMP]);
				b.u8(heat).u8(min[HEAT]).u8(max[HEAT]);
				b.u8(dew).u8(min[DEW]).u8(max[DEW]);
				b.u8(hum).u8(min[HUM]).u8(max[HUM]);
				if (type == 2) {
					int chill = windChill();
					track(AVG, windSpeed);
					track(GUST, gust);
					track(CHILL, chill);
					b.u8(windDir).u16(windSpeed).u16(max[AVG]).u16(gust).u16(max[GUST]);
					b.u8(chill).u8(max[CHILL]).u8(min[CHILL]);
				}
				b.u8(trend(TEMP, temp)).u8(trend(HUM, hum));
				break;
			case 3:
				b.u16(rainToday).u16(rainWeek).u24(rainMonth).u24(rainTotal);
				break;
			case 5:
				track(TEMP, temp);
				track(SOIL, soilTemp);
				b.u16(temp).u16(min[TEMP]).u16(max[TEMP]);
				b.u16(soilTemp).u16(min[SOIL]).u16(max[SOIL]);
				b.u8(trend(TEMP, temp)).u8(trend(SOIL, soilTemp)).u8(moisture);
				break;
			case 6:
				track(AMPS, milliAmps);
				track(WATTS, watts);
				b.u8(hz).u8(factor).u8(Math.max(0, Math.min(255, volts - 49)));
				b.u16(milliAmps).u16(watts).u16(max[AMPS]).u16(max[WATTS]);
				b.u24(kwhTotal).u24(kwhToday1).u24(kwhToday2).u24(kwhWeek1).u24(kwhWeek2).u24(kwhMonth);
				break;
			}
			return b.get();
		}
	}

	/** Big-endian byte writer. */
	private static class Bytes {
		private byte[] buf = new byte[64];
		private int n = 0;
		Bytes u8(int v) {
			buf[n++] = (byte)v;
			return this;
		}
		Bytes u16(int v) {
			return u8(v >> 8).u8(v);
		}
		Bytes u24(int v) {
			return u8(v >> 16).u16(v);
		}
		byte[] get() {
			byte[] r = new byte[n];
			System.arraycopy(buf, 0, r, 0, n);
			return r;
		}
	}

	private final TreeMap<Integer, Device> devices = new TreeMap<Integer, Device>();
	private final int[] sensorVersion = new int[8];
	private final byte[] homeId = {0x02, 0x00, 0x00, 0x12, 0x34, 0x56};
	private volatile boolean beacon;
	private Thread beaconThread;
	private char productId;
	private int gatewayVersion;
	private int rfVersion;
	private int accountId;
	private String accountPassword;
	private int emFrom;
	private int emTo;
	private int[] timeSet;
	private boolean rfUpdating, asixUpdating;
	private int rfBytes, asixBytes;
	private Codes refused;

	public GatewayStandIn() {
		this("127.0.0.1");
	}

	/** A gateway whose TCP listener binds the given address, e.g. 127.0.0.11 for the subnet scan. */
	public GatewayStandIn(String host) {
		super(host);
		reset();
	}

	/**
	 * Back to a gateway fresh from the box: product 'R', gateway 1.0.0, RF 0.29 (no update offered),
	 * no sensors, no account, beacon on.
	 */
	public synchronized void reset() {
		devices.clear();
		for (int i = 0; i < sensorVersion.length; i++) {
			sensorVersion[i] = 105;
		}
		beacon = true;
		productId = App.PRODUCT_ID_R;
		gatewayVersion = App.ASIX_NEED_VERSION_R;
		rfVersion = App.PIC_NEED_VERSION;
		accountId = -1;
		accountPassword = "";
		emFrom = -1;
		emTo = -1;
		timeSet = null;
		rfUpdating = asixUpdating = false;
		rfBytes = asixBytes = 0;
		refused = null;
	}

	/** From now on answers this command with an error, as a gateway refusing a step (null: none). */
	public synchronized void refuse(Codes code) {
		refused = code;
	}

	/** Starts the TCP listener and the UDP announcements; does nothing when already running. */
	@Override
	public synchronized void start() throws IOException {
		super.start();
		if (beaconThread == null) {
			final DatagramSocket ds = new DatagramSocket(0, InetAddress.getByName(host));
			beaconThread = new Thread(new Runnable() {
				public void run() {
					announce(ds);
				}
			}, "GatewayStandIn-udp");
			beaconThread.setDaemon(true);
			beaconThread.start();
		}
	}

	/** Stops announcing, closes the listener and every connection. */
	@Override
	public void stop() {
		Thread t;
		synchronized (this) {
			t = beaconThread;
			beaconThread = null;
		}
		if (t != null) {
			t.interrupt();
			try {
				t.join(3000);
			} catch (InterruptedException e) {
			}
		}
		super.stop();
	}

	private void announce(DatagramSocket ds) {
		try {
			InetAddress to = InetAddress.getByName("127.0.0.1");
			while (!Thread.currentThread().isInterrupted()) {
				if (beacon) {
					ds.send(new DatagramPacket(homeId, homeId.length, to, UDP_PORT));
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (IOException e) {
			// socket gone
		} finally {
			ds.close();
		}
	}

	/** Turns the UDP announcements off or on (off: the app cannot find the gateway by UDP). */
	public void setBeacon(boolean on) {
		beacon = on;
	}

	/**
	 * Versions in the app's packed forms: gateway major*10000+minor*100+patch (10000 = 1.0.0),
	 * RF (major*100+minor)*100+extra (2900 = 0.29). The app offers an RF update below 2900 and an
	 * ASIX update below its need (10000, or 10001 in weather-only mode).
	 */
	public synchronized void setVersions(char productId, int gatewayVersion, int rfVersion) {
		this.productId = productId;
		this.gatewayVersion = gatewayVersion;
		this.rfVersion = rfVersion;
	}

	public synchronized int getGatewayVersion() {
		return gatewayVersion;
	}

	public synchronized int getRfVersion() {
		return rfVersion;
	}

	/** Firmware bytes received since the last start-update-process. */
	public synchronized int getRfBytes() {
		return rfBytes;
	}

	public synchronized int getAsixBytes() {
		return asixBytes;
	}

	/** Version byte of the status reply of one sensor type, major*100+minor (105 = 1.05). */
	public synchronized void setSensorVersion(int type, int version) {
		sensorVersion[type] = version;
	}

	/** Registers a sensor (as the app's register request does) and returns it. */
	public synchronized Device addSensor(int type, int channel) {
		Device d = devices.get(key(type, channel));
		if (d == null) {
			d = new Device(type, channel);
			devices.put(key(type, channel), d);
		}
		d.status = 0;
		return d;
	}

	/** The registered sensor, or null. */
	public synchronized Device sensor(int type, int channel) {
		return devices.get(key(type, channel));
	}

	public synchronized void removeSensor(int type, int channel) {
		devices.remove(key(type, channel));
	}

	/** The account held for remote access: id (-1 = none) and password. */
	public synchronized void setAccount(int id, String password) {
		accountId = id;
		accountPassword = password;
	}

	public synchronized int getAccountId() {
		return accountId;
	}

	public synchronized String getAccountPassword() {
		return accountPassword;
	}

	/** Tariff-1 hours last set, {from, to}, or {-1, -1}. */
	public synchronized int[] getEMPeriod() {
		return new int[] {emFrom, emTo};
	}

	/** The last time set: {year-2000, month, day, hour, minute, second}, or null. */
	public synchronized int[] getTimeSet() {
		return timeSet == null ? null : timeSet.clone();
	}

	private static int key(int type, int channel) {
		return type * 100 + channel;
	}

	private static boolean validType(int type) {
		return type >= 1 && type < CHANNELS.length && CHANNELS[type] > 0;
	}

	@Override
	protected Packet handle(Conn conn, Packet request) {
		return handle(request);
	}

	/** Answers one request; the relay stand-in hands its sessions' commands on here. */
	synchronized Packet handle(Packet request) {
		Codes code = request.getCommand();
		byte[] c = request.getContent();
		byte[] none = new byte[0];
		if (code == refused) {
			return error(ERR_BAD_REQUEST);
		}
		switch (code) {
		case CODE_GET_VERSION:
			return new Packet(code, new byte[] {(byte)productId,
					(byte)(gatewayVersion / 10000), (byte)(gatewayVersion / 100 % 100), (byte)(gatewayVersion % 100),
					(byte)(rfVersion / 10000), (byte)(rfVersion / 100 % 100), (byte)(rfVersion % 100)});
		case CODE_SET_TIME:
			if (c.length < 6) {
				return error(ERR_BAD_REQUEST);
			}
			timeSet = new int[6];
			for (int i = 0; i < 6; i++) {
				timeSet[i] = c[i] & 0xff;
			}
			return new Packet(code, none);
		case CODE_SET_EM_PERIOD:
			if (c.length < 2 || c[0] < 0 || c[0] > 24 || c[1] < 0 || c[1] > 24) {
				return error(ERR_BAD_REQUEST);
			}
			emFrom = c[0];
			emTo = c[1];
			return new Packet(code, none);
		case CODE_REGISTER_SENSOR:
			if (c.length < 2 || !validType(c[0]) || c[1] < 1 || c[1] > CHANNELS[c[0]]) {
				return error(ERR_BAD_REQUEST);
			}
			addSensor(c[0], c[1]);
			return new Packet(code, new byte[] {c[0], c[1]});
		case CODE_REMOVE_SENSOR:
			if (c.length < 2) {
				return error(ERR_BAD_REQUEST);
			}
			removeSensor(c[0], c[1]);
			return new Packet(code, new byte[] {c[0], c[1]});
		case CODE_GET_SENSOR_STATUS:
			if (c.length < 1 || !validType(c[0])) {
				return error(ERR_BAD_REQUEST);
			}
			byte[] status = new byte[1 + CHANNELS[c[0]]];
			status[0] = (byte)sensorVersion[c[0]];
			for (int ch = 1; ch < status.length; ch++) {
				Device d = sensor(c[0], ch);
				status[ch] = (byte)(d == null ? 2 : d.status);
			}
			return new Packet(code, status);
		case CODE_GET_SENSOR_DATA:
			Device d = (c.length < 2) ? null : sensor(c[0], c[1]);
			if (d == null || d.status == 2) {
				return error(ERR_NO_SENSOR);
			}
			if (d.type == 7) {
				byte[] states = new byte[CHANNELS[7]];
				for (int ch = 1; ch <= states.length; ch++) {
					Device s = sensor(7, ch);
					states[ch - 1] = (byte)((s != null && s.on) ? 1 : 0);
				}
				return new Packet(code, states);
			}
			return new Packet(code, d.data());
		case CODE_SET_SOCKET:
			Device s = (c.length < 2) ? null : sensor(7, c[0]);
			if (s == null || s.status == 2 || c[1] < 0 || c[1] > 1) {
				return error(s == null ? ERR_NO_SENSOR : ERR_BAD_REQUEST);
			}
			s.on = (c[1] == 1);
			return new Packet(code, new byte[] {c[0], c[1]});
		case CODE_CLEAR_MIN_MAX:
			Device m = (c.length < 2) ? null : sensor(c[0], c[1]);
			if (m == null) {
				return error(ERR_NO_SENSOR);
			}
			m.clearMinMax();
			return new Packet(code, none);
		case CODE_SET_ACCOUNT_IN_GATEWAY:
			String pwd = password(c);
			if (pwd == null) {
				return error(ERR_BAD_REQUEST);
			}
			accountId = id(c);
			accountPassword = pwd;
			return new Packet(code, none);
		case CODE_GET_ACCOUNT_IN_GATEWAY:
			byte[] p = utf8(accountPassword);
			byte[] r = new byte[5 + p.length];
			for (int i = 0; i < 4; i++) {
				r[i] = (byte)(accountId >> (8 * i));
			}
			r[4] = (byte)p.length;
			System.arraycopy(p, 0, r, 5, p.length);
			return new Packet(code, r);
		case CODE_REMOVE_ACCOUNT_IN_GATEWAY:
			accountId = -1;
			accountPassword = "";
			return new Packet(code, none);
		case CODE_CHANGE_ACCOUNT_PASSWORD:
			String np = password(c);
			if (np == null) {
				return error(ERR_BAD_REQUEST);
			}
			if (accountId == -1 || id(c) != accountId) {
				return error(ERR_NO_ACCOUNT);
			}
			accountPassword = np;
			return new Packet(code, none);
		case CODE_RF_START_UPDATE_PROCESS:
			rfUpdating = true;
			rfBytes = 0;
			return new Packet(code, none);
		case CODE_RF_WRITE_CODE:
			if (!rfUpdating) {
				return error(ERR_NOT_UPDATING);
			}
			rfBytes += c.length;
			return new Packet(code, none);
		case CODE_RF_START_UPDATE:
			if (!rfUpdating || rfBytes == 0) {
				return error(ERR_NOT_UPDATING);
			}
			rfUpdating = false;
			rfVersion = App.PIC_NEED_VERSION;
			return new Packet(code, none);
		case CODE_ASIX_START_UPDATE_PROCESS:
			asixUpdating = true;
			asixBytes = 0;
			return new Packet(code, none);
		case CODE_ASIX_WRITE_CODE:
			if (!asixUpdating) {
				return error(ERR_NOT_UPDATING);
			}
			asixBytes += c.length;
			return new Packet(code, none);
		case CODE_ASIX_START_UPDATE:
			if (!asixUpdating || asixBytes == 0) {
				return error(ERR_NOT_UPDATING);
			}
			asixUpdating = false;
			gatewayVersion = (productId == App.PRODUCT_ID_B) ? App.ASIX_NEED_VERSION_B : App.ASIX_NEED_VERSION_R;
			return new Packet(code, none);
		default:
			// server commands and error codes are not the gateway's to answer
			return error(ERR_BAD_REQUEST);
		}
	}

	/** The id of an account payload [id, lowest byte first][length][UTF-8 password]. */
	static int id(byte[] c) {
		return (c[0] & 0xff) | (c[1] & 0xff) << 8 | (c[2] & 0xff) << 16 | (c[3] & 0xff) << 24;
	}

	/** The password of an account payload, or null when the payload is malformed. */
	static String password(byte[] c) {
		if (c.length < 5 || (c[4] & 0xff) > c.length - 5 || (c[4] & 0xff) > 127 - 10) {
			return null;
		}
		try {
			return new String(c, 5, c[4] & 0xff, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}
}
