package com.evribex.service;

// The evriBex player app's haptic service, as EvribexServiceClient calls it.
interface IEvribexService {
    void hapticEnable();
    void hapticDisable();
    void destroy();

    void initialize(String app, String apiKey, String json);
    void registerHapticEvent(String app, String eventName, String project);
    void registerReflectHapticEvent(String app, String eventName, String project);
    boolean isRegistered(String app, String key);
    List<String> getEventList(String app);

    int play(String app, String eventId);
    int playPos(String app, String eventId, int pos);
    int playWithRequestId(String app, String eventId, int requestId, float intensity, float duration, float offsetX, float offsetY);
    int playPosParam(String app, String eventId, int pos, float intensity, float duration, float offsetX, float offsetY);
    int playMotorsWithRequestId(String app, int requestId, int pos, int duration, in int[] intensities);
    void hapticEventDot(String app, String key, String position, in byte[] values, int duration);
    void hapticEventPath(String app, String key, String position, int count, in float[] x, in float[] y, in int[] intensities, int duration);
    void hapticEventRegistered(String app, String key, String altKey, float intensity, float duration, float offsetX, float offsetY);
    void hapticEventRegisteredByTime(String app, String key, int time);
    byte[] getStatus(String position);

    boolean isPlaying(String app, String key);
    boolean isPlayingByEventId(String app, String eventId);
    boolean isPlayingByRequestId(String app, int requestId);
    boolean isAnythingPlaying();

    boolean stop(String app, int requestId);
    boolean stopAll(String app);
    boolean stopByEventId(String app, String eventId);
    void hapticStopEvent(String app, String key);
    void hapticStopAllEvent();

    List<String> getDeviceList();
    void togglePosition(String address);
    void ping(String address);
    void enableDevice(String address, boolean enable);
    void pair(String address);
    void unpair(String address);
    void toggleScan();
    boolean isScanning();
    void refreshPairing();

    void toggleStreamingEnable();
    boolean isStreamingEnable();
    List<String> getStreamingHosts();
    void searchHosts();
    void connectStreamingHost(String ip);
    void disconnectStreamingHost(String ip);
}
