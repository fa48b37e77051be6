/*
 * Presents a form for the user's own profile, either blank for first-time creation or prefilled
 * from the Datastore user, and saves it to Parse and then to the local Datastore. A picked photo
 * is decoded off the main thread by GetThumbnailTask, which sets mPhotoPath and clears mImageUrl.
 * A LinkedIn import runs through SocialAuthWrapper, which waits for both its career and profile
 * callbacks before filling fields, and may set mImageUrl and clear mPhotoPath. saveProfile
 * validates the fields, copies them into a User and hands it to SaveAccountTask, whose result
 * comes back to onSaveResult.
 */
package com.cyrelio.conference.android.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.google.inject.Inject;
import com.cyrelio.conference.android.Datastore;
import com.cyrelio.conference.android.R;
import com.cyrelio.conference.android.model.User;
import com.cyrelio.conference.android.util.AnimationHelper;
import com.cyrelio.conference.android.util.MediaFileHelper;
import com.cyrelio.conference.android.widget.FontTypefaceSpan;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.brickred.socialauth.Career;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

import roboguice.inject.InjectView;

public class MyProfileActivity extends BaseActivity implements View.OnFocusChangeListener {

    /**
     * Read once in onCreate; when true the form starts empty and a successful save opens
     * NetworkingActivity instead of just closing this screen.
     */
    public static final String EXTRA_IS_CREATE_MODE = "MyProfileActivity.Extras.IsCreateMode";

    /**
     * Matched in onActivityResult to recognise the photo picker's result.
     */
    private static final int REQUEST_GET_PHOTO = 1;

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$");
    /**
     * Counts digits anywhere with any non-digits between them: "(555) 123-4567" has ten digits and
     * passes, "555-1234" has seven and fails.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^(\\D*\\d\\D*){10,}$");

    @InjectView(R.id.add_photo)
    private ImageView mProfileImageView;
    @InjectView(R.id.full_name)
    private TextView mNameField;
    @InjectView(R.id.job_title_company)
    private TextView mJobField;
    @InjectView(R.id.email)
    private TextView mEmailField;
    @InjectView(R.id.phone)
    private TextView mPhoneField;
    @InjectView(R.id.facebook_profile)
    private TextView mFacebookField;
    @InjectView(R.id.twitter_profile)
    private TextView mTwitterField;
    @InjectView(R.id.linked_in)
    private ImageView mLinkedInButton;
    @InjectView(R.id.loading_overlay)
    private View mLoadingOverlay;

    @InjectView(R.id.profile_progress)
    private View mProgressView;
    @InjectView(R.id.btn_save_profile)
    private View mSaveButton;
    /**
     * Remote picture URL, saved as User.picture; comes from the stored user or LinkedIn and is
     * cleared when a local photo is picked or LinkedIn is disconnected.
     */
    private String mImageUrl;
    private SocialAuthWrapper mSocialAuth;
    /**
     * mPhotoPath is the picked file's path, saved as localPicture for upload; mLinkedInProfile is
     * the LinkedIn profile URL, null after a disconnect.
     */
    private String mPhotoPath, mLinkedInProfile;

    private boolean mIsCreateMode;
    private ImageLoader mImageLoader = ImageLoader.getInstance();

