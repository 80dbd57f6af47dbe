/*
 * Wraps one DbEventData record as a rule that can be searched by name, and turns rule codes into
 * Android resource ids. An instance either builds a fresh record from object id, name and action,
 * or wraps a record it is given; subclasses then write more fields of the same protected record.
 * The action is stored as one character, 'A', 'W' or 'N'. toActionCode converts it on the way in
 * and getAction converts it back. The static helpers take raw codes rather than an instance, and
 * pick colours, labels, icons and names through nested conditionals keyed on action, rule type,
 * speed relation and size.
 */
package pl.cysavo.pda.android.shared.data;

import android.content.Context;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.garbevio.m.comboclientmobile.base.Searchable;
import pl.garbevio.m.comboclientmobile.model.CalcRecStateFeatures;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.DbEventData;
import pl.garbevio.m.comboclientmobile.model.NavServerType;

/**
 * Satisfies Searchable through getId, which exposes the record id, and meetsCondition, which
 * filters by name.
 */
public abstract class RuleData implements Searchable {

    /**
     * The record behind every getter and setter. It is protected so subclasses can set
     * type-specific fields, such as speed relation and generation mode mask, directly.
     * setDbEventData can replace it whole.
     */
    protected DbEventData eventData;

    /**
     * Creates a new record, so only object id, name and action are set here. The action goes
     * through toActionCode, so it is stored as a letter.
     */
    public RuleData(int objId, String name, ClientRuleAction action) {

        eventData = new DbEventData();
        eventData.EventObjId = objId;
        eventData.EventName = name;
        eventData.EventAction = toActionCode(action);
    }

    /**
     * Keeps the passed record itself, not a copy, so setters on this rule also change the caller's
     * object.
     */
    public RuleData(DbEventData dbEventData) {

        eventData = dbEventData;
    }

    /**
     * Maps Alarm to 'A' and Warning to 'W'. Any other value, including Virtual, None or null, maps
     * to 'N'.
     */
    private static char toActionCode(ClientRuleAction action) {

        return (action == ClientRuleAction.Alarm ?
                'A' :
                (action == ClientRuleAction.Warning ?
                        'W' :
                        'N'));
    }

    /**
     * Colour for a stored action letter: 'A' gives the alarm colour, 'W' the warning colour, and
     * any other character, such as 'N', the virtual alarm colour. Colours are read through
     * ResourceCache.
     */
    public static int getActionColor(Context context, char action) {

        int textColor = action == 'A' ?
                ResourceCache.getColor(context, AppResources.Color2.alarm) :
                (action == 'W' ?
                        ResourceCache.getColor(context, AppResources.Color2.warning) :
                        ResourceCache.getColor(context, AppResources.Color2.virtual_alarm));

        return textColor;
    }

    /**
     * Makes the same choice as the char overload, but keys on the numeric value from
     * ClientRuleAction.getValue. Callers holding the int form therefore need not convert it to the
     * letter code.
     */
    public static int getActionColor(Context context, int action) {

        int textColor = action == ClientRuleAction.Alarm.getValue() ?
                ResourceCache.getColor(context, AppResources.Color2.alarm) :
                (action == ClientRuleAction.Warning.getValue() ?
                        ResourceCache.getColor(context, AppResources.Color2.warning) :
                        ResourceCache.getColor(context, AppResources.Color2.virtual_alarm));

        return textColor;
    }

    /**
     * Label text: Alarm and Warning get their own strings, and Virtual and None share the rule
     * report string. Any other value, including null, yields the empty string.
     */
    public static String getActionString(Context context, ClientRuleAction action) {

        String actionString = action == ClientRuleAction.Alarm ?
                context.getResources().getString(AppResources.StringRes.alarm) :
                (action == ClientRuleAction.Warning ?
                        context.getResources().getString(AppResources.StringRes.warning) :
                        ((action == ClientRuleAction.Virtual
                                || action == ClientRuleAction.None) ?
                                context.getResources().getString(AppResources.StringRes.rule_report) :
                                ""));

        return actionString;
    }

