/*
 * Shows alarm events (ClientSimpleEventData) as rows of a RecyclerAdapter, using one row layout
 * for every view type. The adapter only keeps its two display flags and passes them, along with
 * fixed options, into each AlarmViewHolder it creates. Each holder looks up its child views once
 * in the constructor, tints the button icons with the theme accent colour, and wires those buttons
 * to the listener when it is an AlarmActionListener. On every bind the holder derives from the
 * event a title, a details line, bold or normal styling, a start time, an icon, and optional date
 * and action columns.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.RuleData;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

public class AlarmAdapter extends RecyclerAdapter<ClientSimpleEventData> {

    /**
     * Copied into each holder as showName: when true, the title line shows the object's name and
     * the event title moves into the details view.
     */
    private boolean showNames = false;
    /**
     * Copied into each holder as showDate: true formats the start time relative to now with the
     * date, false shows only the time.
     */
    private boolean showDateTime = false;

    /**
     * Every child view is nullable because it is looked up by id. The constructor and
     * setItemListener check the optional views, but bindData checks only firstDataView and
     * areaButtonLayout, so a layout used with this holder needs every other view that bindData
     * touches.
     */
    public static class AlarmViewHolder extends UpdatableViewHolder {
        @Nullable
        private View selectionMarker;

        @Nullable
        private FrameLayout alarmMainLayout;

        @Nullable
        private LinearLayout baseLayout;

        @Nullable
        private LinearLayout additionalLayout;

        @Nullable
        private View imageLayout;

        @Nullable
        private View exceedLayout;

        @Nullable
        private ImageView imageView;

        @Nullable
        private ImageView exceedImageView;

        @Nullable
        private View speedingLayout;

        @Nullable
        private View speedingInnerLayout;

        @Nullable
        private TextView speedingRestrictionView;

        @Nullable
        private TextView titleView;


        @Nullable
        private TextView startTimeView;

        @Nullable
        private TextView detailsView;

        @Nullable
        private View separatorView;

        @Nullable
        private View listSeparator;

        @Nullable
        private View additionalSeparator;

        @Nullable
        private TextView firstHeaderView;

        @Nullable
        private TextView secondHeaderView;

        @Nullable
        private TextView thirdHeaderView;

        @Nullable
        private TextView firstDataView;

        @Nullable
        private TextView secondDataView;

        @Nullable
        private TextView thirdDataView;

        @Nullable
        private Button historyButton;

        @Nullable
        private ViewGroup areaButtonLayout;

        @Nullable
        private Button areaButton;

        @Nullable
        private Button streetViewButton;

        /**
         * Display options fixed at construction; compactTime true selects formatDateTime for the
         * date columns, and false selects formatDateTimeCompact.
         */
        private boolean showName;
        private boolean showDate;
        private boolean compactTime;

        /**
         * Unlike the show flags, showAdditionalSeparator and showStreetView are applied only here,
         * because they set visibility and icons that bindData never changes again.
         */
        public AlarmViewHolder(Context ctx, View view, final ItemListener itemListener,
                               boolean compactTime, boolean showAdditionalSeparator, boolean showName, boolean showDate,
                               boolean undoEnabled, boolean showStreetView, long clickDelayMs) {
            super(ctx, view, undoEnabled, clickDelayMs, itemListener);
            this.compactTime = compactTime;
            this.showName = showName;
            this.showDate = showDate;
            selectionMarker = view.findViewById(R.id.selection_marker_view);
            alarmMainLayout = view.findViewById(R.id.alarm_main_layout);
            baseLayout = view.findViewById(R.id.baseLinerLayout);
            additionalLayout = view.findViewById(R.id.alarm_additional_layout);
            imageLayout = view.findViewById(R.id.alarm_image_layout);
            exceedLayout = view.findViewById(R.id.alarm_exceed_layout);
            imageView = view.findViewById(R.id.alarm_image_view);
            exceedImageView = view.findViewById(R.id.exceed_image_view);
            speedingLayout = view.findViewById(R.id.alarm_speeding_layout);
            speedingInnerLayout = view.findViewById(R.id.alarm_speeding_inner_layout);
            speedingRestrictionView = view.findViewById(R.id.alarm_speeding_restriction);
            titleView = view.findViewById(R.id.alarm_title);
            startTimeView = view.findViewById(R.id.alarm_start_time);
            detailsView = view.findViewById(R.id.alarm_details);
            separatorView = view.findViewById(R.id.separatorView);
            listSeparator = view.findViewById(R.id.alarm_list_separator);
            additionalSeparator = view.findViewById(R.id.alarm_additional_separator);
            if (additionalSeparator != null) {
                additionalSeparator.setVisibility(showAdditionalSeparator ? View.VISIBLE : View.GONE);
            }

            firstHeaderView = view.findViewById(R.id.alarm_first_header);
            secondHeaderView = view.findViewById(R.id.alarm_second_header);
            thirdHeaderView = view.findViewById(R.id.alarm_third_header);

            firstDataView = view.findViewById(R.id.alarm_first_data);
            secondDataView = view.findViewById(R.id.alarm_second_data);
            thirdDataView = view.findViewById(R.id.alarm_third_data);
            historyButton = view.findViewById(R.id.alarm_history_button);
            if (historyButton != null) {
                // Each icon comes from ResourceCache and is tinted with the accent colour using
                // MULTIPLY, so a white icon takes on that colour; it is drawn above the button
                // text.
                Drawable icon = ResourceCache.getDrawable(ctx, R.drawable.ic_restore_white_24dp);
                icon.setColorFilter(ThemeAttributes.resolveData(ctx, R.attr.colorAccent), PorterDuff.Mode.MULTIPLY);
                historyButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            }
            areaButtonLayout = view.findViewById(R.id.alarm_area_button_layout);
            areaButton = view.findViewById(R.id.alarm_area_button);
            if (areaButton != null) {
                Drawable icon = ResourceCache.getDrawable(ctx, R.drawable.ic_aspect_ratio_white_24dp);
                icon.setColorFilter(ThemeAttributes.resolveData(ctx, R.attr.colorAccent), PorterDuff.Mode.MULTIPLY);
                areaButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            }
            streetViewButton = view.findViewById(R.id.alarm_street_view_button);
            if (streetViewButton != null) {
                // A hidden street view button gets no icon, but setItemListener still attaches its
                // click handler.
                if (showStreetView) {
                    streetViewButton.setVisibility(View.VISIBLE);
                    Drawable icon = ResourceCache.getDrawable(ctx, R.drawable.ic_photo_camera_white_24dp);
                    icon.setColorFilter(ThemeAttributes.resolveData(ctx, R.attr.colorAccent), PorterDuff.Mode.MULTIPLY);
                    streetViewButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                }
                else {
                    streetViewButton.setVisibility(View.GONE);
                }
            }
            // Runs after every button field is assigned, so the overridden setItemListener can
            // attach the button handlers.
            setItemListener(itemListener);
        }

        /**
         * Builds the second text line, with the first matching case winning. Area events use the
         * displayed name with the area_in or area_out text cut out; parking events use PosName.
         * Speed events give GpsSpeed and the km_per_hour text, e.g. 87 gives "87 " followed by
         * that text. Rota events give StartSensorRota and the rpm text. Any other event, or a null
         * displayed name, gives an empty string.
         */
        private String buildDetailText(Context context, ClientSimpleEventData event) {
            String details;
            if (event.DisplayedEventName == null) {
                details = "";
            }
            else if (event.isAreaEvent()) {
                // Only one marker is checked for removal, area_in before area_out, but replace
                // removes every occurrence of it.
                if (event.DisplayedEventName.contains(context.getString(R.string.area_in))) {
                    details = event.DisplayedEventName.replace(context.getString(R.string.area_in), "");
                }
                else if (event.DisplayedEventName.contains(context.getString(R.string.area_out))) {
                    details = event.DisplayedEventName.replace(context.getString(R.string.area_out), "");
                } else {
                    details = event.DisplayedEventName;
                }
                // Trimming drops the space that is left where the marker text was cut out.
                if (details != null) details = details.trim();
            }
            else if (event.isParking()) {
                details = event.PosName;
            }
            else if (event.isSpeedingEvent() || event.isSpeedEvent() || event.isSpeedingExceed()) {
                details = event.GpsSpeed  + " " + context.getString(R.string.km_per_hour);
            }
            else if (event.isRotaEvent() || event.isRotaExceed()) {
                details = event.StartSensorRota + " " + context.getString(R.string.rpm);
            }
            else {
                details = "";
            }
            return details;
        }

        /**
         * Compares the numeric Action with each ClientRuleAction value in turn; a value matching
         * none of the four falls back to R.string.unknown.
         */
        private int getActionLabelId(ClientSimpleEventData event) {
            return  event.Action == ClientRuleAction.None.getValue() ? R.string.no_action
                    : event.Action == ClientRuleAction.Alarm.getValue() ? R.string.alarm
                    : event.Action == ClientRuleAction.Warning.getValue() ? R.string.warning
                    : event.Action == ClientRuleAction.Virtual.getValue() ? R.string.virtual_alarm
                    : R.string.unknown;
        }

        /**
         * For area events the title is only the area_in or area_out text, chosen by
         * IsCorridorInside rather than by which text the name contains, while buildDetailText
         * keeps the rest of the name. Other events use the displayed name, and a null name gives
         * an empty title even for area events.
         */
        private String getTitleText(ClientSimpleEventData event) {
            String title = event.DisplayedEventName == null ? "" : event.DisplayedEventName;
            if (event.DisplayedEventName != null && event.isAreaEvent()) {
                title = event.IsCorridorInside ? context.getString(R.string.area_in) : context.getString(R.string.area_out);
                title = title.trim();
            }
            return title;
        }

        /**
         * Standard undo handling, with getUndoMessageId supplying the alert_was_archived message.
         */
        @Override
        public UndoBehavior getUndoBehavior() {
            return UndoBehavior.Standard;
        }

        @Override
        protected int getUndoMessageId() {
            return R.string.alert_was_archived;
        }

        @Nullable
        public View getBaseLayout() {
            return baseLayout;
        }

        /**
         * Exposed for callers; nothing in this class changes additionalLayout after the
         * constructor looks it up.
         */
        @Nullable
        public View getAdditionalLayout() {
            return additionalLayout;
        }

        /**
         * Always forwards to super. The three button handlers are attached only when the listener
         * implements AlarmActionListener, so a plain ItemListener attaches none. Each handler
         * reads item when the click happens, so it reports whatever event the holder is bound to
         * at that moment.
         */
        @Override
        public void setItemListener(final ItemListener itemListener) {
            super.setItemListener(itemListener);
            if (itemListener != null && itemListener instanceof AlarmActionListener) {
                if (historyButton != null) {
                    historyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((AlarmActionListener)itemListener).onHistoryClick(AlarmViewHolder.this, (ClientSimpleEventData)item);
                        }
                    });
                }
                if (areaButton != null) {
                    areaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((AlarmActionListener)itemListener).onAreaClick(AlarmViewHolder.this, (ClientSimpleEventData)item);
                        }
                    });
                }
                if (streetViewButton != null) {
                    streetViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((AlarmActionListener)itemListener).onStreetViewClick(AlarmViewHolder.this, (ClientSimpleEventData)item);
                        }
                    });
                }
            }
        }

        /**
         * Called through bindItem on each bind. Because RecyclerView reuses holders, visibility,
         * background and typeface are set explicitly for the non-null case rather than left to the
         * layout defaults.
         */
        protected void bindData(ClientSimpleEventData event) {
            // Set before the null check, so a null item still shows an empty row.
            baseLayout.setVisibility(View.VISIBLE);
            if (event != null) {
                String title = getTitleText(event);
                String details = buildDetailText(context, event);

                // The marker and highlight appear only when undo is enabled and the event is
                // selected. Otherwise the marker is INVISIBLE, which keeps its space, and the
                // theme's selectableItemBackground is restored.
                if (undoEnabled && event.IsSelected) {
                    selectionMarker.setVisibility(View.VISIBLE);
                    baseLayout.setBackgroundColor(ResourceCache.getColor(context, R.color.item_list_selected_background));
                }
                else {
                    selectionMarker.setVisibility(View.INVISIBLE);
                    baseLayout.setBackgroundResource(ThemeAttributes.resolveResourceId(context, R.attr.selectableItemBackground));
                }
                if (showName) {
                    // Looks up the object by ObjId and shows "?" when the manager returns none.
                    // The details view then joins the title and the details on two lines: title A
                    // with details B gives A, a line break, then B, while empty details give just
                    // A.
                    titleView.setText(ClientDataManager.getInstance().getObj(event.ObjId) != null ? ClientDataManager.getInstance().getObj(event.ObjId).getName() : "?");
                    detailsView.setText(title + (details == null || details.equals("") ? "" : "\n" + details));
                    detailsView.setVisibility(View.VISIBLE);
                }
                else {
                    titleView.setText(title);
                    // Without the name line, empty details hide the view entirely instead of
                    // leaving a blank line.
                    if (details == null || details.equals("")) {
                        detailsView.setVisibility(View.GONE);
                    }
                    else {
                        detailsView.setText(details);
                        detailsView.setVisibility(View.VISIBLE);
                    }
                }
                // Unchecked events are drawn in bold, with black rather than gray details, so they
                // stand apart from checked ones.
                titleView.setTypeface(null, event.IsChecked ? Typeface.NORMAL : Typeface.BOLD);
                detailsView.setTypeface(null, event.IsChecked ? Typeface.NORMAL : Typeface.BOLD);
                detailsView.setTextColor(event.IsChecked ? Color.GRAY : Color.BLACK);
                if (showDate) {
                    startTimeView.setText(DateUtils.formatRelativeTime(context, event.StartTime, true));
                }
                else {
                    startTimeView.setText(DateUtils.formatTime(event.StartTime));
                }
                startTimeView.setTypeface(null, event.IsChecked ? Typeface.NORMAL : Typeface.BOLD);
                // Exceed events show only the exceed image and other events only the main image;
                // the speeding layout is hidden in both cases. The main icon receives
                // RoadSpeedLimit for speeding events and EventSpeed for all others.
                if (event.isExceed()) {
                    speedingLayout.setVisibility(View.GONE);
                    imageLayout.setVisibility(View.GONE);
                    exceedLayout.setVisibility(View.VISIBLE);
                    exceedImageView.setImageResource(RuleData.getDrawable(event.EventTypes, event.RoadSpeedLimit, true));
                }
                else {
                    speedingLayout.setVisibility(View.GONE);
                    exceedLayout.setVisibility(View.GONE);
                    imageLayout.setVisibility(View.VISIBLE);
                    imageView.setImageResource(RuleData.getDrawable(context, event.Action, event.RuleType, event.AnalogConditionValueRelation,
                            event.isSpeedingEvent() ? event.RoadSpeedLimit : event.EventSpeed, event.IsCorridorInside, true));
                }
                // firstDataView stands in for all three columns, so a layout that has it must also
                // have secondDataView and thirdDataView. Start and stop times use the formatter
                // chosen by compactTime, a null StopTime shows the in_progress text, and the third
                // column shows the action label.
                if (firstDataView != null) {
                    firstDataView.setText(compactTime ? DateUtils.formatDateTime(context, event.StartTime)
                            : DateUtils.formatDateTimeCompact(context, event.StartTime));
                    secondDataView.setText(event.StopTime != null ? (compactTime ? DateUtils.formatDateTime(context, event.StopTime)
                            : DateUtils.formatDateTimeCompact(context, event.StopTime))
                            : context.getString(R.string.in_progress));
                    thirdDataView.setText(context.getString(getActionLabelId(event)));
                }
                // Shown only for area events whose Owner equals 7, and hidden for everything else.
                if (areaButtonLayout != null) {
                    areaButtonLayout.setVisibility(event.isAreaEvent() && event.Owner == 7 ? View.VISIBLE : View.GONE);
                }
            }
            else {
                // A null event clears only the three texts; images, typefaces and visibilities
                // keep whatever the previous bind set.
                titleView.setText(null);
                detailsView.setText(null);
                startTimeView.setText(null);
            }
        }

        /**
         * The transition name is the event key, so rows and their transitions match on
         * NewEventRecId.
         */
        @Override
        protected String getTransitionName(Object item) {
            return getEventKey((ClientSimpleEventData)item);
        }

        /**
         * Converts NewEventRecId to a decimal string, e.g. 1042 gives "1042"; a null item gives
         * null.
         */
        protected String getEventKey(ClientSimpleEventData item) {
            return item != null ? Long.toString(item.NewEventRecId) : null;
        }

        @Override
        protected void bindItem(Object item) {
            bindData((ClientSimpleEventData)item);
        }

        /**
         * Both the transition view and the content view are baseLayout.
         */
        @Override
        public View getTransitionView() {
            return baseLayout;
        }

        @Override
        public View getContentView() {
            return baseLayout;
        }

        /**
         * Callbacks for the row's buttons. setItemListener checks for this interface, so a
         * listener receives button clicks only by implementing it.
         */
        public interface AlarmActionListener extends ItemListener<ClientSimpleEventData> {
            void onHistoryClick(AlarmViewHolder viewHolder, ClientSimpleEventData event);
            void onAreaClick(AlarmViewHolder viewHolder, ClientSimpleEventData event);
            void onStreetViewClick(AlarmViewHolder viewHolder, ClientSimpleEventData event);
        }
    }

    /**
     * The flags are read each time newViewHolder runs, and each holder keeps the values it was
     * given.
     */
    public AlarmAdapter(Context context, List<ClientSimpleEventData> data, boolean showNames, boolean showDateTime,
                        ItemListener<ClientSimpleEventData> listener) {
        super(context, data, false, listener);
        this.showNames = showNames;
        this.showDateTime = showDateTime;
    }

    /**
     * viewType is ignored. Every holder gets compactTime true, no additional separator, undo
     * enabled, no street view button and a 200 ms click delay.
     */
    @Override
    protected UpdatableViewHolder<ClientSimpleEventData> newViewHolder(Context context, View view,
                                                                       ItemListener itemListener, int viewType) {
        return new AlarmViewHolder(context, view, itemListener, true, false,
                this.showNames, this.showDateTime, true, false, 200);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.alarm_layout_base;
    }
}
