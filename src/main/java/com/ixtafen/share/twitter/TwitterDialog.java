/*
 * A themed dialog, sized to its content, with an editable message field and tweet and cancel
 * buttons. Callers set and read the text and attach their own click handlers to both buttons. A
 * system cancel, such as the back key, is passed on to the optional cancel listener.
 */
package com.ixtafen.share.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.ixtafen.share.CancelListener;
import com.ixtafen.share.R;

public class TwitterDialog extends Dialog {

	private EditText _messageTextView;
	private Button _tweetButton;
	private Button _cancelButton;
	private CancelListener _cancelListener;

	public TwitterDialog(Context context, CancelListener cancelListener)
	{
		super(context,R.style.CustomDialogTheme);
		setContentView(R.layout.twitter_dialog_layout);
		_messageTextView = (EditText)findViewById(R.id.message);
		_tweetButton = (Button)findViewById(R.id.twitterDialogTweet);
		_cancelButton = (Button)findViewById(R.id.twitterDialogCancel);
		_cancelListener = cancelListener;
		// Called after setContentView, so the window wraps its content in both directions.
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// The listener is optional; when it is null, a cancel only closes the dialog.
				if (_cancelListener != null) {
					_cancelListener.cancelDialog();
				}
			}
		});
	}
	
	public void setMessage(String message)
	{
		_messageTextView.setText(message);
	}
	
	public String getMessage()
	{
		return _messageTextView.getText().toString();
	}
	
	/**
	 * The tweet button does nothing until a listener is set here, because the dialog itself
	 * neither sends nor closes on this click.
	 */
	public void setTweetOnClickListener(android.view.View.OnClickListener listener)
	{
		_tweetButton.setOnClickListener(listener);
	}
	
	public void setCancelOnClickListener(android.view.View.OnClickListener listener)
	{
		_cancelButton.setOnClickListener(listener);
	}
	
}
