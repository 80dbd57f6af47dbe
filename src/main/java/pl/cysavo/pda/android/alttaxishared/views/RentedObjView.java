/*
 * Shows one object's lock state outside a list by inflating a layout and driving it with the list
 * adapter's ObjLockViewHolder. The holder's item listener reports the item as not clickable and
 * forwards any item click to this view's own click handling. The bound, changed and removed
 * callbacks do nothing. bind passes data and input state through to bindLockState, and update
 * refreshes the distance notification text and its color.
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

public class RentedObjView extends FrameLayout
{
    private ObjListAdapter.ObjLockViewHolder presenter;

    public RentedObjView(Context context)
    {
        super(context);
        initView();
    }

    public RentedObjView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public RentedObjView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        View view = inflate(getContext(), AppResources.LayoutRes.view_rented_obj, null);
        addView(view);

        // Duration handed to the view holder for its animations.
        long animDuration = 200;
        presenter = new ObjListAdapter.ObjLockViewHolder(getContext(), view, animDuration, new RecyclerAdapter.ItemListener()
        {
            @Override
            public boolean isItemClickable()
            {
                return false;
            }

            @Override
            public void onItemClicked(RecyclerAdapter.UpdatableViewHolder holder, Object data)
            {
                // callOnClick runs the OnClickListener set on this view, if any, so callers listen
                // on this view rather than on the holder.
                RentedObjView.this.callOnClick();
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
        // Passes the text and color straight to the holder's setDistance; nothing else in the view
        // changes.
        presenter.setDistance(notificationText, notificationTextColor);
    }

    public void bind(ClientObjDataExtended data, ObjInputStateData inputState, int notificationTextColor)
    {
        // The whole lock-state display is drawn by the holder from the object data, the input
        // state and the notification color.
        presenter.bindLockState(data, inputState, notificationTextColor);
    }
}
