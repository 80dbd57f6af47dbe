/*
 * Configures an exceed rule with event type 'R', whose threshold is the object's HighRotaValue.
 */
package pl.cysavo.pda.android.shared.data;

import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.DbEventData;

public class RotaRuleData extends ExceedRuleData {
    public RotaRuleData(ClientObjData obj, String recipient, ClientRuleAction action) {
        super(obj, recipient, action);
        // New rules get generation mask 4 and store HighRotaValue as EventSpeed, the same value
        // that speedThreshold returns.
        eventData.EventGenerationModeMask = 4;
        eventData.EventSpeed = obj.HighRotaValue;
    }

    @Override
    protected char eventType() {
        return 'R';
    }

    @Override
    protected double speedThreshold(ClientObjData obj) {
        return obj.HighRotaValue;
    }

    public RotaRuleData(DbEventData data)
    {
        super(data);
    }
}
