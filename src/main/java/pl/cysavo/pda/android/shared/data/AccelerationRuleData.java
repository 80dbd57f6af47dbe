/*
 * Acceleration form of ExceedRuleData: new rules get generation mode mask 0x04 and event type '2',
 * and the threshold is the absolute high-acceleration limit of the object, or 0.3 when it has no
 * limit data.
 */
package pl.cysavo.pda.android.shared.data;

import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.DbEventData;

public class AccelerationRuleData extends ExceedRuleData {
	public AccelerationRuleData(ClientObjData objData, String imei, ClientRuleAction action) {
		super(objData, imei, action);
		this.eventData.EventGenerationModeMask = 0x04;
	}

	public AccelerationRuleData(DbEventData event) {
		super(event);
	}

	@Override
	protected char eventType() {
		return '2';
	}

	@Override
	protected double speedThreshold(ClientObjData objData) {
		return objData.ObjLimitData != null
			? Math.abs(objData.ObjLimitData.HighAccelarationLimit)
			: 0.3d;
	}
}
