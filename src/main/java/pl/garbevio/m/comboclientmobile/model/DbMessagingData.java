package pl.garbevio.m.comboclientmobile.model;

import java.util.Date;
import java.util.List;

/**
 *
 * Information about which messages (email, sms) should be sent when the
 * event occured (or occured for a given user, object or group on a given company).
 */
public class DbMessagingData {

    public int UserId;
    public int ObjectId;
    public int EventId;
    public int GroupId;
    public int CompanyId;

    public String ValidInDays;
    public Date ValidFromTime;
    public Date ValidToTime;

    public int ValidFromEventRecPriority;
    public int ValidToEventRecPriority;

    public String MessageDestination;
    public int MessageDestinationUserGroupId;
    public int MessageDestinationUserId;

    public char MessageType;//enNewMsgTransPriority
    public List<Character> OnAction;
    public List<Character> EventType;
    public String ValidForAttributes;

    /**
     * Starts with the widest time window and a priority range of 1 up to Integer.MAX_VALUE.
     */
    public DbMessagingData()
    {
        this.ValidFromTime = new Date(Long.MIN_VALUE);
        this.ValidToTime = new Date(Long.MAX_VALUE);
        this.ValidFromEventRecPriority = 1;
        this.ValidToEventRecPriority = Integer.MAX_VALUE;
    }

    /**
     * EventType and OnAction are never created in this class; the getters and setters throw until
     * a list is assigned.
     */
    public String GetEventTypeAsString()
    {
        String str = "";
        for(Character c : EventType)
        {
            str += c;
        }

        return str;
    }

    public String GetOnActionAsString()
    {
        String str = "";
        for(Character c : OnAction)
        {
            str += c;
        }

        return str;
    }

    ///<summary> If true, this messaging data is related with an Event (EventId > 0), false when the messaging data is configured on a group, user or company. </summary>

    public boolean IsEvent()
    {
        return this.EventId > 0;
    }

    /**
     * A null string leaves the list as it is; otherwise the trimmed text replaces it with one
     * entry per character, so "AB" gives 'A', 'B'.
     */
    public void SetEventTypeFromString(String eventType)
    {
        if (eventType == null) return;
        String s = eventType.trim();
        EventType.clear();
        for (char c : s.toCharArray()) {
            EventType.add(Character.valueOf(c));
        }
    }

    public void SetOnActionFromString(String onAction)
    {
        if (onAction == null) return;
        String s = onAction.trim();
        OnAction.clear();
        for (char c : s.toCharArray()) {
            OnAction.add(Character.valueOf(c));
        }
    }

    /**
     * Fields are joined in the order event/object/group/company/user.
     */
    public String ToString()
    {
        return this.EventId + "/" + this.ObjectId + "/" + this.GroupId + "/" + this.CompanyId + "/" + this.UserId;
    }
}
