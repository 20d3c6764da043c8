/*
 * Declares JNI methods whose bodies live in the evribex-native-lib library, which the static
 * initializer loads when the class is first initialised. The methods cover setup and project
 * registration, starting and stopping the module, submitting and playing patterns, querying
 * playback or registration, and stopping playback. Each call passes straight to native code with
 * no checks or state on the Java side, and calling one while the library is not loaded throws
 * UnsatisfiedLinkError.
 */
package com.evribex.core;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

public class CoreWrapper {
    public static final String TAG = LogUtils.makeLogTag(CoreWrapper.class);

    static {
        Log.v(TAG, "evribex-native-lib loading. ");
        try {
            // Tying the load to class initialisation means it happens once for all instances; a
            // failure caught here is only logged.
            System.loadLibrary("evribex-native-lib");
            Log.w(TAG, "evribex-native-lib loaded. ");
        } catch (Exception e) {
            Log.e(TAG, "evribex-native-lib failed to load. ", e);
        }
    }

    public native void initialize(String appId, String apiKey, String hapticMappingJson);
    public native boolean checkHaptics();
    public native void registerProject(String projectId, String projectName, int eventId, String projectJson);
    public native void registerProjectReflected(String projectId, String projectName, int eventId, String projectJson);

    public native void startModule(String sdkRootPath);
    public native void stopModule();

    /**
     * The arrays are passed to native code as given. No length check happens on this side.
     */
    public native void submitDotArray(String projectId, String key, int requestId, String position, int[] values, int durationMillis);
    public native void submitPathArray(String projectId, String key, int requestId, String position, float[] x, float[] y, int[] intensities, int durationMillis);
    public native void submitRegisteredWithTime(String projectId, String key, int eventId, int startTimeMillis);
    public native void submitRegisteredWithOption(String projectId, String key, int eventId, String requestId, int endNumber,
                                                  float intensityRatio, float durationRatio, float offsetAngle, float offsetY);

    public native boolean isAnythingPlaying();
    public native boolean isPlaying(String projectId, String key, int eventId);
    public native boolean isPlayingByRequestId(String projectId, int requestId);
    /**
     * eventId is a String here but an int in isPlaying and isRegistered, so the two kinds of
     * lookup take different arguments.
     */
    public native boolean isPlayingByEventId(String projectId, String eventId);
    public native boolean isRegistered(String projectId, String key, int eventId);

    public native void turnOffAll();
    /**
     * turnOff is overloaded, so the native library must export the signature-qualified JNI names
     * for both variants rather than the short form.
     */
    public native void turnOff(String projectId, int requestId);
    public native void turnOff(String projectId, String key, int eventId);
    public native void stopByEventId(String projectId, String eventId);

    public native String[] getEventList(String projectId);

    public native byte[] getPositionStatus(String position);
    public native int playWithRequestId(String projectId, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY);
    public native int play(String projectId, String eventId, float intensity, float duration, float offsetAngleX, float offsetY);


}
