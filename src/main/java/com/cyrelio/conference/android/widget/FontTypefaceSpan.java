package com.cyrelio.conference.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.actionbarsherlock.app.ActionBar;

/**
 * Draws its text in the given typeface; used for the action bar titles.
 */
public class FontTypefaceSpan extends MetricAffectingSpan {

    private static final Typeface TITLE_TYPEFACE = Typeface.create("sans-serif-light", Typeface.NORMAL);

    private final Typeface mTypeface;

    public FontTypefaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    public static void setActionBarTitle(Context context, ActionBar actionBar, int titleResId) {
        SpannableString title = new SpannableString(context.getString(titleResId));
        title.setSpan(new FontTypefaceSpan(TITLE_TYPEFACE), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
    }
}
