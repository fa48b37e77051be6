/*
 * Runs the networking game screen: a leaderboard list headed by the user's own score, plus bump
 * detection from the accelerometer that swaps profiles through a bound relay service. Once the
 * tutorial is done, onResume registers the broadcast receiver and loads the leaderboard in
 * GetLeaderboardTask, whose result stores mMyUser and calls startBumpIfNeeded, which binds the
 * relay service when the game has started. The relay's connected broadcast turns on the sensor
 * through setBumpEnabled, onSensorChanged detects a bump and calls the service, and a data
 * broadcast opens a confirmation dialog. Both sides' answers meet under mConfirmationLock, and
 * commitBump runs CommitBumpTask, whose result updates the header, the device contacts and the
 * adapter, while mReconnectHandler rebinds the service whenever a timeout passes without a
 * broadcast.
 */
package com.cyrelio.conference.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.cyrelio.conference.android.Datastore;
import com.cyrelio.conference.android.IBumpRelayService;
import com.cyrelio.conference.android.MainApp;
import com.cyrelio.conference.android.R;
import com.cyrelio.conference.android.bump.BumpRelayService;
import com.cyrelio.conference.android.dialog.ConfirmBumpDialog;
import com.cyrelio.conference.android.dialog.ProgressDialog;
import com.cyrelio.conference.android.fragment.BumpTutorialFragment;
import com.cyrelio.conference.android.model.User;
import com.cyrelio.conference.android.util.AnimationHelper;
import com.cyrelio.conference.android.util.ContactUtils;
import com.cyrelio.conference.android.util.SimpleAnimationListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

import roboguice.inject.InjectView;

/**
 * The activity is its own click listener for the three header buttons and its own sensor listener;
 * accelerometer events reach onSensorChanged only while setBumpTriggerEnabled(true) has registered
 * it.
 */
