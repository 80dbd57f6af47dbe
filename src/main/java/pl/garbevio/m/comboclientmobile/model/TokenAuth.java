/*
 * Carries a user name, a company name and a token together as one value.
 */
package pl.garbevio.m.comboclientmobile.model;

public class TokenAuth
{
	public String UserName;
	public String CompanyName;
	public String Token;
}
