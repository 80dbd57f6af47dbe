/*
 * Plain list of rental records, adding nothing beyond ArrayList.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.util.ArrayList;

public class RentHistory extends ArrayList<RentData> {

}
