/*
 * Holds a company name and a map of service base addresses keyed by the three constants, with one
 * getter per key.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;
import java.util.HashMap;

public class ConfigData implements Serializable {
    public static final String RULES_WEB_API_ADDRESS_KEY = "RulesWebApiAddress";
    public static final String SHIPMENTS_WEB_API_ADDRESS_KEY = "ShipmentsWebApiAddress";
    public static final String CLIENT_WEB_API_ADDRESS_KEY = "ClientWebApiAddress";

    public String CompanyName;
    public HashMap<String, String> Addresses;

    /**
     * Each getter returns null both when Addresses is null and when its key is absent, so callers
     * need only one null check.
     */
    public String getClientWebApiAddress() {
        return Addresses != null && Addresses.containsKey(CLIENT_WEB_API_ADDRESS_KEY) ? Addresses.get(CLIENT_WEB_API_ADDRESS_KEY) : null;
    }

    public String getRulesWebApiAddress() {
        return Addresses != null && Addresses.containsKey(RULES_WEB_API_ADDRESS_KEY) ? Addresses.get(RULES_WEB_API_ADDRESS_KEY) : null;
    }

    public String getShipmentsWebApiAddress() {
        return Addresses != null && Addresses.containsKey(SHIPMENTS_WEB_API_ADDRESS_KEY) ? Addresses.get(SHIPMENTS_WEB_API_ADDRESS_KEY) : null;
    }
}
