package com.beldeza.smartshine.vos;

/**
 * One on or off timer of a bulb or group: the time of day it fires, the mode it fires in (an index
 * into the mode_names array), the fade duration in seconds (1, 60 or 600) and whether it is set.
 */
public class BulbTimer {

    private int duration;
    private int hours;
    private int minutes;
    private int mode;
    private boolean state;

    public BulbTimer(int duration, int hours, int minutes, int mode, boolean state) {
        this.duration = duration;
        this.hours = hours;
        this.minutes = minutes;
        this.mode = mode;
        this.state = state;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
