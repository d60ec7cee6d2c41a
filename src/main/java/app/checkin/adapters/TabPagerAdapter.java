package app.checkin.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.login.EmailLoginFragment;
import app.login.PinLoginFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {
    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Always returns 2; nothing in this class changes it.
        return 2;
    }

    // Tab 0 logs in with email and password, tab 1 loads the events that take a PIN.
    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new EmailLoginFragment() : new PinLoginFragment();
    }
}
