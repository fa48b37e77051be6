/*
 * Relays Bump API events for the app. On creation it binds to the Bump API service inside this
 * package and listens for match and channel-confirmed broadcasts. Once bound, it configures the
 * API on a worker thread with the key and the stored user's name. A match is confirmed at once. A
 * confirmed channel's ID is kept in mChannelId, and the stored user is sent over that channel as
 * Gson JSON. Bound clients get mBinder, whose calls either simulate a bump or send a confirmed
 * flag on that channel, each on a new thread so the caller doesn't wait on the remote call.
 */
package com.cyrelio.conference.android.bump;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bump.api.IBumpAPI;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.cyrelio.conference.android.Datastore;
import com.cyrelio.conference.android.IBumpRelayService;

import roboguice.service.RoboService;

public class BumpRelayService extends RoboService {
	public static final String TAG = "Bump Relay Service";
	
	private static final String BUMP_API_KEY = "YOUR_BUMP_API_KEY";
	
	/**
	 * Signature permission that a bump broadcast's sender must hold: this app and the Bump service
	 * it runs.
	 */
	public static final String BUMP_PERMISSION = "com.cyrelio.conference.android.permission.BUMP";
	
	@Inject private Datastore mDatastore;
	private Gson mGson = new Gson();
	
	/**
	 * Null until onServiceConnected assigns it; the binder, bump() and the receiver all call
	 * through it.
	 */
	private IBumpAPI mBumpApi;
	
	/**
	 * Zero until a channelConfirmed broadcast sets it; confirmConnection sends to whichever
	 * channel was confirmed last.
	 */
	private long mChannelId;
	
	
	@Override
    public void onCreate() {
		super.onCreate();
		
        Log.d(TAG,"Service created");
        
        // BIND_AUTO_CREATE starts the Bump API service if needed, and setPackage limits the match
        // to a service declared in this app's own package.
        bindService(	new Intent(IBumpAPI.class.getName()).setPackage(getPackageName()), 
        				mBumpServiceConnection, Context.BIND_AUTO_CREATE
        			);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bumptech.api.channelConfirmed");
        filter.addAction("com.bumptech.api.matched");
        
        // Passing BUMP_PERMISSION means only broadcasters holding that permission reach the
        // receiver.
        registerReceiver(mBumpServiceReceiver, filter, BUMP_PERMISSION, null);
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Log.d(TAG,"Service destroyed");
		
		// The receiver and the binding are released before the process is ended below, mirroring
		// the order in which onCreate set them up.
		unregisterReceiver(mBumpServiceReceiver);
		unbindService(mBumpServiceConnection);
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Simulates a bump on a new thread; a RemoteException is only logged.
	 */
	public void bump()
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				try {
					mBumpApi.simulateBump();
				} catch (RemoteException e) {
					Log.d(TAG,"Error sending bump: ",e);
				}
			}
		}).start();
	}
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        return Service.START_NOT_STICKY; // If service is killed, don't restart
    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Binder handed to clients in onBind; it exposes the relay's two operations across processes.
	 */
	private IBumpRelayService.Stub mBinder = new IBumpRelayService.Stub() {
		
		@Override
		public void confirmConnection( final boolean isConfirmed ) throws RemoteException {
			new Thread(new Runnable() {
				
				@Override
				public void run() 
				{
					try {
						JsonObject myJson = new JsonObject();
						myJson.addProperty("confirmed", isConfirmed);
						// For isConfirmed true the payload is the bytes of {"confirmed":true},
						// encoded in the platform default charset.
						mBumpApi.send(mChannelId, myJson.toString().getBytes());
					} catch (RemoteException e) {
						Log.e(TAG,"Error confirming bump: ",e);
					}
				}
			}).start();
		}
		
		@Override
		public void bump() throws RemoteException 
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() 
				{
					try {
						mBumpApi.simulateBump();
					} catch (RemoteException e) {
						Log.e(TAG,"Error sending bump: ",e);
					}
				}
			}).start();
		}
	};
	
	
	private ServiceConnection mBumpServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			mBumpApi = IBumpAPI.Stub.asInterface(service);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The configure call names this device with the name of the user held in
						// the Datastore.
						mBumpApi.configure(	BUMP_API_KEY,
											mDatastore.getUser().name);
					} catch (RemoteException e) {
						Log.e("Bump Test","Error configuring Bump: ",e);
					}
				}
			}).start();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {}
	};
	
	
	private BroadcastReceiver mBumpServiceReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			try {
				if( action.equals("com.bumptech.api.matched") )
				{
					// A missing extra yields channel 0.
					long channelID = intent.getLongExtra("proposedChannelID", 0);
					
					String userID = mBumpApi.userIDForChannelID(channelID);
					Log.i(TAG,"Matched with: " + userID);
					
					// Every match is accepted without asking the user.
					mBumpApi.confirm(channelID,true);
					Log.i(TAG,"Confirm sent");
				}
				else if( action.equals("com.bumptech.api.channelConfirmed") )
				{
					mChannelId = intent.getLongExtra("channelID", 0);
					Log.i(TAG,"Channel confirmed with " + mBumpApi.userIDForChannelID(mChannelId));
					
					// The whole User object is serialized, so every field Gson includes goes to
					// the peer.
					String myJson = mGson.toJson(mDatastore.getUser());
					 
					mBumpApi.send(mChannelId, myJson.getBytes());
				}
			} catch (RemoteException e) {
				Log.e(TAG,"Error relaying bump: ",e);
			}
		}
	};
}
