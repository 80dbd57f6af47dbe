/*
 * Shows history either as one day or as extended data, and supplies the start and end dates of its
 * range.
 */
package pl.cysavo.pda.android.shared.interfaces;

import java.util.Date;

import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;

public interface HistoryRangeListener {
    void showHistoryDay(HistoryDayData historyDay);
    void showHistoryExtended(HistoryExtendedData historyPair);
    Date getStartDate();
    Date getEndDate();
}
