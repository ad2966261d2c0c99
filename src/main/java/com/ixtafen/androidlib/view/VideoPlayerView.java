/*
 * Plays a video from the path given at construction inside an inflated layout, with a cancelable
 * loading dialog shown until preparation ends. Playback setup waits for the surface:
 * surfaceCreated calls prepareVideo, which configures a static player shared by every instance of
 * this class and prepares it asynchronously. onPrepared sizes the surface, starts playback and
 * begins a one-second tick that moves the timeline and hides the controls after four idle seconds.
 * Taps show the controls, the media button toggles pause, surface destruction releases the player,
 * and any error shows an alert.
 */
package com.ixtafen.androidlib.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixtafen.androidlib.view.utils.TappableSurfaceView;

import xs2.andlib.R;

public class VideoPlayerView extends LinearLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

	/**
	 * Static, so a finish call on any instance releases the player for all of them.
	 */
	public static MediaPlayer player;

	private SurfaceHolder holder;
	private TappableSurfaceView surface;
	private ProgressDialog spinner;
	private String url;
	private int width = 0, height = 0;
	private ImageButton mediaButton;
	private View bottomPanel = null;
	/**
	 * Milliseconds from elapsedRealtime of the last control interaction; zero means no auto-hide
	 * is pending, so the tick leaves the panels alone.
	 */
	private long lastActionTime = 0;
	private boolean isPaused = false;
	private ProgressBar timeline = null;

	public VideoPlayerView(Context context, String path) {
		super(context);
		View v = inflate(context, R.layout.video_layout, this);
		surface = (TappableSurfaceView) v.findViewById(R.id.surface);
		surface.addTapListener(onTap);
		holder = surface.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surface.setVisibility(View.VISIBLE);
		bottomPanel = findViewById(R.id.bottom_panel);
		timeline = (ProgressBar) this.findViewById(R.id.timeline);
		mediaButton = (ImageButton) findViewById(R.id.MediaButton);
		mediaButton.setOnClickListener(onMediaButton);
		spinner = new ProgressDialog(context);
		spinner.setMessage(context.getString(R.string.loading_label));
		spinner.setCancelable(true);
		// The dialog stays up until onPrepared or onError dismisses it.
		spinner.show();
		// Only stored here; it is read once the surface exists and prepareVideo runs.
		url = path;
	}

	/**
	 * Nulls the player after release so the next prepareVideo builds a new one instead of touching
	 * a released one. reset, unlike stop, is allowed in every state, a failed player's included.
	 */
	public void finish() {
		if (player != null) {
			player.reset();
			player.release();
			player = null;
		}
		surface.removeTapListener(onTap);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {}

	@Override
	public void onPrepared(MediaPlayer mp) {
		spinner.dismiss();
		width = player.getVideoWidth();
		height = player.getVideoHeight();
		// The player reports zero for width or height when it has no video size, and then playback
		// is not started here.
		if (width != 0 && height != 0) {
			holder.setFixedSize(width, height);
			timeline.setProgress(0);
			// Duration and getCurrentPosition are both milliseconds, so the tick's progress
			// matches this maximum.
			timeline.setMax(player.getDuration());
			clearPanels(true);
			player.start();
			surface.postDelayed(onEverySecond, 1000);
			mediaButton.setImageResource(R.drawable.media_pause_button);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		spinner.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.video_not_playing_title);
		builder.setMessage(R.string.video_not_playing_message);
		builder.show();
		// Returning true marks the error as handled, so the player does not go on to the
		// completion callback.
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		prepareVideo();
	}

	private void prepareVideo() {
		try {
			if (player == null) {
				player = new MediaPlayer();
				player.setScreenOnWhilePlaying(true);
			} else {
				// Stop then reset returns a reused player to the idle state, where setDataSource
				// is accepted again.
				player.stop();
				player.reset();
			}
			player.setDataSource(url);
			player.setDisplay(holder);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
			// Returns at once; the result arrives later through onPrepared or onError.
			player.prepareAsync();
		} catch (Throwable t) {
			Log.e("", "Exception in media prep", t);
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.video_not_playing_title);
			builder.setMessage(R.string.video_not_playing_message);
			builder.show();
		}
	}

	private TappableSurfaceView.TapListener onTap = new TappableSurfaceView.TapListener() {

		public void onTap(MotionEvent event) {
			showPanels(true);
		}
	};

	// Clicking the big media button
	private OnClickListener onMediaButton = new OnClickListener() {

		public void onClick(View v) {
			// Recording the click time makes the tick hide the controls four seconds later.
			lastActionTime = SystemClock.elapsedRealtime();
			if (player != null) {
				if (player.isPlaying()) {
					mediaButton.setImageResource(R.drawable.media_play_button);
					player.pause();
					showPanels(false);
				} else {
					mediaButton.setImageResource(R.drawable.media_pause_button);
					player.start();
					// On resume the button hides at once while the bottom panel waits for the
					// timeout.
					mediaButton.setVisibility(View.INVISIBLE);
					showPanels(false);
				}
			}
		}
	};

	private Runnable onEverySecond = new Runnable() {

		public void run() {
			if (lastActionTime > 0) {
				// With lastActionTime 10000 and now 14500, the gap 4500 exceeds 4000, so the
				// panels clear and lastActionTime returns to zero until the next action.
				if (SystemClock.elapsedRealtime() - lastActionTime > 4000) {
					// after 4 seconds, let's remove the controls
					clearPanels(false);
				}
			}
			if (player != null) {
				timeline.setProgress(player.getCurrentPosition());
			}
			if (!isPaused) {
				//re-post Handler
				surface.postDelayed(onEverySecond, 1000);
			}
		}
	};

	private void clearPanels(boolean includingPlayButton) {
		// Zeroing cancels any pending auto-hide check in the tick.
		lastActionTime = 0;
		mediaButton.setVisibility(View.INVISIBLE);
		bottomPanel.setVisibility(View.INVISIBLE);
	}

	private void showPanels(boolean includingPlayButton) {
		// Showing restarts the four-second countdown; the media button appears only when
		// requested, as a tap does.
		lastActionTime = SystemClock.elapsedRealtime();
		bottomPanel.setVisibility(View.VISIBLE);
		if (includingPlayButton) {
			mediaButton.setVisibility(View.VISIBLE);
		}
	}
}
