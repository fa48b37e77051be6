/*
 * Base for the app's custom dialogs: applies DialogTheme, lets back or an outside touch cancel,
 * removes the title bar and clears the window background.
 */
package com.cyrelio.conference.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.cyrelio.conference.android.R;

public abstract class BaseDialog extends Dialog {

	public BaseDialog( Context context ) {
		super(context,R.style.DialogTheme);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		// Must run before setContentView, which subclasses call only after this constructor
		// returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
