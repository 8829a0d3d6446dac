/*
 * Splits a cursor's rows into pages of six tiles by overriding ListActivity hooks. getAdapterCount
 * returns the number of pages. getAdapterView fills the six slots of one page from rows position*6
 * to position*6+5. The view button in the action bar swaps to FullScreenActivity, keeping the same
 * data URI and menu state.
 */
package com.motorola.motopack.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.motopack.R;
import com.motorola.motopack.util.AppUtils;

public class TiledActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base onCreate runs with these views
		// already in place.
		setContentView(R.layout.tiled);
		super.onCreate(savedInstanceState);
		getActionBar().getCustomView().findViewById(R.id.actionbar_home).setVisibility(View.VISIBLE);
	}

	@Override
	protected int getAdapterCount(Cursor c) {
		// Example: 13 rows gives ceil(13/6.0) = 3 pages, 12 rows gives 2 pages, and a null cursor
		// gives 0.
		return (c == null) ? 0 : (int) Math.ceil(c.getCount() / 6.0);
	}

	@Override
	protected View getAdapterView(Cursor c, int position, View view, ViewGroup parent) {
		final int[] ids = new int[] { R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6 };
		// A recycled page keeps the old slot states, so every slot's visibility is set again
		// below.
		View pageView = (view != null) ? view : getLayoutInflater().inflate(R.layout.tiled_page, null);
		int count = c.getCount();
		for (int i = 0; i < 6; i++) {
			View itemView = pageView.findViewById(ids[i]);
			if (c.moveToPosition((position * 6) + i)) {
				itemView.findViewById(R.id.item_content).setVisibility(View.VISIBLE);
				itemView.findViewById(R.id.dummy).setVisibility(View.GONE);
				AppUtils.fillData(this, itemView, c);
				itemView.setVisibility(View.VISIBLE);
			} else if ((position * 6) + i == count) {
				itemView.findViewById(R.id.item_content).setVisibility(View.GONE);
				itemView.findViewById(R.id.dummy).setVisibility(View.VISIBLE);
			} else
				itemView.setVisibility(View.INVISIBLE);
		}
		return pageView;
	}

	public void onActionbarViewClick(View view) {
		// Passing the current data URI and mCatsMenuShown reopens the same content in full screen.
		// The no-animation flag together with overridePendingTransition(0, 0) makes the swap
		// instant.
		startActivity(new Intent(this, FullScreenActivity.class).setData(getCurrentDataUri())
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
				.putExtra(EXTRA_SHOW_MENU, mCatsMenuShown));
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onActionbarHomeClick(View view) {
		finish();
	}

	@Override
	protected boolean showDots() {
		return true;
	}
}
