package pl.cysavo.pda.android.shared.helpers;

public class TextUtil {

    /**
     * Removes whitespace at the end only, so "  abc  " becomes "  abc". Null stays null.
     */
    public static String trimTrailingSpaces(String text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        // Character.isWhitespace is false for the no-break space U+00A0, so that character stays.
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }
}
