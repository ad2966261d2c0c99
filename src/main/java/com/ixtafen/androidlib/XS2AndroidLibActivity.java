/*
 * Base activity that keeps a stack of views inside one ViewFlipper. It also has helpers to start
 * activities with optional extras and request codes, an exit confirmation dialog, and transition
 * animations limited to newer API levels. pushView creates the flipper lazily as the content view
 * and appends each view at the end. popView steps back and removes the top view, so the current
 * view stays the last child. popView and getCurrentView need pushView to have run first, because
 * the flipper is null until then.
 */
package com.ixtafen.androidlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.ixtafen.androidlib.platform.PlatformFactory;

import xs2.andlib.R;

/**
 * Parent Activity class of the library. All activities in the library should
 * extend this class to provide useful features to the caller.
 * 
 */
public class XS2AndroidLibActivity extends Activity {

	public static final int TAB_VIEW_REQUEST = 2;
	public static final int TAB_VIEW_OTHER_TAB_OPENED = 3;

	protected ViewFlipper viewFlipper;

	/**
	 * Both values are negative, so they cannot clash with resource ids, which are positive. Any
	 * other value passed as animIn or animOut is loaded as an animation resource.
	 */
	protected final int NO_ANIMATION = -1;
	protected final int DEFAULT_ANIMATION = -2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before content is set, so subclasses call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public View getCurrentView() {
		return viewFlipper.getCurrentView();
	}

	/**
	 * Pop current view of view flipper
	 */
	public void popView() {
		// Runs animated, but uses the no_animation resource for both directions instead of the
		// push_right defaults.
		popView(true, NO_ANIMATION, NO_ANIMATION);
	}

	/**
	 * Pop current view of view flipper
	 */
	public void popView(boolean animated, int animIn, int animOut) {
		// Set animation
		if (animated) {
			switch (animIn) {
			case DEFAULT_ANIMATION:
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
				break;
			case NO_ANIMATION:
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.no_animation));
				break;
			default:
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, animIn));
				break;
			}

			switch (animOut) {
			case DEFAULT_ANIMATION:
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
				break;
			case NO_ANIMATION:
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.no_animation));
				break;
			default:
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, animOut));
				break;
			}
		} else {
			viewFlipper.setInAnimation(null);
			viewFlipper.setOutAnimation(null);
		}
		// Get current view
		View currentView = viewFlipper.getCurrentView();
		// With children [A, B, C] showing C, showPrevious shows B, and C is then removed, leaving
		// [A, B] showing B.
		viewFlipper.showPrevious();
		viewFlipper.getCurrentView().requestFocus();
		// Remove view
		viewFlipper.removeView(currentView);
	}

	public void pushView(View toPush) {
		// Like popView, this pushes with the no_animation resource instead of the push_left
		// defaults.
		pushView(toPush, true, NO_ANIMATION, NO_ANIMATION);
	}

	public void pushView(View toPush, int animIn, int animOut) {
		pushView(toPush, true, animIn, animOut);
	}

	/**
	 * Appending and then calling showNext reaches the new view only because the current view is
	 * the last child. With [A, B] showing B, adding C and stepping next shows C.
	 */
	public void pushView(View toPush, boolean animated, int animIn, int animOut) {
		// If no viewFlipper set it as contentview
		if (viewFlipper == null) {
			viewFlipper = new ViewFlipper(this);
			setContentView(viewFlipper);
		}
		// The first view pushed gets no animation, because there is nothing to slide from.
		if (viewFlipper.getChildCount() > 0 && animated) {
			switch (animIn) {
			case DEFAULT_ANIMATION:
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
				break;
			case NO_ANIMATION:
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.no_animation));
				break;
			default:
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, animIn));
				break;
			}

			switch (animOut) {
			case DEFAULT_ANIMATION:
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
				break;
			case NO_ANIMATION:
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.no_animation));
				break;
			default:
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, animOut));
				break;
			}
		} else {
			viewFlipper.setInAnimation(null);
			viewFlipper.setOutAnimation(null);
		}
		// Add new view
		viewFlipper.addView(toPush);
		// Perform animation
		viewFlipper.showNext();
		// Focus the new view
		toPush.requestFocus();
	}

	public ViewFlipper getViewFlipper() {
		return viewFlipper;
	}

	/**
	 * Shows an alert to ask for user confirmation for application exit.
	 */
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The back key cannot dismiss the dialog; OK finishes this activity and Cancel only closes
		// the dialog.
		builder.setMessage(getString(R.string.exit_dialog_label)).setCancelable(false).setPositiveButton(getString(R.string.OK_label),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).setNegativeButton(getString(R.string.Cancel_label), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// show the alert
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void startActivity(Class<?> clazz) {
		Intent intent = new Intent(this, clazz);
		// Starts for a result under TAB_VIEW_REQUEST, so onActivityResult is called on return. The
		// Bundle overload below starts without asking for a result.
		startActivityForResult(intent, TAB_VIEW_REQUEST);
	}

	public void startActivity(Class<?> clazz, Bundle params) {
		Intent intent = new Intent(this, clazz);
		intent.putExtras(params);
		startActivity(intent);
	}

	public void startActivityForResult(Class<?> clazz) {
		Intent intent = new Intent(this, clazz);
		startActivityForResult(intent, TAB_VIEW_REQUEST);
	}

	public void startActivityForResult(Class<?> clazz, Bundle params) {
		Intent intent = new Intent(this, clazz);
		intent.putExtras(params);
		startActivityForResult(intent, TAB_VIEW_REQUEST);
	}

	/**
	 * Lets the caller choose the request code so results can be told apart in onActivityResult.
	 */
	public void startActivityForResult(Class<?> clazz, int activityRequest) {
		Intent intent = new Intent(this, clazz);
		startActivityForResult(intent, activityRequest);
	}

	public void startActivityForResult(Class<?> clazz, Bundle params, int activityRequest) {
		Intent intent = new Intent(this, clazz);
		intent.putExtras(params);
		startActivityForResult(intent, activityRequest);
	}

	protected void animateActivityTransition(int inAnimation, int outAnimation) {
		// Transition animations only for API version > 4
		if (PlatformFactory.getAPIVersion() >= 5) {
			overridePendingTransition(inAnimation, outAnimation);
		}
	}
}