    /**
     * Returns a drawable id for a rule icon. For most types the numeric action chooses an alarm,
     * warning or none variant, and isSmall chooses a list or map variant. Type 'C' also splits on
     * inside or outside the corridor. Type '6' ignores both action and size. Type 'S' builds the
     * resource name at run time instead of using a constant.
     */
    public static int getDrawable(Context context, int action, char ruleType, char ruleSpeedRelation, int ruleSpeed, boolean isCorridorInside, boolean isSmall) {

        int idRsrcDrawable = 0;

        switch (ruleType) {

            case 'R':
                idRsrcDrawable = action == ClientRuleAction.Alarm.getValue() ?
                        (isSmall ? AppResources.Drawable2.alarm_list_rota : AppResources.Drawable2.alarm_map_rota) :
                        (action == ClientRuleAction.Warning.getValue() ?
                                (isSmall ? AppResources.Drawable2.warning_list_rota : AppResources.Drawable2.warning_map_rota) :
                                (isSmall ? AppResources.Drawable2.none_list_rota : AppResources.Drawable2.none_map_rota));
                break;

            case 'C':
                // isCorridorInside matches what IsCorridorInside derives from a negative event
                // distance, giving an area-in or area-out icon family.
                idRsrcDrawable = isCorridorInside ?
                        (action == ClientRuleAction.Alarm.getValue() ?
                                (isSmall ? AppResources.Drawable2.alarm_list_area_in : AppResources.Drawable2.alarm_map_area_in) :
                                (action == ClientRuleAction.Warning.getValue() ?
                                        (isSmall ? AppResources.Drawable2.warning_list_area_in : AppResources.Drawable2.warning_map_area_in) :
                                        (isSmall ? AppResources.Drawable2.none_list_area_in : AppResources.Drawable2.none_map_area_in))) :
                        (action == ClientRuleAction.Alarm.getValue() ?
                                (isSmall ? AppResources.Drawable2.alarm_list_area_out : AppResources.Drawable2.alarm_map_area_out) :
                                (action == ClientRuleAction.Warning.getValue() ?
                                        (isSmall ? AppResources.Drawable2.warning_list_area_out : AppResources.Drawable2.warning_map_area_out) :
                                        (isSmall ? AppResources.Drawable2.none_list_area_out : AppResources.Drawable2.none_map_area_out)));
                break;

            case '2':
                idRsrcDrawable = action == ClientRuleAction.Alarm.getValue() ?
                        (isSmall ? AppResources.Drawable2.alarm_list_acceleration : AppResources.Drawable2.alarm_map_acceleration) :
                        (action == ClientRuleAction.Warning.getValue() ?
                                (isSmall ? AppResources.Drawable2.warning_list_acceleration : AppResources.Drawable2.warning_map_acceleration) :
                                (isSmall ? AppResources.Drawable2.none_list_acceleration : AppResources.Drawable2.none_map_acceleration));
                break;

            case '3':
                idRsrcDrawable = action == ClientRuleAction.Alarm.getValue() ?
                        (isSmall ? AppResources.Drawable2.alarm_list_braking : AppResources.Drawable2.alarm_map_braking) :
                        (action == ClientRuleAction.Warning.getValue() ?
                                (isSmall ? AppResources.Drawable2.warning_list_braking : AppResources.Drawable2.warning_map_braking) :
                                (isSmall ? AppResources.Drawable2.none_list_braking : AppResources.Drawable2.none_map_braking));
                break;

            case '4':
                idRsrcDrawable = action == ClientRuleAction.Alarm.getValue() ?
                        (isSmall ? AppResources.Drawable2.alarm_list_side_forces : AppResources.Drawable2.alarm_map_side_forces) :
                        (action == ClientRuleAction.Warning.getValue() ?
                                (isSmall ? AppResources.Drawable2.warning_list_side_forces : AppResources.Drawable2.warning_map_side_forces) :
                                (isSmall ? AppResources.Drawable2.none_list_side_forces : AppResources.Drawable2.none_map_side_forces));
                break;

            case '5':
                idRsrcDrawable = action == ClientRuleAction.Alarm.getValue() ?
                        (isSmall ? AppResources.Drawable2.alarm_list_bumps : AppResources.Drawable2.alarm_map_bumps) :
                        (action == ClientRuleAction.Warning.getValue() ?
                                (isSmall ? AppResources.Drawable2.warning_list_bumps : AppResources.Drawable2.warning_map_bumps) :
                                (isSmall ? AppResources.Drawable2.none_list_bumps : AppResources.Drawable2.none_map_bumps));
                break;

            case 'S':

                try {

                    // Relation 'M' selects the speed icon family; every other relation, including
                    // 'X', selects the speeding family.
                    String iconTypeString = ruleSpeedRelation == 'M' ? "speed" : "speeding";

                    // Compares int values against getValue, so anything other than Alarm or
                    // Warning, such as None, gives the "none" prefix.
                    String actionTypeString =
                            action == ClientRuleAction.Alarm.getValue() ?
                                    "alarm" :
                                    action == ClientRuleAction.Warning.getValue() ?
                                            "warning" :
                                            "none";

                    String sizeTypeString = isSmall ? "list" : "map";

                    // speed rounded down to a multiple of ten
                    String speedTypeString = String.valueOf((int) (Math.floor(ruleSpeed / 10) * 10.));

                    // Forms names like action_size_icon_speed. For example, a Warning list icon
                    // with relation 'M' and speed 57 gives 57 / 10 = 5 by integer division, then
                    // 50, and the name warning_list_speed_50.
                    String searchMask = actionTypeString + "_" + sizeTypeString + "_" + iconTypeString + "_" + speedTypeString;

                    // getIdentifier looks the name up among this package's drawables and returns 0
                    // when no drawable has that name.
                    idRsrcDrawable = context.getResources().getIdentifier(searchMask, "drawable", context.getPackageName());
                }
                catch (Exception ex) {

                    ex.printStackTrace();

                    // After an exception, falls back to the fixed map-size speed icon for the
                    // action, whatever isSmall says.
                    idRsrcDrawable = action == ClientRuleAction.Alarm.getValue() ?
                            AppResources.Drawable2.alarm_map_speed :
                            (action == ClientRuleAction.Warning.getValue() ?
                                    AppResources.Drawable2.warning_map_speed :
                                    AppResources.Drawable2.none_map_speed);
                }
                break;

            case '6':
                // Shipment item realization rules always get this one icon, whatever the action
                // and size.
                idRsrcDrawable = AppResources.Drawable2.cel_lista;
                break;

            case '7':
                idRsrcDrawable = action == ClientRuleAction.Alarm.getValue() ?
                        (isSmall ? AppResources.Drawable2.alarm_list_stop : AppResources.Drawable2.alarm_map_stop) :
                        (action == ClientRuleAction.Warning.getValue() ?
                                (isSmall ? AppResources.Drawable2.warning_list_stop : AppResources.Drawable2.warning_map_stop) :
                                (isSmall ? AppResources.Drawable2.none_list_stop : AppResources.Drawable2.none_map_stop));
                break;

            default:

                // Any type not listed above gets the generic alarm, warning or none icon in the
                // requested size.
                idRsrcDrawable =
                        action == ClientRuleAction.Alarm.getValue() ?
                                (isSmall ? AppResources.Drawable2.alarm_list : AppResources.Drawable2.alarm_map) :
                                (action == ClientRuleAction.Warning.getValue() ?
                                        (isSmall ? AppResources.Drawable2.warning_list : AppResources.Drawable2.warning_map) :
                                        (isSmall ? AppResources.Drawable2.none_list : AppResources.Drawable2.none_map));
                break;
        }

        return idRsrcDrawable;
    }

