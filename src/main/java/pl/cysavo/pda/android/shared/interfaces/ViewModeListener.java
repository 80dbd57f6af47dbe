/*
 * Receives the old and new view mode whenever the mode changes.
 */
package pl.cysavo.pda.android.shared.interfaces;

public interface ViewModeListener {
   void onViewModeChanged(HistoryFragmentMediator.ViewMode oldMode, HistoryFragmentMediator.ViewMode newMode);
}
