/*
 * Prompts the user to create a profile. not_now reports BUTTON_NEGATIVE and get_started reports
 * BUTTON_POSITIVE to the listener, which may be null.
 */
package com.cyrelio.conference.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.cyrelio.conference.android.R;

public class CreateAProfileDialog extends BaseDialog {
	private OnClickListener mDialogListener;

	public CreateAProfileDialog(Context context, OnClickListener listener )
	{
		super(context);
		
		mDialogListener = listener;
		
		setContentView(R.layout.create_a_profile_dialog);
		
		findViewById(R.id.not_now).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses before notifying, the reverse of ConfirmBumpDialog, so the listener
				// runs with the dialog already gone.
				dismiss();
				
				if( mDialogListener != null )
					mDialogListener.onClick(CreateAProfileDialog.this, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		
		findViewById(R.id.get_started).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				
				if( mDialogListener != null )
					mDialogListener.onClick(CreateAProfileDialog.this, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}
}
