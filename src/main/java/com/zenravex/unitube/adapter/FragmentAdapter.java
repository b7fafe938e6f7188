/*
 * Supplies the four pages of a fragment pager, creating a new fragment for each position from 0 to
 * 3. The page count comes from the titles array's length, so that array and the switch cases must
 * stay the same size. Any other position returns null.
 */
package com.zenravex.unitube.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenravex.unitube.fragments.DownloadFragment;
import com.zenravex.unitube.fragments.FilesFragment;
import com.zenravex.unitube.fragments.IndexFragment;
import com.zenravex.unitube.fragments.NewIconsFragment;

public class FragmentAdapter extends FragmentPagerAdapter {
	private String[] titles = new String[]{"Home","web","Download" ,"Files"};

	public FragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0: 
				return NewIconsFragment.newInstance("", "");
			case 1: 
				return IndexFragment.newInstance(position);
			case 2:
				return DownloadFragment.newInstance(position);
			case 3:
				return FilesFragment.newInstance(position + "", null);
		}
		return null;
	}

	@Override
	public int getCount() {
		return titles.length;
	}
}
