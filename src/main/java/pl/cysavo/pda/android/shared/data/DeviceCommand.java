/*
 * Named string constants for device commands, so every caller uses one shared spelling for each
 * command code.
 */
package pl.cysavo.pda.android.shared.data;

public class DeviceCommand {

	/**
	 * The four calibration codes share the prefix AC and differ only in the trailing digit, 0 to
	 * 3.
	 */
	public static final String CALIBRATION_RESET = "AC 0";
	public static final String CALIBRATION_START = "AC 1";
	public static final String CALIBRATION_R_UP = "AC 2";
	public static final String CALIBRATION_F_UP = "AC 3"; 
	public static final String STARTER_LOCK_ON = "1";
	public static final String STARTER_LOCK_OFF = "2";
	public static final String RESTART = "RU";
	public static final String SIGNAL = "4";
	public static final String OPEN_CAR = "CU";
	public static final String CLOSE_CAR = "CL";
    public static final String OPEN_CAR_AND_DISABLE_STARTER_LOCK = "CU1";
    public static final String ENABLE_SERVICE_MODE = "SE";
    public static final String DISABLE_SERVICE_MODE = "SD";
}
