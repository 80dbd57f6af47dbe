/*
 * Holds an image resource id and a name, both set by the constructor.
 */
package pl.cysavo.pda.android.shared.data;

public class Option {

    public int ImageResId;
    public String Name;

    public Option(int imageResId, String name) {
        this.ImageResId = imageResId;
        this.Name = name;
    }

}
