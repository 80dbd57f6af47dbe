/*
 * Shows one selected object outside a list by inflating a layout and driving it with the list
 * adapter's ObjViewHolder. The holder's item listener reports the item as not clickable and
 * forwards any item click to this view through callOnClick, so an OnClickListener set on this view
 * receives it. The bound, changed and removed callbacks do nothing. bind hands data, input state
 * and an optional action text to bindActionState and remembers that text, and update refreshes the
 * distance notification text and its color.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.adapters.ObjListAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.data.ObjInputStateData;

public class SelectedObjView extends FrameLayout
{
    private ObjListAdapter.ObjViewHolder presenter;
    /**
     * The action text from the last bind call, kept so callers can read it back; it is null until
     * bind is first called.
     */
    private String customActionText = null;

    public SelectedObjView(Context context)
    {
        super(context);
        initView();
    }

    public SelectedObjView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public SelectedObjView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        View view = inflate(getContext(), AppResources.LayoutRes.view_selected_obj, null);
        addView(view);

        // Duration handed to the view holder for its animations.
        long animDuration = 200;
        presenter = new ObjListAdapter.ObjViewHolder(getContext(), view, animDuration, new RecyclerAdapter.ItemListener()
        {
            @Override
            public boolean isItemClickable()
            {
                return false;
            }

            @Override
            public void onItemClicked(RecyclerAdapter.UpdatableViewHolder holder, Object data)
            {
                SelectedObjView.this.callOnClick();
            }

            @Override
            public void onItemBound(RecyclerAdapter.UpdatableViewHolder holder, Object data, int position)
            {
            }

            @Override
            public void onItemChanged(Object data, Object oldData)
            {

            }

            @Override
            public void onItemRemoved(RecyclerAdapter.UpdatableViewHolder holder, Object data, int position)
            {
            }

        });
    }

    public void update(String notificationText, int notificationTextColor)
    {
        // Passes the text and color straight to the holder's setDistance; the bound data and
        // action text are unchanged.
        presenter.setDistance(notificationText, notificationTextColor);
    }

    public void bind(ClientObjDataExtended data, ObjInputStateData inputState, String customActionText, int notificationTextColor)
    {
        // Stored before the holder binds it, so getCustomActionText always returns exactly what
        // was last passed, null included.
        this.customActionText = customActionText;
        presenter.bindActionState(data, inputState, customActionText, notificationTextColor);
    }

    public String getCustomActionText()
    {
        return customActionText;
    }
}
