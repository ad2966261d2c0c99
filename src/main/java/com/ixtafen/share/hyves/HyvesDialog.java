/*
 * Builds a themed dialog with one editable message field plus post and cancel buttons, sized to
 * wrap its content. Callers read and set the text and attach their own click handlers.
 */
package com.ixtafen.share.hyves;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.ixtafen.share.R;

public class HyvesDialog extends Dialog {

	private EditText _messageTextView;
	private Button _postButton;
	private Button _cancelButton;

	public HyvesDialog(Context context) {
		super(context, R.style.CustomDialogTheme);
		setContentView(R.layout.hyves_dialog_layout);
		
		_messageTextView = (EditText)findViewById(R.id.message); 
		// The setters below need these views; if the layout lacks these ids, findViewById returns
		// null and the setters fail.
		_postButton = (Button)findViewById(R.id.twitterDialogTweet);
		_cancelButton = (Button)findViewById(R.id.twitterDialogCancel);
		
		getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	public void setMessage(String message) {
		_messageTextView.setText(message);
	}

	public String getMessage() {
		return _messageTextView.getText().toString();
	}

	public void setOnPostClickListener(View.OnClickListener listener) {
		_postButton.setOnClickListener(listener);
	}

	public void setCancelOnClickListener(View.OnClickListener listener) {
		_cancelButton.setOnClickListener(listener);
	}

	@Override
	public void onBackPressed(){
		// Back first fires the cancel handler, so pressing back behaves like tapping cancel, and
		// then lets Dialog dismiss as usual.
		_cancelButton.performClick();
		super.onBackPressed();
	}
}
