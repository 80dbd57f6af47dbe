/*
 * Shows a rental summary: the object's picture and name, the user name, a long-formatted date and
 * an optional parking-area line. Construction inflates the layout once and caches its child views,
 * including a nested ObjImageView. bind then fills them all in one pass, and the area line's text
 * and visibility come from the isAreaVisible flag together with the parking data.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.RentParkingData;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.garbevio.m.comboclientmobile.model.ClientUserData;

public class ObjRentView extends FrameLayout {

    private TextView objName;
    private TextView userName;
    private TextView currentDate;
    private TextView areaInfo;
    private ObjImageView objImage;

    public ObjRentView(Context context) {
        super(context);
        init();
    }

    public ObjRentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ObjRentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View rootView = inflate(getContext(), AppResources.LayoutRes.view_obj_rent, null);
        addView(rootView);
        objImage = (ObjImageView) rootView.findViewById(AppResources.IdRes.obj_image_view);
        objName = (TextView) rootView.findViewById(AppResources.IdRes.obj_name);
        userName = (TextView) rootView.findViewById(AppResources.IdRes.user_name);
        currentDate = (TextView) rootView.findViewById(AppResources.IdRes.current_date);
        areaInfo = (TextView) rootView.findViewById(AppResources.IdRes.area_info);
    }

    /**
     * objData and userData must be non-null, because their fields are read directly after the
     * image is set.
     */
    public void bind(ClientObjDataExtended objData, ClientUserData userData, Date date, boolean isAreaVisible,
                     RentParkingData data, int color) {
        objImage.showObj(objData, color);
        objName.setText(objData.ObjName);
        userName.setText(userData.UserName);
        currentDate.setText(DateUtils.formatLongDate(date));
        // Visibility is set from the flag first. The branches below can only hide the line again,
        // never show it, and they still change its text while it is hidden.
        areaInfo.setVisibility(isAreaVisible ? VISIBLE : GONE);
        if(data != null) {
            if(data.IsParkingAllowed) {
                if(data.AreaName != null && data.Cost > 0) {
                    // Cost is divided by 100 and printed with two decimals in the default locale.
                    // A Cost of 250 in area A shows as "A (+2.50 " plus the pln string and ")",
                    // with a comma in place of the dot under locales that use one.
                    areaInfo.setText(data.AreaName + " (+" + String.format(Locale.getDefault(), "%.2f", data.Cost/100.0f) + " " +
                            getResources().getString(AppResources.StringRes.pln) + ")");
                }
                else {
                    areaInfo.setVisibility(GONE);
                }
            } else {
                areaInfo.setText(AppResources.StringRes.error_stop_usage_not_allowed_in_current_location);
            }
        }
        else {
            // A null parking result is shown as a failed cost lookup.
            areaInfo.setText(AppResources.StringRes.current_location_cost_loading_failed);
        }
    }

}