    @Inject
    private Datastore mDatastore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile_activity);

        // initialize action bar
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_red));
        FontTypefaceSpan.setActionBarTitle(this, bar, R.string.my_profile);

        mIsCreateMode = getIntent().getBooleanExtra(EXTRA_IS_CREATE_MODE, false);

        // initialize widgets
        if (!mIsCreateMode) {
            User user = mDatastore.getUser();
            mNameField.setText(user.name);
            mJobField.setText(user.job);
            mEmailField.setText(user.email);
            mPhoneField.setText(user.phone);
            mFacebookField.setText(user.facebook);
            mTwitterField.setText(user.twitter);
            mImageUrl = user.picture;
            // Only a non-empty URL is loaded; otherwise the layout's placeholder image stays.
            if (mImageUrl != null && !mImageUrl.isEmpty()) {
                mImageLoader.displayImage(user.picture, mProfileImageView);
                mProfileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // The button's selected state doubles as the connection flag that connectLinkedIn and
            // SaveAccountTask read.
            mLinkedInButton.setSelected(mDatastore.getIsConnectedToLinkedIn());
        }

        // initialize listeners
        mNameField.setOnFocusChangeListener(this);
        mJobField.setOnFocusChangeListener(this);
        mEmailField.setOnFocusChangeListener(this);
        mPhoneField.setOnFocusChangeListener(this);
        mFacebookField.setOnFocusChangeListener(this);
        mTwitterField.setOnFocusChangeListener(this);
        // The filters keep a fixed prefix on these fields, e.g. the first character typed into the
        // empty Twitter field becomes "@" plus that character.
        mFacebookField.setFilters(new InputFilter[] { new PrefixFilter("facebook.com/", mFacebookField) });
        mTwitterField.setFilters(new InputFilter[] { new PrefixFilter("@", mTwitterField) });

        // initialize social auth
        mSocialAuth = new SocialAuthWrapper(this);
    }

    /**
     * Click listener
     * @param v The view that was clicked
     */
    public void profileOnClick(View v) {
        // Dispatches on the clicked view's id; any other id is ignored.
        switch (v.getId()) {
        case R.id.add_photo:
            choosePhoto();
            break;
        case R.id.linked_in:
            connectLinkedIn();
            break;
        case R.id.btn_save_profile:
            saveProfile();
            break;
        default:
            break;
        }
    }
    /**
     * Field focus listener
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Moving the cursor to the start collapses any selection left in the field.
        if (!hasFocus && v instanceof EditText) { // if the view has lost focus, deselect all text
            ((EditText) v).setSelection(0);
        }
    }

    /**
     * Trigger the intent to select a photo.
     */
    private void choosePhoto() {
        // Any app offering image content can answer; the chosen URI comes back to onActivityResult
        // under REQUEST_GET_PHOTO.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GET_PHOTO);
    }

    /**
     * Connects to LinkedIn if not already connected, or disconnects from LinkedIn if already connected.
     */
    public void connectLinkedIn() {
        // Disconnecting clears only the remote picture and profile link; text already filled from
        // LinkedIn stays, and any remote picture is dropped even if it came from the stored user.
        if (mLinkedInButton.isSelected()) { // iff connected to LinkedIn
            mLinkedInButton.setSelected(false); // disconnect from LinkedIn
            if (mImageUrl != null) {
                mImageUrl = null;
                mProfileImageView.setImageResource(R.drawable.img_photoplaceholder);
                mProfileImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            mLinkedInProfile = null;
        } else {
            // The overlay stays up until SocialAuthWrapper hides it on cancel, error, or once both
            // LinkedIn requests finish.
            AnimationHelper.fadeIn(mLoadingOverlay, this);
            mSocialAuth.authorize();
        }
    }

    /**
     * Validate input and save the profile
     */
    public void saveProfile() {
        // Validation stops at the first bad field, which shows the message and takes focus;
        // nothing is saved in that case.
        try {
            validateInput();
        } catch (InvalidInputException e) {
            e.getTarget().setError(e.getMessage());
            e.getTarget().requestFocus();
            return;
        }
        
        AnimationHelper.hideKeyboard(this); // hide keyboard
        
        // create user with form input
        User newUser = mIsCreateMode ? new User() : mDatastore.getUser();
        newUser.name = mNameField.getText().toString();
        newUser.job = mJobField.getText().toString();
        newUser.email = mEmailField.getText().toString();
        newUser.phone = mPhoneField.getText().toString();
        newUser.picture = mImageUrl;
        newUser.localPicture = mPhotoPath;
        // Empty Facebook, Twitter or LinkedIn values leave the user's existing values as they were
        // instead of clearing them.
        if (mFacebookField.length() > 0) {
            newUser.facebook = mFacebookField.getText().toString();
        }
        if (mTwitterField.length() > 0) {
            newUser.twitter = mTwitterField.getText().toString();
        }
        if (mLinkedInProfile != null) {
            newUser.linkedIn = mLinkedInProfile;
        }

        // show progress indicator
        mSaveButton.setVisibility(View.INVISIBLE);
        mProgressView.setVisibility(View.VISIBLE);
        
        // save the new user account
        new SaveAccountTask(this, newUser).execute();
    }

    /**
     * Handle the result from the photo selection intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored; data.getData() is the chosen image's content URI.
        if (requestCode == REQUEST_GET_PHOTO && resultCode == RESULT_OK) {
            new GetThumbnailTask(this, data.getData()).execute();
        }
    }

    /**
     * Checks run in order name, job, email present, email format, phone present, phone format, and
     * the first failure is thrown.
     */
    private void validateInput() throws InvalidInputException {
        if (mNameField.length() == 0) {
            throw new InvalidInputException("Please enter a name.", mNameField);
        }
        if (mJobField.length() == 0) {
            throw new InvalidInputException("Please enter a job, title, and/or company.", mJobField);
        }
        if (mEmailField.length() == 0) {
            throw new InvalidInputException("Please enter an email address.", mEmailField);
        }
        // Upper-casing lets the pattern's A-Z classes accept lower-case input.
        if (!EMAIL_PATTERN.matcher(mEmailField.getText().toString().toUpperCase()).matches()) {
            throw new InvalidInputException("Please enter a valid email address.", mEmailField);
        }
        if (mPhoneField.length() == 0) {
            throw new InvalidInputException("Please enter a phone number.", mPhoneField);
        }
        if (!PHONE_PATTERN.matcher(mPhoneField.getText().toString().toUpperCase()).matches()) {
            throw new InvalidInputException("Please enter a 10-digit number.", mPhoneField);
        }
    }

    /**
     * This is called on the main thread when the save task has completed.
     * @param result True if the operation was successful
     */
    private void onSaveResult(boolean result) {
        // On failure the button returns so the user can retry; no message is shown.
        if (result) {
            if (mIsCreateMode) {
                // doesn't have a profile, took them here first
                Intent intent = new Intent(this, NetworkingActivity.class);
                startActivityAnimated(intent);
                finish();
            }
            else {
                finish();
                overridePendingTransition(R.anim.zoom_in, R.anim.slide_out);
            }
        }
        else {
            mSaveButton.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wraps the SocialAuth operation with callbacks. This effectively serializes the information from
     * whatever order it arrives in.
     */
    private static class SocialAuthWrapper {

        /**
         * A weak reference so pending auth callbacks do not hold the activity; every use checks
         * for null and isFinishing first.
         */
        private WeakReference<MyProfileActivity> mActivityRef;

        public SocialAuthAdapter mAuthAdapter;

        /**
         * Each flag is set when its request ends, on success or error; on error the matching
         * result stays null.
         */
        private boolean mCareerComplete = false, mProfileComplete = false;
        private Career mCareerResult;
        private Profile mProfileResult;

        public SocialAuthWrapper(MyProfileActivity activity) {
            mActivityRef = new WeakReference<MyProfileActivity>(activity);
            // Error, cancel and back all just hide the overlay and leave the LinkedIn button
            // unselected.
            mAuthAdapter = new SocialAuthAdapter(new DialogListener() {
                @Override
                public void onError(SocialAuthError error) {
                    cancel();
                }

                @Override
                public void onComplete(Bundle values) {
                    // The career and profile requests run independently after authorization;
                    // whichever finishes second makes postResult apply both results.
                    mAuthAdapter.getCareerAsync(new SocialAuthListener<Career>() {
                        @Override
                        public void onExecute(String provider, Career career) {
                            mCareerResult = career;
                            mCareerComplete = true;
                            postResult();
                        }

                        @Override
                        public void onError(SocialAuthError error) {
                            // An error still marks the request complete so postResult is not
                            // blocked waiting for it.
                            mCareerComplete = true;
                            postResult();
                        }
                    });

                    mAuthAdapter.getUserProfileAsync(new SocialAuthListener<Profile>() {
                        @Override
                        public void onExecute(String provider, Profile profile) {
                            mProfileResult = profile;
                            mProfileComplete = true;
                            postResult();
                        }

                        @Override
                        public void onError(SocialAuthError error) {
                            mProfileComplete = true;
                            postResult();
                        }
                    });
                }

                @Override
                public void onCancel() {
                    cancel();
                }

                @Override
                public void onBack() {
                    cancel();
                }
            });
        }

        /**
         * Resets are needed because the same wrapper serves every connect attempt; otherwise stale
         * results could be applied or the completion check could pass early.
         */
        public void authorize() {
            mCareerResult = null;
            mProfileResult = null;
            mCareerComplete = false;
            mProfileComplete = false;
            mAuthAdapter.authorize(mActivityRef.get(), SocialAuthAdapter.Provider.LINKEDIN);
        }

        /**
         * Hides the overlay without fading and without selecting the button.
         */
        private void cancel() {
            MyProfileActivity activity = mActivityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.mLoadingOverlay.setVisibility(View.GONE);
            }
        }

        /**
         * Does nothing until both flags are set, so the first callback to finish returns without
         * touching the views.
         */
        private synchronized void postResult() {
            if (mCareerComplete && mProfileComplete) {
                MyProfileActivity activity = mActivityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    
                    // update field values with LinkedIn data
                    activity.mLinkedInButton.setSelected(true);
                    AnimationHelper.fadeOut(activity.mLoadingOverlay, activity);
                    activity.mLoadingOverlay.startAnimation(AnimationUtils.loadAnimation(activity,
                            android.R.anim.fade_out));
                    activity.mLoadingOverlay.setVisibility(View.GONE);
                    if (mProfileResult != null) {
                        String name = mProfileResult.getFirstName();
                        final String lastName = mProfileResult.getLastName();
                        // Builds the display name: "Ada" and "Lovelace" give "Ada Lovelace", a
                        // null first name gives "Lovelace", a null last name keeps the first name,
                        // and both null leave the field untouched.
                        if (lastName != null) {
                            name = (name == null ? "" : name + " ") + lastName;
                        }
                        if (name != null) {
                            activity.mNameField.setText(name);
                        }
                        if (mProfileResult.getEmail() != null) {
                            activity.mEmailField.setText(mProfileResult.getEmail());
                        }
                        // A LinkedIn picture replaces any picked local photo; clearing mPhotoPath
                        // makes the save store the URL rather than upload a file.
                        if (mProfileResult.getProfileImageURL() != null) {
                            activity.mImageUrl = mProfileResult.getProfileImageURL();
                            activity.mPhotoPath = null;
                            activity.mImageLoader.displayImage(activity.mImageUrl, activity.mProfileImageView);
                            activity.mProfileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        if (mProfileResult.getProfileURL() != null) {
                            activity.mLinkedInProfile = mProfileResult.getProfileURL();
                        }
                    }
                    // The job field is filled only when the career request succeeded with a
                    // headline.
                    if (mCareerResult != null && mCareerResult.getHeadline() != null) {
                        activity.mJobField.setText(mCareerResult.getHeadline());
                    }
                }
            }
        }
    }

    /**
     * Stores the user profile data and a file on Parse.
     */
    private static class SaveAccountTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The uploaded picture is a 100 by 100 crop compressed as JPEG at quality 80.
         */
        private final static int THUMB_SIZE = 100;
        private final static int JPEG_QUALITY = 80;

        private final User mNewUser;
        private final Datastore mDatastore;
        private final WeakReference<MyProfileActivity> mActivityRef;

        /**
         * Captured when the task is built and written to the datastore in onPostExecute whether or
         * not the save succeeded.
         */
        private boolean mConnectedToLinkedIn;

        public SaveAccountTask(MyProfileActivity activity, User newUser) {
            mActivityRef = new WeakReference<MyProfileActivity>(activity);
            mNewUser = newUser;
            mDatastore = activity.mDatastore;
            mConnectedToLinkedIn = activity.mLinkedInButton.isSelected();
        }
        
        @Override
        protected Boolean doInBackground(Void... nil) {
            // A null objectID means no Parse record exists yet, so it is created through the
            // "create" cloud function; otherwise the existing Person object is updated.
            if (mNewUser.objectID == null) {
                HashMap<String, Object> userParams = new HashMap<String, Object>();
                userParams.put("name", mNewUser.name);
                userParams.put("job", mNewUser.job);
                try {
                    if (mNewUser.localPicture != null) {
                        // A local photo takes precedence over a URL: it is uploaded and its Parse
                        // URL replaces user.picture so the cached user points at the uploaded
                        // file.
                        ParseFile picFile = new ParseFile("person_profile_picture.jpg", getCompressedThumbnail(mNewUser.localPicture));
                        picFile.save();
                        userParams.put("personImage", picFile);
                        userParams.put("picture", picFile.getUrl());
                        mNewUser.picture = picFile.getUrl();
                    }
                    else if (mNewUser.picture != null) {
                        userParams.put("picture", mNewUser.picture);
                        // no picture file to upload, only the url
                    }
                    // The cloud function's return value becomes the objectID, and the user is
                    // persisted only after this succeeds, so a failure leaves the datastore
                    // unchanged.
                    mNewUser.objectID = ParseCloud.callFunction("create", userParams);
                    
                    // store this user for future retrieval
                    mDatastore.persistUser(mNewUser);
                    return true;
                } catch (ParseException e) {
                    return false;
                }
            } else {
                // retrieve previously-stored user
                User oldUser = mDatastore.getUser();
                
                // nothing has changed on Parse
                if (oldUser.name.equals(mNewUser.name) && oldUser.job.equals(mNewUser.job) && !oldUser.hasPictureUrlChanged(mNewUser) &&
                        mNewUser.localPicture == null) {
                    mDatastore.persistUser(mNewUser); // persist the locally stored fields
                    return true;
                }
                else {
                    // something has changed... update it on Parse
                    try {
                        // Fetches the Person by id, changes it and saves it; a ParseException from
                        // the fetch, the file upload or the save makes the task return false.
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Person");
                        ParseObject profileObject = query.get(mNewUser.objectID);
                        
                        profileObject.put("name", mNewUser.name);
                        profileObject.put("job", mNewUser.job);
        
                        if (mNewUser.localPicture != null) {
                            // upload new picture file and update relevant fields
                            ParseFile picFile = new ParseFile("person_profile_picture.jpg", getCompressedThumbnail(mNewUser.localPicture));
                            picFile.save();
                            profileObject.put("personImage", picFile);
                            profileObject.put("picture", picFile.getUrl());
                            mNewUser.picture = picFile.getUrl();
                        }
                        else if (mNewUser.picture != null) {
                            // picture url should be updated 
                            profileObject.put("picture", mNewUser.picture);
                            // no picture file to upload, only the url
                        }
                        else {
                            // the picture was cleared
                            profileObject.remove("picture");
                        }
                        
                        // Name, job and picture changes go out in this one save, and the local
                        // cache is updated only after it succeeds.
                        profileObject.save();
                        
                        // update cache
                        mDatastore.persistUser(mNewUser);
                        return true;
                    } catch (ParseException e) {
                        return false;
                    }
                }
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            mDatastore.setIsConnectedToLinkedIn(mConnectedToLinkedIn);
            MyProfileActivity activity = mActivityRef.get();
            // If the activity is gone the result is dropped, though the LinkedIn flag above has
            // already been stored.
            if (activity != null && !activity.isFinishing()) {
                activity.onSaveResult(result);
            }
        }

        /**
         * Decodes and compresses on the calling thread; it is called only from doInBackground.
         */
        private byte[] getCompressedThumbnail(String localPicture) {
            Bitmap bm = MediaFileHelper.getScaledCropBitmap(localPicture, THUMB_SIZE, THUMB_SIZE);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
            return outputStream.toByteArray();
        }
    }

    private static class GetThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Bounds the on-screen preview, separately from the 100-pixel thumbnail uploaded on save.
         */
        private static final int THUMB_MAX_DIMEN = 360;
        
        private final Uri mUri;
        private final ContentResolver mContentResolver;
        private final WeakReference<MyProfileActivity> mActivityRef;
        
        private String mFilePath;

        public GetThumbnailTask(MyProfileActivity activity, Uri uri) {
            mActivityRef = new WeakReference<MyProfileActivity>(activity);
            mContentResolver = activity.getContentResolver();
            mUri = uri;
        }

        @Override
        protected Bitmap doInBackground(Void... nil) {
            // When no file path is found for the URI the task yields null and onPostExecute shows
            // an error toast.
            mFilePath = MediaFileHelper.getPhotoPathFromUri(mContentResolver, mUri);
            return mFilePath != null ? MediaFileHelper.getScaledBitmap(mFilePath, THUMB_MAX_DIMEN) : null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            MyProfileActivity activity = mActivityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (result != null) {
                    activity.mProfileImageView.setImageBitmap(result);
                    activity.mProfileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The local path replaces the remote URL, so the next save uploads this file.
                    activity.mPhotoPath = mFilePath;
                    activity.mImageUrl = null;
                } else {
                    Toast.makeText(activity, R.string.error_retrieving_photo, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * A simple filter that adds a given prefix to the input text of a TextView.
     */
    private static class PrefixFilter implements InputFilter {
        
        private String mPrefix;
        private TextView mField;
        
        public PrefixFilter(String prefix, TextView textView) {
            mPrefix = prefix;
            mField = textView;
        }
        
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Input into an empty field gets the prefix prepended, e.g. "j" into the Twitter field
            // becomes "@j".
            if (dest.length() == 0 && source.length() > 0) {
                return mPrefix + source;
            }
            else {
                // The text the field would hold after this edit, used to decide whether to accept
                // it.
                String result = dest.toString().subSequence(0, dstart) + source.toString() + dest.subSequence(dend, dest.length());
                // An edit that leaves only the prefix, e.g. deleting "j" from "@j", empties the
                // field entirely.
                if (result.equals(mPrefix)) {
                    mField.setText("");
                    return "";
                }
                else if (result.startsWith(mPrefix)) {
                    return null; // accept the input as is
                }
                else {
                    // Returning the replaced span restores the old text, so an edit that breaks
                    // the prefix is rejected: deleting "@" from "@jo" keeps "@jo".
                    return dest.subSequence(dstart, dend);
                }
            }
        }
    }

    /**
     * This class represents the result of invalid input from the user.
     */
    private static class InvalidInputException extends IllegalArgumentException {

        /**
         * The field that shows the error message and takes focus in saveProfile.
         */
        private final TextView mTarget;
        
        public InvalidInputException(String error, TextView target) {
            super(error);
            mTarget = target;
        }
        
        public TextView getTarget() {
            return mTarget;
        }
    }
}
