/*
 * Names an ArrayList of DateRange with no added behaviour.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;

public class DateRangeList extends ArrayList<DateRange> {
}
