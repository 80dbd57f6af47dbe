/*
 * Serializable input definition: an id, a name, and its Off and On strings.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;

public class ClientInputData implements Serializable {

    public int Id;
    public String Name;

    public String Off;

    public String On;

}
