/*
 * Carries the old password and the new one typed twice, plus integer result codes for a password
 * change.
 */
package pl.garbevio.m.comboclientmobile.model;

public class ChangePassword {
    public String OldPassword;
    public String NewPassword;
    public String NewPasswordRepeat;

    /**
     * The result codes are not contiguous: 1, 7 and 8 have no constant here.
     */
    public static int ChangePasswordResultOK = 0;
    public static int ChangePasswordResultWeak = 2;
    public static int ChangePasswordResultIncorrectCurrentPassword = 3;
    public static int ChangePasswordResultRepetitionWrong = 4;
    public static int ChangePasswordResultNoPrivileges = 5;
    public static int ChangePasswordResultOther = 6;
    public static int ChangePasswordResultClientError = 9;

}
