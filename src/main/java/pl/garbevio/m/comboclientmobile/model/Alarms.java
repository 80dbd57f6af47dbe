/*
 * Holds eight alarm settings as strings. Every getter returns an empty string instead of null, so
 * callers can use the result without a null check. Setters store the given value as is, including
 * null, and that null then reads back as "".
 */
package pl.garbevio.m.comboclientmobile.model;

public class Alarms {

    /**
     * All fields start as null until a setter fills them; only the getters hide that.
     */
    private String alarmButton;
    private String deadManAlarm;
    private String tagMove;
    private String tagRangeIn;
    private String tagRangeOut;
    private String xmlEmpty;
    private String voiceAlarm;
    private String wakeUpAlarm;

    public Alarms() {

    }

    public String getAlarmButton() {
        return alarmButton != null ? alarmButton : "";
    }

    public String getDeadManAlarm() {
        return deadManAlarm != null ? deadManAlarm : "";
    }

    public String getTagMove() {
        return tagMove != null ? tagMove : "";
    }

    public String getTagRangeIn() {
        return tagRangeIn != null ? tagRangeIn : "";
    }

    public String getTagRangeOut() {
        return tagRangeOut != null ? tagRangeOut : "";
    }

    /**
     * Returns "" when no value is set.
     */
    public String getVoiceAlarm() {
        return voiceAlarm != null ? voiceAlarm : "";
    }

    /**
     * Returns "" when no value is set.
     */
    public String getWakeUpAlarm() {
        return wakeUpAlarm != null ? wakeUpAlarm : "";
    }

    /**
     * Reads the xmlEmpty field and returns a String, not a boolean, despite the is-prefix; it
     * gives "" when nothing is set.
     */
    public String isXMLEmpty() {
        return xmlEmpty != null ? xmlEmpty : "";
    }

    public void setAlarmButton(String alarmButton) {
        this.alarmButton = alarmButton;
    }

    public void setDeadManAlarm(String deadManAlarm) {
        this.deadManAlarm = deadManAlarm;
    }

    /**
     * Pairs with isXMLEmpty: the setter name carries the is-prefix, but the stored field is
     * xmlEmpty.
     */
    public void setIsXMLEmpty(String xmlEmpty) {
        this.xmlEmpty = xmlEmpty;
    }

    public void setTagMove(String tagMove) {
        this.tagMove = tagMove;
    }

    public void setTagRangeIn(String tagRangeIn) {
        this.tagRangeIn = tagRangeIn;
    }

    public void setTagRangeOut(String tagRangeOut) {
        this.tagRangeOut = tagRangeOut;
    }

    public void setVoiceAlarm(String voiceAlarm) {
        this.voiceAlarm = voiceAlarm;
    }

    public void setWakeUpAlarm(String wakeUpAlarm) {
        this.wakeUpAlarm = wakeUpAlarm;
    }

}
