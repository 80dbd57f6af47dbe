/*
 * Describes one event on an object, either a rule-based event or an exceed built from a single
 * record by ClientRecData.createExceedData. Rule events are classified by their RuleType and
 * AnalogConditionValueRelation codes, and exceeds by the EventTypes feature list. Ids at or below
 * zero mark exceeds. Events can be ordered with the shared TIME_COMPARATOR and filtered by name
 * through meetsCondition.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;
import java.util.Date;

import pl.garbevio.m.comboclientmobile.base.Searchable;

public class ClientSimpleEventData implements Searchable{
    /**
     * A single stateless comparator instance shared by every caller.
     */
    public static final ClientSimpleEventDataTimeComparator TIME_COMPARATOR = new ClientSimpleEventDataTimeComparator();

    public long NewEventRecId;
    public Date StartTime;
    public Date StopTime;
    public String EventName;
    public String EventExternalName;
    public long StartRecId;
    public long StopRecId;
    public int ObjId;
    public String ObjName;
    public int Lat;
    public int Lon;
    public int RoadSpeedLimit;
    public ClientRecData StopRec;
    public ClientRecData StartRec;
    public long NewEventRecChangeId;
    public int UserId;
    public String LastCheckUserName;
    public boolean IsArchived;
    public int StartSensorRota;
    public char RuleType;
    public char AnalogConditionValueRelation;
    public int RuleId;
    public String PosName;
    public int EventSpeed;
    public int GpsSpeed;
    public boolean IsCorridorInside;
    public boolean HasRuleAreas;
    public Date LastCheckTime;
    public int Owner;
    public Date LastChange;
    public int Action;

    public String DisplayedEventName;
    public boolean IsSelected;
    public ArrayList<CalcRecStateFeatures> EventTypes;
    public boolean IsChecked;

    @Override
    public long getId() {
        return NewEventRecId;
    }

    @Override
    public boolean meetsCondition(CharSequence constraint) {
        return EventName.toUpperCase().contains(constraint.toString().toUpperCase()) ||
                (ObjName != null && ObjName.toUpperCase().contains(constraint.toString().toUpperCase()));
    }

    /**
     * Exceeds carry negated record ids, so RecId 1500 gives -1500; an id of zero also counts.
     */
    public boolean isExceed() {
        return NewEventRecId <= 0;
    }

    /**
     * An event counts as confirmed once it has a stop time.
     */
    public boolean isConfirmed() {
        return StopTime != null;
    }

    /**
     * Unlike ClientRecData.hasPosition, one non-zero coordinate is enough here.
     */
    public boolean hasCoordinates() {
        return Lat != 0 || Lon != 0;
    }

    public boolean isAreaEvent() {
        return RuleType == 'C';
    }

    /**
     * Both speed checks use rule type 'S' and differ only in the relation code, 'M' or 'X'.
     */
    public boolean isSpeedEvent() {
        return RuleType == 'S' && AnalogConditionValueRelation == 'M';
    }

    public boolean isSpeedingEvent() {
        return RuleType == 'S' && AnalogConditionValueRelation == 'X';
    }

    public boolean isAccelerationEvent() {
        return RuleType == '2';
    }

    public boolean isBrakingEvent() {
        return RuleType == '3';
    }

    public boolean isSideEvent() {
        return RuleType == '4';
    }

    public boolean isBumpsEvent() {
        return RuleType == '5';
    }

    public boolean isParking() {
        return RuleType == '7';
    }

    public boolean isRotaEvent() {
        return RuleType == 'R';
    }

    /**
     * The exceed checks return false while EventTypes is null, which it stays unless something
     * sets it, such as createExceedData.
     */
    public boolean isSpeedingExceed() {
        return EventTypes != null && EventTypes.contains(CalcRecStateFeatures.CalcSpeeding);
    }

    public boolean isAccelerationExceed() {
        return EventTypes != null && EventTypes.contains(CalcRecStateFeatures.CalcAccelaration);
    }

    public boolean isRotaExceed() {
        return EventTypes != null && EventTypes.contains(CalcRecStateFeatures.CalcRota);
    }

    public boolean isBrakingExceed() {
        return EventTypes != null && EventTypes.contains(CalcRecStateFeatures.CalcBraking);
    }

    public boolean isSideForceExceed() {
        return EventTypes != null && EventTypes.contains(CalcRecStateFeatures.CalcSideForce);
    }

    public boolean isBumpsExceed() {
        return EventTypes != null && EventTypes.contains(CalcRecStateFeatures.CalcBumps);
    }

}
