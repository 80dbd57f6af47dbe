/*
 * Speed rule: type 'S' with speed relation 'M', a zero threshold, and the speed kept in
 * EventSpeed.
 */
package pl.cysavo.pda.android.shared.data;

import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.DbEventData;

public class SpeedRuleData extends ExceedRuleData {

    public SpeedRuleData(ClientObjData objData, String name, ClientRuleAction action, int speed) {

        super(objData, name, action);

        // Relation 'M' separates this rule from SpeedingRuleData, which shares type 'S'. RuleData
        // picks the speed name and the speed icon family from it.
        this.eventData.EventSpeedRelation = 'M';
        this.eventData.EventGenerationModeMask = 4;

        // Runs last, after super has set up the record.
        setSpeed(speed);
    }

    public SpeedRuleData(DbEventData dbEventData) { super(dbEventData); }

    @Override
    protected char eventType() { return 'S'; }

    @Override
    protected double speedThreshold(ClientObjData objData) {

        return 0.;
    }

    /**
     * Reads the same field as RuleData.getEventSpeed.
     */
    public int getSpeed() { return eventData.EventSpeed; }

    public void setSpeed(int speed) { eventData.EventSpeed = speed; }
}
