/*
 * Maps integer rule action codes to enum constants and back through getValue.
 */
package pl.garbevio.m.comboclientmobile.model;

public enum ClientRuleAction {
    None(0),
    Alarm(1),
    Warning(2),
    Virtual(3);

    private int value;

    ClientRuleAction(int value) {
        this.value = value;
    }

    /**
     * Unknown codes and 0 both fall back to None, so every integer yields a constant; for example,
     * 7 gives None.
     */
    public static ClientRuleAction GetClientRuleAction(int value) {
        if (value == Alarm.getValue()) {
            return Alarm;
        } else if (value == Warning.getValue()) {
            return Warning;
        } else if (value == Virtual.getValue()) {
            return Virtual;
        } else
            return None;
    }

    public int getValue() {
        return value;
    }

    /**
     * Comparing codes matches comparing constants, since each constant has a distinct code.
     */
    public boolean isAlarm(){
        return getValue() == Alarm.getValue();
    }

    public boolean isWarning(){
        return getValue() == Warning.getValue();
    }

    public boolean isVirtual(){
        return getValue() == Virtual.getValue();
    }
}
