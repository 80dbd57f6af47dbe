/*
 * Named list type for extended object records, adding nothing to ArrayList.
 */
package pl.cysavo.pda.android.shared.data;

import java.util.ArrayList;

public class ClientObjDataExtendedList extends ArrayList<ClientObjDataExtended> {

}
