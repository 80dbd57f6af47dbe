/*
 * Displays the figures of a rental: usage time, distance, the cost without and with discount, and,
 * when part of the cost is covered by the money box, that deduction and the final amount. All four
 * constructors inflate the layout and call bindData with no data, so the view starts out showing
 * zeros. Later calls to bindData redraw the rows from a RentData and two flags choosing which cost
 * rows appear. setPaymentColored must be called before bindData to affect it, because bindData
 * reads the flag to color amounts by paid state.
 */
package pl.cysavo.pda.android.alttaxishared.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;

public class RentParamsView extends FrameLayout
{
    private View separator;
    private LinearLayout moneyBoxLayout;
    private View moneyBoxSeparator;
    private LinearLayout finalCostLayout;

    private TextView timeTextView;
    private TextView distanceTextView;
    private TextView costWithoutDiscountHeader;
    private TextView costWithoutDiscountText;
    private TextView moneyBoxTextView;
    private TextView finalCostTextView;
    private TextView costHeader;
    private TextView costTextView;

    /**
     * When true, bindData colors each amount it writes with the paid or not-paid color chosen by
     * rentData.isPaid().
     */
    private boolean paymentColored;

    public RentParamsView(Context context)
    {
        super(context);
        initViews();
    }

    public RentParamsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public RentParamsView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RentParamsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews()
    {
        View v = inflate(getContext(), AppResources.LayoutRes.view_rent_params, null);
        addView(v);

        timeTextView = (TextView) v.findViewById(AppResources.IdRes.time_text_view);
        distanceTextView = (TextView) v.findViewById(AppResources.IdRes.distance_text_view);
        moneyBoxLayout = (LinearLayout) v.findViewById(AppResources.IdRes.money_box_layout);
        finalCostLayout = (LinearLayout) v.findViewById(AppResources.IdRes.final_cost_layout);
        costWithoutDiscountHeader = (TextView) v.findViewById(AppResources.IdRes.cost_without_discount_header);
        costWithoutDiscountText = (TextView) v.findViewById(AppResources.IdRes.cost_without_discount_text_view);
        costHeader = (TextView) v.findViewById(AppResources.IdRes.cost_header);
        costTextView = (TextView) v.findViewById(AppResources.IdRes.cost_text_view);
        separator = v.findViewById(AppResources.IdRes.separator);
        moneyBoxTextView = (TextView) v.findViewById(AppResources.IdRes.money_box_text_view);
        finalCostTextView = (TextView) v.findViewById(AppResources.IdRes.final_cost_text_view);
        moneyBoxSeparator = v.findViewById(AppResources.IdRes.money_box_separator);

        // paymentColored is still false here, so the null data is never asked for its paid state;
        // the result is "00:00", a zero distance and only the discounted cost row.
        bindData(null, false, true);
    }

