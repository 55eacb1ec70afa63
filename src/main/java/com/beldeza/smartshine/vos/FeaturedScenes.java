/*
 * Holds one scene's icon resource id, name and list of colour integers, plus a deletable flag and
 * a timestamp. All are plain fields read and written through getters and setters. The colour list
 * is kept as the reference passed in and is not copied.
 */
package com.beldeza.smartshine.vos;

import java.util.ArrayList;

public class FeaturedScenes {

    private int mIconId;
    private String mName;
    private ArrayList<Integer> mColor;
    /**
     * Scenes start non-deletable until setDeletable is called, and the timestamp is 0 until it is
     * set.
     */
    private boolean mDeletable = false;
    private long mTimeStamp;

    public FeaturedScenes(int iconId, String name, ArrayList<Integer> color) {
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

    public ArrayList<Integer> getColor() {
        return mColor;
    }

    public void setColor(ArrayList<Integer> color) {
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
