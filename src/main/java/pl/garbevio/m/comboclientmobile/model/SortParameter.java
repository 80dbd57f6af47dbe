/*
 * Sort orders by id or by object name, ascending or descending.
 */
package pl.garbevio.m.comboclientmobile.model;

public enum SortParameter {
    ID_ASCENDING, ID_DESCENDING, OBJNAME_ASCENDING, OBJNAME_DESCENDING
}
