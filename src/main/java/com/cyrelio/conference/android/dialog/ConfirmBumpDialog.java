/*
 * Shows the user met by a bump: their name, their job and, when one is set, their picture. One of
 * two layouts is chosen by whether the Datastore already holds a connection with that user's
 * objectID. Each button reports a DialogInterface button code to the listener and then dismisses.
 * Only the back key cancels, and that reaches cancelListener.
 */
package com.cyrelio.conference.android.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelio.conference.android.Datastore;
import com.cyrelio.conference.android.R;
import com.cyrelio.conference.android.model.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import roboguice.RoboGuice;

public class ConfirmBumpDialog extends BaseDialog {

	private OnClickListener 	mOnClickListener;
	private View 				mSaveBtn;


	public ConfirmBumpDialog(	Context context, User user, 
								OnClickListener listener,
								OnCancelListener cancelListener ) {
		super(context);

		Datastore datastore = RoboGuice.getInjector(context).getInstance(Datastore.class);

		// Overrides the base setting, so only back cancels.
		setCanceledOnTouchOutside(false);
		setOnCancelListener(cancelListener);

		if( datastore.hasConnection(user.objectID) )
			setContentView(R.layout.already_bumped_dialog);
		else
			setContentView(R.layout.confirm_bump_dialog);

		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		mOnClickListener = listener;

		((TextView)findViewById(R.id.profile_name)).setText(user.name);
		((TextView)findViewById(R.id.profile_job)).setText(user.job);

		if( user.picture != null && !user.picture.isEmpty() )
		{
			ImageLoader.getInstance().displayImage(	user.picture, 
													(ImageView)findViewById(R.id.profile_pic) );
		}

		mSaveBtn = findViewById(R.id.save_contact);
		// The chosen layout may not contain save_contact, hence the null check; mSaveBtn then
		// stays null.
		if( mSaveBtn != null )
		{
			mSaveBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if( mOnClickListener != null )
						mOnClickListener.onClick(ConfirmBumpDialog.this, DialogInterface.BUTTON_POSITIVE);

					dismiss();
				}
			});
		}

		// The code tells the listener which layout was shown: BUTTON_NEUTRAL when there was no
		// save button, BUTTON_NEGATIVE otherwise.
		findViewById(R.id.try_again).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( mOnClickListener != null )
					mOnClickListener.onClick(	ConfirmBumpDialog.this, 
												mSaveBtn == null ? DialogInterface.BUTTON_NEUTRAL 
																  : DialogInterface.BUTTON_NEGATIVE );

				dismiss();
			}
		});
	}
}
