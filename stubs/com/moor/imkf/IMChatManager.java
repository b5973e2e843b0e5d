// Stand-in for the 7moor customer-service SDK's IMChatManager. The hosted chat service is not
// reached: its answers are plain state here (peers, unread count, whether init fails) that a
// test or example sets; listeners are called back on the main thread, as after a network reply.
package com.moor.imkf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.moor.imkf.model.entity.Peer;

import java.util.ArrayList;
import java.util.List;

public class IMChatManager {
    /** Broadcast sent when the unread count changes. */
    public static final String MSG_RECEIVER_ACTION = "com.m7.imkfsdk.msgreceiver";
    private static final IMChatManager INSTANCE = new IMChatManager();

    private final List<Peer> mPeers = new ArrayList<>();
    private boolean mInitFails;
    private volatile boolean mInited;
    private volatile int mUnReadCount;
    private volatile InitListener mInitListener;
    private volatile Context mContext;

    public static IMChatManager getInstance() {
        return INSTANCE;
    }

    public void setPeers(List<Peer> peers) {
        synchronized (mPeers) {
            mPeers.clear();
            mPeers.addAll(peers);
        }
    }

    public void setInitFails(boolean initFails) {
        mInitFails = initFails;
    }

    /** Sets the unread count and, once initialized, broadcasts MSG_RECEIVER_ACTION. */
    public void setMsgUnReadCount(int count) {
        mUnReadCount = count;
        Context context = mContext;
        if (context != null) {
            context.sendBroadcast(new Intent(MSG_RECEIVER_ACTION));
        }
    }

    public int getMsgUnReadCount() {
        return mUnReadCount;
    }

    public void setOnInitListener(InitListener listener) {
        mInitListener = listener;
    }

    public void init(Context context, String receiverAction, String accessId, String userName, String userId) {
        Log.d("IMChatManager", "init " + accessId + " for " + userName + "/" + userId + ", action " + receiverAction);
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InitListener listener = mInitListener;
                if (mInitFails) {
                    if (listener != null) listener.onInitFailed();
                    return;
                }
                mContext = appContext;
                mInited = true;
                if (listener != null) listener.oninitSuccess();
            }
        });
    }

    /** Answers the peers set by setPeers; fails before a successful init. */
    public void getPeers(final GetPeersListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mInited) {
                    listener.onFailed();
                    return;
                }
                List<Peer> peers;
                synchronized (mPeers) {
                    peers = new ArrayList<>(mPeers);
                }
                listener.onSuccess(peers);
            }
        });
    }

    /** Ends the session: not initialized, no listener, no unread messages. */
    public void quit() {
        mInited = false;
        mInitListener = null;
        mUnReadCount = 0;
        mContext = null;
    }
}
