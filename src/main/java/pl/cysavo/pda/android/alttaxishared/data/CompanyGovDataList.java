/*
 * Named list type for CompanyGovData entries, adding no members.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.util.ArrayList;

public class CompanyGovDataList extends ArrayList<CompanyGovData>
{
}
