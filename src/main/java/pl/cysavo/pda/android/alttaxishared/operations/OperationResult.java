/*
 * Pairs the cached operation that was sent with the RentData returned for it, as passed to
 * RentOperationDispatcher's callbacks.
 */
package pl.cysavo.pda.android.alttaxishared.operations;

import pl.cysavo.pda.android.alttaxishared.data.RentData;

public class OperationResult {
    public CachedOperation operation;
    public RentData rentData;

    public OperationResult(CachedOperation operation, RentData rentData) {
        this.operation = operation;
        this.rentData = rentData;
    }
}
