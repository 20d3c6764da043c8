package com.evribex.bhapticsmanger;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;

import java.util.List;

// Messaging class for Haptic Player
public interface HapticPlayer {

    /**
     * Registers a tact file.
     * @param key The project key to register (e.g: Game_DLC1)
     * @param project Json format of tact file
     */
    void registerProject(String key, String project);

    /**
     * Registers a tact file.
     * @param key The project key to register (e.g: Game_DLC1)
     * @param project Json format of tact file
     */
    void registerProjectReflected(String key, String project);

    /**
     * Plays a requested event in a tact file.
     * @param key The project key to register (e.g: Game_DLC1)
     * @param event Name of event to play
     * @return Request id
     */
    int play(String key, String event);

    /**
     * Plays a requested event in a tact file with configuration
     * @param key The project key to register (e.g: Game_DLC1)
     * @param event Name of event to play
     * @param requestId Request id to play
     * @return Request id
     */
    int play(String key, String event, int requestId);

    /**
     * Plays a requested event in a tact file with configuration
     * @param key The project key to register (e.g: Game_DLC1)
     * @param event Name of event to play
     * @param intensity intensity ratio (0.5 = 50%)
     * @param duration duration ratio (0.5 = 50%)
     * @param offsetX offsetX ratio (0.5 = 50%)
     * @param offsetY offsetY ratio (0.5 = 50%)
     * @return Request id
     */
    int play(String key, String event, float intensity, float duration, float offsetX, float offsetY);

    /**
     * Plays a requested event in a tact file with configuration
     * @param key The project key to register (e.g: Game_DLC1)
     * @param event Name of event to play
     * @param requestId Request id to play
     * @param intensity intensity ratio (0.5 = 50%)
     * @param duration duration ratio (0.5 = 50%)
     * @param offsetX offsetX ratio (0.5 = 50%)
     * @param offsetY offsetY ratio (0.5 = 50%)
     * @return Request id
     */
    int playWithRequestId(String key, String event, int requestId, float intensity, float duration, float offsetX, float offsetY);

    /**
     * Plays a requested motor in a tact file with configuration
     * @param key The project key to register (e.g: Game_DLC1)
     * @param requestId Request id to play
     * @param position position of haptic device
     * @param motorBytes Array of intensity values
     * @return Request id
     */
    int playMotorsWithRequestId(String key, int requestId, int position, int durationMillis, int[] motorBytes);

    /**
     * Plays a requested motor in a tact file with configuration
     * @param key The project key to register temporarily (e.g: Game_DLC1)
     * @param durationMillis duration of submitting
     * @param position position of haptic device
     * @param values array of x, y, intensity triple.
     */
    void submitPath(String key, PositionType position, List<PathPoint> values, int durationMillis);

    /**
     * Plays a requested motor in a tact file with configuration
     * @param key The project key to register temporarily (e.g: Game_DLC1)
     * @param durationMillis duration of submitting
     * @param position position of haptic device
     * @param values array of dot points.
     */
    void submitDot(String key, PositionType position, List<DotPoint> values, int durationMillis);

    /**
     * Plays a requested motor in a tact file with configuration
     * @param key The project key to register temporarily (e.g: Game_DLC1)
     * @param durationMillis duration of submitting
     * @param position position of haptic device
     * @param index indices of motor array
     * @param intensity intensity values of motor array
     */
    void submitDot(String key, String position, int[] index, int[] intensity, int durationMillis);

    /**
     * Plays a requested motor in a tact file with configuration
     * @param key The project key to register temporarily (e.g: Game_DLC1)
     * @param durationMillis duration of submitting
     * @param position position of haptic device
     * @param x array of x
     * @param y array of y
     * @param intensity intensity values triple.
     */
    void submitPath(String key, String position, float[] x, float[] y, int[] intensity, int durationMillis);

    /**
     * Plays a requested motor with temporary tact file
     * @param key The project key to register temporarily (e.g: Game_DLC1)
     * @param durationMillis duration of playing tact
     * @param motors array of intenties
     * @return Request id
     */
    int playMotors(String key, int position, int durationMillis, int[] motors);

    /**
     * Plays a requested event
     * @param key The project key to register (e.g: Game_DLC1)
     */
    void submitRegistered(String key);

    /**
     * Plays a requested event submitted in SDK
     * @param key Id of registered submit key
     * @param altKey Key value to replace
     * @param intensity Intensity ratio (0.5 = 50%)
     * @param duration Duration ratio (0.5 = 50%)
     */
    void submitRegistered(String key, String altKey, float intensity, float duration,
                          float offsetX, float offsetY);

    /**
     * Plays a requested event submitted in SDK
     * @param key Id of registered submit key
     * @param durationMillis Max Duration value
     */
    void submitRegisteredWithTime(String key, int durationMillis);

    /**
     * Get information whether requested event id is valid
     * @param key The project key to register (e.g: Game_DLC1)
     * @return True if valid otherwise False
     */
    boolean isRegistered(String key);

    /**
     * Turn off libraries event with project key
     * @param key The project key to register (e.g: Game_DLC1)
     */
    void turnOff(String key);

    /**
     * Stop all playing haptic
     * @return true when stopped
     */
    boolean stopAll();

    /**
     * Stop every events
     */
    void turnOffAll();

    /**
     * Get information whether event id is playing
     * @param eventId event id to check
     * @return true when playing event id is in playing event list
     */
    boolean isPlaying(String eventId);

    /**
     * Get information whether event id is playing
     * @param key request id to check
     * @param requestId request id to check
     * @return true when playing event id is in playing event list
     */
    boolean isPlayingByRequestId(String key, int requestId);

    /**
     * Get information whether event id is playing
     * @param key project id to check
     * @param eventId event id to check
     * @return true when playing event id is in playing event list
     */
    boolean isPlayingByEventId(String key, String eventId);

    /**
     * Get information whether anything playing haptic is active or not.
     * @return true when anything is playing
     */
    boolean isAnythingPlaying();

    /**
     * Stop by request id
     * @param key project id
     * @param requestId request id to stop
     * @return true - when stopped successfully
     */
    boolean stop(String key, int requestId);

    /**
     * Stop by request id
     * @param key project id
     * @param eventId event id to stop
     * @return true - when stopped successfully
     */
    boolean stopByEventId(String key, String eventId);

    /**
     * This returns the event names for a project key. The key is the same kind passed to
     * registerProject, and its event names can be used with play.
     */
    List<String> getEventList(String project);

    /**
     * This returns the current status bytes for one device position. Each entry is one byte per
     * motor, in the same byte form that the stream(PositionType, byte[]) path consumes.
     */
    byte[] getPositionStatus(PositionType type);

    /**
     * Set status callback
     */
    void setStatusChangeCallback(HapticPlayerCallback callback);

    /**
     * Initialize Haptic Player
     * @param appId Application Id (e.g: com.evribex.game)
     * @param apiKey API Key (Optional)
     * @param hapticMappingJson Json of the workspace's haptic mappings
     */
    void initialize(String appId, String apiKey, String hapticMappingJson);
}
