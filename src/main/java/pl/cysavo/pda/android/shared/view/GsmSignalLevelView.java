/*
 * Eight-bar signal meter. setSignalLevel colours each bar active or inactive by comparing the
 * level against a fixed threshold for that bar, so the number of lit bars rises with the level.
 * Each test is strictly greater-than, so a level that equals a threshold leaves that bar inactive.
 * Both colours are looked up through ResourceCache on every call.
 */
package pl.cysavo.pda.android.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;

public class GsmSignalLevelView extends FrameLayout {

    /**
     * bar1 through bar8 are ordered from the lowest threshold to the highest.
     */
    private FrameLayout bar1;
    private FrameLayout bar2;
    private FrameLayout bar3;
    private FrameLayout bar4;
    private FrameLayout bar5;
    private FrameLayout bar6;
    private FrameLayout bar7;
    private FrameLayout bar8;

    public GsmSignalLevelView(Context context) {
        super(context);
        initViews();
    }

    public GsmSignalLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GsmSignalLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Inflated without a parent and then added as this frame's child; setSignalLevel needs all
        // eight bars found here.
        View v = inflate(getContext(), R.layout.view_gsm_signal_level, null);
        bar1 = (FrameLayout) v.findViewById(R.id.level1);
        bar2 = (FrameLayout) v.findViewById(R.id.level2);
        bar3 = (FrameLayout) v.findViewById(R.id.level3);
        bar4 = (FrameLayout) v.findViewById(R.id.level4);
        bar5 = (FrameLayout) v.findViewById(R.id.level5);
        bar6 = (FrameLayout) v.findViewById(R.id.level6);
        bar7 = (FrameLayout) v.findViewById(R.id.level7);
        bar8 = (FrameLayout) v.findViewById(R.id.level8);

        addView(v);
    }

    /**
     * Thresholds are 5, 20, 31, 42, 53, 64, 75 and 88. Level 50 lights bars 1 to 4, level 20
     * lights only bar 1, 5 or less lights none, and anything above 88 lights all eight. Every bar
     * is recoloured on each call, so a lower level turns bars back off.
     */
    public void setSignalLevel(double level) {
        if (level > 5) {
            bar1.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_active));
        } else {
            bar1.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_inactive));
        }

        if (level > 20) {
            bar2.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_active));
        } else {
            bar2.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_inactive));
        }

        if (level > 31) {
            bar3.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_active));
        } else {
            bar3.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_inactive));
        }

        if (level > 42) {
            bar4.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_active));
        } else {
            bar4.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_inactive));
        }

        if (level > 53) {
            bar5.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_active));
        } else {
            bar5.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_inactive));
        }

        if (level > 64) {
            bar6.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_active));
        } else {
            bar6.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_inactive));
        }

        if (level > 75) {
            bar7.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_active));
        } else {
            bar7.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_inactive));
        }

        // The last step is 13, whereas the bars from 2 to 7 are 11 apart.
        if (level > 88) {
            bar8.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_active));
        } else {
            bar8.setBackgroundColor(ResourceCache.getColor(getContext(), R.color.gsm_level_inactive));
        }
    }
}
