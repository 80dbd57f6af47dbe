/*
 * Presents a dismissible tip: every constructor inflates one layout and adds it as this frame's
 * child, and the setters then fill its title, details text and two images by looking child views
 * up by id. A tap on the OK button or anywhere else on the inflated content removes this view from
 * its parent and only then calls the listener given to setOnClickListener. The setters and the
 * listener may therefore be set in any order after construction.
 */
package pl.cysavo.pda.android.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import pl.cysavo.pda.android.shared.AppResources;

public class ToolTipView extends FrameLayout {

    /**
     * Null until setOnClickListener is called; while it is null, a tap only removes the view.
     */
    private OnClickListener userClickListener;

    public ToolTipView(Context context) {
        super(context);

        inflateLayout();
    }

    public ToolTipView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout();
    }

    public ToolTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflateLayout();
    }

    public ToolTipView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        inflateLayout();
    }

    private void inflateLayout() {
        // Passing a null root drops the layout root's own parameters, so addView below gives it
        // FrameLayout's default match-parent size.
        View view = inflate(getContext(), AppResources.LayoutRes.view_tool_tip, null);

        addView(view);

        Button okButton = (Button) view.findViewById(AppResources.IdRes.ok_button);

        okButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ViewGroup) getParent()).removeView(ToolTipView.this);
                        if (userClickListener != null) {
                            userClickListener.onClick(ToolTipView.this);
                        }
                    }
                }
        );

        // Taps on the button go to its own listener above, so this handler only catches taps on
        // the rest of the content.
        view.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ViewGroup) getParent()).removeView(ToolTipView.this);
                        if (userClickListener != null) {
                            userClickListener.onClick(ToolTipView.this);
                        }

                    }
                });
    }

    public void setBottomImage(int resId) {
        ImageView imageView = (ImageView) findViewById(AppResources.IdRes.bottom_image);

        // This only ever shows the image; a resId of zero or less leaves its visibility as it was.
        if (resId > 0) {
            imageView.setVisibility(VISIBLE);
        }

        imageView.setImageResource(resId);
    }

    public void setDetails(int resId) {
        TextView textView = (TextView) findViewById(AppResources.IdRes.details_text_view);

        textView.setText(resId);
    }

    public void setLeftImage(int resId) {
        ImageView imageView = (ImageView) findViewById(AppResources.IdRes.left_image);
        imageView.setImageResource(resId);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        userClickListener = listener;
    }

    public void setTitle(int resId) {
        TextView textView = (TextView) findViewById(AppResources.IdRes.title_text_view);

        textView.setText(resId);
    }
}
