package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the support library's LocalBroadcastManager: delivers a sent broadcast, on the main
 * thread, to the receivers registered in this process for its action.
 */
public class LocalBroadcastManager {

    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> mReceivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mReceivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        mReceivers.remove(receiver);
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : mReceivers.entrySet()) {
            // Only the action is matched here, unlike the support library, which matches the
            // intent's type, data and categories against the filter as well.
            if (entry.getValue().hasAction(intent.getAction())) {
                targets.add(entry.getKey());
            }
        }
        for (final BroadcastReceiver receiver : targets) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onReceive(mAppContext, intent);
                }
            });
        }
        return !targets.isEmpty();
    }
}
