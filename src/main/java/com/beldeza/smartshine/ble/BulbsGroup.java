package com.beldeza.smartshine.ble;

import com.beldeza.smartshine.vos.BulbTimer;

import java.util.ArrayList;

/**
 * A named set of bulbs with one stored colour and one pair of timers, as kept in the bulb_groups
 * and group_devices tables. Colour channels are stored as signed bytes like a bulb's; read them
 * through Util.getValue.
 */
public class BulbsGroup {

    private int id;
    private String name;

    private byte alpha;
    private byte red;
    private byte green;
    private byte blue;

    // Both timers start off, so a new group can be inserted before any timer is set.
    private BulbTimer bulbTimerOn = new BulbTimer(1, 0, 0, 0, false);
    private BulbTimer bulbTimerOff = new BulbTimer(1, 0, 0, 6, false);

    private ArrayList<BeldezaBulbDevice> listDevices = new ArrayList<>();

    public BulbsGroup() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAlpha() {
        return alpha;
    }

    /**
     * Keeps the low byte, so 0xD0 and -48 store the same value.
     */
    public void setAlpha(int alpha) {
        this.alpha = (byte) alpha;
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = (byte) red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = (byte) green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = (byte) blue;
    }

    public BulbTimer getBulbTimerOn() {
        return bulbTimerOn;
    }

    public void setBulbTimerOn(BulbTimer bulbTimerOn) {
        this.bulbTimerOn = bulbTimerOn;
    }

    public BulbTimer getBulbTimerOff() {
        return bulbTimerOff;
    }

    public void setBulbTimerOff(BulbTimer bulbTimerOff) {
        this.bulbTimerOff = bulbTimerOff;
    }

    /**
     * Never null. Members read from the database hold only their address.
     */
    public ArrayList<BeldezaBulbDevice> getListDevices() {
        return listDevices;
    }

    public void setListDevices(ArrayList<BeldezaBulbDevice> listDevices) {
        this.listDevices = listDevices != null ? listDevices : new ArrayList<BeldezaBulbDevice>();
    }
}
