/*
 * A frame that holds one finish-rent button and passes its clicks to a FinishRentListener.
 * setFinishRentButtonColor recolors the button's text, its left icon and the stroke of its
 * background in one call. The layout must give the button a RippleDrawable background that has a
 * GradientDrawable layer with id AppResources.IdRes.background, or the casts fail.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import pl.cysavo.pda.android.alttaxishared.AppResources;

public class FinishRentView extends FrameLayout {
    private Button finishButton;
    private FinishRentListener listener;

    public FinishRentView(Context context) {
        super(context);
        initView();
    }

    public FinishRentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FinishRentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public FinishRentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        View inflated = inflate(getContext(), AppResources.LayoutRes.view_finish_rent, null);
        finishButton = (Button) inflated.findViewById(AppResources.IdRes.finish_rent_button);
        finishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before a listener is set are ignored.
                if (listener != null) {
                    listener.onFinishRent();
                }
            }
        });
        addView(inflated);
    }

    public void setFinishRentButtonColor(int color) {
        finishButton.setTextColor(color);
        // wrap makes the drawable tintable through DrawableCompat, and mutate gives it its own
        // state, so the tint does not change other drawables loaded from the same resource.
        Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), AppResources.DrawableRes.ic_credit_card_broken_white_24dp));
        DrawableCompat.setTint(d.mutate(), color);
        // setCompoundDrawables uses the drawable's bounds as they are, so they are set to the
        // intrinsic size first or the icon would have no area.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        finishButton.setCompoundDrawables(d, null, null, null);

        RippleDrawable ripple = (RippleDrawable) finishButton.getBackground();
        GradientDrawable back = (GradientDrawable) ripple.findDrawableByLayerId(AppResources.IdRes.background);
        // A 4-pixel stroke in the same color outlines the button.
        back.setStroke(4, color);
    }

    public void setListener(FinishRentListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to react to the finish button.
     */
    public interface FinishRentListener {
        void onFinishRent();
    }
}