    /**
     * Chooses an info icon for a set of calculated record features. Exactly one feature picks that
     * feature's own icon. An empty list or several features fall back to the exceed icon in the
     * requested size.
     */
    public static int getDrawable(ArrayList<CalcRecStateFeatures> calcRecStateFeatures, int maxEventNumberToShow, boolean isSmall) {

        int idRsrcDrawable = 0;

        if (calcRecStateFeatures.size() == 1) {

            switch (calcRecStateFeatures.get(0)) {

                case CalcAccelaration:
                    idRsrcDrawable = isSmall ? AppResources.Drawable2.info_list_acceleration : AppResources.Drawable2.info_map_acceleration;
                    break;

                case CalcRota:
                    idRsrcDrawable = isSmall ? AppResources.Drawable2.info_list_rota : AppResources.Drawable2.info_map_rota;
                    break;

                case CalcBraking:
                    idRsrcDrawable = isSmall ? AppResources.Drawable2.info_list_braking : AppResources.Drawable2.info_map_braking;
                    break;

                case CalcSideForce:
                    idRsrcDrawable = isSmall ? AppResources.Drawable2.info_list_side_forces : AppResources.Drawable2.info_map_side_forces;
                    break;

                case CalcBumps:
                    idRsrcDrawable = isSmall ? AppResources.Drawable2.info_list_bumps : AppResources.Drawable2.info_map_bumps;
                    break;

                case CalcSpeeding:
                    // For speeding, maxEventNumberToShow chooses among fourteen sized icons, one
                    // for each multiple of ten from 10 to 140.
                    switch (maxEventNumberToShow) {

                        case 10:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_10 : AppResources.Drawable2.system_map_speeding_10;
                            break;

                        case 20:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_20 : AppResources.Drawable2.system_map_speeding_20;
                            break;

                        case 30:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_30 : AppResources.Drawable2.system_map_speeding_30;
                            break;

                        case 40:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_40 : AppResources.Drawable2.system_map_speeding_40;
                            break;

                        case 50:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_50 : AppResources.Drawable2.system_map_speeding_50;
                            break;

                        case 60:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_60 : AppResources.Drawable2.system_map_speeding_60;
                            break;

                        case 70:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_70 : AppResources.Drawable2.system_map_speeding_70;
                            break;

                        case 80:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_80 : AppResources.Drawable2.system_map_speeding_80;
                            break;

                        case 90:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_90 : AppResources.Drawable2.system_map_speeding_90;
                            break;

                        case 100:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_100 : AppResources.Drawable2.system_map_speeding_100;
                            break;

                        case 110:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_110 : AppResources.Drawable2.system_map_speeding_110;
                            break;

                        case 120:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_120 : AppResources.Drawable2.system_map_speeding_120;
                            break;

                        case 130:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_130 : AppResources.Drawable2.system_map_speeding_130;
                            break;

                        case 140:
                            idRsrcDrawable = isSmall ? AppResources.Drawable2.system_list_speeding_140 : AppResources.Drawable2.system_map_speeding_140;
                            break;

                        // Any other value, such as 25 or 0, gets v_24dp, which has no list or map
                        // variant.
                        default:
                            idRsrcDrawable = AppResources.Drawable2.v_24dp;
                            break;
                    }
                    break;

                // A single feature without its own icon shares the exceed icon used for several
                // features.
                default:

                    idRsrcDrawable = isSmall ? AppResources.Drawable2.info_list_exceed : AppResources.Drawable2.info_map_exceed;
                    break;
            }
        }
        else {

            idRsrcDrawable = isSmall ? AppResources.Drawable2.info_list_exceed : AppResources.Drawable2.info_map_exceed;
        }

        return idRsrcDrawable;
    }

