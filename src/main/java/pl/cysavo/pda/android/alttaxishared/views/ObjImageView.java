/*
 * Shows an object's picture on a colored badge. Each constructor inflates the same layout and
 * keeps its background container and image view. showObj then tints the container's background
 * with the given color and sets the object's list image, or a generic car icon when the object is
 * null.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;

public class ObjImageView extends FrameLayout {

    private View carImageLayout;
    private ImageView carImageView;

    public ObjImageView(Context context) {
        super(context);
        init();
    }

    public ObjImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ObjImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View rootView = inflate(getContext(), AppResources.LayoutRes.view_obj_image, null);
        carImageLayout = rootView.findViewById(AppResources.IdRes.car_image_layout);
        carImageView = (ImageView) rootView.findViewById(AppResources.IdRes.car_image_view);
        addView(rootView);
    }

    public void showObj(ClientObjDataExtended obj, int color) {
        ((GradientDrawable) carImageLayout.getBackground()).setColor(color);
        carImageView.setImageResource(obj != null ?
                obj.getListImageResourceId() : AppResources.DrawableRes.ic_directions_car_white_24dp);
    }
}
