/*
 * Frame that inflates an image with a delete button, and lets callers set the bitmap and react to
 * delete taps. A delete tap runs the supplied listener first and then this view's own click
 * listener through callOnClick. A listener set on the whole view therefore fires as well.
 */
package pl.cysavo.pda.android.shared.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import pl.cysavo.pda.android.shared.R;

public class DeletableImageView extends FrameLayout {

    private ImageView imageView;
    private ImageButton deleteButton;

    public DeletableImageView(Context context) {
        super(context);
        initViews();
    }

    public DeletableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DeletableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Inflated without a parent and then added, so the inflated layout becomes this frame's
        // single child.
        View v = inflate(getContext(), R.layout.view_deletable_image, null);
        imageView = (ImageView) v.findViewById(R.id.image_view);
        deleteButton = (ImageButton) v.findViewById(R.id.delete_image_button);
        addView(v);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setOnDeleteClickListener(final OnClickListener onDeleteClickListener) {
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClickListener.onClick(v);
                // Runs after the caller's handler, so the view-level click listener sees the state
                // after the delete handling.
                callOnClick();
            }
        });
    }
}
