/*
 * A plain holder for a scene's icon, name and colour. The constructor sets only those three, so a
 * new scene is not deletable and has timestamp 0 until setDeletable or setTimeStamp is called.
 */
package com.beldeza.smartshine.vos;

/**
 * A named colour. Scenes the user made (My Scenes) are deletable and keyed in the scenes table by
 * their timestamp.
 */
public class Scene {

    private int mIconId;
    private String mName;
    private int mColor;
    private boolean mDeletable = false;
    /**
     * Stays 0 until setTimeStamp is called. Two scenes with the same timestamp would share a key.
     */
    private long mTimeStamp;

    public Scene(int iconId, String name, int color) {
        this.mIconId = iconId;
        this.mName = name;
        this.mColor = color;
    }

    public int getIconId() {
        return mIconId;
    }

    public void setIconId(int iconId) {
        this.mIconId = iconId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public boolean isDeletable() {
        return mDeletable;
    }

    public void setDeletable(boolean deletable) {
        this.mDeletable = deletable;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.mTimeStamp = timeStamp;
    }
}
