/*
 * Side forces rule with type code '4'. Its threshold comes from the object's high side force
 * limit.
 */
package pl.cysavo.pda.android.shared.data;

import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.DbEventData;

public class SideForcesRuleData extends ExceedRuleData {

    public SideForcesRuleData(ClientObjData objData, String name, ClientRuleAction action) {

        super(objData, name, action);

        this.eventData.EventGenerationModeMask = 4;
    }

    public SideForcesRuleData(DbEventData dbEventData) { super(dbEventData); }

    @Override
    protected char eventType() { return '4'; }

    @Override
    protected double speedThreshold(ClientObjData objData) {

        // Uses the absolute value, so a negative configured limit still gives a positive
        // threshold; for example, -0.8 gives 0.8. Without limit data it uses 0.5.
        return objData.ObjLimitData != null ? Math.abs(objData.ObjLimitData.HighSideForceLimit): 0.5;
    }
}
