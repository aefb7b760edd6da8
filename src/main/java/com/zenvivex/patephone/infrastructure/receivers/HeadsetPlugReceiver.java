package com.zenvivex.patephone.infrastructure.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvivex.patephone.infrastructure.player.PlayerService;

/**
 * A {@link BroadcastReceiver} which listens for wired headsets connection status changes. If a
 * headset has been disconnected, the force pause action of {@link PlayerService} will
 * be triggered.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Registering for this sticky broadcast replays the last plug state: only changes count.
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && !isInitialStickyBroadcast()) {
            if (intent.hasExtra("state")) {
                // State 0 means unplugged. The -1 default cannot occur because hasExtra was
                // checked. Plugging a headset in does nothing.
                boolean disconnectedHeadset = intent.getIntExtra("state", -1) == 0;
                if (disconnectedHeadset) {
                    // don't pass the ACTION_HEADSET_PLUG intent, just run force_pause
                    Intent forceMediaIntent = new Intent(context, PlayerService.class);
                    // An explicit intent to PlayerService with the force-pause action instead of
                    // forwarding the broadcast.
                    forceMediaIntent.setAction("player.force_pause");
                    context.startService(forceMediaIntent);
                }
            }
        }
    }
}
