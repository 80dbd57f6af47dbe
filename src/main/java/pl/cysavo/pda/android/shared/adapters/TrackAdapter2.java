/*
 * Binds track records to rows of a RecyclerView list. Each row is either a trace, showing
 * distance, working time and an optional optimal route, or a stop, showing a name, times or fuel
 * amounts. Both kinds sit on a vertical line whose top and bottom segments and dot are coloured
 * for standard or shipment-realization tracks. TrackAdapter2 supplies the single row layout and
 * builds every TrackViewHolder with fixed options. The holder looks up its views once in its
 * constructor and rewrites them in bindTrack each time bindItem runs. Expand and collapse buttons
 * set isExpanded on a track or its parent and report the change to the item listener, while all
 * holders share one static stop watch whose timings add up in totalProcessingTime.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.time.StopWatch;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.fragments.AlarmListFragment;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.DecimalFormats;
import pl.cysavo.pda.android.shared.helpers.FragmentTransactions;
import pl.cysavo.pda.android.shared.helpers.LabelFormatter;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;
import pl.cysavo.pda.android.shared.helpers.TimeUtils;
import pl.cysavo.pda.android.shared.view.FlowLayout;
import pl.cysavo.pda.android.shared.view.LockableScrollView;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;
import pl.garbevio.m.comboclientmobile.model.ShipmentItem;

public class TrackAdapter2 extends RecyclerAdapter<ClientTrackDataExtended> {

    public static class TrackViewHolder extends UpdatableViewHolder {

        /**
         * Sum of milliseconds spent in bindTrack across every holder; it only grows here, and
         * nothing in this class resets it.
         */
        public static long totalProcessingTime = 0;

        /**
         * One stop watch shared by all holders; bindTrack resets and starts it on entry and stops
         * it on exit, so it times one bind at a time.
         */
        private static StopWatch stopWatch = new StopWatch();
        /**
         * When false the constructor hides the expand and collapse buttons and bindTrack never
         * touches them again.
         */
        private boolean expandable;
        /**
         * When true, trace rows show their car icon and every row hides its inner image.
         */
        private boolean collapsed;

        private LockableScrollView scrollView;
        private View selectionMarker;
        private LinearLayout baseLayout;
        private LinearLayout titleLayout;
        private FlowLayout distanceLayout;
        private ImageView innerImage;
        private LinearLayout startStopLayout;
        private ImageView trackImage;
        private TextView titleText;
        private TextView detailsText;
        private TextView distanceText;
        private TextView optimalText;
        private TextView startText;
        private TextView stopText;
        private LinearLayout alarmLayout;
        private LinearLayout exceedLayout;
        private LinearLayout detailsAlarmLayout;
        private LinearLayout detailsExceedLayout;
        private TextView alarmTitleCount;
        private TextView exceedTitleCount;
        private TextView alarmDetailsCount;
        private TextView exceedDetailsCount;
        private ImageButton expandButton;
        private ImageButton collapseButton;
        private ViewGroup lineLayout;
        private View partTop;
        private View partBottom;
        private View dot;
        private View dotBackground;
        private AlarmListFragment detailsFragment;
        /**
         * Forwarded to detailsFragment as its adapter callback.
         */
        private ItemListener<ClientSimpleEventData> eventListener;

        public TrackViewHolder(Context context, FragmentManager fragmentManager, View content, boolean undoEnabled, long clickDelay, boolean scrollingEnabled, boolean expandable, boolean collapsed, ItemListener<ClientTrackDataExtended> listener, ItemListener<ClientSimpleEventData> eventListener) {
            super(context, content, undoEnabled, clickDelay, listener);
            this.expandable = expandable;
            this.collapsed = collapsed;

            this.scrollView = (LockableScrollView) content.findViewById(R.id.track_scroll_view);
            // Must follow the scrollView assignment above, because setScrollingEnabled does
            // nothing while scrollView is null.
            setScrollingEnabled(scrollingEnabled);
            this.selectionMarker = content.findViewById(R.id.selection_marker_view);
            this.baseLayout = (LinearLayout) content.findViewById(R.id.baseLinerLayout);
            this.titleLayout = (LinearLayout) content.findViewById(R.id.track_title_layout);
            this.distanceLayout = (FlowLayout) content.findViewById(R.id.track_distance_layout);
            this.innerImage = (ImageView) content.findViewById(R.id.track_inner_image_view);
            this.startStopLayout = (LinearLayout) content.findViewById(R.id.track_start_stop_layout);
            this.trackImage = (ImageView) content.findViewById(R.id.track_image_view);
            this.titleText = (TextView) content.findViewById(R.id.track_title_text_view);
            this.detailsText = (TextView) content.findViewById(R.id.track_details_text_view);
            this.distanceText = (TextView) content.findViewById(R.id.track_distance_text_view);
            this.optimalText = (TextView) content.findViewById(R.id.track_optimal_text_view);
            this.startText = (TextView) content.findViewById(R.id.track_start_text_view);
            this.stopText = (TextView) content.findViewById(R.id.track_stop_text_view);
            this.alarmLayout = (LinearLayout) content.findViewById(R.id.track_alarm_layout);
            this.exceedLayout = (LinearLayout) content.findViewById(R.id.track_exceed_layout);
            this.detailsAlarmLayout = (LinearLayout) content.findViewById(R.id.track_details_alarm_layout);
            this.detailsExceedLayout = (LinearLayout) content.findViewById(R.id.track_details_exceed_layout);
            this.alarmTitleCount = (TextView) content.findViewById(R.id.alarm_title_count_text_view);
            this.exceedTitleCount = (TextView) content.findViewById(R.id.exceed_title_count_text_view);
            this.alarmDetailsCount = (TextView) content.findViewById(R.id.alarm_details_count_text_view);
            this.exceedDetailsCount = (TextView) content.findViewById(R.id.exceed_details_count_text_view);
            this.expandButton = (ImageButton) content.findViewById(R.id.track_expand_image_button);
            this.collapseButton = (ImageButton) content.findViewById(R.id.track_collapse_image_button);

            if(expandable) {
                // Both listeners read the holder's current item when clicked, so the pair set up
                // here serves whatever track is bound later; expanding marks the bound track
                // itself and reports it with action 1.
                this.expandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ClientTrackDataExtended) item).isExpanded = true;
                        if(listener != null) {
                            // action 1: expand
                            listener.onItemBound(TrackViewHolder.this, (ClientTrackDataExtended) item, 1);
                        }
                    }
                });
                // Collapsing acts on the parent of the clicked sub-track and reports the parent,
                // not the clicked track, to the listener.
                this.collapseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ClientTrackDataExtended) item).parent.isExpanded = false;
                        if(listener != null) {
                            // action 2: collapse
                            listener.onItemBound(TrackViewHolder.this, ((ClientTrackDataExtended) item).parent, 2);
                        }
                    }
                });
            } else {
                // Hidden once here; bindTrack changes these buttons only when expandable is true,
                // so they stay hidden.
                this.expandButton.setVisibility(View.GONE);
                this.collapseButton.setVisibility(View.GONE);
            }

            this.lineLayout = (ViewGroup) content.findViewById(R.id.track_line_layout);
            this.partTop = content.findViewById(R.id.track_part_top);
            this.partBottom = content.findViewById(R.id.track_part_bottom);
            this.dot = content.findViewById(R.id.track_dot);
            this.dotBackground = content.findViewById(R.id.track_dot_background);

            // Without a fragment manager, as in newViewHolder, no event list is set up and
            // detailsFragment stays null.
            if(fragmentManager != null) {
                // A fragment already in the container is reused; otherwise a new one without
                // timestamps or descriptions and not stacked from the end is placed there.
                this.detailsFragment = (AlarmListFragment)fragmentManager.findFragmentById(R.id.track_details_alarm_recycler_layout);
                if (this.detailsFragment == null) {
                    detailsFragment = new AlarmListFragment();
                    detailsFragment.setShowTimestamp(false);
                    detailsFragment.setShowDescription(false);
                    detailsFragment.setStackFromEnd(false);
                    FragmentTransactions.replaceFragment(fragmentManager, R.id.track_details_alarm_recycler_layout, detailsFragment, false);
                }
                // Passes the constructor's listener, possibly null, on to the fragment.
                setEventListener(eventListener);
            }
        }

        // Part 0 is the title up to the first comma, any other part is the text after ", ".
        private String getTitlePart(ShipmentItem item, int part) {
            String result = null;

            // For a title of "Warehouse, Gate 3": part 0 is "Warehouse" and part 1 is "Gate 3".
            // The comma and one space right after it, if present, are skipped.
            // A title with no comma, or with a comma at index 0, gives the whole title for
            // part 0 and null for part 1. An empty or null title gives the realization string for
            // any part.
            if(item.Title != null && item.Title.length() != 0) {
                if (part == 0) {
                    result = item.Title.indexOf(',') > 0 ? item.Title.substring(0, item.Title.indexOf(',')) : item.Title;
                } else {
                    result = item.Title.indexOf(',') > 0 ? item.Title.substring(item.Title.indexOf(',') + 1).replaceFirst("^ ", "") : null;
                }
            } else {
                result = context.getString(R.string.shipment_item_realization);
            }

            return result;
        }

        /**
         * For shipment-item realizations the chosen item's title before the comma is used;
         * otherwise the first start-position name part is used, falling back to the whole
         * StartPosName when that part is null.
         */
        private String getStartName(ClientTrackDataExtended item) {
            String result = null;
            ShipmentItem shipmentItem = null;
            boolean useShipmentItem = false;
            if(item.clientTrackData.IsShipmentItemRealization && item.shipmentItems != null && item.shipmentItems.size() > 0) {
                // first shipment item whose type mask is not 64
                for(ShipmentItem shpItem:item.shipmentItems) {
                    if(shpItem.TypeMask != 64) {
                        shipmentItem  = shpItem;
                        useShipmentItem = true;
                        break;
                    }
                }
            }

            // If the list is empty or every item has type mask 64, useShipmentItem stays false and
            // the start position name is used instead.
            if(useShipmentItem) {
                result = getTitlePart(shipmentItem, 0);
            } else {
                result = item.clientTrackData.StartPosNameParts[0] != null ? item.clientTrackData.StartPosNameParts[0] : item.clientTrackData.StartPosName;
            }

            return result;
        }

        /**
         * Same item selection as getStartName, but returns the text after the comma; the fallback
         * StartPosNameParts[1] has no further fallback, and a null or empty result leaves the
         * details line hidden in bindTrack.
         */
        private String getStartDetails(ClientTrackDataExtended item) {
            String result = null;
            ShipmentItem shipmentItem = null;
            boolean useShipmentItem = false;
            if(item.clientTrackData.IsShipmentItemRealization && item.shipmentItems != null && item.shipmentItems.size() > 0) {
                // first shipment item whose type mask is not 64
                for(ShipmentItem shpItem:item.shipmentItems) {
                    if(shpItem.TypeMask != 64) {
                        shipmentItem  = shpItem;
                        useShipmentItem = true;
                        break;
                    }
                }
            }

            if(useShipmentItem) {
                result = getTitlePart(shipmentItem, 1);
            } else {
                result = item.clientTrackData.StartPosNameParts[1];
            }

            return result;
        }

        @Override
        public UndoBehavior getUndoBehavior() {
            return UndoBehavior.NoUndo;
        }

        /**
         * Returns the row's lockable scroll view under its NestedScrollView type.
         */
        public NestedScrollView getScrollView() {
            return scrollView;
        }

        /**
         * Rewrites every view that differs between trace and stop rows, so values from a
         * previously bound track are overwritten; a null track only clears the event list.
         */
        protected void bindTrack(ClientTrackDataExtended track) {

            if(track == null) {
                if(detailsFragment != null) {
                    detailsFragment.setItems((ArrayList) null);
                }
            } else {
                // time spent binding is summed up in totalProcessingTime
                stopWatch.reset();
                stopWatch.start();

                // The marker and highlight need both undoEnabled and a selected track; otherwise
                // the theme's selectable background is restored.
                if(undoEnabled && track.isSelected) {
                    this.selectionMarker.setVisibility(View.VISIBLE);
                    this.baseLayout.setBackgroundColor(
                            ResourceCache.getColor(context, R.color.item_list_selected_background));
                } else {
                    this.selectionMarker.setVisibility(View.INVISIBLE);
                    this.baseLayout.setBackgroundResource(
                            ThemeAttributes.resolveResourceId(context, R.attr.selectableItemBackground));
                }

                boolean isTrace = track.clientTrackData.isTrace();

                // A track counts as shipment-related if it has trace sub-tracks, is itself a
                // sub-track, is a shipment-item realization or is a merged trace.
                boolean isShipment = track.hasTraceSubTracks() || track.parent != null
                        || track.clientTrackData.IsShipmentItemRealization || track.clientTrackData.IsMergedTrace;

                boolean isShipmentStop;

                // Trace rows show no dot, and both line segments get the same colour, either the
                // shipment colour or the standard one.
                if(isTrace) {
                    trackImage.setImageResource(R.drawable.ic_directions_car_gray_24dp);
                    trackImage.setVisibility(collapsed ? View.VISIBLE : View.INVISIBLE);
                    dot.setVisibility(View.GONE);
                    dotBackground.setVisibility(View.GONE);

                    if(isShipment) {
                        partTop.setBackground(
                                ResourceCache.getColorDrawable(context, R.color.shipment_realization_color));
                        partBottom.setBackground(
                                ResourceCache.getColorDrawable(context, R.color.shipment_realization_color));
                    } else {
                        partTop.setBackground(
                                ResourceCache.getColorDrawable(context, R.color.standard_track_color));
                        partBottom.setBackground(
                                ResourceCache.getColorDrawable(context, R.color.standard_track_color));
                    }
                } else {
                    trackImage.setVisibility(View.VISIBLE);
                    dot.setVisibility(View.VISIBLE);
                    dotBackground.setVisibility(View.VISIBLE);

                    // Shipment stops choose cel_lista for mid or last items and start_trasy_lista
                    // for the first; any other shipment stop and every non-shipment stop picks its
                    // icon by fuel emptying, fuel filling or neither, with the blue variants only
                    // for shipment stops.
                    if(isShipment) {
                        isShipmentStop = true;
                        if(track.clientTrackData.isShipmentItemMid(true) ||
                                track.clientTrackData.isShipmentItemLast()) {
                            trackImage.setImageResource(R.drawable.cel_lista);
                        } else {
                            if(track.clientTrackData.isShipmentItemFirst()) {
                                trackImage.setImageResource(R.drawable.start_trasy_lista);
                            } else {
                                if(track.clientTrackData.IsFuelEmpting) {
                                    trackImage.setImageResource(R.drawable.ubytek_lista);
                                }else if(track.clientTrackData.IsFuelFilling) {
                                    trackImage.setImageResource(R.drawable.tankowanie_lista_niebieski);
                                } else {
                                    trackImage.setImageResource(R.drawable.parking_lista_niebieski);
                                }
                            }
                        }
                    } else {
                        isShipmentStop = false;
                        if(track.clientTrackData.IsFuelEmpting) {
                            trackImage.setImageResource(R.drawable.ubytek_lista);
                        }else if(track.clientTrackData.IsFuelFilling) {
                            trackImage.setImageResource(R.drawable.tankowanie_lista);
                        } else {
                            trackImage.setImageResource(R.drawable.parking_lista);
                        }
                    }

                    // The dot views' backgrounds are cast to GradientDrawable to recolour them, so
                    // the layout must give them that drawable type or the cast throws.
                    if(isShipmentStop) {
                        ((GradientDrawable)dot.getBackground()).setColor(
                                ResourceCache.getColor(context, R.color.shipment_stop_color));
                        ((GradientDrawable)dotBackground.getBackground()).setColor(
                                ResourceCache.getColor(context, R.color.shipment_realization_color));
                    } else {
                        ((GradientDrawable)dot.getBackground()).setColor(
                                ResourceCache.getColor(context, R.color.standard_stop_color));
                        ((GradientDrawable)dotBackground.getBackground()).setColor(
                                ResourceCache.getColor(context, R.color.standard_track_color));
                    }

                    // A sub-track colours both segments with the shipment colour; a stop without a
                    // parent for which only isShipmentItemFirst holds gets a shipment-coloured
                    // bottom and a standard top, so the line changes colour at that stop.
                    if(isShipment) {
                        if(track.parent != null || track.clientTrackData.isShipmentItemFirst() || track.clientTrackData.isShipmentItemMid(true)) {
                            partBottom.setBackground(
                                    ResourceCache.getColorDrawable(context, R.color.shipment_realization_color));
                        } else {
                            partBottom.setBackground(
                                    ResourceCache.getColorDrawable(context, R.color.standard_track_color));
                        }
                        if(track.parent != null || track.clientTrackData.isShipmentItemLast() || track.clientTrackData.isShipmentItemMid(false)) {
                            partTop.setBackground(
                                    ResourceCache.getColorDrawable(context, R.color.shipment_realization_color));
                        } else {
                            partTop.setBackground(
                                    ResourceCache.getColorDrawable(context, R.color.standard_track_color));
                        }
                    } else {
                        partTop.setBackground(
                                ResourceCache.getColorDrawable(context, R.color.standard_track_color));
                        partBottom.setBackground(
                                ResourceCache.getColorDrawable(context, R.color.standard_track_color));
                    }
                }

                // Stop rows hide the top segment when isFirst is true and the bottom one when
                // isLast is true; trace rows always show both.
                partTop.setVisibility(isTrace || !track.isFirst() ? View.VISIBLE : View.INVISIBLE);
                partBottom.setVisibility(isTrace || !track.isLast() ? View.VISIBLE : View.INVISIBLE);

                // For stop rows these defaults are overridden below: the details line follows its
                // text, and the start and stop times follow their values.
                titleLayout.setVisibility(isTrace ? View.GONE : View.VISIBLE);
                detailsText.setVisibility(isTrace ? View.GONE : View.VISIBLE);
                distanceLayout.setVisibility(isTrace ? View.VISIBLE : View.GONE);
                innerImage.setVisibility(collapsed ? View.GONE : View.VISIBLE);
                optimalText.setVisibility(isTrace && track.optimalDistanceInMeters > 0 && track.optimalTimeInSeconds > 0 ? View.VISIBLE : View.GONE);
                startText.setVisibility(isTrace ? View.GONE : View.VISIBLE);
                stopText.setVisibility(isTrace ? View.GONE : View.VISIBLE);

                if(isTrace) {
                    // The distance uses the short format plus the km unit, and when WorkingTime is
                    // set its TotalMilliseconds, cast to long, is appended as a duration in
                    // parentheses.
                    distanceText.setText(
                            DecimalFormats.shortFormat.format(track.clientTrackData.Distance) + " " +
                            context.getString(R.string.km)
                                    + (track.clientTrackData.WorkingTime != null ?
                                    " (" + TimeUtils.formatDuration((long)track.clientTrackData.WorkingTime.TotalMilliseconds, false) + ")" : ""));

                    // Trace rows show alarm and exceed counts in the details section and stop rows
                    // in the title section; a zero count hides its layout, but the number is still
                    // written.
                    this.detailsAlarmLayout.setVisibility(track.getEventsCount() > 0 ? View.VISIBLE : View.GONE);
                    this.detailsExceedLayout.setVisibility(track.getExceedsCount() > 0 ? View.VISIBLE : View.GONE);

                    this.alarmDetailsCount.setText(Integer.toString(track.getEventsCount()));
                    this.exceedDetailsCount.setText(Integer.toString(track.getExceedsCount()));

                    // Seconds are multiplied by 1000 before formatDuration, so 90 s becomes 90000
                    // ms, and meters are divided by 1000 for the km figure; the text is null
                    // unless both values are positive.
                    optimalText.setText(track.optimalDistanceInMeters > 0 && track.optimalTimeInSeconds > 0 ? DecimalFormats.shortFormat.format(track.optimalDistanceInMeters / 1000)
                            + context.getString(R.string.km) + " (" + TimeUtils.formatDuration((long)(track.optimalTimeInSeconds * 1000.0), false) + ")" : null);

                    if(expandable) {
                        // Expanding needs more than one sub-track; collapsing shows only on the
                        // sub-track that is the very same object as its parent's first entry, so
                        // with three sub-tracks only the first carries it.
                        expandButton.setVisibility(track.hasSubTracks() && track.subTracks.size() > 1 ? View.VISIBLE : View.GONE);
                        collapseButton.setVisibility(track.parent != null && track.parent.subTracks.get(0) == track ? View.VISIBLE : View.GONE);
                    }
                } else {
                    this.alarmLayout.setVisibility(track.getEventsCount() > 0 ? View.VISIBLE : View.GONE);
                    this.alarmTitleCount.setText(Integer.toString(track.getEventsCount()));

                    this.exceedLayout.setVisibility(track.getExceedsCount() > 0 ? View.VISIBLE : View.GONE);
                    this.exceedTitleCount.setText(Integer.toString(track.getExceedsCount()));

                    titleText.setText(getStartName(track));
                    detailsText.setText(getStartDetails(track));
                    // Recomputed from the text just set, overriding the earlier rule, so an empty
                    // details part hides the line.
                    detailsText.setVisibility(detailsText.getText() != null && detailsText.getText().length() > 0
                            ? View.VISIBLE : View.GONE);

                    startText.setText(DateUtils.formatTime(track.clientTrackData.StartTime));

                    // Fuel stops put the amount followed by the liter unit into stopText, negative
                    // for emptying, and keep the start time visible; FuelEmptings and FuelFillings
                    // are narrowed to float for the formatter.
                    if(track.clientTrackData.IsFuelEmpting) {
                        stopText.setText("-" + LabelFormatter.defaultFormatter.formatValue((float)track.clientTrackData.FuelEmptings)
                                + context.getString(R.string.liter));
                    } else if(track.clientTrackData.IsFuelFilling) {
                        stopText.setText(LabelFormatter.defaultFormatter.formatValue((float)track.clientTrackData.FuelFillings)
                                + context.getString(R.string.liter));
                    } else {
                        stopText.setText(DateUtils.formatTime(track.clientTrackData.StopTime));

                        // A time exactly at the start of its day is hidden, and the stop time is
                        // also hidden when it equals the start time; for a stop from 00:00 to
                        // 07:30 only 07:30 shows.
                        startText.setVisibility(track.clientTrackData.StartTime.compareTo(DateUtils.startOfDay(track.clientTrackData.StartTime)) != 0 ? View.VISIBLE : View.GONE);
                        stopText.setVisibility(track.clientTrackData.StopTime.compareTo(DateUtils.startOfDay(track.clientTrackData.StopTime)) != 0 && track.clientTrackData.StopTime.compareTo(track.clientTrackData.StartTime) != 0 ? View.VISIBLE : View.GONE);
                    }

                    // Stop rows never show the expand or collapse buttons.
                    if(expandable) {
                        expandButton.setVisibility(View.GONE);
                        collapseButton.setVisibility(View.GONE);
                    }
                }

                // Replaces the previous track's list with this track's combined events and
                // exceeds.
                if(detailsFragment != null) {
                    detailsFragment.setItems(track.eventsAndExceeds);
                }

                stopWatch.stop();
                totalProcessingTime += stopWatch.getTime();
            }
        }

        @Override
        protected String getTransitionName(Object item) {
            // The transition name is the track id as text, or null when the item is null.
            return getTrackId((ClientTrackDataExtended)item);
        }

        protected String getTrackId(ClientTrackDataExtended track) {
            return track != null ? Long.toString(track.clientTrackData.TrackId) : null;
        }

        public void setEventListener(ItemListener<ClientSimpleEventData> eventListener) {
            this.eventListener = eventListener;
            // The listener is stored in eventListener either way but reaches a fragment only when
            // one exists.
            if(detailsFragment != null) {
                this.detailsFragment.setAdapterCallback(eventListener);
            }
        }

        public void setScrollingEnabled(boolean enabled) {
            // scrollView is null when the layout has no track_scroll_view, and then the call is
            // ignored.
            if(scrollView != null) {
                scrollView.setScrollingEnabled(enabled);
            }
        }

        @Override
        protected void bindItem(Object item) {
            bindTrack((ClientTrackDataExtended)item);
        }

        @Override
        public View getTransitionView() {
            // The transition view and the content view are both the row's base layout.
            return baseLayout;
        }

        @Override
        public View getContentView() {
            return baseLayout;
        }

        /**
         * Holds the views of an event-count badge; it is filled only through setCounts and works
         * separately from TrackViewHolder's binding.
         */
        public static class EventCountHolder {
            private View mainLayout;
            private ImageView shipmentImage;
            private FrameLayout shipmentCounterLayout;
            private TextView alarmCounterText;
            private TextView shipmentCounterText;
            private TextView dotOne;
            private TextView dotTwo;

            public EventCountHolder(View content) {
                this.mainLayout = content.findViewById(R.id.event_main_layout);
                this.shipmentImage = (ImageView) content.findViewById(R.id.event_count_shipment_image);
                this.shipmentCounterLayout = (FrameLayout) content.findViewById(R.id.event_count_shipment_counter_layout);
                this.alarmCounterText = (TextView) content.findViewById(R.id.event_count_alarm_counter_text);
                this.shipmentCounterText = (TextView) content.findViewById(R.id.event_count_shipment_counter_text);
                this.dotOne = (TextView) content.findViewById(R.id.dot1);
                this.dotTwo = (TextView) content.findViewById(R.id.dot2);
            }

            public View getMainLayout() {
                return mainLayout;
            }

            public void setCounts(int alarmTitles, int alarmDetails, int exceeds, int shipmentItems, boolean showShipments) {
                // Alarm titles and details are summed and capped for display: a sum of 100 or more
                // shows "99+", while 99 shows "99".
                int itemCount = alarmTitles + alarmDetails;
                this.alarmCounterText.setText(itemCount  > 99 ? "99+" : Integer.toString(itemCount));
                this.shipmentCounterText.setText(Integer.toString(shipmentItems));
                // The shipment counter, its image and both dots are shown or hidden together by
                // showShipments.
                this.shipmentCounterLayout.setVisibility(showShipments ? View.VISIBLE : View.GONE);
                this.shipmentImage.setVisibility(showShipments ? View.VISIBLE : View.GONE);
                this.dotOne.setVisibility(showShipments ? View.VISIBLE : View.GONE);
                this.dotTwo.setVisibility(showShipments ? View.VISIBLE : View.GONE);
            }
        }
    }

    public TrackAdapter2(Context context, List<ClientTrackDataExtended> items, boolean undoEnabled,  ItemListener<ClientTrackDataExtended> listener) {
        super(context, items, undoEnabled, listener);
    }

    @Override
    protected UpdatableViewHolder<ClientTrackDataExtended> newViewHolder(Context context, View content, ItemListener<ClientTrackDataExtended> listener, int viewType) {
        // Every holder is built with no fragment manager and no event listener, so rows get no
        // event list, and with undo enabled, a click delay of 200, scrolling disabled, expandable
        // true and collapsed false.
        return new TrackViewHolder(context, null, content, true, 200, false, true, false, listener, null);
    }

    @Override
    protected int getLayoutId(int viewType) {
        // The same layout serves every view type.
        return R.layout.track_layout_base;
    }
}
