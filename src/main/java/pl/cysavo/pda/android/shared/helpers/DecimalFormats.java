package pl.cysavo.pda.android.shared.helpers;

import java.text.DecimalFormat;

/**
 * Shared number formats in the device locale: shortFormat keeps at most one decimal (12.5, 12),
 * twoDecimalFormat always two (12.50).
 */
public class DecimalFormats {

    /**
     * Rounding is half-even, so 12.25 prints as 12.2 and 12.35 as 12.4.
     */
    public static final DecimalFormat shortFormat = new DecimalFormat("0.#");

    public static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
}
