/*
 * Orders objects by a list of sort keys, trying each key in turn and returning at the first one
 * that differs; objects equal on all keys compare as 0. The order of keys in the array sets their
 * priority, so {OBJNAME_ASCENDING, ID_DESCENDING} sorts by name and breaks ties by higher id
 * first.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.Comparator;

public class ClientObjDataComparator implements Comparator<ClientObjData> {

    private SortParameter[] sortParameters;

    public ClientObjDataComparator(SortParameter[] sortParameters) {
        this.sortParameters = sortParameters;
    }

    @Override
    public int compare(ClientObjData lhs, ClientObjData rhs) {
        int compareResult;
        for (SortParameter sortParameter : sortParameters) {
            switch (sortParameter) {
            case OBJNAME_DESCENDING:
                // Swapping the operands reverses the order; a null ObjName on either side throws.
                compareResult = rhs.ObjName.compareTo(lhs.ObjName);
                if (compareResult != 0) {
                    return compareResult;
                }
                break;
            case OBJNAME_ASCENDING:
                compareResult = lhs.ObjName.compareTo(rhs.ObjName);
                if (compareResult != 0) {
                    return compareResult;
                }
                break;
            case ID_DESCENDING:
                // Uses the id difference as the result; ids 5 and 9 give 9 - 5 = 4, which is
                // positive, so the lhs with id 5 sorts after.
                compareResult = rhs.ObjId - lhs.ObjId;
                if (compareResult != 0) {
                    return compareResult;
                }
                break;
            case ID_ASCENDING:
                compareResult = lhs.ObjId - rhs.ObjId;
                if (compareResult != 0) {
                    return compareResult;
                }
                break;
            }
        }

        // Also reached when sortParameters is empty, which makes every pair equal.
        return 0;
    }

}
