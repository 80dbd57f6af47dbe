/*
 * Shows a driving-history list in a RecyclerView, one row per HistoryDayData item, in three row
 * kinds: month headers, days with no distance, and regular days. getItemViewType sorts each item
 * into a kind. The adapter then uses that kind both to pick a layout in getLayoutId and to build
 * the matching view holder in newViewHolder, so the numbers 0, 1 and 2 must stay the same in all
 * three methods. Each holder finds its child views once in its constructor, and fills them in
 * bind, which runs again whenever a recycled row gets a new item.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.DecimalFormats;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;
import pl.pawelkleczkowski.customgauge.CustomGauge;
import widgets.AlertViews.AlertsBadge;

/**
 * Keeps its own reference to the same list it hands to the superclass, so item count and view
 * types read the very list the base adapter was built with.
 */
public class HistoryDayAdapter extends RecyclerAdapter<HistoryDayData> {
    /**
     * Passed into every DayViewHolder, which forwards it to the alerts badge as its last count
     * argument.
     */
    private boolean selectable;
    private List<HistoryDayData> days = null;

    public HistoryDayAdapter(Context context, List<HistoryDayData> days,
                             boolean selectable,
                             ItemListener<HistoryDayData> deleteItemListener) {

        super(context, days, false, deleteItemListener);
        this.days = days;
        this.selectable = selectable;
    }

    @Override
    public int getItemCount() {
        // Reads the list given to the constructor, so a null list fails here rather than showing
        // an empty list.
        return days.size();
    }

