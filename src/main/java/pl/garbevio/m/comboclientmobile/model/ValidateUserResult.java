/*
 * Lists the outcomes of user validation, each tied to a fixed integer code from 1 to 5 that
 * getValue returns.
 */
package pl.garbevio.m.comboclientmobile.model;

public enum ValidateUserResult
{
	OK(1),
	WrongData(2),
	NoPrivileges(3),
	ServerOrConnectionError(4),
	CompanyNameRequired(5);

    private int value;

    private ValidateUserResult(int value) 
    {
        this.value = value;
    }

    public int getValue() 
    {
        return value;
    }
}
