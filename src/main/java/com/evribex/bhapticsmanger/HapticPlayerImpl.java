/*
 * Adapts the HapticPlayer calls to a CoreWrapper that the constructor creates and starts from the
 * app's files directory. Every call that plays, stops, registers or submits haptics also starts
 * the HapticTimer. Each timer tick runs a CoreThread that polls checkHaptics, notifies the status
 * callback, and stops the timer once nothing is playing. When coreWrapper is null, most methods
 * log and return a neutral value such as false, -1, an empty list or zero bytes. Overloads that
 * take no app or event id fill in defaultApp and defaultEventId.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.DefaultHttpClient;
import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.core.CoreWrapper;
import com.evribex.service.SimpleEvribexDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class HapticPlayerImpl implements HapticPlayer {

  public static final String TAG = LogUtils.makeLogTag(HapticPlayerImpl.class);
  private CoreWrapper coreWrapper;
  /**
   * Caches event names the core has reported as registered, so isRegistered skips the core call on
   * a repeat; the code here only adds names and never removes them.
   */
  private Set<String> registeredSet = new HashSet<>();
  private HapticPlayerCallback hapticPlayerCallback;
  private HapticTimer hapticTimer;
  /**
   * Set while a CoreThread is checking, so that a tick arriving before the previous check ends is
   * skipped instead of running a second check at the same time.
   */
  private AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Used as the event id, and the app name below as the app, by every overload that does not take
   * them from the caller.
   */
  private int defaultEventId = -10;
  private String defaultApp = "app";

  public HapticPlayerImpl(Context context) {
    Log.v(TAG, "HapticPlayerImpl()");
    try {
      // If the CoreWrapper constructor throws, coreWrapper stays null and later calls fall into
      // their null branches; if only startModule throws, the wrapper is kept even though the
      // module did not start.
      coreWrapper = new CoreWrapper();
      String filePath = context.getFilesDir().getAbsolutePath();
      coreWrapper.startModule(filePath);
    } catch (Exception e) {
      Log.e(TAG, "HapticPlayerImpl: Failed to create coreWrapper " + e.getMessage(), e);
    }

    hapticTimer = new HapticTimer(new HapticTimer.Callback() {
      @Override
      public void onCheck() {
        // Until setStatusChangeCallback stores a callback, ticks do nothing, so no CoreThread is
        // ever created.
        if (hapticPlayerCallback == null) {
          return;
        }
        Log.d(TAG, "HapticTimer onCheck()");
        CoreThread thread = new CoreThread();
        thread.start();
      }
    });
  }

  @Override
  public void initialize(final String application, final String sdkKey,
      final String hapticMappingJsonString) {
    Log.i(TAG, "initialize: " + application);
    // The core setup runs on its own thread, so the caller returns before initialization finishes;
    // the HTTP client's app id is set even when coreWrapper is null.
    new Thread(new Runnable() {
      @Override
      public void run() {
        DefaultHttpClient.APP_ID = application;
        if (coreWrapper == null) {
          Log.v(TAG, "initialize() coreWrapper null");
          return;
        }
        coreWrapper.initialize(application, sdkKey, hapticMappingJsonString);
      }
    }).start();
  }

  @Override
  public int play(String app, String eventId) {
    Log.d(TAG, "play(EventId: " + eventId + ")");
    return play(app, eventId, 1f, 1f, 0f, 0f);
  }

  @Override
  public int play(String app, String eventId, int index) {
    Log.d(TAG, "play(EventId: " + eventId + ", position: " + index + ")");
    // The index is only logged; playback uses the same defaults as play(app, eventId): full
    // intensity and duration, with no offset.
    return play(app, eventId, 1f, 1f, 0f, 0f);
  }

  @Override
  public int play(String app, String eventId, float intensity, float duration, float offsetX,
      float offsetY) {
    // Picks an id in 0..999999, for example 0.25 from Math.random becomes 250000; nothing checks
    // it against ids already in use.
    int randomId = (int) (Math.random() * 1000000);

    return playWithRequestId(app, eventId, randomId, intensity, duration, offsetX, offsetY);
  }

  @Override
  public int playWithRequestId(String app, String eventId, int requestId, float intensity,
      float duration,
      float offsetX,
      float offsetY) {
    if (coreWrapper == null) {
      Log.v(TAG, "playWithRequestId() coreWrapper null");
      return -1;
    }
    Log.d(TAG, "playWithRequestId(EventId: " + eventId + ", requestId: " + requestId + ")");
    int result = coreWrapper.playWithRequestId(app, eventId, requestId, intensity, duration,
        offsetX,
        offsetY);
    // The timer is started after the core call, so the first check already sees the new request.
    hapticTimer.start();
    return result;
  }

  @Override
  public int playMotors(String app, int position, int duration, int[] motors) {
    Log.i(TAG, "playMotors: " + app + ", " + position + ", duration: " + duration + ", motors: "
        + motors.length);
    // This id range is 0..99999, narrower than the one used by play; it is returned to the caller
    // for stop or isPlayingByRequestId.
    int requestID = (int) (Math.random() * 100000);
    return this.playMotorsWithRequestId(app, requestID, position, duration, motors);
  }

  @Override
  public int playMotorsWithRequestId(String app, int requestID, int position, int duration,
      int[] motors) {
    try {
      Log.i(TAG, "playMotorsWithRequestId: " + app + ", " + position
          + ", duration: " + duration
          + ", motors: " + motors.length);

      // Only the non-vest branch sends this position name; the vest branch sends fixed front and
      // back names.
      String positionValue = SimpleEvribexDevice.positionToString(position);

      if (position == 0) {
        // Vest: motors 0-19 go to the front, 20-39 to the back
        int[] dotFront = new int[20];
        int[] dotBack = new int[20];
        boolean front = false;
        boolean back = false;
        // Zero or negative entries are skipped, and index 40 or above ends the loop; for example
        // motors[25] = 50 gives dotBack[5] = 50, and only the back array is sent.
        for (int i = 0; i < motors.length; i++) {
          if (motors[i] <= 0) {
            continue;
          }

          if (i >= 40) {
            break;
          }
          if (i < 20) {
            dotFront[i] = motors[i];
            front = true;
          } else {
            dotBack[i - 20] = motors[i];
            back = true;

          }
        }

        // Each half is sent only if it holds a positive value, so all-zero input sends nothing,
        // yet the id is still returned and the timer started.
        if (front) {
          coreWrapper
              .submitDotArray(app, "dotf", requestID, "VestFront", dotFront,
                  duration);
        }

        if (back) {
          coreWrapper
              .submitDotArray(app, "dotb", requestID, "VestBack", dotBack, duration);
        }
      } else {
        // Other positions copy at most the first nine entries (indexes 0..8) into the 20-slot
        // array; with twelve motors, entries 9..11 are dropped.
        int[] dot = new int[20];

        for (int i = 0; i < motors.length; i++) {
          if (i > 8) {
            break;
          }

          if (motors[i] > 0) {
            dot[i] = motors[i];
          }
        }
        coreWrapper.submitDotArray(app, "dot", requestID, positionValue, dot, duration);
      }
      hapticTimer.start();
      return requestID;
    } catch (Exception e) {
      Log.e(TAG, "playMotors: ", e);
      return -1;
    }

  }

  @Override
  public boolean stop(String app, int requestId) {
    if (coreWrapper == null) {
      Log.v(TAG, "stop() coreWrapper null");
      return false;
    }
    Log.v(TAG, "stop() " + app + ", " + requestId);
    // Stops only the request with this id; stopByEventId below stops by event name instead.
    coreWrapper.turnOff(app, requestId);
    hapticTimer.start();
    return true;
  }

  @Override
  public boolean stopByEventId(String app, String eventId) {
    if (coreWrapper == null) {
      Log.v(TAG, "stopByEventId() coreWrapper null");
      return false;
    }
    Log.v(TAG, "stop() " + app + ", " + eventId);
    coreWrapper.stopByEventId(app, eventId);
    hapticTimer.start();
    return true;
  }

  @Override
  public boolean stopAll() {
    // Returns true even when coreWrapper is null and turnOffAll returned without doing anything.
    this.turnOffAll();
    return true;
  }

  @Override
  public void registerProject(String projectName, String tactFileStr) {
    registerProject(defaultApp, projectName, defaultEventId, tactFileStr);

  }

  private void registerProject(String app, String projectName, int eventId, String tactFileStr) {

    if (coreWrapper == null) {
      Log.v(TAG, "registerProject() coreWrapper null");
      return;
    }
    Log.v(TAG, "registerProject() " + projectName + ", " + eventId);
    coreWrapper.registerProject(app, projectName, eventId, tactFileStr);
    hapticTimer.start();
  }

  @Override
  public void submitRegisteredWithTime(String eventName, int time) {
    if (coreWrapper == null) {
      Log.v(TAG, "submitRegisteredWithTime() coreWrapper null");
      return;
    }
    Log.v(TAG, "submitRegisteredWithTime: " + eventName + ", " + time);
    coreWrapper.submitRegisteredWithTime(defaultApp, eventName, defaultEventId, time);
    hapticTimer.start();
  }

  @Override
  public byte[] getPositionStatus(PositionType position) {
    if (coreWrapper == null) {
      Log.v(TAG, "getPositionStatus() coreWrapper null");
      // Without a core, the caller gets 20 zero bytes, the same size as the dot arrays used
      // elsewhere in this class.
      return new byte[20];
    }
    Log.v(TAG, "getPositionStatus: " + position);
    return coreWrapper.getPositionStatus(position.toString());
  }

  @Override
  public void submitRegistered(String eventName) {
    if (coreWrapper == null) {
      Log.v(TAG, "submitRegistered() coreWrapper null");
      return;
    }

    Log.v(TAG, "submitRegistered: " + eventName);

    // The event name doubles as the request id, with intensity and duration 1 and no offset. The
    // inner call already starts the timer, so this second start returns at once because the timer
    // is already running.
    this.submitRegistered(eventName, eventName, 1f, 1f, 0f, 0f);
    hapticTimer.start();
  }

  @Override
  public void turnOffAll() {
    if (coreWrapper == null) {
      Log.v(TAG, "turnOffAll() coreWrapper null");
      return;
    }
    Log.v(TAG, "turnOffAll()");
    coreWrapper.turnOffAll();
    hapticTimer.start();

  }

  @Override
  public boolean isAnythingPlaying() {
    if (coreWrapper == null) {
      Log.v(TAG, "isAnythingPlaying() coreWrapper null");
      return false;
    }

    Log.v(TAG, "isAnythingPlaying() ");
    return coreWrapper.isAnythingPlaying();
  }

  @Override
  public boolean isPlayingByRequestId(String app, int requestId) {
    if (coreWrapper == null) {
      Log.v(TAG, "isPlayingByRequestId() coreWrapper null");
      return false;
    }
    Log.v(TAG, "isPlayingByRequestId() " + app + ", " + requestId);
    try {
      return coreWrapper.isPlayingByRequestId(app, requestId);
    } catch (Exception e) {
      Log.w(TAG, "isPlayingByRequestId() " + requestId + ", " + e.getMessage());
    }
    return false;
  }

  @Override
  public boolean isPlayingByEventId(String app, String eventId) {
    if (coreWrapper == null) {
      Log.v(TAG, "isPlayingByEventId() coreWrapper null");
      return false;
    }
    try {
      return coreWrapper.isPlayingByEventId(app, eventId);
    } catch (Exception e) {
      Log.w(TAG, "isPlayingByEventId() " + eventId + ", " + e.getMessage());
    }
    return false;
  }

  @Override
  public void setStatusChangeCallback(HapticPlayerCallback hapticPlayerCallback) {
    if (coreWrapper == null) {
      Log.v(TAG, "setStatusChangeCallback() coreWrapper null");
      return;
    }
    // The callback is stored only when a core exists; otherwise it stays null and timer ticks
    // never start a check.
    this.hapticPlayerCallback = hapticPlayerCallback;
  }

  @Override
  public List<String> getEventList(String app) {
    if (coreWrapper == null) {
      Log.v(TAG, "getEventList() coreWrapper null");
      return new ArrayList<>();
    }
    // Copies the core's array into a mutable list, which the caller can change without touching
    // the core.
    ArrayList<String> strings = new ArrayList<>(Arrays.asList(coreWrapper.getEventList(app)));
    for (int i = 0; i < strings.size(); i++) {
      Log.v(TAG, "Java getEventList(): " + strings.get(i));
    }
    return strings;
  }


  @Override
  public void turnOff(String eventId) {
    if (coreWrapper == null) {
      Log.v(TAG, "turnOff() coreWrapper null");
      return;
    }
    Log.v(TAG, "turnOff() " + eventId + ", " + defaultEventId);
    this.coreWrapper.turnOff(defaultApp, eventId, defaultEventId);
    hapticTimer.start();

  }

  private void turnOff(String app, int turnOffId) {
    if (coreWrapper == null) {
      Log.v(TAG, "turnOff() coreWrapper null");
      return;
    }
    Log.v(TAG, "turnOff() " + app + ", " + turnOffId);
    coreWrapper.turnOff(defaultApp, turnOffId);
    hapticTimer.start();

  }

  @Override
  public boolean isRegistered(String eventName) {
    if (coreWrapper == null) {
      Log.v(TAG, "isRegistered() coreWrapper null");
      return false;
    }
    Log.v(TAG, "isRegistered() " + eventName);
    // A hit here answers from the cache; a miss asks the core and caches only a positive answer,
    // so a later registration is still found.
    if (registeredSet.contains(eventName)) {
      Log.v(TAG, "isRegistered() hit cache " + eventName);
      return true;
    }

    boolean registered = coreWrapper.isRegistered(defaultApp, eventName, defaultEventId);
    if (registered) {
      registeredSet.add(eventName);
    }
    return registered;
  }

  @Override
  public boolean isPlaying(String eventId) {
    if (coreWrapper == null) {
      Log.v(TAG, "isPlaying() coreWrapper null");
      return false;
    }

    Log.v(TAG, "isPlaying() " + eventId);

    return coreWrapper.isPlaying(defaultApp, eventId, defaultEventId);

  }

  @Override
  public void registerProjectReflected(String projectName, String tactFileStr) {
    if (coreWrapper == null) {
      Log.v(TAG, "registerProjectReflected() coreWrapper null");
      return;
    }
    Log.v(TAG, "registerProjectReflected() " + projectName + ", " + tactFileStr);
    coreWrapper.registerProjectReflected(defaultApp, projectName, defaultEventId, tactFileStr);
    hapticTimer.start();

  }

  @Override
  public void submitPath(String key, PositionType position, List<PathPoint> pathPoints,
      int durationMillis) {
    if (coreWrapper == null) {
      Log.v(TAG, "submitPath() coreWrapper null");
      return;
    }
    // An empty list is ignored before any array is built; otherwise the three parallel arrays hold
    // x, y and intensity for each point, in list order.
    if (pathPoints.size() == 0) {
      Log.w(TAG, "submitPath: ignored. Point size is zero.");
      return;
    }

    Log.v(TAG, "submitPath: " + key + ", " + position + ", " + pathPoints.size() + ", "
        + durationMillis + " ms");
    float[] x = new float[pathPoints.size()];
    float[] y = new float[pathPoints.size()];
    int[] intensity = new int[pathPoints.size()];
    for (int i = 0; i < pathPoints.size(); i++) {
      x[i] = pathPoints.get(i).getX();
      y[i] = pathPoints.get(i).getY();
      intensity[i] = pathPoints.get(i).getIntensity();
    }

    this.submitPath(key, position.toString(), x, y, intensity, durationMillis);
    hapticTimer.start();
  }

  @Override
  public void submitDot(String key, PositionType position, List<DotPoint> dotPoints,
      int durationMillis) {
    if (coreWrapper == null) {
      Log.v(TAG, "submitDot() coreWrapper null");
      return;
    }
    if (dotPoints.size() == 0) {
      Log.w(TAG, "submitDot: ignored. Point size is zero.");
      return;
    }

    Log.v(TAG, "submitDot: " + key + ", " + position + ", " + dotPoints.size() + ", "
        + durationMillis + " ms");

    // Each point writes its slot, so an index outside 0..19 throws, and on duplicate indexes the
    // last one wins: points (3, 40) then (3, 70) leave values[3] = 70.
    int[] values = new int[20];
    for (DotPoint point : dotPoints) {
      values[point.getIndex()] = point.getIntensity();
    }

    coreWrapper
        .submitDotArray(defaultApp, key, defaultEventId, position.toString(), values,
            durationMillis);

    hapticTimer.start();
  }

  @Override
  public void submitDot(String key, String position, int[] indexes, int[] intensities,
      int durationMillis) {
    if (coreWrapper == null) {
      Log.v(TAG, "submitDot() coreWrapper null");
      return;
    }
    int[] values = new int[20];
    // The indexes and intensities arrays are read in parallel, so intensities must be at least as
    // long as indexes, and every index must be in 0..19.
    for (int i = 0; i < indexes.length; i++) {
      Log.v(TAG, "submitDot: " + indexes[i] + ", " + intensities[i]);
      values[indexes[i]] = intensities[i];
    }

    coreWrapper.submitDotArray(defaultApp, key, defaultEventId, position, values, durationMillis);
    hapticTimer.start();
  }

  @Override
  public void submitPath(String key, String position, float[] x, float[] y, int[] intensities,
      int durationMillis) {
    if (coreWrapper == null) {
      Log.v(TAG, "submitPath() coreWrapper null");
      return;
    }
    // The loop runs over intensities.length, so x and y must each hold at least that many values.
    for (int i = 0; i < intensities.length; i++) {
      Log.v(TAG, "submitPath: " + x[i] + ", " + y[i] + ", " + intensities[i]);
    }
    coreWrapper
        .submitPathArray(defaultApp, key, defaultEventId, position, x, y, intensities, durationMillis);
    hapticTimer.start();
  }

  @Override
  public void submitRegistered(String eventName, String requestId, float intensity, float duration,
      float offsetX, float offsetY) {
    // defaultEventId is passed both as the event id and as the end number.
    this.submitRegistered(this.defaultApp, eventName, defaultEventId, requestId, defaultEventId,
        intensity, duration, offsetX, offsetY);
  }

  private void submitRegistered(String app, String eventName, int eventId, String requestId,
      int endNumber, float intensity, float duration, float offsetX, float offsetY) {
    if (coreWrapper == null) {
      Log.v(TAG, "submitRegistered() coreWrapper null");
      return;
    }
    Log.v(TAG, "submitRegistered: " + eventName + ", " + requestId
        + ", " + intensity
        + ", " + duration
        + ", " + offsetX
        + ", " + offsetY);
    coreWrapper.submitRegisteredWithOption(app, eventName, eventId, requestId, endNumber, intensity,
        duration,
        offsetX, offsetY);

    hapticTimer.start();

  }

  /**
   * Runs one status check per timer tick, on a new thread, so the timer's scheduling thread is not
   * held up by the core or the callback.
   */
  private class CoreThread extends Thread {

    private static final String TAG = "CoreThread";

    @Override
    public void run() {
      try {
        if (running.get()) {
          Log.d(TAG, "CoreThread: ignore");
          return;
        }
        running.set(true);
        // onChange is called after every check, whether or not anything is still playing.
        boolean isPlaying = coreWrapper.checkHaptics();
        hapticPlayerCallback.onChange();

        if (!isPlaying) {
          // Stopping makes the timer's next pending run end its chain; the next play, stop or
          // submit call starts it again.
          hapticTimer.stop();
        }
        running.set(false);
      } catch (Exception e) {
        // Clears the flag on failure too, or every later tick would be skipped.
        running.set(false);
        Log.e(TAG, "CoreThread Exception: " + e.getMessage(), e);
      }
    }
  }
}
