package pl.garbevio.client.comboclientmobile.engine;

/**
 * Value callback for timed values.
 */
public interface TimedValueListener {

    /**
     * Delivers a value.
     *
     * @param value
     *     Value object.
     * @param poids
     *     Identifier passed along with the value.
     * @param timeRespond
     *     Response time.
     */
    public void onTimedValue(Object value, Integer poids, Long timeRespond);
}
