/*
 * Carries the company and user name for a password reset, both set by the constructor.
 */
package pl.cysavo.pda.android.alttaxishared.data;

public class ResetPasswordParams {
    public String CompanyName;
    public String UserName;

    public ResetPasswordParams(String companyName, String userName){
        CompanyName=companyName;
        UserName=userName;
    }
}
