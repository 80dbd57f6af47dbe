/*
 * Speeding rule: type 'S' with relation 'X', idle period record mode 1, the OpenStreet nav server,
 * and the speeding value kept in EventSpeed.
 */
package pl.cysavo.pda.android.shared.data;

import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.DbEventData;
import pl.garbevio.m.comboclientmobile.model.NavServerType;

public class SpeedingRuleData extends ExceedRuleData {

    public SpeedingRuleData(ClientObjData objData, String name, ClientRuleAction action, int speeding) {

        super(objData, name, action);

        // 'X' makes RuleData.getName return the speeding label and getDrawable build a speeding
        // icon name.
        this.eventData.EventSpeedRelation = 'X';
        this.eventData.EventIdlePeriodEventRecMode = 1;
        this.eventData.EventGenerationModeMask = 4;
        // Stored as the enum's int value; getNavServerType reads it back by indexing
        // NavServerType.values().
        this.eventData.EventNavServerType = NavServerType.OpenStreet.getValue();

        setSpeeding(speeding);
    }

    public SpeedingRuleData(DbEventData dbEventData) { super(dbEventData); }

    @Override
    protected char eventType() { return 'S'; }

    @Override
    protected double speedThreshold(ClientObjData objData) {

        return 10.0;
    }

    /**
     * Shares EventSpeed with getEventSpeed; the wrapping constructor leaves the loaded value as it
     * is.
     */
    public int getSpeeding() { return eventData.EventSpeed; }

    public void setSpeeding(int speeding) { eventData.EventSpeed = speeding; }
}
