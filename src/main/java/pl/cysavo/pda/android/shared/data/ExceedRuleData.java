/*
 * Base for rules whose events are built from a speed threshold. The first constructor fills the
 * inherited event template using the subclass's event type and threshold, along with sensor
 * defaults that subclasses may override. The second constructor wraps an existing event unchanged.
 */
package pl.cysavo.pda.android.shared.data;

import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.DbEventData;

public abstract class ExceedRuleData extends RuleData {
    public ExceedRuleData(ClientObjData objData, String ruleName, ClientRuleAction action) {
        super(objData.ObjId, ruleName, action);
        eventData.EventType = eventType();
        eventData.EventSpeedRelation = 'M';
        // The threshold is multiplied by 100 and truncated toward zero, so a threshold of 1.234 is
        // stored as 123.
        eventData.EventSpeed = (int)(100 * speedThreshold(objData));
        eventData.EventSensorBinInputMaskOperationMode = sensorOperationMode();
        eventData.EventSensorBin = sensorBin();
    }

    public ExceedRuleData(DbEventData eventData) {
        super(eventData);
    }

    protected abstract char eventType();

    protected abstract double speedThreshold(ClientObjData objData);

    /**
     * The default sensor settings are mode 'S' and an empty sensor string; subclasses override
     * these two methods to change them.
     */
    protected char sensorOperationMode() {
        return 'S';
    }

    protected String sensorBin() {
        return "";

    }
}
