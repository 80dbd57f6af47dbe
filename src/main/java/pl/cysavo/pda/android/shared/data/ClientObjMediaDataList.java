/*
 * Named list type for object media entries, adding nothing to ArrayList.
 */
package pl.cysavo.pda.android.shared.data;

import java.util.ArrayList;

public class ClientObjMediaDataList extends ArrayList<ClientObjMediaData> {

}
