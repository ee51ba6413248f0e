package com.renneza.guardproject;

import android.content.Context;

/**
 * The app's name for the library's SharedPreferences store.
 */
public class TinyDB extends com.renneza.deepdetective.TinyDB {
    public TinyDB(Context context) {
        super(context);
    }
}
