/*
 * One stop: a city, address parts and a Duration that HistoryDayData sorts by.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;

public class Stop {
    public String City;
    public ArrayList<String> AddressParts;
    public int Duration;
}
