/*
 * Plain company record; only isB2B derives a value from its fields.
 */
package pl.garbevio.m.comboclientmobile.model;

public class CompanyData {

    public int CompanyId;
    public int MasterCompanyId;
    public String CompanyName;
    public int Credit;
    public String AdminDesc;
    public int MaxConnections;
    public boolean IsActive;
    public int NavServerType;
    public int MaxSMSNum;
    public int CurrentSmsNum;
    public int MinVisitTime;
    public int UserPasswordStoringPolicy;
    public String SortPropertyName;
    public int TrafficDataType;
    public boolean SendMaxSmsLimitReached;
    public String UserInterfaceType;

    /**
     * A missing UserInterfaceType counts as B2B; otherwise the match is exact and case-sensitive,
     * so "b2b" gives false.
     */
    public boolean isB2B() {
        return UserInterfaceType == null || UserInterfaceType.equals("B2B");
    }
}
