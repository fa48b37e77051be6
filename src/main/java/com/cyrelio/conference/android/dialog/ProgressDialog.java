/*
 * Themed dialog showing a message given by string resource ID, which setMessage can replace, with
 * a listener called on dismissal.
 */
package com.cyrelio.conference.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.cyrelio.conference.android.R;

public class ProgressDialog extends Dialog {

	private TextView mMessageView;
	
	
	public ProgressDialog( Context context, int msg, OnDismissListener listener ) 
	{
		super(context,R.style.DialogTheme);
		
		setContentView(R.layout.progress_dialog);
		
		mMessageView = (TextView) findViewById(R.id.progress_message);
		// msg is a resource ID, so setText(int) looks up the string, and an int that names no
		// resource throws.
		mMessageView.setText(msg);
		
		setOnDismissListener(listener);
	}
	
	
	public void setMessage( int msg )
	{
		mMessageView.setText(msg);
	}
}
