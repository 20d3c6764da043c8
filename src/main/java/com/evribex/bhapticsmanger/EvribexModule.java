package com.evribex.bhapticsmanger;

import android.content.Context;

import com.evribex.bhapticsmanger.utils.AppUtils;
import com.evribex.ble.BluetoothLeModule;
import com.evribex.ble.PairedDeviceManagerImpl;

/**
 * The stand-alone objects: Bluetooth LE devices, the haptic player over the core, and the LAN
 * streamer. They are built once for a context; a new context (a new activity) builds them anew.
 */
public class EvribexModule {
    private static Context context;
    private static EvribexManager evribexManager;
    private static HapticPlayer hapticPlayer;
    private static HapticStreamer hapticStreamer;

    public static synchronized void initialize(Context context) {
        if (context == EvribexModule.context) {
            return;
        }
        EvribexModule.context = context;
        hapticPlayer = new HapticPlayerImpl(context);
        hapticStreamer = new DefaultHapticStreamer(context);
        evribexManager = new EvribexManagerImpl(context,
                new BluetoothLeModule(context, AppUtils.getAppId(context)),
                new PairedDeviceManagerImpl(context),
                hapticPlayer);
    }

    public static EvribexManager getEvribexManager() {
        return evribexManager;
    }

    public static HapticPlayer getHapticPlayer() {
        return hapticPlayer;
    }

    public static HapticStreamer getHapticStreamer() {
        return hapticStreamer;
    }
}
