/*
 * Pairs a sensor's data with its current input state. The char constants are the codes for tag and
 * sensor kinds.
 */
package pl.garbevio.m.comboclientmobile.model;

public class Tag
{
	public static final char TAG_TYPE='T';
	public static final char MOVEMENT_TAG_TYPE='M';
	public static final char ACTIVITY_SENSOR_TYPE='A';
	public static final char CONTROL_SENSOR_TYPE='C';


	public ClientSensorData Data;
	public ClientSensorInputData State;
	
}
