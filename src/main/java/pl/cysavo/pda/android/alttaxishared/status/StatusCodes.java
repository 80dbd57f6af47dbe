/*
 * Classifies numeric status codes: two codes count as retryable, and the gov-server timeout code
 * counts as cancelled.
 */
package pl.cysavo.pda.android.alttaxishared.status;

public class StatusCodes
{
    private static final int GOV_SERVER_NOT_RESPONDING_OR_TIMEOUT = 24423;

    private static final int COMBO_CLIENT_SYNCHRONIZATION_NOT_FINISHED = 170107;
    private static final int COMBO_CLIENT_VALIDATION_CANCELLED = 218907;

    public static boolean isRetryableStatus( int status )
    {
        // Any other code, e.g. 0, is neither retryable nor cancelled.
        return status == COMBO_CLIENT_VALIDATION_CANCELLED
                || status == COMBO_CLIENT_SYNCHRONIZATION_NOT_FINISHED;
    }

    public static boolean isCancelledStatus( int status )
    {
        return status == GOV_SERVER_NOT_RESPONDING_OR_TIMEOUT;
    }
}
