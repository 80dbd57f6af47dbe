/*
 * StartUsageParams built from an object state, passing false and null for the other two arguments.
 */
package pl.cysavo.pda.android.alttaxishared.data;

public class CancelReservationParams extends StartUsageParams
{
	public CancelReservationParams( ObjStateData objStateData )
	{
		super( objStateData, false, null );
	}
}
