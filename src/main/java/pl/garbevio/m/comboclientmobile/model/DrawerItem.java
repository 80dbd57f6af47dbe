/*
 * Drawer entry holding a string id and two int values for the left drawable and the text, all
 * public and set by the constructor.
 */
package pl.garbevio.m.comboclientmobile.model;

public class DrawerItem {
    public String id;
    public int drawableLeft;
    public int text;

    public DrawerItem(String id, int drawableLeft, int text) {
        this.id = id;
        this.drawableLeft = drawableLeft;
        this.text = text;
    }
}
