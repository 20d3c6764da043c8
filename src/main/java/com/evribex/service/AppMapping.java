/*
 * Keeps an app id, an API key and the haptic mapping JSON as strings set once in the constructor
 * and handed back unchanged by the three getters.
 */
package com.evribex.service;

/**
 * One initialize call held until the service is bound.
 */
public class AppMapping {
    private String app;
    private String apiKey;
    private String hapticMapping;

    public AppMapping(String app, String apiKey, String hapticMapping) {
        this.app = app;
        this.apiKey = apiKey;
        this.hapticMapping = hapticMapping;
    }

    public String getApp() {
        return app;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getHapticMapping() {
        return hapticMapping;
    }
}
