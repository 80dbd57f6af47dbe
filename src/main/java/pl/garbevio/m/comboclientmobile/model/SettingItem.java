/*
 * Describes one settings entry by its name, int ids for the title and summary, and a default
 * visibility.
 */
package pl.garbevio.m.comboclientmobile.model;

import android.view.View;

public class SettingItem {
    public String Name;
    public int DefaultVisibility = View.VISIBLE;
    public int TitleId;
    public int SummaryId;

    public SettingItem(String n, int tId, int sId) {
        Name = n;
        TitleId = tId;
        SummaryId = sId;
    }

    public SettingItem(String n, int tId, int sId, boolean isVisible) {
        this(n, tId, sId);
        // Maps the flag to View.VISIBLE or View.GONE, never INVISIBLE; the three-argument
        // constructor keeps VISIBLE.
        this.DefaultVisibility = isVisible ? View.VISIBLE : View.GONE;
    }
}
