/*
 * Dialog for writing a tip, with title and body fields, a rating bar, and post and cancel buttons
 * whose click handlers the caller supplies. HyvesManager fills the fields and reads them back when
 * post is pressed. The back key runs the same handler as cancel.
 */
package com.ixtafen.share.hyves;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.ixtafen.share.R;

public class HyvesTipDialog extends Dialog {
	private EditText _messageTextView;
	private EditText _titleTextView;
	private RatingBar _ratingBar;
	private Button _postButton;
	private Button _cancelButton;

	public HyvesTipDialog(Context context) {
		super(context, R.style.CustomDialogTheme);
		
		setContentView(R.layout.hyves_tip_dialog_layout);
		
		_messageTextView = (EditText) findViewById(R.id.message);
		_titleTextView = (EditText) findViewById(R.id.title);
		_ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		_postButton = (Button) findViewById(R.id.twitterDialogTweet);
		_cancelButton = (Button) findViewById(R.id.twitterDialogCancel);
	
		// Sizes the window to its content in both width and height instead of the theme's default
		// size.
		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	public void setMessage(String value){
		_messageTextView.setText(value);
	}
	
	public String getMessage(){
		return _messageTextView.getText().toString();
	}
	
	public void setTitle(String value){
		_titleTextView.setText(value);
	}
	
	public String getTitle(){
		return _titleTextView.getText().toString();
	}
	
	public void setRating(int value){
		_ratingBar.setRating(value);
	}
	
	public int getRating(){
		// The bar's float rating is truncated, so 3.5 becomes 3.
		return (int) _ratingBar.getRating();
	}
	
	public void setOnPostClickListener(View.OnClickListener value){
		_postButton.setOnClickListener(value);
	}
	
	public void setCancelOnClickListener(View.OnClickListener value){
		_cancelButton.setOnClickListener(value);
	}

	@Override
	public void onBackPressed() {
		// Runs the cancel handler first so back behaves like the cancel button; the default back
		// handling then cancels the dialog.
		_cancelButton.performClick();
		super.onBackPressed();
	}
}
