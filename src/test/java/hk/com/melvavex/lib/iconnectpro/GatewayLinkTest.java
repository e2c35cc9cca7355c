/*
 * Checks GatewayHelper's request and reply exchanges over a link that ConnectionManager opens to
 * 127.0.0.1. Status and data replies fill the SensorHelper model, RF code frames of 250 and of 1
 * byte both arrive whole, and a refused request or a stopped gateway comes back as a
 * CODE_INTERNAL_ERROR packet with content rather than as an exception.
 */
package hk.com.melvavex.lib.iconnectpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hk.com.melvavex.lib.iconnectpro.db.Meter;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.ConnectionManager;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GatewayStandIn;

/** The exchanges with the gateway that every screen rests on, after the app connected on the LAN. */
@RunWith(RobolectricTestRunner.class)
public class GatewayLinkTest {
	private final GatewayHelper helper = GatewayHelper.getInstance();

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
		// Starts the app only if no earlier test in the same process has done so.
		if (!App.appStarted) {
			TestPhone.start();
		}
		// a new link, as a test before may have stopped the gateway
		ConnectionManager.getInstance().connect(InetAddress.getByName("127.0.0.1"));
	}

	@Test
	public void statusAndDataRepliesReachTheModel() {
		// The same sensor is registered on the test gateway and in SensorHelper, so the replies
		// have a Meter to fill.
		GatewayStandIn.Device d = TestPhone.gateway.addSensor(6, 2);
		d.watts = 1234;
		d.kwhTotal = 4321;
		SensorHelper.getInstance().addSensor(6, 2, RuntimeEnvironment.getApplication());
		Meter meter = (Meter) SensorHelper.getInstance().getSensorList(6).list.get(0);

		assertEquals(Codes.CODE_GET_SENSOR_STATUS, helper.getSensorStatus(6).getCommand());
		assertEquals(0, meter.status_mask);
		assertEquals(Codes.CODE_GET_SENSOR_DATA, helper.getSensorData(meter).getCommand());
		assertEquals(1234, meter.meter.power);
		assertEquals(4321f, meter.meter.kwh, 0f);
	}

	@Test
	public void framesCarryContentOfBothSizes() {
		assertEquals(Codes.CODE_RF_START_UPDATE_PROCESS, helper.startRFUpdateProcess().getCommand());
		assertEquals(Codes.CODE_RF_WRITE_CODE, helper.writeRFCode(new byte[250]).getCommand());
		assertEquals(Codes.CODE_RF_WRITE_CODE, helper.writeRFCode(new byte[] {1}).getCommand());
		// 250 + 1 = 251 bytes reached the gateway, so neither frame size lost content.
		assertEquals(251, TestPhone.gateway.getRfBytes());
	}

	@Test
	public void otherReplyCodeOrDeadLinkGivesAnErrorPacket() {
		// No socket 9 was added, and the reply that comes back is turned into CODE_INTERNAL_ERROR.
		Packet refused = helper.setSocketOnOff(9, true);
		assertEquals(Codes.CODE_INTERNAL_ERROR, refused.getCommand());
		assertTrue(refused.getContent().length > 0);

		TestPhone.gateway.stop();
		Packet dead = helper.getVersion();
		assertEquals(Codes.CODE_INTERNAL_ERROR, dead.getCommand());
		assertTrue(dead.getContent().length > 0);
	}
}
