/*
 * Notification targets: two e-mail addresses and one phone number, all kept as strings.
 */
package pl.garbevio.m.comboclientmobile.model;

public class Notifications {
    public String NotificationEmail1;
    public String NotificationEmail2;
    public String NotificationPhoneNum;
}
