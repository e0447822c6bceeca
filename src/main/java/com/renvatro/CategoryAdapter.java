/*
 * Supplies the three tab pages, Profile, Chats and Contacts, to a view pager; getItem builds a new
 * fragment for a position and getPageTitle returns the title for the same position. getCount
 * returns 3, so the pager asks only for positions 0 to 2.
 */
package com.renvatro;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class CategoryAdapter extends FragmentPagerAdapter {
    public CategoryAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0, 1 or 2 returns null; the pager requests only those three
        // because getCount returns 3.
        Fragment fragment = null;
        switch (position) {
            case 0 : fragment = new Profile();
                break;
            case 1 : fragment = new ChatFragment();
                break;
            case 2 : fragment = new Contacts();
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title = null;
        switch(position) {
            case 0 : title = "Profile";
                break;
            case 1 : title = "Chats";
                break;
            case 2 : title = "Contacts";
                break;
            // Positions outside 0 to 2 fall back to the base class title.
            default : return super.getPageTitle(position);
        }
        return title;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
