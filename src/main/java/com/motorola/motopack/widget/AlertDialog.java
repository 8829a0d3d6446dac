package com.motorola.motopack.widget;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.motopack.R;
import com.motorola.motopack.activity.BaseActivity;

/**
 * An in-window overlay added to the activity's decor view rather than a separate window. It keeps
 * the activity's mDialogShown flag in step with whether it is attached.
 */
public class AlertDialog extends FrameLayout implements View.OnClickListener {

	private View mRootView = null;
	private FrameLayout mParentView = null;
	private View.OnClickListener mOnClickListener = null;
	private BaseActivity mActivity = null;

	public AlertDialog(Context context, AttributeSet attrs) {
		// No default style attribute: alert_dialog.xml gives its panel the Alert style.
		super(context, attrs, 0);

		// inflate with a root attaches the layout to this view and returns that root, so mRootView
		// is this dialog itself.
		mRootView = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog, this);
		// Consume all touches so they do not reach the views below the dialog
		mRootView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
		        return true;
		    }
		});
	}

	/**
	 * Displays the dialog.
	 */
	public void show(BaseActivity activity) {
		mParentView = (FrameLayout) activity.getWindow().getDecorView();
		// The activity content drops touches that arrive while another window obscures it.
		mParentView.getChildAt(0).setFilterTouchesWhenObscured(true);
		// A view can have only one parent, so showing again without dismissing first throws.
		mParentView.addView(mRootView);
		mActivity = activity;
		mActivity.mDialogShown = true;
	}

	/**
	 * Cancel the dialog.
	 */
	public void cancel() {
		// Valid only after show(). Before that, mActivity and mParentView are null.
		mActivity.mDialogShown = false;
		mParentView.removeView(mRootView);
	}

	/**
	 * Dismisses the dialog.
	 */
	public void dismiss() {
		mActivity.mDialogShown = false;
		mParentView.removeView(mRootView);
	}

	/**
	 * Sets the listener to be invoked when a button is clicked.
	 * 
	 * @param onClickListener
	 *            The OnClickListener to use
	 */
	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		// The listener is kept for the dialog's buttons and is not registered on this view itself.
		mOnClickListener = onClickListener;
	}

	/**
	 * Clears the buttons of this dialog.
	 */
	public void clearButtons() {
        ((LinearLayout)findViewById(R.id.buttons)).removeAllViews();
	}
	
	/**
	 * Adds a button to this dialog.
	 * 
	 * @param id
	 *            The new button id
	 * @param text
	 *            The text of the new button
	 */
	public void addButton(int id, CharSequence text) {
		// attachToRoot is false so the button gets the container's layout params, but it is added
		// only after its id, text and listener are set.
		Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.alert_button, ((LinearLayout)findViewById(R.id.buttons)), false);
		button.setId(id);
		button.setText(text);
		button.setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.buttons)).addView(button);
	}

	/**
	 * Adds a button to this dialog.
	 * 
	 * @param id
	 *            The new button id
	 * @param resId
	 *            The resource id of the text of the new button
	 */
	public void addButton(int id, int resId) {
		Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.alert_button, ((LinearLayout)findViewById(R.id.buttons)), false);
		button.setId(id);
		button.setText(resId);
		button.setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.buttons)).addView(button);
	}

	/**
	 * Handles a click event.
	 */
	@Override
	public void onClick(View v) {
		// Removing the dialog before calling the listener lets the listener show this dialog again
		// without a parent conflict.
		dismiss();

		if (mOnClickListener != null) {
			mOnClickListener.onClick(v);
		}
	}

	/**
	 * Sets the text of this dialog.
	 * 
	 * @param text
	 *            The text to use
	 */
	public void setText(CharSequence text) {
		((TextView)findViewById(R.id.text_container)).setText(text);
		((TextView)findViewById(R.id.text_container)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Sets the text of this dialog.
	 * 
	 * @param resId
	 *            The resource id of the text to use
	 */
	public void setText(int resId) {
		((TextView)findViewById(R.id.text_container)).setText(resId);
		((TextView)findViewById(R.id.text_container)).setMovementMethod(LinkMovementMethod.getInstance());
	}

}
