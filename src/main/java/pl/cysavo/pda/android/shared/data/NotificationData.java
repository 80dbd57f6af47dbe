/*
 * Holds one email address and four flags that choose email or phone notification separately for
 * alarms and for warnings; the constructor copies each argument into its public field.
 */
package pl.cysavo.pda.android.shared.data;

public class NotificationData {
    public String Email;
    public boolean IsAlarmEmailNotification;
    public boolean IsAlarmPhoneNotification;
    public boolean IsWarningEmailNotification;
    public boolean IsWarningPhoneNotification;
    
    public NotificationData(String email, 
            boolean isAlarmEmail,
            boolean isAlarmPhone,
            boolean isWarningEmail,
            boolean isWarningPhone) {
        this.Email = email;
        this.IsAlarmEmailNotification = isAlarmEmail;
        this.IsAlarmPhoneNotification = isAlarmPhone;
        this.IsWarningEmailNotification = isWarningEmail;
        this.IsWarningPhoneNotification = isWarningPhone;
        
    }
}
