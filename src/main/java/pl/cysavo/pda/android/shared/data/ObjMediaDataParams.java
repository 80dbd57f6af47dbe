/*
 * Carries two arrays, MediaTypes and ObjIds, as public fields.
 */
package pl.cysavo.pda.android.shared.data;

public class ObjMediaDataParams  {

    public long[] MediaTypes;
    public int[] ObjIds;

}
