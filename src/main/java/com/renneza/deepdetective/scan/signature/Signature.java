/*
 * Keeps spyware signature data in TinyDB: a package-name map and a hash map, each from key to
 * malware name, plus a version string and the time of the last successful check. update posts the
 * stored version and a key to the signature server with Volley. It merges the added and removed
 * entries of the JSON reply into both maps, saves them and reports through the listener. The
 * getters read the stored values, and getPackages first migrates an older package list. Whitelist
 * joins built-in installer packages with a stored custom list.
 */
package com.renneza.deepdetective.scan.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.TinyDB;
import com.renneza.deepdetective.scan.Auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Signature {
    public static final String INTENTFILTER_SIGNATURE_UPDATE = "deepdetective_signature_update";
    /**
     * 60 000 ms: during a scan, a check within one minute of the last successful one is skipped.
     */
    private static final long interval = 60 * 1000L;
    private static final String SAVE_KEY_SIGNATURE_PACKAGES = "deepdetective_signature_packages_new";
    /**
     * Older key holding a plain list of package names; only transformDatabase reads it.
     */
    private static final String SAVE_KEY_SIGNATURE_PACKAGES_OLD = "deepdetective_live_db";
    private static final String SAVE_KEY_SIGNATURE_SHA = "deepdetective_signature_sha";
    private static final String SAVE_KEY_SIGNATURE_VERSION = "deepdetective_signature_version";
    private static final String SAVE_KEY_SIGNATURE_LAST_CHECK = "deepdetective_signature_last_check";
    private static final String SAVE_KEY_WHITELIST_INSTALLER_PACKAGES = "deepdetective_whitelist_installer_packages";

    public static void update(Context context, Listener.SignatureResult listener) {
        update(context, listener, false);
    }

    public static void update(Context context, Listener.SignatureResult listener, boolean whileScan) {
        // Sends the stored version, which is dd-live-0 when nothing has been saved.
        update(context, getVersion(context), listener, whileScan);
    }

    public static void update(Context context, String version, Listener.SignatureResult listener, boolean whileScan) {
        TinyDB tinydb = new TinyDB(context);
        if (whileScan) {
            // Defaults to 0 when nothing is saved, so delta is huge and the first scan-time check
            // goes to the network.
            long lastCheck = tinydb.getLong(SAVE_KEY_SIGNATURE_LAST_CHECK, 0);

            long now = System.currentTimeMillis();
            long delta = now - lastCheck;

            // delta >= 0 keeps a clock set backwards from blocking updates. A last check 30 s ago
            // is skipped; one 61 s ago is sent.
            if (delta >= 0 && delta < interval) {
                if (listener != null) {
                    // The skip still reports success, with the stored version and updated=false.
                    listener.onSuccessResponse(getVersion(context), false);
                }
                return;
            }
        }

        try {
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            // The system property points the update at another server, such as the stand-in.
            String url = System.getProperty("deepdetective.signature.url", Auth.getUrl());
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // Each call creates its own queue, so the queue is stopped once its single
                        // request is answered; the error path does the same.
                        requestQueue.stop();
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean success = jsonResponse.getBoolean("success");
                            if (success) {
                                JSONObject result = jsonResponse.optJSONObject("result");
                                // For example, dd-12 is stored as dd-live-12, and that form is
                                // sent with the next request.
                                String newVer = result.getString("version");
                                if (newVer != null)
                                    newVer = newVer.replace("dd-", "dd-live-");
                                // All four arrays are required; a missing one throws
                                // JSONException, and then nothing is saved.
                                JSONArray packages = result.getJSONArray("packages");
                                JSONArray removed_packages = result.getJSONArray("removed-packages");
                                JSONArray shas = result.getJSONArray("shas");
                                JSONArray removed_shas = result.getJSONArray("removed-shas");
                                // Starts from the stored maps, so the reply is applied as a set of
                                // changes to them.
                                HashMap<String, String> arrayMapPackages = getPackages(context);
                                HashMap<String, String> arrayMapSHA = getSHAs(context);
                                boolean updated = false;
                                if (packages.length() > 0) {
                                    for (int i = 0; i < packages.length(); i++) {
                                        JSONArray entry = packages.getJSONArray(i);
                                        String pkgName = entry.getString(0);
                                        String pkgNiceName = entry.getString(1);
                                        // An entry that already exists keeps its old name; a new
                                        // name sent for a listed package is ignored.
                                        if (!arrayMapPackages.containsKey(pkgName)) {
                                            arrayMapPackages.put(pkgName, pkgNiceName);
                                        }
                                    }
                                    // Set whenever the reply lists any packages, even if all of
                                    // them were already stored.
                                    updated = true;
                                }
                                for (int i = 0; i < removed_packages.length(); i++) {
                                    String entry = removed_packages.getString(i);
                                    // A removal counts as an update only when the key was present.
                                    if (arrayMapPackages.remove(entry) != null) {
                                        updated = true;
                                    }
                                }

                                if (shas.length() > 0) {
                                    updated = true;
                                    for (int i = 0; i < shas.length(); i++) {
                                        JSONArray entry = shas.getJSONArray(i);
                                        String pkgSHAHash = entry.getString(0);
                                        String pkgNiceName = entry.getString(1);
                                        if (!arrayMapSHA.containsKey(pkgSHAHash)) {
                                            arrayMapSHA.put(pkgSHAHash, pkgNiceName);
                                        }
                                    }
                                }
                                for (int i = 0; i < removed_shas.length(); i++) {
                                    String entry = removed_shas.getString(i);
                                    if (arrayMapSHA.remove(entry) != null) {
                                        updated = true;
                                    }
                                }

                                // Version, maps and check time are saved only after a successful
                                // reply, so a failure leaves the one-minute skip inactive for the
                                // next scan.
                                tinydb.putString(SAVE_KEY_SIGNATURE_VERSION, newVer);
                                tinydb.putHashMap(SAVE_KEY_SIGNATURE_PACKAGES, arrayMapPackages);
                                tinydb.putHashMap(SAVE_KEY_SIGNATURE_SHA, arrayMapSHA);
                                tinydb.putLong(SAVE_KEY_SIGNATURE_LAST_CHECK, System.currentTimeMillis());

                                if (listener != null) {
                                    listener.onSuccessResponse(newVer, updated);
                                }
                            } else {
                                // If message is missing, getString throws, and the JSON error
                                // branch reports it instead.
                                String errorMsg = jsonResponse.getString("message");
                                if (listener != null) {
                                    listener.onErrorResponse(ErrorType.Server, errorMsg);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onErrorResponse(ErrorType.JSON, e.getLocalizedMessage());
                            }
                        }
                    },
                    error -> {
                        requestQueue.stop();
                        System.out.println(error.toString());
                        if (listener != null) {
                            listener.onErrorResponse(ErrorType.Volley, error.toString());
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley form-encodes these as the POST body.
                    Map<String, String> params = new HashMap<>();
                    params.put("key", Auth.getKey());
                    params.put("version", version);
                    return params;
                }
            };
            if (!whileScan) {
                // Outside a scan, the timeout is 5 minutes with up to 2 retries; during a scan,
                // Volley's default policy applies.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            }
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onErrorResponse(ErrorType.Exception, e.toString());
            }
        }
    }

    //getter
    public static HashMap<String, String> getPackages(Context context) {
        // Every read of the package map first runs the migration check; getSHAs does not.
        transformDatabase(context);

        TinyDB tinydb = new TinyDB(context);
        return tinydb.getHashMap(SAVE_KEY_SIGNATURE_PACKAGES);
    }

    public static HashMap<String, String> getSHAs(Context context) {
        TinyDB tinydb = new TinyDB(context);
        return tinydb.getHashMap(SAVE_KEY_SIGNATURE_SHA);
    }

    public static String getVersion(Context context) {
        TinyDB tinydb = new TinyDB(context);
        // dd-live-0 is the version used before any successful update.
        return tinydb.getString(SAVE_KEY_SIGNATURE_VERSION, "dd-live-0");
    }

    public static long getLastCheck(Context context) {
        // Falls back to this app's last install or update time, or to the current time when its
        // package info cannot be read.
        long installTime = System.currentTimeMillis();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installTime = packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
        }
        TinyDB tinydb = new TinyDB(context);
        return tinydb.getLong(SAVE_KEY_SIGNATURE_LAST_CHECK, installTime);
    }

    // Migrates the old package list into the package/name map once
    private static void transformDatabase(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        if (tinyDB.getBoolean("database_transformed_15", false)) return;

        // The flag is written before migrating, so a failed migration is not retried on later
        // reads.
        tinyDB.putBoolean("database_transformed_15", true);
        try {
            ArrayList<String> packages = tinyDB.getListString(SAVE_KEY_SIGNATURE_PACKAGES_OLD);
            if (!packages.isEmpty()) {
                HashMap<String, String> transformed = new HashMap<>();
                for (String packageName : packages) {
                    // Old entries carry no name, so each gets an empty malware name.
                    transformed.put(packageName, "");
                }
                // Replaces the whole new-format map; an empty old list leaves it untouched.
                tinyDB.putHashMap(SAVE_KEY_SIGNATURE_PACKAGES, transformed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum ErrorType {Volley, JSON, Server, Exception}

    public static class Whitelist {

        /**
         * Installer packages that are always accepted. getInstallerPackages copies this list, so
         * callers never change it.
         */
        private static final ArrayList<String> installerPackages = new ArrayList<>(Arrays.asList(
                "com.sec.android.app.samsungapps", "com.android.vending", "com.amazon.venezia", "com.sec.android.easyMover", "com.sec.android.easyMover.Agent", "com.sec.android.preloadinstaller", "org.fdroid.fdroid", "android"));

        public static void addInstallerPackages(Context context, ArrayList<String> installerPackages) {
            TinyDB tinydb = new TinyDB(context);
            // Stores the custom list that getInstallerPackages appends to the built-in one.
            tinydb.putListString(SAVE_KEY_WHITELIST_INSTALLER_PACKAGES, installerPackages);
        }

        public static ArrayList<String> getInstallerPackages(Context context) {
            ArrayList<String> packages = new ArrayList<>(installerPackages);

            try {
                TinyDB tinydb = new TinyDB(context);
                ArrayList<String> packagesCustom = tinydb.getListString(SAVE_KEY_WHITELIST_INSTALLER_PACKAGES);
                // A NullPointerException here leaves just the built-in list. Duplicates between
                // the two lists are kept, which contains() does not mind.
                packages.addAll(packagesCustom);
            } catch (NullPointerException e) {
            }
            return packages;
        }
    }
}