    @Override
    protected UpdatableViewHolder<HistoryDayData> newViewHolder(
            Context context,
            View itemView,
            ItemListener<HistoryDayData> itemRemovedListener,
            int viewType) {

        UpdatableViewHolder<HistoryDayData> holder;
        // Kinds 1 and 2 get their own holders; kind 0 and any unknown number fall through to the
        // regular day holder, which also copes with a null item.
        switch (viewType) {
            case 1:
                holder = new MonthHeaderViewHolder(context, itemView, itemRemovedListener);
                break;

            case 2:
                holder = new StopViewHolder(context, itemView, itemRemovedListener);
                break;

            case 0:
            default:
                holder = new DayViewHolder(context, itemView, selectable, itemRemovedListener);
                break;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // A null item skips both checks and returns 0, so it is bound by DayViewHolder's null
        // branch.
        HistoryDayData dayData = days.get(position);

        // 1: month header, 2: day without distance, 0: regular day
        if ((dayData != null) && DateUtils.isFirstOfMonth(dayData.Date) && (dayData.ObjId == 0)) {
            return 1;
        } else
            if ((dayData != null) && (dayData.Distance == 0)) {
                return 2;
            } else {
                return 0;
            }
    }

    @Override
    protected int getLayoutId(int viewType) {
        int layoutId;

        // Must map the same numbers as newViewHolder, or a holder would look up view ids in the
        // wrong layout.
        switch (viewType) {
            case 1:
                layoutId = AppResources.LayoutRes.history_day_header_layout;
                break;

            case 2:
                layoutId = AppResources.LayoutRes.history_day_stop_layout;
                break;

            case 0:
            default:
                layoutId = AppResources.LayoutRes.history_day_layout;
                break;
        }

        return layoutId;
    }

    /**
     * Row holder for a month heading; it shows only the month name and offers no undo.
     */
    public static class MonthHeaderViewHolder extends UpdatableViewHolder {
        private LinearLayout innerLayout;
        private TextView monthName;

        public MonthHeaderViewHolder(
                Context context,
                View itemView,
                ItemListener<HistoryDayData> itemRemovedListener) {

            super(context, itemView, true, 200L, itemRemovedListener);

            innerLayout = itemView.findViewById(AppResources.IdRes.history_day_inner_layout);
            monthName = itemView.findViewById(AppResources.IdRes.month_Name);
        }

        @Override
        public UndoBehavior getUndoBehavior() {
            return UndoBehavior.NoUndo;
        }

        protected void bind(HistoryDayData dayData) {
            if (dayData != null) {
                // java.util.Date.getMonth is zero-based, so a date in March passes 2 to
                // DateUtils.getMonthName.
                monthName.setText(DateUtils.getMonthName(context, dayData.Date.getMonth()));
            } else {
                monthName.setText(null);
            }
        }

        @Override
        protected String getTransitionName(Object item) {
            return getIdString((HistoryDayData) item);
        }

        protected String getIdString(HistoryDayData item) {
            // The transition name is the item id as text, for example "42", and is null when there
            // is no item.
            return item != null ? Long.toString(item.getId()) : null;
        }

        @Override
        protected void bindItem(Object item) {
            bind((HistoryDayData) item);
        }

        @Override
        public View getTransitionView() {
            // The same inner layout serves as both the transition view and the content view.
            return innerLayout;
        }

        @Override
        public View getContentView() {
            return innerLayout;
        }
    }

    /**
     * Row holder for a day with zero distance: it shows the date and the first one or two address
     * parts of the first stop.
     */
    public static class StopViewHolder extends UpdatableViewHolder {
        private LinearLayout innerLayout;
        private TextView dayText;
        private TextView dayOfWeekText;
        private TextView citiesText1;
        private TextView citiesText2;

        public StopViewHolder(
                Context context,
                View itemView,
                ItemListener<HistoryDayData> itemRemovedListener) {

            super(context, itemView, true, 200L, itemRemovedListener);

            innerLayout = itemView.findViewById(AppResources.IdRes.history_day_inner_layout);
            dayText = itemView.findViewById(AppResources.IdRes.day_text_view);
            dayOfWeekText = itemView.findViewById(AppResources.IdRes.day_of_week_text_view);
            citiesText1 = itemView.findViewById(AppResources.IdRes.cities_text_view1);
            citiesText2 = itemView.findViewById(AppResources.IdRes.cities_text_view2);
        }

        @Override
        public UndoBehavior getUndoBehavior() {
            return UndoBehavior.NoUndo;
        }

        /**
         * Every field is reset before anything is filled in, so a recycled row never keeps the
         * text of its previous item; a null item leaves the row blank with the no-data text.
         */
        protected void bind(HistoryDayData dayData) {
            dayText.setText(null);
            dayOfWeekText.setText(null);
            citiesText1.setText(AppResources.StringRes.no_data);
            citiesText2.setText(null);
            citiesText2.setVisibility(View.GONE);

            if (dayData != null) {
                // Uses a new formatter on each bind with the default locale, so "d" gives the day
                // of the month without a leading zero, for example "7".
                SimpleDateFormat dayFormatter = new SimpleDateFormat("d");
                dayText.setText(dayFormatter.format(dayData.Date));
                // The short weekday name is uppercased, its dots are removed and "NIEDZ" is
                // shortened to "ND", keeping the label short.
                dayOfWeekText.setText(new SimpleDateFormat("EEE").format(dayData.Date).toUpperCase()
                        .replace(".", "").replace("NIEDZ", "ND"));
                // The cities fields are checked for null, so this holder also works with a layout
                // that lacks them.
                if (citiesText1 != null && citiesText2 != null) {
                    // Only the first stop is used. Its first address part goes on the first line;
                    // a second part, if present, makes the second line visible, and any further
                    // parts are ignored.
                    if (dayData.Stops != null && dayData.Stops.size() > 0 && dayData.Stops.get(0).AddressParts != null && dayData.Stops.get(0).AddressParts.size() > 0 ) {
                        citiesText1.setText(dayData.Stops.get(0).AddressParts.get(0));
                        if (dayData.Stops.get(0).AddressParts.size() > 1) {
                            citiesText2.setVisibility(View.VISIBLE);
                            citiesText2.setText(dayData.Stops.get(0).AddressParts.get(1));
                            } else {
                            citiesText2.setVisibility(View.GONE);
                        }
                    } else {
                        citiesText1.setText(AppResources.StringRes.no_data);
                    }
                }
            }

        }

        @Override
        protected String getTransitionName(Object item) {
            return getIdString((HistoryDayData) item);
        }

        protected String getIdString(HistoryDayData item) {
            return item != null ? Long.toString(item.getId()) : null;
        }

        @Override
        protected void bindItem(Object item) {
            bind((HistoryDayData) item);
        }

        @Override
        public View getTransitionView() {
            return innerLayout;
        }

        @Override
        public View getContentView() {
            return innerLayout;
        }
    }

    /**
     * Row holder for a regular day: it shows date, distance, working time, stops, average note and
     * stars, three score gauges and an alerts badge.
     */
    public static class DayViewHolder extends UpdatableViewHolder {
        private View selectionMarker;
        private TextView dayText;
        private TextView dayOfWeekText;
        private TextView distanceText;
        private TextView noteText;
        private TextView timeText;
        private TextView citiesText;
        private LinearLayout innerLayout;
        private RatingBar ratingBar;
        /**
         * The item last bound to this row; it is replaced on every bind, including with null.
         */
        private HistoryDayData day;
        private CustomGauge safetyGauge;
        private CustomGauge economyGauge;
        private CustomGauge suspensionGauge;
        private AlertsBadge alertsBadge;
        private boolean selectable;

        public DayViewHolder(Context context, View itemView,
                             boolean selectable, ItemListener<HistoryDayData> itemRemovedListener) {

            super(context, itemView, true, 200L, itemRemovedListener);

            // This per-row flag only reaches AlertsBadge.setCounts; the selection marker instead
            // depends on the inherited undoEnabled.
            this.selectable = selectable;

            innerLayout = itemView.findViewById(AppResources.IdRes.history_day_inner_layout);
            selectionMarker = itemView.findViewById(AppResources.IdRes.selection_marker_view);
            dayText = itemView.findViewById(AppResources.IdRes.day_text_view);
            dayOfWeekText = itemView.findViewById(AppResources.IdRes.day_of_week_text_view);
            distanceText = itemView.findViewById(AppResources.IdRes.distance_text_view);
            noteText = itemView.findViewById(AppResources.IdRes.note_text_view);
            timeText = itemView.findViewById(AppResources.IdRes.time_text_view);
            citiesText = itemView.findViewById(AppResources.IdRes.cities_text_view);
            ratingBar = itemView.findViewById(AppResources.IdRes.avgRankBar);
            // Fractional ratings in steps of 0.1 across five stars, so an average of 3.7 fills
            // three stars and most of the fourth.
            ratingBar.setStepSize(0.1f);
            ratingBar.setNumStars(5);

            ratingBar.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // A RatingBar's progress drawable is a LayerDrawable whose layers are background (0),
            // secondary progress (1) and progress (2). Layers 1 and 2 are tinted the star colour
            // and layer 0 the background star colour; SRC_ATOP keeps each layer's shape while
            // taking the colour.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();

            // The selection marker is used only as a way to reach the Resources for the colours.
            stars.getDrawable(2).setColorFilter(this.selectionMarker.getResources().getColor(AppResources.Color2.driving_style_rank_star), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(this.selectionMarker.getResources().getColor(AppResources.Color2.driving_style_rank_star), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(this.selectionMarker.getResources().getColor(AppResources.Color2.driving_style_rank_star_bg), PorterDuff.Mode.SRC_ATOP);

            safetyGauge = itemView.findViewById(AppResources.IdRes.gauge);
            economyGauge = itemView.findViewById(AppResources.IdRes.gauge1);
            suspensionGauge = itemView.findViewById(AppResources.IdRes.gauge2);

            // The badge is built once from the row view and reused across binds.
            alertsBadge = new AlertsBadge(itemView);
        }

        /**
         * Scales the colour's own alpha by the ratio and keeps its RGB channels, for example an
         * opaque colour (alpha 255) with 0.1 gives round(25.5) = 26.
         */
        private int withAlpha(int color, float ratio) {
            int transparency = Math.round(Color.alpha(color) * ratio);

            return Color.argb(transparency, Color.red(color), Color.green(color), Color.blue(color));
        }


        @Override
        public UpdatableViewHolder.UndoBehavior getUndoBehavior() {
            return UpdatableViewHolder.UndoBehavior.NoUndo;
        }

        /**
         * Fills every view for the day, or clears them when the item is null. The null branch does
         * not change the selection marker or the note text, so those keep whatever they showed
         * before.
         */
        protected void bind(HistoryDayData dayData) {
            day = dayData;

            if (day == null) {
                // Zero is a fully transparent colour, which removes any background a previous item
                // left behind.
                innerLayout.setBackgroundColor(0);
                dayText.setText(null);
                dayOfWeekText.setText(null);
                distanceText.setText(null);
                timeText.setText(null);
                if (citiesText != null) {
                    citiesText.setText(null);
                }
                ratingBar.setRating(0);

                if (safetyGauge != null) safetyGauge.setVisibility(View.GONE);
                if (economyGauge != null) economyGauge.setVisibility(View.GONE);
                if (suspensionGauge != null) suspensionGauge.setVisibility(View.GONE);

                alertsBadge.getBadgeView().setVisibility(View.GONE);

            } else {
                // The marker uses INVISIBLE rather than GONE, so it still takes up its space and
                // the row layout does not shift when selection changes.
                if(undoEnabled && dayData.isSelected()) {
                    selectionMarker.setVisibility(View.VISIBLE);
                }
                else {
                    selectionMarker.setVisibility(View.INVISIBLE);
                }
                SimpleDateFormat dayFormatter = new SimpleDateFormat("d");
                dayText.setText(dayFormatter.format(day.Date));
                dayOfWeekText.setText(new SimpleDateFormat("EEE").format(day.Date).toUpperCase()
                        .replace(".", "").replace("NIEDZ", "ND"));
                // Negative distances show a placeholder dash. Otherwise the distance uses the
                // shared short decimal format plus the km unit, for example 12.5 becomes something
                // like "12.5 km".
                distanceText.setText(
                        day.Distance >= 0
                                ? (DecimalFormats.shortFormat.format(day.Distance) + " " + context.getString(AppResources.StringRes.km))
                                : " - ...");
                // WorkingTime is counted in seconds. Date(0,0,0,0,0,s) rolls the seconds over into
                // hours and minutes of a base day in the local time zone, and the formatter then
                // reads those fields. For example, 5400 is above 3600 and shows "(1 h 30 min)",
                // while 1500 shows "(25 min)".
                if (day.WorkingTime > (60 * 60)) {
                    SimpleDateFormat durationFormatHoursMinutes = new SimpleDateFormat("H' h 'm' min'");
                    timeText.setText("(" + durationFormatHoursMinutes.format(new Date(0, 0, 0, 0, 0, day.WorkingTime)) + ")");
                } else {
                    SimpleDateFormat durationFormatMinutes = new SimpleDateFormat("m' min'");
                    timeText.setText("(" + durationFormatMinutes.format(new Date(0, 0, 0, 0, 0, day.WorkingTime)) + ")");
                }
                // Rows with stops show the joined stop names from getStopNamesString; rows without
                // stops show the no-data text.
                if (citiesText != null) {
                    if (day.Stops != null && day.Stops.size() > 0) {
                        citiesText.setText(day.getStopNamesString());
                    } else {
                        citiesText.setText(AppResources.StringRes.no_data);
                    }
                }

                // Each gauge draws its pointer in one solid colour, start and end the same, over a
                // background of that colour at 10% of its alpha. It is hidden when there are no
                // records or no distance. The economy and suspension gauges below follow the same
                // pattern with their own colours and values.
                if (safetyGauge != null) {
                    int safetyColor = ResourceCache.getColor(context, AppResources.Color2.driving_style_orange);
                    safetyGauge.setPointStartColor(safetyColor);
                    safetyGauge.setPointEndColor(safetyColor);
                    safetyGauge.setValue(dayData.Safety);
                    safetyGauge.setBackground(withAlpha(ResourceCache.getColor(context, AppResources.Color2.driving_style_orange), 0.1f));
                    safetyGauge.setVisibility((dayData.RecCount == 0 || dayData.Distance == 0) ? View.GONE : View.VISIBLE);
                }

                if (economyGauge != null) {

                    int economyColor = ResourceCache.getColor(context, AppResources.Color2.driving_style_cyan);
                    economyGauge.setPointStartColor(economyColor);
                    economyGauge.setPointEndColor(economyColor);
                    economyGauge.setValue(dayData.Economy);
                    economyGauge.setBackground(withAlpha(ResourceCache.getColor(context, AppResources.Color2.driving_style_cyan), 0.1f));
                    economyGauge.setVisibility((dayData.RecCount == 0 || dayData.Distance == 0) ? View.GONE : View.VISIBLE);

                }

                if (suspensionGauge != null) {
                    int suspensionColor = ResourceCache.getColor(context, AppResources.Color2.driving_style_purple);
                    suspensionGauge.setPointStartColor(suspensionColor);
                    suspensionGauge.setPointEndColor(suspensionColor);
                    suspensionGauge.setValue(dayData.Suspension);
                    suspensionGauge.setBackground(withAlpha(ResourceCache.getColor(context, AppResources.Color2.driving_style_purple), 0.1f));
                    suspensionGauge.setVisibility((dayData.RecCount == 0 || dayData.Distance == 0) ? View.GONE : View.VISIBLE);

                }
                // The badge is shown only if there are alerts, warnings or shipment items;
                // high-event counts alone do not make it visible.
                if(dayData.AlertsCount == 0 && dayData.WarningsCount == 0 && dayData.ShipmentItemsCount==0){
                    alertsBadge.getBadgeView().setVisibility(View.GONE);
                } else {
                    alertsBadge.getBadgeView().setVisibility(View.VISIBLE);

                    // The third count is the sum of the five high-event record counts:
                    // acceleration, braking, bumps, side force and speeding.
                    alertsBadge.setCounts(dayData.AlertsCount, 
                    dayData.WarningsCount, 
                    dayData.HighAccelerationRecCount + dayData.HighBrakingRecCount + dayData.HighBumpsRecCount + dayData.HighSideForceRecCount + dayData.HighSpeedingRecCount, 
                    dayData.ShipmentItemsCount, 
                    selectable);
                }
                // The same average drives both views: the text is rounded to one decimal place in
                // the default locale, for example 3.66 gives "3.7", and the stars take the raw
                // value.
                noteText.setText(String.format("%.1f", day.getAvgSummaryNote()));
                ratingBar.setRating(day.getAvgSummaryNote());

            }
        }

        @Override
        protected String getTransitionName(Object item) {
            return getIdString((HistoryDayData) item);
        }

        protected String getIdString(HistoryDayData item) {
            return item != null ? Long.toString(item.getId()) : null;
        }

        @Override
        protected void bindItem(Object item) {
            // The base holder passes an untyped item, which is cast here; an item of another type
            // would throw ClassCastException.
            bind((HistoryDayData) item);
        }

        @Override
        public View getTransitionView() {
            return innerLayout;
        }

        @Override
        public View getContentView() {
            return innerLayout;
        }
    }
}
