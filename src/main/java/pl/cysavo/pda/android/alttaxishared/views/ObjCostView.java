/*
 * Shows an image and up to five price rows for one ClientObjData. setObjData fills each cost text
 * and shows a row's title and value only when its price is above zero. Driving-time and parking
 * prices are per hour and are shown divided by 60. setObjMediaData decodes the first media item's
 * Base64 content into a bitmap, or uses a default drawable when the list is empty or the first
 * item has no content. The two setters touch different views, so their order does not matter.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.shared.data.ClientObjMediaData;
import pl.cysavo.pda.android.shared.data.ClientObjMediaDataList;
import pl.cysavo.pda.android.shared.helpers.DecimalFormats;
import pl.garbevio.m.comboclientmobile.model.ClientObjData;

public class ObjCostView extends FrameLayout {
    private ImageView objImage;
    private TextView drivingDistanceTitle;
    private TextView drivingTimeTitle;
    private TextView stopTitle;
    private TextView maxDayTitle;
    private TextView minTitle;
    private TextView drivingDistanceCost;
    private TextView drivingTimeCost;
    private TextView stopCost;
    private TextView maxDayCost;
    private TextView minCost;

    public ObjCostView(Context context) {
        super(context);
        initView();
    }

    public ObjCostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ObjCostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Formats the value with DecimalFormats.twoDecimalFormat, then appends a space and the
     * StringRes.pln string.
     */
    private String formatCost(double value) {
        return DecimalFormats.twoDecimalFormat.format(value)+" "+getContext().getString(AppResources.StringRes.pln);
    }

    /**
     * Views are looked up in the inflated root before it is added, which works because
     * findViewById searches that root's own subtree.
     */
    private void initView() {
        View inflated = inflate(getContext(), AppResources.LayoutRes.view_obj_cost, null);
        objImage = (ImageView) inflated.findViewById(AppResources.IdRes.obj_image_view);
        drivingDistanceTitle = (TextView) inflated.findViewById(AppResources.IdRes.driving_distance_title);
        drivingTimeTitle = (TextView) inflated.findViewById(AppResources.IdRes.driving_time_title);
        stopTitle = (TextView) inflated.findViewById(AppResources.IdRes.stop_title);
        minTitle = (TextView) inflated.findViewById(AppResources.IdRes.min_title);
        maxDayTitle = (TextView) inflated.findViewById(AppResources.IdRes.max_day_title);
        drivingDistanceCost = (TextView) inflated.findViewById(AppResources.IdRes.driving_distance_cost);
        drivingTimeCost = (TextView) inflated.findViewById(AppResources.IdRes.driving_time_cost);
        stopCost = (TextView) inflated.findViewById(AppResources.IdRes.stop_cost);
        minCost = (TextView) inflated.findViewById(AppResources.IdRes.min_cost);
        maxDayCost = (TextView) inflated.findViewById(AppResources.IdRes.max_day_cost);
        addView(inflated);
    }

    public void setObjData(ClientObjData objData) {
        // The text is set even for rows that end up hidden. A zero or negative price hides both
        // the title and the value.
        drivingDistanceCost.setText(formatCost(objData.GroupUsageCostPerKilometer));
        drivingDistanceCost.setVisibility(objData.GroupUsageCostPerKilometer > 0 ? VISIBLE : GONE);
        drivingDistanceTitle.setVisibility(objData.GroupUsageCostPerKilometer > 0 ? VISIBLE : GONE);
        // Dividing by 60.0 turns the hourly price into a per-minute one; for example, 30 per hour
        // shows as 0.5 before formatting. The visibility test still uses the hourly value.
        drivingTimeCost.setText(formatCost(objData.GroupUsageCostPerHour / 60.0));
        drivingTimeCost.setVisibility(objData.GroupUsageCostPerHour > 0 ? VISIBLE : GONE);
        drivingTimeTitle.setVisibility(objData.GroupUsageCostPerHour > 0 ? VISIBLE : GONE);
        // Parking uses the same hour-to-minute division, so 12 per hour shows as 0.2.
        stopCost.setText(formatCost(objData.GroupParkingCostPerHour / 60.0));
        stopCost.setVisibility(objData.GroupParkingCostPerHour > 0 ? VISIBLE : GONE);
        stopTitle.setVisibility(objData.GroupParkingCostPerHour > 0 ? VISIBLE : GONE);
        minCost.setText(formatCost(objData.GroupMinCostOfUsage));
        minCost.setVisibility(objData.GroupMinCostOfUsage > 0 ? VISIBLE : GONE);
        minTitle.setVisibility(objData.GroupMinCostOfUsage > 0 ? VISIBLE : GONE);
        maxDayCost.setText(formatCost(objData.GroupMaxDailyTimeCost));
        maxDayCost.setVisibility(objData.GroupMaxDailyTimeCost> 0 ? VISIBLE : GONE);
        maxDayTitle.setVisibility(objData.GroupMaxDailyTimeCost > 0 ? VISIBLE : GONE);
    }

    public void setObjMediaData(ClientObjMediaDataList objMediaData) {
        // Only the first item is used; later media items are ignored.
        if (objMediaData.size() > 0 && objMediaData.get(0).Content != null) {
            // Content is Base64 text. The decoded bytes go to BitmapFactory as an encoded image.
            byte[] d = Base64.decode(objMediaData.get(0).Content.getBytes(), Base64.DEFAULT);
            objImage.setImageBitmap(BitmapFactory.decodeByteArray(d, 0, d.length));
        }
        else {
            // Used for an empty list or for a first item with no content.
            objImage.setImageResource(AppResources.DrawableRes.obj_media_data_default);
        }
    }
}
