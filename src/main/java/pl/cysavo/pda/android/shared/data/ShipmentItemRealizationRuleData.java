/*
 * Shipment item realization rule built on ExceedRuleData: type code '6', a fixed threshold of
 * 0.01, and generation mode mask 4 on newly built records.
 */
package pl.cysavo.pda.android.shared.data;

import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.DbEventData;

public class ShipmentItemRealizationRuleData extends ExceedRuleData {

    public ShipmentItemRealizationRuleData(ClientObjData objData, String name, ClientRuleAction action) {

        super(objData, name, action);

        // Assigned after super returns, on the record the constructor chain has set up.
        this.eventData.EventGenerationModeMask = 4;
    }

    public ShipmentItemRealizationRuleData(DbEventData dbEventData) { super(dbEventData); }

    @Override
    protected char eventType() { return '6'; }

    @Override
    protected double speedThreshold(ClientObjData objData) {

        return 0.01;
    }
}
