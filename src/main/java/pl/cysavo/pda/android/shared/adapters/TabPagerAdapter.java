/*
 * Supplies the pages of a tabbed ViewPager: an optional first page built from a given fragment
 * class, followed by one ImageFragment page per description. getItem decides what each position
 * creates. instantiateItem fills ImageFragment pages with their title and description and
 * remembers the most recently instantiated one. getCount keeps the page count in step with the
 * description list and the optional first page.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.fragments.ImageFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    protected Context context;
    /**
     * When non-null it occupies position 0 and shifts every title and description index down by
     * one.
     */
    protected Class<? extends Fragment> fragmentClass;
    protected ArrayList<String> descriptions;
    protected ArrayList<String> titles;
    /**
     * The ImageFragment last handed out by instantiateItem; it is reset when another ImageFragment
     * is instantiated.
     */
    private ImageFragment currentFragment = null;

    public TabPagerAdapter(Context context, FragmentManager fragmentManager, Class<? extends Fragment> fragmentClass, ArrayList<String> titles, ArrayList<String> descriptions) {
        super(fragmentManager);

        this.context = context;
        this.fragmentClass = fragmentClass;
        this.descriptions = descriptions;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                if(fragmentClass != null) {
                    try {
                        // Reflective creation needs an accessible no-argument constructor; on
                        // either failure the stack trace is printed and null is returned for this
                        // page.
                        fragment = fragmentClass.newInstance();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                        fragment = null;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        fragment = null;
                    }
                } else {
                    fragment = new ImageFragment();
                }
                break;
            default:
                fragment = new ImageFragment();
                break;
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns the fragment already attached for this position and calls getItem
        // only when there is none, so content is reapplied on every instantiation.
        Object o = super.instantiateItem(container, position);

        if(o instanceof ImageFragment) {
            // the first page belongs to fragmentClass when it is set
            ((ImageFragment)o).setContent(titles != null ? titles.get(position - (fragmentClass != null ? 1 : 0)) : null,
                    descriptions.get(position - (fragmentClass != null ? 1 : 0)));
            if(currentFragment != null) {
                currentFragment.reset();
            }
            currentFragment = (ImageFragment) o;
        }

        return o;
    }

    @Override
    public int getCount() {
        // With a first page and three descriptions the count is 4, and position 2 shows
        // descriptions.get(1).
        return descriptions.size() + (fragmentClass != null ? 1 : 0);
    }


}
