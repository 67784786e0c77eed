/*
 * Gives the pager one FormulaListFragment per workbook, with the count and titles read from the
 * store. getItemPosition returns POSITION_NONE, so every page is rebuilt on notifyDataSetChanged.
 * The fragments array tracks the live fragment at each position between instantiateItem and
 * destroyItem.
 */
package com.jalrenor.labs.spreadsheet;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public final class WorkbookPagerAdapter extends FragmentPagerAdapter {
	private final FormulaDatabase store;
    private long idBase = 0;
	private final SparseArray<FormulaListFragment> fragments = new SparseArray<FormulaListFragment>();

	public WorkbookPagerAdapter(final FragmentManager fm, final FormulaDatabase store) {
		super(fm);
		this.store = store;
	}

	public final FormulaListFragment getFragment(final int pos) {
		return fragments.get(pos);
	}

    /**
     * FragmentPagerAdapter finds existing fragments by item id, so this moves every id past the
     * old range. With idBase 0 and 3 pages the ids were 0 to 2; afterwards they start at 4.
     */
    public final void advanceIds() {
    	idBase += (getCount() + 1);
    }

    @Override
    public final void destroyItem(final ViewGroup container, final int position, final Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

	@Override
	public final int getCount() {
		return store.getWorkbookCount();
	}

	@Override
	public final Fragment getItem(final int position) {
		return FormulaListFragment.newInstance( position );
	}

	@Override
	public final long getItemId( final int position ) {
		return idBase + position;
	}

	@Override
	public final int getItemPosition( final Object object ) {
		return POSITION_NONE;
	}

	@Override
	public final CharSequence getPageTitle(final int position) {
		String workbookName = "";
			final StringBuilder buffer = new StringBuilder();
			// The title is the name of the workbook at that offset when ordered by _id, or empty
			// when there is none.
			buffer.append("select wb_name from workbook order by _id limit 1 offset ").append(position);
			final Cursor cursor = store.db.rawQuery(buffer.toString(), null);
			if (cursor.moveToFirst()) {
				workbookName = cursor.getString(0);
			}
			cursor.close();
		return workbookName;
	}
	
	@Override
	public final Object instantiateItem(final ViewGroup container, final int position) {
		final FormulaListFragment fragment = (FormulaListFragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}
}
