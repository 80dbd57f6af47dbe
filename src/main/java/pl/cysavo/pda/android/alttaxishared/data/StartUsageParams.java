/*
 * Extends object state with a flag for validating input state and a usage start time, copying the
 * given state's ObjStateData fields into itself on construction.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.util.Date;

import pl.garbevio.m.comboclientmobile.tools.FieldCopier;

public class StartUsageParams extends ObjStateData {

    public boolean ValidateInputState;
    public Date StartUsage;

    public StartUsageParams(ObjStateData objStateData, boolean validateInputState, Date startUsage) {
        ValidateInputState = validateInputState;
        StartUsage = startUsage;

        FieldCopier.copyFields(objStateData, this, ObjStateData.class);
    }
}
