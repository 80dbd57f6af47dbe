/*
 * Carries a user's account data and answers permission questions from two numbers: Privilege, a
 * bit mask tested against the ComboPrivileges constants, and AdminPrivilege, a level compared with
 * AdminPrivileges values. The permission methods read only those numbers and not the similarly
 * named public boolean fields, so setting a boolean such as HasRightsToManageAlarms does not
 * change what hasRightsToManageAlarms returns.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;

public class ClientUserData implements Serializable {

    public int UserId;
    public int CompanyId;

    public String UserName;
    public String UserEmail;
    public String ReportEmail;

    public String UserString;
    /**
     * Admin level as a plain number, compared by isAdmin, isCompanyAdmin and isFullAdmin against
     * AdminPrivileges values.
     */
    public int AdminPrivilege;
    public boolean HasRightToSendPossitionCommand;
    public boolean HasRightsToReports;
    public int MapServerType;
    /**
     * Bit mask of ComboPrivileges flags; most methods below test one bit of it with a bitwise AND.
     */
    public int Privilege;
    public boolean IsCCMRegisteredUser;
    public boolean HasRightsToModifyObjName;
    public boolean HasRightsToViewHistory;
    public boolean HasRightsToManageAlarms;
    public boolean HasRightsToManageWarnings;
    public boolean AccountActive;

    public int MyObjId;
    public boolean HasRightsToComboClientMobileLogin;

    /**
     * Each privilege constant is a single bit, so one Privilege value combines several; 0x0030
     * grants both send commands and view history. The two COMBO_OBJ_STATE values reuse 0x1 and 0x2
     * and describe object state rather than user privileges.
     */
    public class ComboPrivileges {
        public static final int COMBO_USER_PRV_COMBO_CLIENT_LOGIN = 0x0001;
        public static final int COMBO_USER_PRV_WEB_CLIENT_LOGIN = 0x0002;
        public static final int COMBO_USER_PRV_VISIBLE_OBJ_DATA = 0x0004;
        public static final int COMBO_USER_PRV_COMPANY_ADMIN = 0x0008;
        public static final int COMBO_USER_PRV_SEND_COMMANDS = 0x0010;
        public static final int COMBO_USER_PRV_VIEW_HISTORY = 0x0020;
        public static final int COMBO_USER_PRV_QUERY_POSITION = 0x0040;
        public static final int COMBO_USER_PRV_LOGISTIC = 0x0080;


        public static final int COMBO_USER_PRV_DEF_CONFIG = 0x0100;
        public static final int COMBO_USER_PRV_SERV_ALARM = 0x0200;
        public static final int COMBO_USER_PRV_POINT_MANAGEMENT = 0x0800;
        public static final int COMBO_USER_PRV_EDITABLE = 0x1000;
        public static final int COMBO_USER_PRV_VIEW_ALL_DRIVERS = 0x2000;

        public static final int COMBO_USER_PRV_VIEW_SIM_PHONE_CODE = 0x4000;
        public static final int COMBO_USER_PRV_VIEW_ALARM_PROCEDURE = 0x8000;
        public static final int COMBO_USER_PRV_EDIT_PASSW_ALARM_PROCEDURE = 0x10000;
        public static final int COMBO_USER_PRV_VIEW_RULE_EDITORS = 0x20000;
        public static final int COMBO_USER_PRV_MANAGE_WARNINGS = 0x40000;
        public static final int COMBO_USER_PRV_MANAGE_ALARMS = 0x80000;
        public static final int COMBO_USER_PRV_REMOTE_CONFIG = 0x100000;
        public static final int COMBO_USER_PRV_REMOTE_CRASH_DATA = 0x200000;
        public static final int COMBO_USER_PRV_HISTORY_DAY_LIMIT = 0x400000;
        public static final int COMBO_USER_PRV_MODIFY_OBJ_NAME = 0x800000;

        public static final int COMBO_USER_PHONE_NUMBER_EDITABLE = 0x1000000;
        public static final int COMBO_USER_PRV_WEB_CLIENT_LITE_LOGIN = 0x2000000;
        public static final int COMBO_USER_PRV_SPECIAL_REPORT_USER = 0x8000000;
        public static final int COMBO_USER_PRV_ALTTAXI_USER = 0x20000000;
        public static final int COMBO_USER_PRV_ALTTAXI_OPERATOR = 0x40000000;
        public static final int COMBO_USER_PRV_COMBO_CLIENT_MOBILE_LOGIN = 0x04000000;
        public static final int COMBO_USER_PRV_ONLY_PRIVATE_RULES = 0x10000000;

        public static final int COMBO_OBJ_STATE_ACTIVE = 0x0002;
        public static final int COMBO_OBJ_STATE_VISIBLE = 0x0001;
    }

    /**
     * Levels rise in value so the admin checks can use >=, letting a higher level pass every lower
     * check; changing a value or inserting a level between existing ones shifts those thresholds.
     */
    public enum AdminPrivileges
    {
        Nobody(0),
        SmallAdmin(1),
        CompanyAdmin(2),
        MultiCompanyAdmin(3),
        FullAdmin(4);

        AdminPrivileges(int value)
        {
            this.value = value;
        }

        private int value;

        public int getValue()
        {
            return this.value;
        }
    }

    /**
     * Privilege 0x0010 makes this true, and other bits set alongside it do not change the result.
     */
    public boolean hasRightsToSendCommands()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_SEND_COMMANDS) != 0;
    }

    public boolean hasRightsToManageWarnings()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_MANAGE_WARNINGS) != 0;
    }

    public boolean hasRightsToManageAlarms()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_MANAGE_ALARMS) != 0;
    }

    public boolean hasRightsToRemoteConfig()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_REMOTE_CONFIG) != 0;
    }

    public boolean hasRightsToRemoteCrashData()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_REMOTE_CRASH_DATA) != 0;
    }

    public boolean hasHistoryDayLimit()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_HISTORY_DAY_LIMIT) != 0;
    }
    public boolean hasRightsToModifyObjName()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_MODIFY_OBJ_NAME) != 0;
    }
    public boolean hasRightsToViewAllDrivers()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_VIEW_ALL_DRIVERS) != 0;
    }

    public boolean hasRightsToViewPhoneAndCodeForSimObjs()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_VIEW_SIM_PHONE_CODE) != 0;
    }

    public boolean hasRightsToViewAlarmProcedure()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_VIEW_ALARM_PROCEDURE) != 0;
    }

    public boolean hasRightsToEditPasswordAlarmProcedure()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_EDIT_PASSW_ALARM_PROCEDURE) != 0;
    }

    public boolean hasRightsToEditPoints()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_POINT_MANAGEMENT) != 0;
    }

    public boolean hasRightsToEditRulesAndInputs()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_DEF_CONFIG) != 0;
    }

    /**
     * With AdminPrivilege 3, MultiCompanyAdmin, isAdmin and isCompanyAdmin are true and
     * isFullAdmin is false; a level of 0 fails all three.
     */
    public boolean isCompanyAdmin()
    {
        return this.AdminPrivilege >= AdminPrivileges.CompanyAdmin.getValue();
    }

    public boolean isAdmin()
    {
        return this.AdminPrivilege >= AdminPrivileges.SmallAdmin.getValue();
    }

    public boolean isFullAdmin()
    {
        return this.AdminPrivilege >= AdminPrivileges.FullAdmin.getValue();
    }

    /**
     * Maps the stored number to a NavServerType by declaration position, so reordering that enum's
     * constants changes the result; a number at or beyond the constant count falls back to
     * Default.
     */
    public NavServerType getNavServerType(){
        return MapServerType<NavServerType.values().length?NavServerType.values()[MapServerType]:NavServerType.Default;
    }

    public boolean isLogistic()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_LOGISTIC) != 0;
    }

    /**
     * True when either taxi bit is set, so Privilege 0x40000000 grants car control while
     * isAltTaxiUser stays false.
     */
    public boolean hasRightsToCarControl() {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_ALTTAXI_USER) != 0 || (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_ALTTAXI_OPERATOR) != 0;
    }
    public boolean isAltTaxiUser() {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_ALTTAXI_USER) != 0;
    }
    public boolean isSpecialReportUser()
    {
        return (this.Privilege  & ComboPrivileges.COMBO_USER_PRV_SPECIAL_REPORT_USER) != 0;
    }

}
