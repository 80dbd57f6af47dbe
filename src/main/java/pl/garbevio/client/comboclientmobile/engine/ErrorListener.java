package pl.garbevio.client.comboclientmobile.engine;

/**
 * Error callback.
 */
public interface ErrorListener {
    /**
     * Gets set error.
     *
     * @param error
     *     Base Android or Java Exception.
     * @param poids
     *     Identifier passed along with the error.
     */
    public void onError(Exception error, int poids);

    /**
     * Gets fatal error.
     *
     * @param error
     *     Base Android or Java Exception.
     * @param poids
     *     Identifier passed along with the error.
     */
    public void onFatalError(Exception error, int poids);
}