    /**
     * Returns a string resource id naming a rule type. For 'S' the speed relation decides: 'X'
     * gives speeding and 'M' gives the speed rule name. Any other relation, and any unlisted type,
     * gives unknown.
     */
    public static int getName(char ruleType, char ruleSpeedRelation) {

        int idRsrcName = 0;

        switch (ruleType) {

            case 'R':
                idRsrcName = AppResources.StringRes.high_rota;
                break;

            case 'C':
                idRsrcName = AppResources.StringRes.area;
                break;

            case '2':
                idRsrcName = AppResources.StringRes.high_acceleration;
                break;

            case '3':
                idRsrcName = AppResources.StringRes.high_braking;
                break;

            case '4':
                idRsrcName = AppResources.StringRes.high_side_forces;
                break;

            case '5':
                idRsrcName = AppResources.StringRes.high_bumps;
                break;

            case '6':
                idRsrcName = AppResources.StringRes.shipment_item_realization;
                break;

            case 'S':

                switch (ruleSpeedRelation) {

                    case 'X':
                        idRsrcName = AppResources.StringRes.speeding;
                        break;

                    case 'M':
                        idRsrcName = AppResources.StringRes.speed_rule_name;
                        break;

                    default:
                        idRsrcName = AppResources.StringRes.unknown;
                        break;
                }
                break;

            case 'B':
                idRsrcName = AppResources.StringRes.sensorbin_ignition_off;
                break;

            default:
                idRsrcName = AppResources.StringRes.unknown;
                break;
        }

        return idRsrcName;
    }

