package pl.garbevio.m.comboclientmobile.model;

public enum CalcRecStateFeatures {
    /// <summary>
    /// Odometer change by user
    /// </summary>
    CalcOdometeUserModification(0),

    /// <summary>
    /// Speeding
    /// </summary>
    CalcSpeeding(1),

    /// <summary>
    /// Braking
    /// </summary>
    CalcBraking(2),

    /// <summary>
    /// Accelaration
    /// </summary>
    CalcAccelaration(3),

    /// <summary>
    /// Bumps
    /// </summary>
    CalcBumps(4),

    /// <summary>
    /// Cornering
    /// </summary>
    CalcSideForce(5),

    /// <summary>
    /// RPM
    /// </summary>
    CalcRota(6);

    private int numericType;

    CalcRecStateFeatures(int value) {
        numericType = value;
    }

    /**
     * Turns off given feature bit and returns new calculation record state code.
     * 
     * @param currentFlag
     *            - Current vehicle calculation record state code (Byte).
     * @param feature
     *            - Feature which will be disabled.
     * @return New vehicle calculation record state code.
     */
    public static byte DisableCalcRecStateFeature(byte currentFlag, CalcRecStateFeatures feature) {
        // Builds a byte with only the feature's bit cleared. For CalcBraking (2): 1 << 2 = 0b100,
        // inverted = 0b11111011; ANDed with 0b00000111 gives 0b00000011.
        byte mask = (byte) ~((byte) (1) << feature.getNumericType());
        return (byte) (currentFlag & mask);
    }

    /**
     * Gets status of given feature.
     * 
     * @param currentFlag
     *            - Current vehicle calculation record state code (Byte).
     * @param feature
     *            - Feature which state will be checked.
     * @return True when given feature is enabled, otherwise false.
     */
    public static boolean IsCalcRecStateFeatureActive(byte currentFlag, CalcRecStateFeatures feature) {
        // Shifts the feature's bit down to position 0 and tests it. For currentFlag 0b00010000 and
        // CalcBumps (4) the result is true.
        return ((currentFlag >> feature.getNumericType()) & 1) == 1;
    }

    public int getNumericType() {
        return numericType;
    }
}
