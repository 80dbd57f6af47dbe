/*
 * Serializable holder for login credentials: a company string, a user name and a password, each
 * set by the constructor.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;

public class LoginModel implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public String CompanyString;
	public String UserString;
	public String Password;
	
	public LoginModel(String companyId, String user, String password) {
		CompanyString = companyId;
		UserString = user;
		Password = password;
	}
}
