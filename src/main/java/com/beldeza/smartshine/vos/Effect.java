package com.beldeza.smartshine.vos;

/**
 * A bulb effect: its icon (also the key for Util.getRandomEffects), display name and the command
 * bytes sent by BeldezaBulbDevice.setEffect.
 */
public class Effect {

    private int iconId;
    private String name;
    private byte[] effectData;

    public Effect(int iconId, String name, byte[] effectData) {
        this.iconId = iconId;
        this.name = name;
        this.effectData = effectData;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getEffectData() {
        return effectData;
    }

    public void setEffectData(byte[] effectData) {
        this.effectData = effectData;
    }
}
