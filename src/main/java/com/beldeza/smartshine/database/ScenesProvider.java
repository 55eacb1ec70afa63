package com.beldeza.smartshine.database;

import android.app.Activity;

import com.beldeza.smartshine.vos.Scene;

import java.util.List;

public class ScenesProvider {

    private Activity mActivity;
    private List<Scene> mUserScenes;

    public ScenesProvider(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Each call opens and closes a new DataSource and replaces the cached list with its result.
     */
    public List<Scene> loadScenesFromDb() {
        DataSource dataSource = new DataSource(mActivity);
        dataSource.open();

        mUserScenes = dataSource.getAllScenes();
        dataSource.close();
        return mUserScenes;
    }
}
