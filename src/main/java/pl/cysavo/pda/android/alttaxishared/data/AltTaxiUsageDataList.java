/*
 * Named list type for AltTaxiUsageData records, with no members of its own.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.util.ArrayList;

public class AltTaxiUsageDataList extends ArrayList<AltTaxiUsageData>
{
}
