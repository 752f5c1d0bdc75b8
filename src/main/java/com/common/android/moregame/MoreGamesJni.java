package com.common.android.moregame;

import android.content.Context;

/**
 * The Cocos2d-x entry of MoreGames; it shares the base class's singleton field.
 */
public class MoreGamesJni extends MoreGames {

    /**
     * Protected so instances come only through setup.
     */
    protected MoreGamesJni(Context context, int storeCode) {
        super(context, storeCode);
    }

    /**
     * Only the first creation counts: if MoreGames.getInstance ran first, the instance stays a
     * plain MoreGames.
     */
    public static void setup(Context context, int storeCode) {
        if (instance == null) {
            instance = new MoreGamesJni(context, storeCode);
        }
    }

    /**
     * Null until setup or MoreGames.getInstance has created the shared instance.
     */
    public static MoreGames getInstance() {
        return instance;
    }
}
