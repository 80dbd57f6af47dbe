/*
 * Outcome of a login: success and redirect flags, the redirect target, the result type, a token
 * and startup data.
 */
package pl.garbevio.m.comboclientmobile.model;

public class LoginResult {
	public ClientStartupData clientStartupData;
	public boolean LoginOK;
	public boolean Redirect;
	public String RedirectUrl;
	public ValidateUserResult ResultType;
	public String Token;
}
