// Stand-in for play-services-gcm's GcmReceiver (not the real library): hands a received message to
// the app's service that handles com.google.android.c2dm.intent.RECEIVE.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String pkg = context.getPackageName();
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(ACTION_RECEIVE).setPackage(pkg), 0);
        if (services == null || services.isEmpty()) {
            return;
        }
        Intent service = new Intent(ACTION_RECEIVE).setClassName(pkg, services.get(0).serviceInfo.name);
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        // Starts the service without a wake lock, whereas the real GcmReceiver, a
        // WakefulBroadcastReceiver, holds one while the service starts.
        context.startService(service);
    }
}
