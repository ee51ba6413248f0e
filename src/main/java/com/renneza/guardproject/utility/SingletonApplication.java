/*
 * Process-wide application object that holds detected threat packages, keyed by package name, plus
 * a list of detail items for them. On start it stores itself as the static instance and reloads
 * threats saved under "found_threats" in TinyDB. Each successful add or removal writes the whole
 * map back. A threat is accepted only while its package is still installed, so saved entries for
 * removed packages are not loaded.
 */
package com.renneza.guardproject.utility;

import android.app.Application;

import com.renneza.deepdetective.scan.signature.Spyware;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.adapter.DetailsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SingletonApplication extends Application {
    private TinyDB tinyDB;
    public boolean mainIsVisible = false;

    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static SingletonApplication instance;

    private ArrayList<DetailsAdapter.Items> mItems = new ArrayList<>();

    private Map<String, Spyware> threats = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (getResources() == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        tinyDB = new TinyDB(getApplicationContext());
        load();
    }

    private void load() {
        try {
            // The raw cast reads TinyDB's list as Spyware. A NullPointerException while reading
            // keeps whatever threats were loaded before it.
            for (Spyware threat : (ArrayList<Spyware>) (ArrayList) tinyDB.getListObject("found_threats", Spyware.class)) {
                putThreats(threat);
            }
        } catch (NullPointerException ignored) {
        }
    }

    public boolean isSafe() {
        return threats.isEmpty();
    }

    public Map<String, Spyware> getThreats() {
        return threats;
    }

    /**
     * Returns false for a package already in the map or not installed, which prevents duplicate
     * detail items.
     */
    public boolean putThreats(Spyware spyware) {
        if (!threats.containsKey(spyware.getPkgName())
                && Utility.isPackageInstalled(spyware.getPkgName(), this.getPackageManager())) {
            this.threats.put(spyware.getPkgName(), spyware);
            this.mItems.add(0, DetailsAdapter.Items.createThreat(spyware));
            // During load this rewrites the stored list once for each accepted threat.
            saveData();
            return true;
        }
        return false;
    }

    public Spyware removeThreat(String pkgName) {
        Spyware spyware = threats.remove(pkgName);
        if (spyware != null) saveData();
        return spyware;
    }

    public void saveData() {
        tinyDB.putListObject("found_threats", new ArrayList<>(threats.values()));
    }

    public static SingletonApplication getInstance() {
        return instance;
    }

    public ArrayList<DetailsAdapter.Items> getItems() {
        return mItems;
    }

    public Status getDeviceStatus() {
        // Applies the same test as isSafe: any entry in the map gives Threat.
        if (this.threats.size() > 0) {
            return Status.Threat;
        } else {
            return Status.Safe;
        }
    }

    public enum Status {
        Safe, Threat;
    }
}
