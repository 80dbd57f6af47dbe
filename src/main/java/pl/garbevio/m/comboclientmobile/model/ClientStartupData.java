/*
 * Startup data for the client (version limits, user, objects and extra strings), with checks that
 * compare the app version against the limits.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;

import pl.garbevio.m.comboclientmobile.tools.FieldCopier;

public class ClientStartupData {
    public String MinAllowedVersion;
    public String MaxWarningVersion;
    public ClientUserData UserData;
    public ArrayList<ClientObjData> ObjDataList;
    public String AdditionalData;
    public String ExtendedData;

    public ClientStartupData() {
    }

    public ClientStartupData(ClientStartupData source) {
        FieldCopier.copyFields(source, this, ClientStartupData.class);
    }

    public boolean isBelowMinVersion(String clientVersion) {
        // Commas become dots, so "2,3" parses as 2.3, which is below a minimum of "2.4". The
        // comparison is strict, a null limit means no minimum, and each version must parse as a
        // single float.
        return MinAllowedVersion != null && Float.parseFloat(clientVersion.replace(",", ".")) < Float.parseFloat(MinAllowedVersion.replace(",", "."));
    }

    public boolean isWarningVersion(String clientVersion) {
        // Inclusive comparison, so a version equal to MaxWarningVersion still warns.
        return MaxWarningVersion != null && Float.parseFloat(clientVersion.replace(",", ".")) <= Float.parseFloat(MaxWarningVersion.replace(",", "."));
    }
}
