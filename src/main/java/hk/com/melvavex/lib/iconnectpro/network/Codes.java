/*
 * Lists the command and reply codes exchanged with the gateway and server, each tied to a fixed
 * number. fromValue finds a number by a linear scan and returns null when no constant matches, for
 * example fromValue(3), so callers must check the result.
 */
package hk.com.melvavex.lib.iconnectpro.network;

public enum Codes {
	// General
	CODE_GET_VERSION(1),
	CODE_SET_TIME(2),
	CODE_SET_EM_PERIOD(4),

	// Sensor
	CODE_REGISTER_SENSOR(16),
	CODE_REMOVE_SENSOR(17),
	CODE_GET_SENSOR_STATUS(18),
	CODE_GET_SENSOR_DATA(19),

	// Control
	CODE_SET_SOCKET(20),
	CODE_CLEAR_MIN_MAX(21),

	// Account
	CODE_CREATE_ACCOUNT(161),
	CODE_SET_ACCOUNT_IN_GATEWAY(162),	
	CODE_REMOVE_ACCOUNT_IN_GATEWAY(163),
	CODE_CHANGE_ACCOUNT_PASSWORD(164),
	CODE_LOGIN_SERVER(165),
	CODE_GET_ACCOUNT_IN_GATEWAY(166),
	CODE_REMOVE_ACCOUNT_IN_SERVER(168),
	CODE_CHANGE_ACCOUNT_PASSWORD_IN_SERVER(169),
	
	// Update Process
	CODE_ASIX_START_UPDATE_PROCESS(224),
	CODE_ASIX_WRITE_CODE(225),
	CODE_ASIX_START_UPDATE(226),
	CODE_RF_START_UPDATE_PROCESS(227),
	CODE_RF_WRITE_CODE(228),
	CODE_RF_START_UPDATE(229),

	// Error Messages
	CODE_2ND_LOGIN(250),
	CODE_INVALID_PASSWORD(251),
	CODE_GATEWAY_ID_NOT_FOUND(252),
	CODE_INTERNAL_ERROR(255),
	;

	/**
	 * Written into the command byte of a frame as (byte)id, so codes above 127 such as 250 go out
	 * as negative bytes.
	 */
	private final int id;
	
	private Codes(int id) {
		this.id = id;
	}

	public int getValue() {
		return id;
	}

	public static Codes fromValue(int value) {
		Codes type = null;

		for (Codes t : Codes.values()) {
			if (t.getValue() == value) {
				type = t;
				break;
			}
		}

		return type;
	}	
}
