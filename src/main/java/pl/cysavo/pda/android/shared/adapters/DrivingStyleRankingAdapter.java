/*
 * Lists per-object driving-style rankings in a RecyclerView. Every row inflates
 * fragment_drivingstylerankingitem. bindItem then fills the place, name, distance, star rating and
 * three score bars from a ClientAggressiveDrivingData entry and routes taps to the listener. The
 * star and bar logic sit in the static RankTotalHolder and RankBarsHolder so that
 * DrivingStyleAdapter's card can reuse them on its own layout. Each holder finds and styles its
 * views once in its constructor, and bindRank and bindBars only set values.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.fragments.RecyclerListFragment2;
import pl.garbevio.m.comboclientmobile.model.ClientAggressiveDrivingData;

public class DrivingStyleRankingAdapter extends RecyclerView.Adapter {

    /**
     * Stored as given, not copied: getItemCount and bindItem read the caller's list directly.
     */
    private List<ClientAggressiveDrivingData> items;
    private RecyclerListFragment2.ListInteractionListener listener;

    public DrivingStyleRankingAdapter(List<ClientAggressiveDrivingData> items, RecyclerListFragment2.ListInteractionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Non-static, so each holder keeps a reference to its adapter. item is replaced on every bind.
     */
    public class RankingViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final TextView nameText;
        public final TextView distanceText;
        public final TextView placeText;
        public RankBarsHolder barsHolder;
        public RankTotalHolder totalHolder;
        public ClientAggressiveDrivingData item;

        public RankingViewHolder(View view) {
            super(view);
            rootView = view;
            nameText = (TextView) view.findViewById(AppResources.IdRes.objNameTextView);
            distanceText = (TextView) view.findViewById(AppResources.IdRes.distanceTextView);
            placeText = (TextView) view.findViewById(AppResources.IdRes.rankingPlaceTextView);

            barsHolder = new RankBarsHolder(view);
            totalHolder = new RankTotalHolder(view);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public static class RankTotalHolder {
        private TextView totalText;
        private RatingBar ratingBar;
        private View itemView;

        public RankTotalHolder(View itemView) {
            this.itemView = itemView;
            totalText = (TextView)itemView.findViewById(AppResources.IdRes.rankTotalValueTextView);
            ratingBar = (RatingBar)itemView.findViewById(AppResources.IdRes.avgRankBar);
            // A step of 0.1 across five stars lets the bar show fractional ratings such as 3.9.
            ratingBar.setStepSize(0.1f);
            ratingBar.setNumStars(5);
            ratingBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            // The progress drawable must be a LayerDrawable with at least three layers. SRC_ATOP
            // keeps each layer's shape but paints it in the given colour.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(itemView.getResources().getColor(AppResources.Color2.driving_style_rank_star), PorterDuff.Mode.SRC_ATOP); // for filled stars
            stars.getDrawable(1).setColorFilter(itemView.getResources().getColor(AppResources.Color2.driving_style_rank_star), PorterDuff.Mode.SRC_ATOP); // for half filled stars
            stars.getDrawable(0).setColorFilter(itemView.getResources().getColor(AppResources.Color2.driving_style_rank_star_bg), PorterDuff.Mode.SRC_ATOP); // for empty stars
        }

        /**
         * Shows the rank with one decimal only when distance is positive; otherwise it shows "---"
         * in the divider colour. The format uses the default locale, so the separator may be a
         * comma. The stars are set in both cases to rank minus 0.1, so a rank of 4.0 gives 3.9.
         */
        public void bindRank(double distance, float rank) {
            if(distance > 0){
                totalText.setText(String.format("%.1f",rank));
                totalText.setTextColor(itemView.getResources().getColor(AppResources.Color2.rank_total_value_color));
            }else{
                totalText.setText("---");
                totalText.setTextColor(itemView.getResources().getColor(AppResources.Color2.list_divider_color));
            }
            ratingBar.setRating(rank - 0.1f);
        }

    }

    public static class RankBarsHolder {
        private View itemView;
        private ProgressBar safetyBar;
        private ProgressBar economyBar;
        private ProgressBar exploitationBar;

        public RankBarsHolder(View itemView) {
            this.itemView = itemView;
            safetyBar = (ProgressBar)itemView.findViewById(AppResources.IdRes.safetyRankBar);
            styleBar(safetyBar);
            economyBar = (ProgressBar)itemView.findViewById(AppResources.IdRes.economyRankBar);
            styleBar(economyBar);
            exploitationBar = (ProgressBar)itemView.findViewById(AppResources.IdRes.exploitationRankBar);
            styleBar(exploitationBar);
        }

        /**
         * All three bars use the same 0–100 scale.
         */
        public void bindBars(int safety, int economy, int exploitation){
            setBar(safetyBar, safety, 100);
            setBar(economyBar, economy, 100);
            setBar(exploitationBar, exploitation, 100);
        }

        protected void styleBar(ProgressBar bar){
            bar.setProgressDrawable(itemView.getResources().getDrawable(AppResources.Drawable2.rank_progress_bar));
        }

        /**
         * The max is set before the progress because ProgressBar clamps progress to the current
         * max. Reversing the order would cut off a value above the old max.
         */
        protected void setBar(ProgressBar bar, int value, int maxValue){
            bar.setMax(maxValue);
            bar.setProgress(value);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // viewType is ignored, so every row uses the same layout.
        return inflateHolder(viewGroup, i);
    }

    public RankingViewHolder inflateHolder(ViewGroup parent, int viewType){

        // attachToRoot is false because RecyclerView adds the row itself, while the parent still
        // supplies the layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.LayoutRes.fragment_drivingstylerankingitem, parent, false);
        return new RankingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((RankingViewHolder)viewHolder, i);
    }

    public void bindItem(final RankingViewHolder holder, int position) {
        holder.item = items.get(position);
        if(holder.item.Distance > 0){
            // Concatenating with "" turns the int into text, since TextView.setText(int) would
            // treat the number as a string resource id. Rows without distance show "-" instead of
            // a place.
            holder.placeText.setText("" + holder.item.RankPlace);
        }else{
            holder.placeText.setText("-");
        }
        holder.nameText.setText(holder.item.ObjName);
        // %.0f rounds to whole kilometres, so 12.6 becomes "13 km".
        holder.distanceText.setText(String.format("%.0f km", holder.item.Distance));

        holder.totalHolder.bindRank(holder.item.Distance, holder.item.getScaledAvgRank());
        holder.barsHolder.bindBars(holder.item.SafetyRank, holder.item.EconomyRank, holder.item.ExploitationRank);

        // A new listener replaces the old one on every bind. It reads holder.item when tapped, so
        // it reports the item bound at that moment, and it does nothing when no listener was
        // given.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onDrivingItemSelected(holder.item);
                }
            }
        });
    }
}
