/*
 * Carries one request whose kind is fixed by the constructor used. Event playback with intensity,
 * duration, angle and offset becomes Play. Dot playback with a position, an int array and a
 * millisecond duration becomes PlayDot. The third constructor takes the type explicitly and
 * carries only ids. Fields a constructor does not set keep Java defaults (0, 0f or null). type,
 * position, toSend and durationMillis have no setters and stay fixed after construction.
 */
package com.evribex.bhapticsmanger.models;

public class HapticRequest {
    private RequestType type;

    private String application;

    private String eventId;

    /**
     * Boxed, so the first two constructors can carry a null id; the third always boxes an int.
     */
    private Integer requestId;

    private int position;

    private float intensity;

    /**
     * Assigned directly, so later changes to the caller's array show through getToSend.
     */
    private int[] toSend;

    private float duration;

    private int durationMillis;

    private float angleX;

    private float offsetY;

    /**
     * Leaves position, toSend and durationMillis at their defaults.
     */
    public HapticRequest(String application, String eventId, Integer requestId, float intensity, float duration, float angleX, float offsetY) {
        this.type = RequestType.Play;
        this.application = application;
        this.eventId = eventId;
        this.requestId = requestId;
        this.intensity = intensity;
        this.duration = duration;
        this.angleX = angleX;
        this.offsetY = offsetY;
    }

    /**
     * eventId stays null and the float playback fields stay 0.
     */
    public HapticRequest(String application, Integer requestId, int position, int[] toSend, int durationMillis) {
        this.type = RequestType.PlayDot;
        this.application = application;
        this.requestId = requestId;
        this.position = position;
        this.toSend = toSend;
        this.durationMillis = durationMillis;
    }


    /**
     * Any RequestType may be passed here; all payload fields keep their defaults.
     */
    public HapticRequest(String application, RequestType type, String eventId, int requestId) {
        this.type = type;
        this.application = application;
        this.requestId = requestId;
        this.eventId = eventId;
    }


    public RequestType getType() {
        return type;
    }


    public int getPosition() {
        return position;
    }


    public int[] getToSend() {
        return toSend;
    }

    public int getDurationMillis() {
        return durationMillis;
    }


    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public float getAngleX() {
        return angleX;
    }

    public void setAngleX(float angleX) {
        this.angleX = angleX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }
}
