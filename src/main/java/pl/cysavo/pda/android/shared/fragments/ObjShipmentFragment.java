/*
 * Shows the shipment attached to a tracked object. While active it shows the destination, expected
 * arrival and a status icon; once a realization summary exists for that item it shows that
 * instead; a button removes the shipment. setData stores the object, and when the view exists
 * updateShipment copies the shipment item and summary out of it and fills the arrival line.
 * updateTripInfo then chooses between the active and summary layouts. The ProgressFragment spinner
 * covers the main layout while no shipment item is present and while a removal request runs.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.helpers.DirectionsApiHelperBase;
import pl.garbevio.m.comboclientmobile.model.ShipmentItem;
import pl.garbevio.m.comboclientmobile.model.ShipmentItemRealizationSummary;

public class ObjShipmentFragment extends ProgressFragment {

    private View rootView;

    private TextView totalDistanceText;
    private ImageView itemImage;
    private TextView totalTimeText;
    private TextView optimalDistanceText;
    private TextView optimalTimeText;
    private ClientObjDataExtended data;
    /**
     * Copied from data on each updateShipment; read by updateTripInfo and getStatusIcon.
     */
    private ShipmentItem shipmentItem;
    private ShipmentItemRealizationSummary realizationSummary;
    private DirectionsApiHelperBase.RouteRequest directionsResult;

    private TextView destinationText;
    private TextView arrivalText;
    private TableLayout activeLayout;
    private TableLayout summaryLayout;
    private LinearLayout imageLayout;
    private ImageButton removeButton;

    /**
     * Status 3 gets the green check icon; every other status gets the other icon.
     */
    private int getStatusIcon(ShipmentItem shipmentItem){
        return shipmentItem.Status == 3 ? AppResources.Drawable2.ic_check_circle_green_72px : AppResources.Drawable2.cel_ikona_3x;
    }

    /**
     * Skips all work unless the view exists and isInactive() reports the fragment still attached
     * to a live activity.
     */
    private void updateTripInfo(){
        if(rootView != null && !isInactive()) {
            if (shipmentItem != null) {
                // A summary is used only when its ShipmentItemId matches the current item, so a
                // summary belonging to another item leaves the active layout showing.
                if (realizationSummary != null && realizationSummary.ShipmentItemId == shipmentItem.ShipmentItemId) {
                    setTripInfoVisible(true);
                    // String.format uses the default locale, so 12.345 becomes "12.35 km" or
                    // "12,35 km" depending on the device.
                    totalDistanceText.setText(String.format("%.2f", realizationSummary.TotalDistanceFromTrack) + " km");
                    totalTimeText.setText(realizationSummary.TotalTimeFromTrack.toString() + "");
                    optimalDistanceText.setText(String.format("%.2f", realizationSummary.TotalDistanceFromOptimalRoute) + " km");
                    optimalTimeText.setText(realizationSummary.TotalTimeFromOptimalRoute.toString() + "");

                } else {
                    setTripInfoVisible(false);
                    destinationText.setText(shipmentItem.Title);
                }
                itemImage.setImageResource(getStatusIcon(shipmentItem));
            } else {
                destinationText.setText(null);
                arrivalText.setText(null);
            }
        }
    }

    /**
     * The spinner is hidden first and shown again only when the object has no shipment item, so it
     * stays up until an item arrives.
     */
    private void updateShipment(ClientObjDataExtended data, DirectionsApiHelperBase.RouteRequest directions){
        hideDefaultProgress();
        shipmentItem = data.getShipmentItem();
        realizationSummary = data.getShipmentItemRealizationSummary();

        if(shipmentItem != null){
            updateTripInfo();
            // Status 3 shows the on-target text with StopTime, and status 4 shows the not-realized
            // text with the current time. Both hide the remove button.
            if(shipmentItem.Status == 3){
                arrivalText.setText(getContext().getString(AppResources.StringRes.ontarget) + " • " + DateUtils.formatTime(shipmentItem.StopTime));
                removeButton.setVisibility(View.GONE);
            }else if(shipmentItem.Status == 4) {
                arrivalText.setText(getContext().getString(AppResources.StringRes.notrealized) + " • " + DateUtils.formatTime(DateUtils.now()));
                removeButton.setVisibility(View.GONE);
            }else{
                // For other statuses with directions, the integer division truncates the distance:
                // 12345 m gives "12" plus the km string, and the arrival time is now plus
                // durationSeconds. Without directions it shows the loading text if the object has
                // a position, otherwise nothing.
                arrivalText.setText(directions != null ? directions.distanceMeters/1000 + getContext().getString(AppResources.StringRes.km) + " • " + DateUtils.formatTime(DateUtils.addSeconds(DateUtils.now(),directions.durationSeconds)) : (data.hasPosition() ? getContext().getString(AppResources.StringRes.data_loading) : null));
                removeButton.setVisibility(removeButtonVisibility);
            }
        }else{
            showDefaultProgress();
        }
    }

    /**
     * The summary table and the active/image layouts are mutually exclusive.
     */
    private void setTripInfoVisible(boolean visible){
        if(visible){
            activeLayout.setVisibility(View.GONE);
            imageLayout.setVisibility(View.GONE);
            summaryLayout.setVisibility(View.VISIBLE);
        }else{
            activeLayout.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.VISIBLE);
            summaryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A null object is stored but leaves the views as they are; a non-null one is applied only
     * once the view exists.
     */
    public void setData(ClientObjDataExtended data) {
        this.data = data;
        if (rootView != null && data != null) {
            updateShipment(data, directionsResult);
        }
    }

    @Override
    protected FrameLayout getProgressContainer() {
        // Looks the container up on rootView, so it works only after onCreateView has run.
        return rootView.findViewById(AppResources.IdRes.obj_shipment_main_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_obj_shipment, container, false);

        activeLayout = rootView.findViewById(AppResources.IdRes.activeLayout);
        summaryLayout = rootView.findViewById(AppResources.IdRes.summaryLayout);
        imageLayout = rootView.findViewById(AppResources.IdRes.imageLayout);

        // Starts hidden so the active layout shows until a matching summary arrives.
        summaryLayout.setVisibility(View.GONE);

        totalTimeText = rootView.findViewById(AppResources.IdRes.trip_total_time_text_view);
        totalDistanceText = rootView.findViewById(AppResources.IdRes.trip_total_distance_text_view);
        optimalTimeText = rootView.findViewById(AppResources.IdRes.trip_optimal_time_text_view);
        optimalDistanceText = rootView.findViewById(AppResources.IdRes.trip_optimal_distance_text_view);
        itemImage = rootView.findViewById(AppResources.IdRes.shipment_item_image_view);

        destinationText = rootView.findViewById(AppResources.IdRes.trip_destination_text_view);
        arrivalText = rootView.findViewById(AppResources.IdRes.expected_arrival_text_view);

        removeButton = rootView.findViewById(AppResources.IdRes.shipment_remove_button);
        // Applies the field's current visibility; updateShipment overrides it per status.
        removeButton.setVisibility(removeButtonVisibility);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirmation, the spinner is shown and removeShipment is called with the
                // object id and the ShipmentId from LastSampleRec. onDone hides the spinner again.
                // On removal, the local shipment item is cleared and the object is passed to
                // ClientDataManager.updateObj.
                DialogHelper.showResourceActionDialog(getActivity(), AppResources.StringRes.remove_shipment_question, new DialogHelper.DialogCallback() {
                    @Override
                    public void onPositive() {
                        // The dialog can be confirmed while no object is set yet; in that case
                        // nothing is sent.
                        if (data == null) {
                            return;
                        }
                        showDefaultProgress();
                        ClientDataManager.getInstance().removeShipment(data.ObjId, data.LastSampleRec.ShipmentId, new ClientDataManager.ShipmentRemoveCallback() {
                            @Override
                            public void onDone() {
                                hideDefaultProgress();
                            }

                            @Override
                            public void onError(int errorCode, Exception exception) {

                            }

                            @Override
                            public void onShipmentRemoved(Boolean result) {
                                data.setShipmentItem(null);
                                ClientDataManager.getInstance().updateObj(data);
                            }
                        });
                    }

                    @Override
                    public void onNegative() {

                    }
                });
            }
        });

        // Replays an object set before the view existed.
        if (rootView != null && data != null) {
            updateShipment(data, directionsResult);
        }
        return rootView;
    }

    /**
     * Starts VISIBLE; applied when the view is built and again for shipments that are neither
     * status 3 nor 4.
     */
    private int removeButtonVisibility = View.VISIBLE;
}