    /**
     * A negative event distance marks the rule as inside the corridor; a missing record reads as
     * outside.
     */
    public boolean IsCorridorInside() { return eventData != null ? eventData.EventDist < 0. : false; }

    /**
     * Reverses toActionCode: 'A' and 'W' map back to Alarm and Warning, while 'N' and any
     * unrecognised character give None. A rule set to Virtual therefore reads back as None.
     */
    public ClientRuleAction getAction() {

        ClientRuleAction action = eventData.EventAction == 'N' ?
                ClientRuleAction.None :
                eventData.EventAction == 'A' ?
                        ClientRuleAction.Alarm :
                        (eventData.EventAction == 'W' ?
                                ClientRuleAction.Warning :
                                ClientRuleAction.None);

        return action;
    }

    public DbEventData getDbEventData() { return eventData; }

    public int getEventSpeed() { return eventData.EventSpeed; }

    public char getEventSpeedRelation() { return eventData.EventSpeedRelation; }

    @Override
    public long getId() { return eventData.EventId; }

    public String getName() { return eventData.EventName; }

    /**
     * Treats the stored number as an index into NavServerType.values(). Indexes at or past the
     * enum's length fall back to Default.
     */
    public NavServerType getNavServerType() {

        return getDbEventData().EventNavServerType < NavServerType.values().length ?
                NavServerType.values()[getDbEventData().EventNavServerType] :
                NavServerType.Default;
    }

    public int getObjId() { return eventData.EventObjId; }

    public char getRuleType() { return eventData.EventType; }

    /**
     * Ids at or below zero count as new.
     */
    public boolean isNew() { return getId() <= 0; }

    /**
     * Case-insensitive substring match of param against the rule name, using default-locale
     * upper-casing. An empty param matches every name, because every string contains the empty
     * string.
     */
    @Override
    public boolean meetsCondition(CharSequence param) {

        boolean ok = false;

        String name = getName().toUpperCase();
        String param1 = param.toString().toUpperCase();

        if (name.contains(param1)) {

            ok = true;
        }

        return ok;
    }

    /**
     * Stores the letter code, so the constructor's mapping applies here too: Virtual is saved as
     * 'N'.
     */
    public void setAction(ClientRuleAction action) { eventData.EventAction = toActionCode(action); }

    /**
     * Swaps the backing record; later getters and setters act on the new one.
     */
    public void setDbEventData(DbEventData dbEventData) { this.eventData = dbEventData; }

    public void setId(int id) { eventData.EventId = id; }

    public void setName(String name) { eventData.EventName = name; }
}
