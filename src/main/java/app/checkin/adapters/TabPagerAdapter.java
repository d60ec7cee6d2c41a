package app.checkin.adapters;

import androidx.fragment.app.FragmentManager;

public class TabPagerAdapter extends g.m.a.k_2 {
    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int a() {
        // Always returns 2; nothing in this class changes it.
        return 2;
    }
}
