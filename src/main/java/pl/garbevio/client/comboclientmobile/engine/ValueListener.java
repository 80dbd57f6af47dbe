package pl.garbevio.client.comboclientmobile.engine;

/**
 * Value callback.
 */
public interface ValueListener {
    /**
     * Delivers a value.
     *
     * @param value
     *     Value object.
     * @param poids
     *     Identifier passed along with the value.
     */
    public void onValue(Object value, Integer poids);
}
