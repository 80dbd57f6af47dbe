/*
 * Braking form of ExceedRuleData: new rules get generation mode mask 0x04 and event type '3', and
 * the threshold is the absolute high-braking limit of the object, or 0.5 when it has no limit
 * data.
 */
package pl.cysavo.pda.android.shared.data;

import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.DbEventData;

public class BrakingRuleData extends ExceedRuleData {
	public BrakingRuleData(ClientObjData objData, String imei, ClientRuleAction action) {
		super(objData, imei, action);
		this.eventData.EventGenerationModeMask = 0x04;
	}

	public BrakingRuleData(DbEventData event) {
		super(event);
	}

	@Override
	protected char eventType() {
		return '3';
	}

	@Override
	protected double speedThreshold(ClientObjData objData) {
		return objData.ObjLimitData != null
			? Math.abs(objData.ObjLimitData.HighBrakingLimit)
			: 0.5d;
	}
}
