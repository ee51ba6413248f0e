/*
 * A key-value store over one private SharedPreferences file: the plain getters and setters map
 * straight onto SharedPreferences, and lists, string maps and objects are turned into JSON with
 * one shared Gson instance and kept as strings. Every write goes through its own editor and apply,
 * so each put is a separate commit.
 */
package com.renneza.deepdetective;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SharedPreferences store of the library and the app: plain values as they are, lists, maps
 * and objects as JSON.
 */
public class TinyDB {
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context context) {
        // The file name is the package name plus "_preferences", the same name PreferenceManager
        // gives the default preferences. Both therefore read and write the same values.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a put already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        // Keys are untyped. Reading a key with a getter of another type, such as getInt on a key
        // written by putString, throws ClassCastException.
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public ArrayList<String> getListString(String key) {
        // A missing key reads as "[]", so the caller gets an empty list rather than null.
        return gson.fromJson(preferences.getString(key, "[]"), new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public void putListString(String key, ArrayList<String> list) {
        putString(key, gson.toJson(list));
    }

    public ArrayList<Integer> getListInt(String key) {
        return gson.fromJson(preferences.getString(key, "[]"), new TypeToken<ArrayList<Integer>>() {
        }.getType());
    }

    public void putListInt(String key, ArrayList<Integer> list) {
        putString(key, gson.toJson(list));
    }

    public HashMap<String, String> getHashMap(String key) {
        return gson.fromJson(preferences.getString(key, "{}"), new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    public void putHashMap(String key, HashMap<String, String> map) {
        putString(key, gson.toJson(map));
    }

    /**
     * Throws NullPointerException when nothing is stored under the key, as its callers expect.
     */
    public Object getObject(String key, Class<?> classOfObject) {
        // Gson writes an enum as its quoted name. For example, putObject(k, Version.PRO) stores
        // "\"PRO\"", and this returns the same constant.
        Object object = gson.fromJson(preferences.getString(key, null), classOfObject);
        if (object == null) throw new NullPointerException(key);
        return object;
    }

    public void putObject(String key, Object object) {
        putString(key, gson.toJson(object));
    }

    public ArrayList<Object> getListObject(String key, Class<?> classOfObject) {
        ArrayList<Object> objects = new ArrayList<>();
        // Each element is converted on its own because a Class cannot describe a generic list
        // type. A stored value that is not a JSON array makes getAsJsonArray throw.
        for (JsonElement element : JsonParser.parseString(preferences.getString(key, "[]")).getAsJsonArray()) {
            objects.add(gson.fromJson(element, classOfObject));
        }
        return objects;
    }

    public void putListObject(String key, ArrayList<?> objects) {
        putString(key, gson.toJson(objects));
    }

    public void removeKey(String key) {
        preferences.edit().remove(key).apply();
    }
}
