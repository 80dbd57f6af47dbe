/*
 * Extends the simple event record with display data for an event: the object name, alarm type,
 * positions, and the rule that raised it, with its owner and creation time.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.Date;

public class ClientEventData extends ClientSimpleEventData {
    public String ObjName;
    public String EventDescription;
    public int AlarmType;

    public String StartPosition;
    public String StopPosition;

    public String RuleNote;
    public String RealizationName;
    public String RuleAreas;

    public String RuleOwner;
    public Date RuleCreationDateTime;

    /**
     * The rule's conditions arrive already rendered as text, so this class does no formatting of
     * its own.
     */
    public String MainConditionAsString;
    public String MetMainConditionAsString;

    public String TimeConditionsAsString;

    public String IdlePeriodAsString;
    public String IdleAutoEndEventAsString;

    public String GeographicalConditionsAsString;

    public String ComboRuleTypeAsString;
    public String ComboRuleScopeAsString;

    public String MessageText;
}
