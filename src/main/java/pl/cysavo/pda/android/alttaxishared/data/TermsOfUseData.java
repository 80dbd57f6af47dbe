/*
 * Serializable terms-of-use record holding the culture, version, acceptance flag and PDF paths.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.io.Serializable;
import java.util.ArrayList;

public class TermsOfUseData implements Serializable {
    public String Culture;
    public int Version;
    public boolean IsAccepted;
    public ArrayList<String> PdfPaths;
}
