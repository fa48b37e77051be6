/*
 * Stand-in for the Bump API service (a pairing service for two phones that bump; its SDK is no
 * longer served). It has no network: a bump matches at once on a new channel, what this phone sends
 * is kept for the other phone (getSent), and the other phone's data arrives as the broadcast
 * "com.bumptech.api.dataReceived" with the extras "channelID" and "data", which a test sends.
 */
package com.bump.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class BumpAPIService extends Service {

    private final AtomicLong mLastChannel = new AtomicLong();
    private final Map<Long, List<byte[]>> mSent = new HashMap<Long, List<byte[]>>();

    /** What this phone has sent on the channel, in order. */
    public List<byte[]> getSent(long channelID) {
        synchronized (mSent) {
            List<byte[]> sent = mSent.get(channelID);
            return sent == null ? new ArrayList<byte[]>() : new ArrayList<byte[]>(sent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBumpAPI.Stub mBinder = new IBumpAPI.Stub() {

        @Override
        public void configure(String apiKey, String userName) {
            sendBroadcast(new Intent("com.bumptech.api.connected"));
        }

        @Override
        public void simulateBump() {
            sendBroadcast(new Intent("com.bumptech.api.matched")
                    .putExtra("proposedChannelID", mLastChannel.incrementAndGet()));
        }

        @Override
        public String userIDForChannelID(long channelID) {
            // The other phone's user is not known without the Bump network.
            return null;
        }

        @Override
        public void confirm(long channelID, boolean confirmed) {
            if (confirmed) {
                sendBroadcast(new Intent("com.bumptech.api.channelConfirmed")
                        .putExtra("channelID", channelID));
            }
        }

        @Override
        public void send(long channelID, byte[] data) {
            synchronized (mSent) {
                List<byte[]> sent = mSent.get(channelID);
                if (sent == null) {
                    sent = new ArrayList<byte[]>();
                    mSent.put(channelID, sent);
                }
                sent.add(data);
            }
        }
    };
}
