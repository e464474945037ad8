/*
 * Fragment pager adapter whose page count is fixed at construction. Each page's fragment is built
 * by the subclass's create on first request and cached in an array. getFragment looks up an
 * already created fragment by its class.
 */
package com.calrilor.safernet.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calrilor.safernet.tools.Utils;

public abstract class ViewPagerFragmentAdapter
        extends FragmentPagerAdapter {

    private Fragment[] fragments;

    public ViewPagerFragmentAdapter(FragmentManager fragmentManager, int fragmentCount) {
        super(fragmentManager);
        fragments = new Fragment[fragmentCount];
    }

    /**
     * Compares canonical class names through Utils.in and returns the first cached match, or null
     * when no fragment of that class has been created yet.
     */
    public Fragment getFragment(Class<?> fragmentClass) {
        String className = fragmentClass.getCanonicalName();
        for (Fragment f : fragments) {
            // fragments are created lazily, so some slots may still be empty
            if (f != null && Utils.in(f.getClass().getCanonicalName(), new String[]{className}))
                return f;
        }
        return null;
    }
    @Override
    public Fragment getItem(int i) {
        Fragment fr = fragments[i];
        // Each slot is filled at most once, so later calls for the same index return the same
        // instance.
        if (fr == null) {
            fr = create(i);
            fragments[i] = fr;
        }
        return fr;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    public abstract Fragment create(int position);
}
