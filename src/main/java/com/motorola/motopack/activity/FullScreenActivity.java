/*
 * A full-screen list screen in which each row shows the info container and is filled from the
 * cursor by AppUtils.fillData. The action bar shows the tiled-view icon and the home button. The
 * view toggle replaces this screen with TiledActivity. It keeps the same data URI and
 * category-menu state and plays no transition animation.
 */
package com.motorola.motopack.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.motorola.motopack.R;
import com.motorola.motopack.util.AppUtils;

public class FullScreenActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before the superclass onCreate, which looks up its gallery.
		setContentView(R.layout.fs);
		super.onCreate(savedInstanceState);

		((ImageView) getActionBar().getCustomView().findViewById(
				R.id.actionbar_view)).setImageResource(R.drawable.actionbar_tiled);
		// The home button is made visible here; its handler below simply finishes this screen.
		getActionBar().getCustomView().findViewById(
				R.id.actionbar_home).setVisibility(View.VISIBLE);
	}

	@Override
	protected View getAdapterView(Cursor c, int position, View convertView,
			ViewGroup parent) {
		View rowView;

		// A recycled row is reused as-is, and a new one is inflated from fs_item only when none is
		// supplied.
		if (convertView == null) {
			rowView = getLayoutInflater().inflate(R.layout.fs_item, null);
		} else {
			rowView = convertView;
		}

		// If the cursor cannot reach the position, the row is returned unfilled, so a recycled row
		// keeps its old contents.
		if (c.moveToPosition(position)) {
			View infoContainer = rowView.findViewById(R.id.info_container);
			infoContainer.setVisibility(View.VISIBLE);

			AppUtils.fillData(this, rowView, c);
		}

		return rowView;
	}

	public void onActionbarViewClick(View v) {
		startActivity(new Intent(this, TiledActivity.class)
				.setData(getCurrentDataUri())
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
				.putExtra(EXTRA_SHOW_MENU, mCatsMenuShown));
		// Finishing and passing 0, 0 to overridePendingTransition make the switch to the tiled
		// screen appear instant, without stacking both screens.
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onActionbarHomeClick(View v) {
		finish();
	}

	@Override
	protected boolean showDots() {
		return true;
	}

	@Override
	protected boolean updateCatMenu() {
		return true;
	}
}