public class NetworkingActivity extends BaseFragmentActivity implements View.OnClickListener, 
        SensorEventListener
{

    /**
     * Request code for the help page; an OK result sets mForceShowTutorial so the next onResume
     * replays the tutorial.
     */
    private static final int REQUEST_VIEW_TUTORIAL = 1;

    /**
     * One second in nanoseconds, the same unit as SensorEvent timestamps; it is the minimum
     * spacing between two accepted bumps.
     */
    private static final int BUMP_INTERVAL_NANOS = 1000000000;
    /**
     * Limit for the change in acceleration per second computed in onSensorChanged; a change of
     * magnitude 10 over 0.02 s gives exactly 500, which does not count, while the same change over
     * 0.01 s gives 1000, which does.
     */
    private static final int BUMP_THRESHOLD = 500;
    /**
     * Time allowed after a bump for a matched or notMatched broadcast before mReconnectHandler
     * rebinds the relay service.
     */
    private static final int BUMP_TIMEOUT_MILLIS = 5 * 1000;
    /**
     * Time allowed after binding for the connected broadcast before mReconnectHandler tries again.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 7 * 1000;

    private static final int MSG_RECONNECT = 1;

    private final Gson mGson = new Gson();
    private User mMyUser;
    /**
     * Profile received from the partner; set by the data broadcast, handed to CommitBumpTask and
     * reset to null by clearConfirmationData.
     */
    private User mUserToSave;
    /**
     * Channel of the current match, 0 when there is none; onConfirmationReceived ignores answers
     * that arrive on any other channel.
     */
    private long mCurrentChannel;
    private TextView mBumpProgressMessage;
    private ImageView mBumpAnimationHolder;
    private View mBumpSpinner;
    private AnimationDrawable mBumpAnimation;
    /**
     * One progress dialog shared by the searching, connecting and saving steps; while it is
     * showing, onSensorChanged accepts no new bump.
     */
    private ProgressDialog mProgressDialog;
    private ConfirmBumpDialog mConfirmDialog;
    private TextView headerScoreView;
    private TextView headerBumpsView;
    private View mBumpsViewHighlight;
    private View mScoreViewHighlight;
    private Animation mFlashOutAnim;
    /**
     * Kept so that onPause can cancel a leaderboard load that is still running.
     */
    private GetLeaderboardTask mLeaderboardTask;
    private LeaderboardAdapter mAdapter;
    @InjectView(R.id.list)
    private ListView mList;
    @Inject
    private Datastore mDatastore;
    private View mLoadingFooter;

    /**
     * Read and written only through the synchronized accessors near the end of the class.
     */
    private boolean mIsBumpConnected;

    @InjectView(R.id.fragment_frame)
    private View mTutorialFrame;
    /**
     * When true, onResume shows the tutorial even though it was already finished once.
     */
    private boolean mForceShowTutorial = false;

    /**
     * Guards the two confirmation flags and mUserToSave, which are touched from the receiver, the
     * dialog listeners and commitBump.
     */
    private final Object mConfirmationLock = new Object();
    /**
     * Each flag is null while that side has not answered yet; commitBump runs only once both are
     * true.
     */
    private Boolean mConfirmedByMe;
    private Boolean mConfirmedByOther;

    //vibrate on bump
    private Vibrator mVibrator;

    //accelerometer readings
    private Float mAccelX;
    private Float mAccelY;
    private Float mAccelZ;
    /**
     * Baseline from the previous event; all four are null right after the trigger is enabled, so
     * the first event only records a baseline.
     */
    private Long mAccelTimestamp;
    /**
     * Timestamp of the last accepted bump; set to the first event's time once the trigger is
     * enabled, so no bump fires in the first second.
     */
    private Long mLastBumpTimestamp;
    private IntentFilter mBumpFilter;

    /**
     * Handles the four actions in mBumpFilter; it is registered only once the tutorial has been
     * finished and is unregistered in onPause.
     */
    private final BroadcastReceiver mBumpReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Check for a data received action
            if (action.equals("com.bumptech.api.dataReceived"))
            {
                // The channel that sent the data. You can use this
                // channel to send data in response
                final long channelID = intent.getLongExtra("channelID", 0);

                // The data our partner sent to us
                String stringData = new String(intent.getByteArrayExtra("data"));

                // Now convert it to a JSONObject
                JsonObject dataJSON = (JsonObject)new JsonParser().parse(stringData);
                // A payload carrying a "confirmed" key is the partner's answer; any other payload
                // is the partner's profile in the User JSON form.
                JsonElement confirmedElement = dataJSON.get("confirmed");

                if (confirmedElement != null)
                {
                    onConfirmationReceived(channelID, confirmedElement.getAsBoolean());
                    return;
                }

                // We matched, dismiss our dialog
                if (mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                // The channel is stored so later answers can be matched, the trigger is turned off
                // so no second bump starts under the dialog, and leftover answers from an earlier
                // match are cleared.
                mCurrentChannel = channelID;
                setBumpTriggerEnabled(false);
                clearConfirmationData();

                DialogInterface.OnCancelListener cancelListener;
                mUserToSave = mGson.fromJson(stringData, User.class);

                // For someone already connected, cancelling only turns the trigger back on and
                // sends nothing; otherwise cancelling tells the partner no and forgets the
                // channel.
                if (mDatastore.hasConnection(mUserToSave.objectID))
                {
                    cancelListener = new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            setBumpTriggerEnabled(true);
                        }
                    };
                }
                else
                {
                    cancelListener = new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            sendConfirmation(false);
                            setBumpTriggerEnabled(true);
                            mCurrentChannel = 0;
                        }
                    };
                }

                // Confirm the bump with the user
                mConfirmDialog = new ConfirmBumpDialog(NetworkingActivity.this, mUserToSave, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // After a yes the trigger stays off until onCommitBumpResult turns it back
                        // on; a no also informs the partner, and any other button only turns the
                        // trigger back on.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            sendConfirmation(true);
                        }
                        else if (which == DialogInterface.BUTTON_NEGATIVE)
                        {
                            sendConfirmation(false);
                            setBumpTriggerEnabled(true);
                            mCurrentChannel = 0;
                        }
                        else
                        {
                            setBumpTriggerEnabled(true);
                        }
                    }
                }, cancelListener);
                mConfirmDialog.show();
            }
            else if (action.equals("com.bumptech.api.matched"))
            {
                // A match cancels the bump timeout; the searching dialog stays up until the
                // partner's data arrives.
                mReconnectHandler.removeMessages(MSG_RECONNECT);
            }
            else if (action.equals("com.bumptech.api.notMatched"))
            {
                // No partner found: stop the timeout, forget the channel and close the searching
                // dialog so the next bump is allowed.
                mReconnectHandler.removeMessages(MSG_RECONNECT);
                mCurrentChannel = 0;

                if (mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                Toast.makeText(
                        NetworkingActivity.this,
                        R.string.no_matches_found,
                        Toast.LENGTH_SHORT
                )
                        .show();
            }
            else if (action.equals("com.bumptech.api.connected"))
            {
                Log.i("Bump Test", "Connected to Bump...");
                // Once the relay reports it is connected, the connect timeout is dropped and
                // bumping becomes possible.
                mReconnectHandler.removeMessages(MSG_RECONNECT);
                setBumpEnabled(true);
            }
        }
    };

    /**
     * Null until onServiceConnected runs; sendConfirmation and onSensorChanged call through it.
     */
    private IBumpRelayService mBumpRelayService;

    private ServiceConnection mBumpRelayConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.d(BumpRelayService.TAG, "Connected to service");
            mBumpRelayService = IBumpRelayService.Stub.asInterface(service);
            // Being bound is not yet being connected to the relay; if the connected broadcast does
            // not arrive within seven seconds, the handler rebinds.
            mReconnectHandler.sendEmptyMessageDelayed(MSG_RECONNECT, CONNECT_TIMEOUT_MILLIS);
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // no-op
        }
    };

    /**
     * Runs on the looper of the thread that builds the activity; every timeout in this class ends
     * here and restarts the connection.
     */
    private final Handler mReconnectHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_RECONNECT)
            {
                // Drops any other queued retry so that a single rebind happens.
                removeMessages(MSG_RECONNECT);

                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                mBumpAnimationHolder.setVisibility(View.INVISIBLE);
                mBumpProgressMessage.setText(R.string.connecting);
                mBumpSpinner.setVisibility(View.VISIBLE);
                setBumpEnabled(false);
                // Unbinding before binding again forces a new connection, and onServiceConnected
                // then queues the next timeout, so retries repeat every seven seconds until the
                // connected broadcast arrives.
                unbindService(mBumpRelayConnection);
                bindService(
                        new Intent(NetworkingActivity.this, BumpRelayService.class),
                        mBumpRelayConnection,
                        Context.BIND_AUTO_CREATE
                );
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bump_game);

        ActionBar bar = getSupportActionBar();

        bar.setDisplayHomeAsUpEnabled(true);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_green));
        bar.setDisplayUseLogoEnabled(true);
        bar.setLogo(R.drawable.linkatinc_logo);
        bar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = getLayoutInflater();
        View gameHeader = inflater.inflate(R.layout.networking_list_header, null);

        mBumpAnimationHolder = (ImageView)gameHeader.findViewById(R.id.bump_animation_holder);
        mBumpAnimation = (AnimationDrawable)mBumpAnimationHolder.getDrawable();
        mBumpSpinner = gameHeader.findViewById(R.id.bump_spinner);
        mBumpProgressMessage = (TextView)gameHeader.findViewById(R.id.bump_progress_message);
        headerBumpsView = (TextView)gameHeader.findViewById(R.id.bumps_count);
        headerScoreView = (TextView)gameHeader.findViewById(R.id.score_view);
        mBumpsViewHighlight = gameHeader.findViewById(R.id.contacts_highlight);
        mScoreViewHighlight = gameHeader.findViewById(R.id.score_highlight);
        gameHeader.findViewById(R.id.my_profile).setOnClickListener(this);
        gameHeader.findViewById(R.id.contacts).setOnClickListener(this);
        gameHeader.findViewById(R.id.bump_help).setOnClickListener(this);

        View titleHeader = inflater.inflate(R.layout.leaderboard_title_header, null);
        mFlashOutAnim = AnimationHelper.getFlashOut(this);
        mLoadingFooter = inflater.inflate(R.layout.loading_footer, null);
        View bumpFooter = inflater.inflate(R.layout.bump_footer, null);

        // Headers and footers are added before setAdapter, which older ListView versions require;
        // the game header and the loading footer are passed as not selectable.
        mList.addHeaderView(gameHeader, null, false);
        mList.addHeaderView(titleHeader);
        mList.addFooterView(mLoadingFooter, null, false);
        mList.addFooterView(bumpFooter);
        mList.setAdapter(mAdapter = new LeaderboardAdapter());

        /* get vibrator for indicating a detected bump */
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);


        // Built once here; onResume and onTutorialCompleted register it and onPause unregisters
        // it.
        mBumpFilter = new IntentFilter();
        mBumpFilter.addAction("com.bumptech.api.dataReceived");
        mBumpFilter.addAction("com.bumptech.api.notMatched");
        mBumpFilter.addAction("com.bumptech.api.matched");
        mBumpFilter.addAction("com.bumptech.api.connected");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Each resume starts in the connecting state, and setBumpEnabled(true) switches to the
        // ready state once the relay connects.
        mBumpAnimationHolder.setVisibility(View.INVISIBLE);
        mBumpProgressMessage.setText(R.string.connecting);
        mBumpSpinner.setVisibility(View.VISIBLE);

        // The leaderboard loads only while mMyUser is still null; after that a resume goes
        // straight to startBumpIfNeeded.
        if(mDatastore.getHasFinishedTutorial() && !mForceShowTutorial)
        {
            registerReceiver(mBumpReceiver, mBumpFilter, BumpRelayService.BUMP_PERMISSION, null);
            if (mMyUser == null)
            {
                mLeaderboardTask = new GetLeaderboardTask(this, mDatastore.getUser().objectID);
                mLeaderboardTask.execute();
            } else {
                startBumpIfNeeded();
            }
        }
        else if(mTutorialFrame.getVisibility() != View.VISIBLE)
        {
            mTutorialFrame.setVisibility(View.VISIBLE);
            BumpTutorialFragment fragment = new BumpTutorialFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_frame, fragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first pops tutorial steps; when none are left, a replayed tutorial is closed like a
        // completed one, while on a first run back leaves the screen.
        if (!getSupportFragmentManager().popBackStackImmediate())
        {
            if (mDatastore.getHasFinishedTutorial() && mTutorialFrame.getVisibility() == View.VISIBLE)
            {
                onTutorialCompleted();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    /**
     * The connected flag is set before the trigger because setBumpTriggerEnabled(true) does
     * nothing while the flag is false; disabling only stops the sensor and leaves the header as it
     * is.
     */
    private void setBumpEnabled(boolean isBumpEnabled)
    {
        setIsBumpConnected(isBumpEnabled);
        setBumpTriggerEnabled(isBumpEnabled);
        if (isBumpEnabled)
        {
            mBumpAnimationHolder.setVisibility(View.VISIBLE);
            mBumpAnimation.start();
            mBumpProgressMessage.setText(R.string.ready_to_bump);
            mBumpSpinner.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            mBumpSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes the same start path as onResume, then fades the frame and pops every tutorial state
     * back to and including its beginning.
     */
    public void onTutorialCompleted()
    {
        mDatastore.setHasFinishedTutorial(true);
        mForceShowTutorial = false;

        registerReceiver(mBumpReceiver, mBumpFilter, BumpRelayService.BUMP_PERMISSION, null);
        if(mMyUser == null)
        {
            mLeaderboardTask = new GetLeaderboardTask(this, mDatastore.getUser().objectID);
            mLeaderboardTask.execute();
        }
        else
        {
            startBumpIfNeeded();
        }

        AnimationHelper.fadeOut(mTutorialFrame, this);
        getSupportFragmentManager().popBackStack(BumpTutorialFragment.STATE_BEGINNING, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * A yes from the partner commits at once if this side already said yes, otherwise it is stored
     * for sendConfirmation to find; a no closes both dialogs, turns the trigger back on and clears
     * the answers.
     */
    private void onConfirmationReceived(long channelId, boolean confirmed)
    {
        synchronized(mConfirmationLock)
        {
            if(mCurrentChannel == channelId)
            {
                if(confirmed)
                {
                    if(mConfirmedByMe != null && mConfirmedByMe)
                    {
                        commitBump();
                    }
                    else
                    {
                        mConfirmedByOther = confirmed;
                    }
                }
                else
                {
                    if(mConfirmDialog != null && mConfirmDialog.isShowing())
                    {
                        mConfirmDialog.dismiss();
                    }
                    if(mProgressDialog != null && mProgressDialog.isShowing())
                    {
                        mProgressDialog.dismiss();
                    }
    
                    setBumpTriggerEnabled(true);
                    Toast.makeText(
                            NetworkingActivity.this,
                            "Bump canceled by other party.",
                            Toast.LENGTH_SHORT
                    ).show();
                    clearConfirmationData();
                }
            }
        }
    }

    /**
     * The answer goes to the relay first, and a RemoteException is ignored so local state still
     * moves on; a yes either commits, when the partner already agreed, or waits behind a
     * connecting dialog whose cancel sends a no.
     */
    private void sendConfirmation(boolean isConfirmed)
    {
        synchronized(mConfirmationLock)
        {
            try
            {
                mBumpRelayService.confirmConnection(isConfirmed);
            }
            catch(RemoteException e)
            {
                //no-op
            }
            
            if(isConfirmed)
            {
                if(mConfirmedByOther != null && mConfirmedByOther)
                {
                    commitBump();
                }
                else
                {
                    mConfirmedByMe = isConfirmed;
                    mProgressDialog = new ProgressDialog(NetworkingActivity.this, R.string.connecting, null);
                    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            sendConfirmation(false);
                            setBumpTriggerEnabled(true);
                        }
                    });
                    mProgressDialog.show();
                }
            }
            else
            {
                clearConfirmationData();
            }
        }
    }

    /**
     * The dialog switches to the saving message and loses its cancel listener so the save can't be
     * stopped; execute takes the two users at call time, so clearing mUserToSave right after does
     * not affect the task.
     */
    private void commitBump()
    {
        synchronized(mConfirmationLock)
        {
            if(mProgressDialog != null && mProgressDialog.isShowing())
            {
                mProgressDialog.setMessage(R.string.saving);
                mProgressDialog.setOnCancelListener(null);
            }
            else
            {
                mProgressDialog = new ProgressDialog(NetworkingActivity.this, R.string.saving, null);
                mProgressDialog.show();
            }
            new CommitBumpTask(NetworkingActivity.this).execute(mDatastore.getUser(), mUserToSave);
            clearConfirmationData();
        }
    }

    private void clearConfirmationData()
    {
        synchronized(mConfirmationLock)
        {
            mConfirmedByMe = null;
            mConfirmedByOther = null;
            mUserToSave = null;
        }
    }

    /**
     * Disabling always goes through, but enabling only happens while connected; disabling also
     * wipes the baseline so no speed is computed across the gap.
     */
    private void setBumpTriggerEnabled(boolean enabled)
    {
        if (!enabled || getIsBumpConnected())
        {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (enabled)
            {
                sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
            }
            else
            {
                sensorManager.unregisterListener(this, accel);
                mAccelX = null;
                mAccelY = null;
                mAccelZ = null;
                mAccelTimestamp = null;
                mLastBumpTimestamp = null;
            }
        }
    }

    /**
     * The speed is the length of the change between two consecutive readings divided by the
     * elapsed seconds; a change of (6, 8, 0) gives 10, and over 10,000,000 ns (0.01 s) that is
     * 1000, above the threshold of 500.
     */
    public void onSensorChanged(SensorEvent event)
    {
        if (mLastBumpTimestamp == null)
        {
            mLastBumpTimestamp = event.timestamp;
        }
        
        boolean shouldBump = false;

        if (mAccelX != null && mAccelY != null && mAccelZ != null && mAccelTimestamp != null)
        {
            final float dAccelX = event.values[0] - mAccelX;
            final float dAccelY = event.values[1] - mAccelY;
            final float dAccelZ = event.values[2] - mAccelZ;
            final long dTime = event.timestamp - mAccelTimestamp;
            double g_frame = Math.sqrt(dAccelX * dAccelX + dAccelY * dAccelY);
            double g_phone = Math.sqrt(g_frame * g_frame + dAccelZ * dAccelZ);

            final double speed = g_phone / (dTime / 1000000000d);

            if (speed > BUMP_THRESHOLD)
            {
                // A bump is accepted only if at least one second has passed since the last one and
                // no progress dialog is showing.
                if ((mLastBumpTimestamp == null || (event.timestamp - mLastBumpTimestamp) >= BUMP_INTERVAL_NANOS) &&
                        (mProgressDialog == null || !mProgressDialog.isShowing())
                        )
                {
                    shouldBump = true;
                    Log.d("Bump Test", "BUMP!!");

                    // Dismissing the dialog clears the field, which lets the next bump through.
                    mProgressDialog = new ProgressDialog(
                            NetworkingActivity.this,
                            R.string.searching,
                            new DialogInterface.OnDismissListener()
                            {
                                public void onDismiss(DialogInterface dialog)
                                {
                                    mProgressDialog = null;
                                }
                            }
                    );
                    mProgressDialog.show();

                    if (mVibrator != null)
                    {
                        mVibrator.vibrate(200);
                    }
                }

                // The relay is called only while connected; on success the connect timer is
                // replaced by the five-second bump timeout, which the matched or notMatched
                // broadcast cancels.
                if (shouldBump && getIsBumpConnected())
                {
                    try
                    {
                        mBumpRelayService.bump();
                        mReconnectHandler.removeMessages(MSG_RECONNECT);
                        mReconnectHandler.sendEmptyMessageDelayed(MSG_RECONNECT, BUMP_TIMEOUT_MILLIS);
                    }
                    catch(RemoteException e)
                    {
                        //no-op
                    }
                }
                // Only an accepted bump moves the timestamp, so readings over the threshold during
                // the one-second wait don't extend it.
                if (shouldBump)
                {
                    mLastBumpTimestamp = event.timestamp;
                }
            }
        }

        // The baseline is updated on every event, so each difference is taken between neighbouring
        // readings.
        mAccelX = event.values[0];
        mAccelY = event.values[1];
        mAccelZ = event.values[2];
        mAccelTimestamp = event.timestamp;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // no-op
    }

    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.my_profile:
                Intent myProfileIntent = new Intent(NetworkingActivity.this,
                        MyProfileActivity.class);
                startActivityAnimated(myProfileIntent);
                break;
            case R.id.bump_help:
                showHelp();
                break;
            case R.id.contacts:
                Intent contactIntent = new Intent(NetworkingActivity.this,
                        ContactsActivity.class);
                startActivityAnimated(contactIntent);
                break;
        }
    }

    /**
     * Opens the help page in WebViewActivity with REQUEST_VIEW_TUTORIAL, so an OK result comes
     * back through onActivityResult.
     */
    public void showHelp()
    {
        Intent helpIntent = new Intent(this, WebViewActivity.class);
        helpIntent.putExtra("WebViewActivity_ActionBarDrawableResIdKey", R.drawable.ab_bg_blue);
        helpIntent.putExtra("WebViewActivity_UrlKey", "http://help.example/game-help/");
        helpIntent.putExtra("WebViewActivity_MenuResId", 0);
        helpIntent.putExtra("WebViewActivity_ActionBarTitleResId", R.string.help);
        startActivityForResult(helpIntent, REQUEST_VIEW_TUTORIAL);
        overridePendingTransition(R.anim.slide_in, R.anim.zoom_out);
    }

    /**
     * The timer is removed first so the handler cannot rebind after pause; unbinding and
     * unregistering throw IllegalArgumentException when nothing was bound or registered, as when
     * the tutorial was showing, and that is ignored.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        mReconnectHandler.removeMessages(MSG_RECONNECT);
        setBumpEnabled(false);

        if (mLeaderboardTask != null)
        {
            mLeaderboardTask.cancel(true);
        }
        try
        {
            unbindService(mBumpRelayConnection);
        }
        catch(IllegalArgumentException e)
        {
            //no-op
        }
        try
        {
            unregisterReceiver(mBumpReceiver);
        }
        catch(IllegalArgumentException e)
        {
            //no-op
        }
    }

    /**
     * onActivityResult runs before onResume, so the flag set here makes that resume show the
     * tutorial again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(MainApp.TAG, "onActivityResult");
        
        if(requestCode == REQUEST_VIEW_TUTORIAL && resultCode == Activity.RESULT_OK)
        {
            mList.setSelection(0);
            mForceShowTutorial = true;
        }
    }

    /**
     * Holds the activity weakly so the query does not keep a closed screen alive, and takes the
     * Datastore directly for use off the main thread.
     */
    private static class GetLeaderboardTask extends AsyncTask<Void, Void, List<User>>
    {
        private User me = null;
        private final WeakReference<NetworkingActivity> mActivityRef;
        private Datastore mDatastore;
        private final String mMyId;

        public GetLeaderboardTask(NetworkingActivity activity, String myId)
        {
            mActivityRef = new WeakReference<NetworkingActivity>(activity);
            mDatastore = activity.mDatastore;
            mMyId = myId;
        }

        @Override
        protected List<User> doInBackground(Void... params)
        {
            // Fetches the ten Person records with the most points, highest first.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Person");
            query.addDescendingOrder("points");
            query.setLimit(10);

            try
            {
                List<ParseObject> users = query.find();
                List<User> userList = new ArrayList<User>();
                ParseObject meParseUser = null;
                for (ParseObject parseUser : users)
                {
                    User user = new User();
                    user.objectID = parseUser.getObjectId();
                    user.job = parseUser.getString("job");
                    user.name = parseUser.getString("name");
                    user.worth = parseUser.getInt("worth");
                    user.points = parseUser.getInt("points");
                    user.picture = parseUser.getString("picture");
                    userList.add(user);
                    // If the user is among the ten, that list entry becomes me and also receives
                    // gameEnabled.
                    if (user.objectID.equals(mMyId))
                    {
                        me = user;
                        me.gameEnabled = parseUser.getInt("gameEnabled");
                        meParseUser = parseUser;
                    }
                }
                // Outside the top ten, the user's record is fetched by id, and only points, worth
                // and gameEnabled are copied into me.
                if (me == null)
                {
                    ParseObject parseUser = ParseQuery.getQuery("Person").get(mMyId);
                    me = new User();
                    me.points = parseUser.getInt("points");
                    me.worth = parseUser.getInt("worth");
                    me.gameEnabled = parseUser.getInt("gameEnabled");
                    meParseUser = parseUser;
                }

                // Connections are copied into the Datastore on every successful load, whether or
                // not the user was in the top ten.
                updateConnections(meParseUser);

                return userList;
            }
            catch (ParseException e)
            {
                // no-op
                return new ArrayList<User>();
            }
        }

        @Override
        protected void onPostExecute(List<User> users)
        {
            super.onPostExecute(users);
            NetworkingActivity activity = mActivityRef.get();
            // me stays null when the query failed; the game keeps loading until it is opened again
            if (activity != null && !activity.isFinishing() && me != null)
            {
                activity.onLeaderboardResult(users, me);
            }
        }

        /**
         * Each entry of "connections" is an array whose first element is the other person's id;
         * entries that fail to parse are skipped, and the TreeSet drops duplicates.
         */
        private void updateConnections(ParseObject src)
        {
            JSONArray connections = src.getJSONArray("connections");
            TreeSet<String> localConnections = new TreeSet<String>();
            for (int index = 0, length = connections.length();
                 index < length; index++)
            {
                try
                {
                    JSONArray ids = connections.getJSONArray(index);
                    String id = ids.getString(0);
                    localConnections.add(id);
                }
                catch (JSONException e)
                {
                    // no-op
                }
            }

            mDatastore.setConnections(localConnections);
        }
    }

    /**
     * The list is filled only when the game state is anything other than not started; the loading
     * footer is removed and the header shows points and worth before bumping starts.
     */
    private void onLeaderboardResult(List<User> users, User user)
    {
        if( user.gameEnabled != User.GAME_NOT_STARTED )
        {
            mAdapter.setData(users);
        }
        mMyUser = user;
        mList.removeFooterView(mLoadingFooter);
        headerScoreView.setText(Integer.toString(user.points));
        headerBumpsView.setText(Integer.toString(user.worth));
        startBumpIfNeeded();
    }

    /**
     * Each header value flashes in and is raised when its flash ends, by 1 for bumps and 100 for
     * score; the values are parsed from the shown text, so it must still hold the integers set by
     * onLeaderboardResult.
     */
    private void incrementScores()
    {
        Animation bumpFlash = AnimationHelper.getFlashIn(this);
        bumpFlash.setAnimationListener(new SimpleAnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                int currentBumps = 
                        Integer.parseInt(headerBumpsView.getText().toString());
                headerBumpsView.setText(Integer.toString(currentBumps + 1));
                mBumpsViewHighlight.startAnimation(mFlashOutAnim);
            }
        });
        Animation scoreFlash = AnimationHelper.getFlashIn(this);
        scoreFlash.setAnimationListener(new SimpleAnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                int score = Integer.parseInt(headerScoreView.getText()
                        .toString());
                headerScoreView.setText(Integer.toString(score + 100));
                mScoreViewHighlight.startAnimation(mFlashOutAnim);
            }
        });

        mBumpsViewHighlight.startAnimation(bumpFlash);
        mScoreViewHighlight.startAnimation(scoreFlash);
    }

    /**
     * Synchronized so the flag is read and written under the activity's monitor.
     */
    private synchronized boolean getIsBumpConnected()
    {
        return mIsBumpConnected;
    }
    
    private synchronized void setIsBumpConnected(boolean isBumpConnected)
    {
        mIsBumpConnected = isBumpConnected;
    }

    /**
     * A started game binds the service and sets the connect timeout; a game not yet started shows
     * the waiting text and dialog, and every other state shows game over.
     */
    private void startBumpIfNeeded()
    {
        if (mMyUser != null)
        {
            if (mMyUser.gameEnabled == User.GAME_STARTED)
            {
                bindService(
                        new Intent(NetworkingActivity.this, BumpRelayService.class),
                        mBumpRelayConnection,
                        Context.BIND_AUTO_CREATE);
                mReconnectHandler.removeMessages(MSG_RECONNECT);
                mReconnectHandler.sendEmptyMessageDelayed(MSG_RECONNECT, CONNECT_TIMEOUT_MILLIS);
            }
            else if(mMyUser.gameEnabled == User.GAME_NOT_STARTED)
            {
                mBumpSpinner.setVisibility(View.GONE);
                mBumpProgressMessage.setText(R.string.waiting_for_game);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.coming_soon_title)
                        .setMessage(R.string.coming_soon_message)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
            }
            else
            {
                mBumpSpinner.setVisibility(View.GONE);
                mBumpProgressMessage.setText(R.string.game_over);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.game_over_title)
                        .setMessage(R.string.game_over_message)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
            }
        }
    }

    /**
     * The first parameter is the user on this device and the second the partner; the result is the
     * partner, or null when the server call failed.
     */
    private static class CommitBumpTask extends AsyncTask<User, Void, User>
    {
        private WeakReference<NetworkingActivity> mActivityRef;
        private Datastore mDatastore;

        public CommitBumpTask(NetworkingActivity activity)
        {
            mActivityRef = new WeakReference<NetworkingActivity>(activity);
            mDatastore = activity.mDatastore;
        }

        @Override
        protected User doInBackground(User... params)
        {
            String myId = params[0].objectID;
            String otherId = params[1].objectID;

            User fullUserTwo = null;

            // Only the device with the greater id records the bump on the server
            if (myId.compareTo(otherId) < 0)
            {
                mDatastore.addConnection(otherId);
                fullUserTwo = params[1];
            }
            else
            {
                HashMap<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("objectIDOne", myId);
                parameters.put("objectIDTwo", otherId);

                try
                {
                    ParseCloud.callFunction("bump", parameters);
                    mDatastore.addConnection(otherId);
                    fullUserTwo = params[1];
                }
                catch (ParseException e)
                {
                    // no-op, assume connection doesn't exist
                }
            }

            return fullUserTwo;
        }

        @Override
        protected void onPostExecute(User result)
        {
            NetworkingActivity activity = mActivityRef.get();
            if (activity != null && !activity.isFinishing())
            {
                activity.onCommitBumpResult(result);
            }
        }
    }

    /**
     * Adds the bumped person to the device contacts once the photo has loaded, or without a photo
     * if loading fails; a cancelled load adds nothing.
     */
    private static class ContactPhotoHandler implements ImageLoadingListener
    {
        private ContentResolver mContentResolver;
        private User mContact;

        ContactPhotoHandler(Context ctx, User contact)
        {
            mContentResolver = ctx.getContentResolver();
            mContact = contact;
        }

        @Override
        public void onLoadingStarted(String s, View view)
        {
            // no-op
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason)
        {
            ContactUtils.InsertContact(mContentResolver, mContact);
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap)
        {
            mContact.pictureBitmap = bitmap;
            ContactUtils.InsertContact(mContentResolver, mContact);
        }

        @Override
        public void onLoadingCancelled(String s, View view)
        {
            // no-op
        }
    }

    /**
     * The dialog is closed and the trigger turned on in either case; on success the contact is
     * added with its photo when a picture link exists.
     */
    private void onCommitBumpResult(User bumpedUser)
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        setBumpTriggerEnabled(true);
        if (bumpedUser != null)
        {
            incrementScores();
            if(bumpedUser.picture != null && bumpedUser.picture.length() > 0)
            {
                ImageLoader.getInstance().loadImage(bumpedUser.picture,
                        new ContactPhotoHandler(this, bumpedUser));
            }
            else
            {
                ContactUtils.InsertContact(getContentResolver(), bumpedUser);
            }

            // The header is read before incrementScores' flashes end, so it still shows the old
            // values; 4 bumps and 300 points become 5 and 400 in the list row, matching what the
            // header will show.
            int numBumps = Integer.parseInt(headerBumpsView.getText().toString());
            int score = Integer.parseInt(headerScoreView.getText().toString());

            numBumps++;
            score += 100;

            mAdapter.updateMe(numBumps, score);
        }
    }

    /**
     * An inner class, so its field initialisers read the activity's mDatastore and resources when
     * it is created in onCreate, which needs the stored user to exist then.
     */
    private class LeaderboardAdapter extends BaseAdapter
    {

        private List<User> mData;
        private LayoutInflater mInflater = getLayoutInflater();
        private ImageLoader mImageLoader = ImageLoader.getInstance();
        private DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(250))
                .showImageForEmptyUri(R.drawable.avatar)
                .showStubImage(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        /**
         * Id of the user on this device, used to style that row and to find it in updateMe.
         */
        private final String mMyProfileId = mDatastore.getUser().objectID;
        private final int GREEN = getResources().getColor(R.color.green);
        private final int BLACK = getResources().getColor(R.color.black);

        public LeaderboardAdapter()
        {
        }

        public void setData(List<User> data)
        {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // The list stays empty until setData is called from onLeaderboardResult.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public User getItem(int position)
        {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // repurpose the convertView if it is available
            // if not, inflate a new one
            LeaderboardViewHolder viewHolder;

            // Recycled rows reuse the view holder in their tag instead of looking the child views
            // up again.
            if (convertView == null)
            {
                convertView = mInflater
                        .inflate(R.layout.leaderboard_list_item, parent, false);
                viewHolder = new LeaderboardViewHolder();
                viewHolder.profilePic = (ImageView)convertView.findViewById(R.id.profile_pic);
                viewHolder.nameView = (TextView)convertView.findViewById(R.id.profile_name);
                viewHolder.jobView = (TextView)convertView.findViewById(R.id.profile_job);
                viewHolder.connectedIcon = convertView.findViewById(R.id.profile_connected);
                viewHolder.bumpsView = (TextView)convertView.findViewById(R.id.profile_bumps);
                viewHolder.scoreView = (TextView)convertView.findViewById(R.id.profile_score);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (LeaderboardViewHolder)convertView.getTag();
            }

            final User user = getItem(position);

            mImageLoader.displayImage(user.picture, viewHolder.profilePic, mDisplayOptions);
            viewHolder.nameView.setText(user.name);
            viewHolder.jobView.setText(user.job);
            // The connected mark comes from the Datastore when a row is bound, so it shows new
            // connections once notifyDataSetChanged rebinds the rows.
            if (mDatastore.hasConnection(user.objectID))
            {
                viewHolder.connectedIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.connectedIcon.setVisibility(View.INVISIBLE);
            }
            viewHolder.bumpsView.setText(Integer.toString(user.worth));
            viewHolder.scoreView.setText(Integer.toString(user.points));

            // Styles are set in both branches because a recycled row may have been the user's own
            // row before.
            if (mMyProfileId.equals(user.objectID))
            {
                viewHolder.scoreView.setBackgroundResource(R.drawable.leaderboard_bg_my_score);
                viewHolder.nameView.setTextColor(GREEN);
                viewHolder.jobView.setTextColor(GREEN);
            }
            else
            {
                viewHolder.scoreView.setBackgroundResource(R.drawable.leaderboard_bg_score);
                viewHolder.nameView.setTextColor(BLACK);
                viewHolder.jobView.setTextColor(BLACK);
            }

            return convertView;
        }
        
        /**
         * Sets the new values on the user's own row and sorts by User's natural order only if that
         * row is in the list; the notify is always sent so every row is bound again.
         */
        public void updateMe(int bumps, int score)
        {
            boolean updatedMe = false;
            for(User user : mData)
            {
                if(mMyProfileId.equals(user.objectID))
                {
                    user.worth = bumps;
                    user.points = score;
                    updatedMe = true;
                    break;
                }
            }
            if(updatedMe)
            {
                Collections.sort(mData);
            }
            
            notifyDataSetChanged();
        }
    }

    /**
     * Caches one row's child views in its tag.
     */
    private static class LeaderboardViewHolder
    {
        ImageView profilePic;
        TextView nameView;
        TextView jobView;
        View connectedIcon;
        TextView bumpsView;
        TextView scoreView;
    }

}
