/*
 * Configures an exceed rule as a parking event, with event type '7', a speed threshold of 0.01 and
 * sensor mode 'N'.
 */
package pl.cysavo.pda.android.shared.data;

import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.DbEventData;

public class ParkingRuleData extends ExceedRuleData {

    @Override
    protected char eventType() {
        return '7';
    }

    @Override
    protected double speedThreshold(ClientObjData obj) {
        return 0.01;
    }

    public ParkingRuleData(ClientObjData obj, String name, ClientRuleAction action) {
        super(obj, name, action);

        // The email text puts the rule name between the {objName} and {shortaddress} placeholders.
        eventData.EmailMessageText = "{objName} " + name + " {shortaddress}";
    }

    /**
     * When loading stored data, the speed relation, speed, sensor mask mode and sensor input are
     * cleared, so the rule keeps no speed or sensor condition.
     */
    public ParkingRuleData(DbEventData data)
    {
        super(data);
        eventData.EmailMessageText = "{objName} " + data.EventName + " {shortaddress}";
        eventData.EventSpeedRelation = '\0';
        eventData.EventSpeed = 0;
        eventData.EventSensorBinInputMaskOperationMode = '\0';
        eventData.EventSensorBin = null;
    }

    @Override
    protected char sensorOperationMode()
    {
        return 'N';
    }
}
