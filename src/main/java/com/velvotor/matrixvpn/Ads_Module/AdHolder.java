package com.velvotor.matrixvpn.Ads_Module;

import java.util.Date;

/**
 * One ad request or cached ad: its ad unit id, its priority level and its state. The load time is
 * the moment the holder is made, which for a cached ad is when the ad arrived.
 */
public class AdHolder {
    private String id;
    private AdPriority level;
    private AdState state;
    private final Date loadTime = new Date();

    public AdHolder() {
    }

    public AdHolder(String id, AdPriority level) {
        this.id = id;
        this.level = level;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AdPriority getLevel() {
        return level;
    }

    public void setLevel(AdPriority level) {
        this.level = level;
    }

    public void setState(AdState state) {
        this.state = state;
    }

    public boolean isLoaded() {
        return state == AdState.LOADED;
    }

    public Date getLoadTime() {
        return loadTime;
    }
}
