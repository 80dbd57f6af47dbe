/*
 * Shows one driving-style summary per card in a recycler list. The adapter inflates
 * driving_style_layout_card for every position and gives each row a DrivingStyleViewHolder with
 * the header hidden and a click delay of 200. Each holder looks up its views once. On each bind,
 * bindData fills the counters, the optional rota row and one or two hint labels. It also fills the
 * shared rating widgets from DrivingStyleRankingAdapter.RankTotalHolder and RankBarsHolder, which
 * find their views in the same card. Those helpers and the description lookup use the found views
 * without null checks, so the card layout must contain all of their ids.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.data.DrivingStyleData;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.helpers.DecimalFormats;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;

public class DrivingStyleAdapter extends RecyclerAdapter<DrivingStyleData> {

    /**
     * Fixed at construction and passed to every holder. It only sets whether the description view
     * is visible; the description text is set on each bind.
     */
    private boolean showDescription;

    public DrivingStyleAdapter(Context context, List<DrivingStyleData> items, boolean showDescription, ItemListener<DrivingStyleData> itemListener) {
        super(context, items, false, itemListener);
        this.showDescription = showDescription;
    }

    @Override
    protected UpdatableViewHolder<DrivingStyleData> newViewHolder(Context context, View view, ItemListener<DrivingStyleData> itemListener, int viewType) {
        // The header flag is always false here, so a header view, if the layout has one, is
        // hidden.
        return new DrivingStyleAdapter.DrivingStyleViewHolder(context, view, showDescription,false, 200L, itemListener);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return AppResources.LayoutRes.driving_style_layout_card;
    }

    /**
     * Extends the raw UpdatableViewHolder, so the overridden callbacks receive Object and cast it
     * to DrivingStyleData.
     */
    public static class DrivingStyleViewHolder extends UpdatableViewHolder {
        private DrivingStyleRankingAdapter.RankBarsHolder rankBars;
        private DrivingStyleRankingAdapter.RankTotalHolder rankTotal;
        private TextView speedText;
        private TextView accelerationText;
        private TextView brakingText;
        private TextView sideText;
        private TextView bumpsText;
        private TextView rotaText;
        private ImageView rotaImage;
        private TextView headerView;
        private TextView descriptionText;
        private TextView hintText;
        private TextView hintTitleText;

        public DrivingStyleViewHolder(Context context, View itemView, boolean showDescription, boolean showHeader, long clickDelay,
                ItemListener<DrivingStyleData> itemListener) {
            super(context, itemView,false, clickDelay, itemListener);

            headerView = (TextView)itemView.findViewById(AppResources.IdRes.driving_style_header);
            // The header view is optional in the layout, unlike the description view, which is
            // used without a check.
            if(headerView != null){
                headerView.setVisibility(showHeader ? View.VISIBLE : View.GONE);
            }

            rankBars = new DrivingStyleRankingAdapter.RankBarsHolder(itemView);
            rankTotal = new DrivingStyleRankingAdapter.RankTotalHolder(itemView);

            speedText = (TextView)itemView.findViewById(AppResources.IdRes.speed);
            accelerationText = (TextView)itemView.findViewById(AppResources.IdRes.acceleration);
            brakingText = (TextView)itemView.findViewById(AppResources.IdRes.braking);
            sideText = (TextView)itemView.findViewById(AppResources.IdRes.side);
            bumpsText = (TextView)itemView.findViewById(AppResources.IdRes.bumps);
            rotaText = (TextView)itemView.findViewById(AppResources.IdRes.rota);

            descriptionText = (TextView)itemView.findViewById(AppResources.IdRes.driving_style_description);
            descriptionText.setVisibility(showDescription ? View.VISIBLE : View.GONE);

            hintText = (TextView)itemView.findViewById(AppResources.IdRes.hint_text_view);
            hintTitleText = (TextView)itemView.findViewById(AppResources.IdRes.hint_title_text_view);
            rotaImage = (ImageView)itemView.findViewById(AppResources.IdRes.rota_image);
        }

        /**
         * Positive values get the theme's accent colour and zero or negative values get gray, so
         * only non-zero counters stand out.
         */
        private int colorFor(double d){
            if(d > 0){
                return ThemeAttributes.resolveData(context, AppResources.AttrRes.colorAccent);
            }else{
                return ResourceCache.getColor(context, AppResources.Color2.new_gray);
            }
        }

        /**
         * Returns the entries sorted by ascending value. Collections.sort is stable, but entries
         * with equal values keep the HashMap's unspecified iteration order, so the label that wins
         * a tie is not fixed.
         */
        private static List<Map.Entry<String, Double>> sortByValue(Map<String, Double> map )
        {
            List<Map.Entry<String, Double>> list = new LinkedList<>( map.entrySet() );
            Collections.sort( list, new Comparator<Map.Entry<String, Double>>()
            {
                public int compare( Map.Entry<String, Double> o1, Map.Entry<String, Double> o2 )
                {
                    return (o1.getValue().compareTo( o2.getValue() ));
                }
            } );

            return list;
        }

        /**
         * Returns null when none of the five counters is positive. Otherwise it returns the label
         * of the largest counter, followed by a line break and the label of the second largest
         * counter if that counter is also positive. Example: speed 3, braking 1 and the rest 0
         * sort to [..., braking 1, speed 3], giving the speed label, a newline, then the braking
         * label. The rota counter takes no part.
         */
        private String buildHintText(final DrivingStyleData value){
            String hint = null;
            if(value.getAccelerationOverloads() > 0 ||
                    value.getBrakingOverloads() > 0 ||
                    value.getSideOverloads() > 0 ||
                    value.getBumpsOverloads() > 0 ||
                    value.getSpeedExceeds() > 0){
                // The keys are the localized labels that the hint shows, and the values are the
                // counters that rank them.
                Map<String,Double> hints = new HashMap<>();
                hints.put(context.getString(AppResources.StringRes.hint_speed), value.getSpeedExceeds());
                hints.put(context.getString(AppResources.StringRes.hint_acceleration), value.getAccelerationOverloads());
                hints.put(context.getString(AppResources.StringRes.hint_braking), value.getBrakingOverloads());
                hints.put(context.getString(AppResources.StringRes.hint_side_forces), value.getSideOverloads());
                hints.put(context.getString(AppResources.StringRes.hint_bumps), value.getBumpsOverloads());

                List<Map.Entry<String,Double>> sorted = sortByValue(hints);
                // After the ascending sort, the last entry holds the largest value.
                hint = sorted.get(hints.size() - 1).getKey();
                if(sorted.get(hints.size()- 2).getValue() > 0){
                    // %n inserts the platform line separator between the two labels.
                    hint += String.format("%n");
                    hint += sorted.get(hints.size() - 2).getKey();
                }
            }

            return hint;
        }

        @Override
        public UndoBehavior getUndoBehavior() {
            return UndoBehavior.NoUndo;
        }

        protected void bindData(final DrivingStyleData value) {
            // A null item blanks the texts but leaves colours, visibilities and the rank widgets
            // as the previous binding set them.
            if(value == null){
                speedText.setText(null);
                accelerationText.setText(null);
                brakingText.setText(null);
                sideText.setText(null);
                bumpsText.setText(null);

                hintText.setText(null);

                return;
            }

            speedText.setText(DecimalFormats.shortFormat.format(value.getSpeedExceeds()));
            speedText.setTextColor(colorFor(value.getSpeedExceeds()));

            // oko is true when the object data's HasMaxAcceleration flag is set or any overload is
            // positive. When it is false, the four overload fields show "---" instead of 0 and
            // still get gray, since none of them is positive. Speed is always shown as a number.
            boolean oko = value.getObjData().HasMaxAcceleration || value.getAccelerationOverloads() > 0
                    || value.getBrakingOverloads() > 0 || value.getSideOverloads() > 0 || value.getBumpsOverloads() > 0;

            accelerationText.setText(oko ? DecimalFormats.shortFormat.format(value.getAccelerationOverloads()) : "---");
            accelerationText.setTextColor(colorFor(value.getAccelerationOverloads()));

            brakingText.setText(oko ? DecimalFormats.shortFormat.format(value.getBrakingOverloads()) : "---");
            brakingText.setTextColor(colorFor(value.getBrakingOverloads()));

            sideText.setText(oko ? DecimalFormats.shortFormat.format(value.getSideOverloads()) : "---");
            sideText.setTextColor(colorFor(value.getSideOverloads()));

            bumpsText.setText(oko ? DecimalFormats.shortFormat.format(value.getBumpsOverloads()) : "---");
            bumpsText.setTextColor(colorFor(value.getBumpsOverloads()));

            // The rota count is truncated to int, so 2.7 shows as 2. Its text and icon are shown
            // only when the object data's HighRotaValue is positive.
            rotaText.setText(Integer.toString((int)value.getRotaOverloads()));
            rotaText.setTextColor(colorFor(value.getRotaOverloads()));
            rotaText.setVisibility(value.getObjData().HighRotaValue > 0 ? View.VISIBLE : View.GONE);
            rotaImage.setVisibility(value.getObjData().HighRotaValue > 0 ? View.VISIBLE : View.GONE);


            // message hints
            String hintText2 = buildHintText(value);
            hintText.setText(hintText2);
            // The title and the text are shown or hidden together, so a hint title never appears
            // without a hint.
            if(hintText2 != null){
                hintText.setVisibility(View.VISIBLE);
                hintTitleText.setVisibility(View.VISIBLE);
            }else{
                hintText.setVisibility(View.GONE);
                hintTitleText.setVisibility(View.GONE);
            }

            descriptionText.setText(context.getString(AppResources.StringRes.avg_values_by_distance));

            // The suspension score fills the bar that the shared holder calls exploitation.
            rankTotal.bindRank(value.getDistance(), value.getAvgSummaryNote());
            rankBars.bindBars(value.getSafety(), value.getEconomy(), value.getSuspension());
        }

        @Override
        protected String getTransitionName(Object data) {
            // The transition name comes from getExtraText, which returns null in this class; a
            // subclass can override it.
            return getExtraText((DrivingStyleData)data);
        }

        protected String getExtraText(final DrivingStyleData rankingData) {
            return null;
        }

        /**
         * Casts without a check, so an item of any other type throws ClassCastException.
         */
        @Override
        protected void bindItem(Object data){
            bindData((DrivingStyleData)data);
        }

        /**
         * This holder provides no transition view or content view; both getters return null.
         */
        @Override
        public View getTransitionView() {
            return null;
        }

        @Override
        public View getContentView() { return null; }
    }


}
