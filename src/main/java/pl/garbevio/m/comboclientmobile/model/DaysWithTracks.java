package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * The day list holds day starts in milliseconds at 0:00 for days that have tracks.
 */
public class DaysWithTracks {
    public int ObjId;
    public Date From;
    public Date To;///< czas do ktorego uwzgledniono trasy
    public ArrayList<Long > DaysWithTracks = new ArrayList<Long>(); ///lista zawierajace linie czasu (w milisekundach 0:00) z trasami
}
