/*
 * Extends object state with an input-validation flag. The given state's ObjStateData fields are
 * copied only when it is non-null; otherwise the inherited fields keep their defaults.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import pl.garbevio.m.comboclientmobile.tools.FieldCopier;

public class StopUsageParams extends ObjStateData {

    public boolean ValidateInputState;

    public StopUsageParams(ObjStateData objStateData, boolean validateInputState) {

        ValidateInputState = validateInputState;

        if (objStateData!=null)
            FieldCopier.copyFields(objStateData, this, ObjStateData.class);
    }
}
