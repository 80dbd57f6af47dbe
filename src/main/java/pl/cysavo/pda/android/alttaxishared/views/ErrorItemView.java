/*
 * Row showing an error as an icon next to a message, both found in one layout inflated when the
 * view is built.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.cysavo.pda.android.alttaxishared.AppResources;

public class ErrorItemView extends LinearLayout
{
    private TextView errorText;
    private ImageView errorImageView;

    public ErrorItemView(Context context)
    {
        super(context);

        initView();
    }

    private void initView()
    {
        View v = inflate(getContext(), AppResources.LayoutRes.view_error_item, null);

        errorImageView = (ImageView) v.findViewById(AppResources.IdRes.error_image_view);
        errorText = (TextView)v.findViewById(AppResources.IdRes.error_text);

        addView(v);
    }

    /**
     * Both arguments are resource ids, not literal values: an image resource for the icon and a
     * string resource for the text.
     */
    public void setError(int imageId, int textId)
    {
        errorImageView.setImageResource(imageId);
        errorText.setText(textId);
    }
}
