/*
 * Mirrors an event rule record as public fields with defaults and no behaviour of its own; callers
 * fill and read it. Being Serializable, it needs every field type to stay serializable.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;
import java.util.Date;

public class DbEventData implements Serializable {
    public int EventId;
    public int EventUserId;
    public String EventName;
    public String EventIdent;
    public String EventExternalName;
    public int EventObjId;
    public String CreatedBy;
    public Date EventInsertTime;
    public int EventLatitude;
    public int EventLongitude;
    public int EventNavServerType;
    public int EventState;
    /**
     * Validity dates default to the extreme Date values, so a fresh event has no date bound until
     * these are set; the time-of-day pair below defaults the same way.
     */
    public Date EventValidityFromDate = new Date(Long.MIN_VALUE);
    public Date EventValidityToDate = new Date(Long.MAX_VALUE);
    public String EventValidityInDaysOfWeek;
    public Date EventValidityFromTime = new Date(Long.MIN_VALUE);
    public Date EventValidityToTime = new Date(Long.MAX_VALUE);
    /**
     * Char fields hold single-letter codes of the enum named in their trailing comment and should
     * keep to that enum's letters.
     */
    public char EventValidityTimeMode = 'N';//enT_TimeMode

    /**
     * Speed, point, point group and interval default to Integer.MIN_VALUE rather than 0, so 0
     * remains a distinct set value.
     */
    public int EventSpeed = Integer.MIN_VALUE;
    public char EventSpeedRelation = 'N';//enT_Relation

    public int EventComboPointId = Integer.MIN_VALUE;
    public int EventComboPointGroupId = Integer.MIN_VALUE;

    public double EventDist;
    public int EventInterval = Integer.MIN_VALUE;
    public int EventOwner = 7;//enOwner
    public int EventExecutionPriority = 0;
    public int EventIdlePeriod = 0;
    public char EventUpDownContinue = 'U';//enUpDownContinue
    public int EventAnalysisHistoryPeriod = 0;//enAnalysisHistoryPeriodType
    public int EventCreationSource = 0;//enEventCreation
    public String EventValiditySensors;
    public char EventAction;//enAction
    public char EventType;//enumEventType
    public byte EventPriority;

    public int EventIdlePeriodEventRecMode = 0;//enIdlePeriodEventRecMode
    public int EventAutoEndPeriod = 0;
    public String EventValidityInGeoArea;
    public int EventAnalogStopTolerance = 0;
    public char EventSensorBinOperator = 'N';//enT_BinOperator
    public String EventSensorBin = "";
    public String EventNote;

    public char EventAnalysisHistoryPeriodType = 'N';//enAnalysisHistoryPeriod
    public char EventSensorBinInputMaskOperationMode = 'S';//enBinInpXXXOperation
    /**
     * Generation mode is a mask and defaults to 1, its lowest bit alone.
     */
    public int EventGenerationModeMask = 1;
    public String EventValidityScript;
    public boolean IsEventValidityScriptValid = false;
    public boolean PreventTypeMessageProcessing = false;

    public int SuccessorEventId;
    public int PredecessorEventId;
    public int EventRecPriority = 1;
    public int EventValidityScriptExecutionMode = 0;// enEventValidityScriptExecutionMode
    public String ComplementaryEventName;
    /**
     * Group, company and hardware default to -1 rather than 0.
     */
    public int EventGroupId = -1;
    public int EventCompanyId = -1;
    public int EventObjHardware = -1;

    public String EmailMessageText;
    public String SmsMessageText;
    public String MessageText;

    public String ComplEMailMessageText;
    public String ComplSmsMessageText;

    public int SignalTypeId;
}