    public void bindData(RentData rentData, boolean showNotDiscountedCost, boolean showDiscountedCost)
    {
        String timeText = "00:00";
        // Time is shown as hours and minutes, with leftover seconds rounded up to a whole minute.
        // Example: 3725 s gives 1 hour and ceil(125 / 60) = 3 minutes, so "01:03". Zero or missing
        // time keeps "00:00".
        if(rentData != null && rentData.getUsageTimeInSec() > 0)
        {
            long hours = rentData.getUsageTimeInSec() / 3600;
            long minutes = (long)Math.ceil((rentData.getUsageTimeInSec() % 3600) / 60f);

            timeText = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
        }
        timeTextView.setText(timeText);

        // The distance is divided by 1000 and printed with no decimals in the default locale, so
        // 12400 shows as "12" before the km label; with no data the ternary yields the integer 0,
        // giving "0" and the label.
        distanceTextView.setText(
                (rentData != null ? String.format(Locale.getDefault(), "%.0f", rentData.UsageDistance / 1000f) : 0) + " " + getContext().getString(AppResources.StringRes.km)
        );

        if(showNotDiscountedCost)
        {
            costWithoutDiscountHeader.setVisibility(View.VISIBLE);
            costWithoutDiscountText.setVisibility(View.VISIBLE);
            // Amounts are divided by 100 and shown with two decimals, so 1234 becomes "12.34"
            // (decimal separator per default locale), followed by the currency string; with no
            // data the amount reads "0".
            costWithoutDiscountText.setText((rentData != null ? String.format(Locale.getDefault(), "%.2f", rentData.UsageCostWithoutDiscount / 100f) : 0) + " " + getContext().getString(AppResources.StringRes.pln));

            if(paymentColored)
            {
                costWithoutDiscountText.setTextColor(
                        rentData.isPaid() ?
                                ResourceCache.getColor(getContext(), AppResources.ColorRes.payment_status_paid) :
                                ResourceCache.getColor(getContext(), AppResources.ColorRes.payment_status_not_paid)
                );
            }

        }
        else
        {
            costWithoutDiscountHeader.setVisibility(View.GONE);
            costWithoutDiscountText.setVisibility(View.GONE);
        }

        if(showDiscountedCost)
        {
            costHeader.setVisibility(View.VISIBLE);
            costTextView.setVisibility(View.VISIBLE);
            costTextView.setText((rentData != null ? String.format(Locale.getDefault(), "%.2f", rentData.UsageCost / 100f) : 0) + " " + getContext().getString(AppResources.StringRes.pln));

            if(paymentColored)
            {
                costTextView.setTextColor(
                        rentData.isPaid() ?
                                ResourceCache.getColor(getContext(), AppResources.ColorRes.payment_status_paid) :
                                ResourceCache.getColor(getContext(), AppResources.ColorRes.payment_status_not_paid)
                );
            }

            // The money-box rows are only changed when data is present, so a null rentData with
            // showDiscountedCost leaves them as an earlier call set them.
            if (rentData != null)
            {
                if (rentData.MoneyBoxPayment > 0)
                {
                    // The cost row is normal weight when a final cost row follows it, and bold
                    // when it is the last amount shown.
                    costHeader.setTypeface(costHeader.getTypeface(), Typeface.NORMAL);
                    costTextView.setTypeface(costTextView.getTypeface(), Typeface.NORMAL);
                    moneyBoxLayout.setVisibility(View.VISIBLE);
                    moneyBoxSeparator.setVisibility(View.VISIBLE);
                    finalCostLayout.setVisibility(View.VISIBLE);
                    // The deduction is shown negated, so a MoneyBoxPayment of 500 reads "-5.00".
                    moneyBoxTextView.setText(String.format(Locale.getDefault(), "%.2f", -rentData.MoneyBoxPayment / 100f) + " " + getContext().getString(AppResources.StringRes.pln));

                    if (paymentColored)
                    {
                        moneyBoxTextView.setTextColor(
                                rentData.isPaid() ?
                                        ResourceCache.getColor(getContext(), AppResources.ColorRes.payment_status_paid) :
                                        ResourceCache.getColor(getContext(), AppResources.ColorRes.payment_status_not_paid)
                        );
                    }

                    // The final amount comes from getFinalPayment and is scaled by 100 in the same
                    // way as the other amounts.
                    finalCostTextView.setText(String.format(Locale.getDefault(), "%.2f", rentData.getFinalPayment() / 100f) + " " + getContext().getString(AppResources.StringRes.pln));

                    if (paymentColored)
                    {
                        finalCostTextView.setTextColor(
                                rentData.isPaid() ?
                                        ResourceCache.getColor(getContext(), AppResources.ColorRes.payment_status_paid) :
                                        ResourceCache.getColor(getContext(), AppResources.ColorRes.payment_status_not_paid)
                        );
                    }
                }
                else
                {
                    costHeader.setTypeface(costHeader.getTypeface(), Typeface.BOLD);
                    costTextView.setTypeface(costTextView.getTypeface(), Typeface.BOLD);
                    moneyBoxLayout.setVisibility(View.GONE);
                    moneyBoxSeparator.setVisibility(View.GONE);
                    finalCostLayout.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            // Hiding the discounted cost also hides the money-box and final-cost rows, as they
            // only ever appear together with it.
            costHeader.setVisibility(View.GONE);
            costTextView.setVisibility(View.GONE);
            moneyBoxLayout.setVisibility(View.GONE);
            moneyBoxSeparator.setVisibility(View.GONE);
            finalCostLayout.setVisibility(View.GONE);
        }

        // The separator between the two cost rows appears only when both of them are shown.
        separator.setVisibility(showDiscountedCost && showNotDiscountedCost ? View.VISIBLE : View.GONE);
    }

    /**
     * Only stored; it takes effect at the next bindData.
     */
    public void setPaymentColored(boolean paymentColored)
    {
        this.paymentColored = paymentColored;
    }

    /**
     * Applies to time, distance and the two cost texts only; the money-box and final-cost texts
     * keep their colors, and a later bindData with paymentColored on recolors both costs.
     */
    public void setTextColor(int color)
    {
        costTextView.setTextColor(color);
        costWithoutDiscountText.setTextColor(color);

        distanceTextView.setTextColor(color);
        timeTextView.setTextColor(color);
    }
}
