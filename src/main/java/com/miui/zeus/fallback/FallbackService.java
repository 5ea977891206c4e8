/*
 * IntentService that hands each delivered failure message, with its debug flag, to the
 * FallbackRecorder singleton on the service's worker thread; start queues one such intent.
 */
package com.miui.zeus.fallback;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.AppContext;

public class FallbackService extends IntentService {
    private static final String TAG = "FallbackService";

    private static final String exceptionExtraKey = "exception";
    private static final String debugExtraKey = "debug";

    public FallbackService() {
        super("FallbackService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must precede the first FallbackRecorder.getInstance call, whose constructor reads the
        // application context.
        AppContext.init(this);
        Logger.info(TAG, "onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String exception = intent.getStringExtra(exceptionExtraKey);
        boolean debug = intent.getBooleanExtra(debugExtraKey, false);
        FallbackRecorder.getInstance().setDebug(debug);
        FallbackRecorder.getInstance().recordAndUninstall(exception);
    }

    public static void start(Context context, String exception, boolean debug) {
        // A null context is logged and ignored; an empty exception is still sent and later dropped
        // by the recorder.
        if (context == null) {
            Logger.error(TAG, "start error, context is null");
            return;
        }
        Intent intent = new Intent(context, FallbackService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(exceptionExtraKey, exception);
        intent.putExtra(debugExtraKey, debug);
        context.startService(intent);
    }
}
