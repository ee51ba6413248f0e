/*
 * Looks for spyware among installed apps by matching them against the signature maps kept by
 * Signature. start runs a background task over the installed apps and reports each app and the
 * percent done through the listener; stop cancels it. The static scanner slot lets only one scan
 * run at a time. app checks one package synchronously by APK hash, package name and installer, and
 * returns a Spyware record only when a check found something. calculateSHA streams a file through
 * a digest and returns lowercase hex.
 */
package com.renneza.deepdetective.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.scan.signature.Signature;
import com.renneza.deepdetective.scan.signature.Spyware;
import com.renneza.deepdetective.scan.signature.SpywareReason;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Scan {

    /**
     * Holds the running task. While it is non-null, start() does nothing; stop() or the task's own
     * release() clears it.
     */
    private static Scanner scanner = null;

    /**
     * Starts a normal scan of the system.
     *
     * @param context Use an Application Context to avoid memory leaks.
     */
    public static void start(Context context, boolean simpleScan, Listener.ScanResult listener) {
        // A second call while a scan is running is dropped, together with its listener and
        // simpleScan flag, so only the first caller gets callbacks.
        if (scanner == null) {
            scanner = new Scanner(context, simpleScan, listener);
            scanner.execute();
        }
    }

    /**
     * Stops the current running scan.
     */
    public static void stop() {
        if (scanner != null) {
            // cancel(true) may interrupt the worker thread during its 125 ms sleep; that
            // InterruptedException is printed, and the next isCancelled() check ends the loop.
            scanner.cancel(true);
            // Clearing the slot right away lets start() begin a new scan before the cancelled task
            // has delivered onCancelled.
            scanner = null;
        }
    }

    /**
     * @return Returns a boolean whether a deepdetective scan is running
     */
    public static boolean isScanning() {
        return scanner != null && scanner.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Scans a single app for spyware.
     *
     * @param context         Use an Application Context to avoid memory leaks.
     * @param packageName     the app you want to scan.
     * @param scanForMalware also checks the app's SHA hashes and its installer.
     * @return returns a Spyware object. "null" if no spyware or virus is detected.
     */
    public static Spyware app(Context context, String packageName, boolean scanForMalware) {
        // Starts with no reasons; the record is returned only if a check below adds one.
        Spyware spyware = new Spyware(packageName);
        HashMap<String, String> signaturePackage = Signature.getPackages(context);
        HashMap<String, String> signatureSHA = Signature.getSHAs(context);
        try {
            // publicSourceDir is the installed APK. An unknown package throws
            // NameNotFoundException, which the catch swallows, so the hash and package-name checks
            // are both skipped.
            File file = new File(context.getPackageManager().getApplicationInfo(packageName, 0).publicSourceDir);
            String shaHashPrimary = calculateSHA("SHA-1", file);
            String shaHashSecondary = calculateSHA("SHA-256", file);
            // The order is SHA-256 match, then SHA-1, then package name. Only the first hit sets
            // the malware name. Without scanForMalware, only the package-name branch can match,
            // although both digests are still computed.
            if (scanForMalware && signatureSHA.containsKey(shaHashSecondary)) {
                spyware.addReason(SpywareReason.Type.onSpywareList);
                spyware.setMalwareName(signatureSHA.get(shaHashSecondary));
            } else if (scanForMalware && signatureSHA.containsKey(shaHashPrimary)) {
                spyware.addReason(SpywareReason.Type.onSpywareList);
                spyware.setMalwareName(signatureSHA.get(shaHashPrimary));
            } else if (signaturePackage.containsKey(packageName)) {
                spyware.addReason(SpywareReason.Type.onSpywareList);
                spyware.setMalwareName(signaturePackage.get(packageName));
            }
        } catch (Exception ignore) {
        }

        if (scanForMalware) {
            try {
                // getInstallerPackageName throws IllegalArgumentException for a package that is
                // not installed, which skips the installer check.
                String installer = context.getPackageManager().getInstallerPackageName(packageName);
                ArrayList<String> installerPackages = Signature.Whitelist.getInstallerPackages(context);
                // Any installer missing from the built-in and stored whitelists adds
                // unknownInstaller; a null installer is flagged unless the whitelist itself holds
                // null.
                if (!installerPackages.contains(installer)) {
                    spyware.addReason(SpywareReason.Type.unknownInstaller);
                    spyware.setUnknownInstaller(installer);
                }
            } catch (IllegalArgumentException ignore) {
            }
        }

        if (spyware.getReason().size() > 0) {
            return spyware;
        } else {
            return null;
        }
    }

    /**
     * onPreExecute loads data on the main thread, doInBackground checks each app on a worker
     * thread, and the progress, cancel and finish callbacks reach the listener on the main thread.
     */
    private static class Scanner extends AsyncTask<Void, Scanner.Progress, Void> {

        private WeakReference<Context> context;
        private Listener.ScanResult listener;

        private ArrayList<Spyware> spywares = null;
        private HashMap<String, String> signaturePackage = null;
        private HashMap<String, String> signatureSHA = null;

        private PackageManager packageManager = null;
        private List<ApplicationInfo> installedPackages = null;

        /**
         * Last percent sent to onUpdateGUI. Percentages are never negative, so -1 makes the first
         * update always go through.
         */
        private long oldPercentage = -1L;
        /**
         * This app is not counted, so the last percent can stop short of 100: 49 of 50 listed apps
         * gives 98.
         */
        private int analyzedPackages = 0;

        /**
         * When true, each app waits 125 ms; the checks are the same either way.
         */
        private boolean simpleScan = true;

        private Scanner(Context context, boolean simpleScan, Listener.ScanResult listener) {
            this.context = new WeakReference<>(context);
            this.listener = listener;

            this.simpleScan = simpleScan;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            packageManager = context.get().getPackageManager();
            installedPackages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            spywares = new ArrayList<>();
            signaturePackage = Signature.getPackages(context.get());
            signatureSHA = Signature.getSHAs(context.get());

            listener.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (ApplicationInfo packageInfo : installedPackages) {
                // Checked once per app, so a cancel takes effect before the next app.
                if (isCancelled()) break;
                if (packageInfo.packageName.equals(context.get().getPackageName())) continue;

                if (simpleScan) {
                    try {
                        Thread.sleep(125);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Spyware spyware = new Spyware(packageInfo.packageName);
                // Only the package name is checked here; the hash and installer checks exist only
                // in app().
                try {
                    if (signaturePackage.containsKey(packageInfo.packageName)) {
                        spyware.addReason(SpywareReason.Type.onSpywareList);
                        spyware.setMalwareName(signaturePackage.get(packageInfo.packageName));
                    }
                } catch (Exception ignore) {
                }

                String appName = packageInfo.loadLabel(packageManager).toString();
                // calculatePercent reads this count later, when the update runs on the main
                // thread, so a percent can already include apps processed after the one reported.
                analyzedPackages++;
                if (spyware.getReason().size() > 0) {
                    spywares.add(spyware);
                    // Every app produces one progress event; detectedSpyware is null for a clean
                    // app.
                    publishProgress(new Progress(appName, spyware));
                } else {
                    publishProgress(new Progress(appName, null));
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            super.onProgressUpdate(values);
            // For example, 3 of 8 apps gives 37.5, which rounds to 38.
            long newPercentage = calculatePercent();
            listener.onProgressUpdate(values[0].getCurrentPath(), values[0].getDetectedSpyware());
            // Only a change in the whole-number percent reaches onUpdateGUI, so several apps in a
            // row can share one GUI update.
            if (oldPercentage != newPercentage) {
                oldPercentage = newPercentage;
                listener.onUpdateGUI(String.valueOf(newPercentage));
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            listener.onCancelled();
            release();
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            listener.onPostExecute();
            release();
        }

        private long calculatePercent() {
            // The double cast matters: integer division would give 0 until the last app.
            return Math.round(((double) analyzedPackages / installedPackages.size()) * 100);
        }

        private void release() {
            spywares.clear();
            signaturePackage.clear();
            signatureSHA.clear();
            installedPackages.clear();
            context = null;
            // Clearing the static slot lets start() launch a new scan. A slot that stop() already
            // handed to a newer task is left to that task.
            if (scanner == this) scanner = null;
        }

        /**
         * Payload of one publishProgress call: the app's label, and its detection or null when it
         * is clean.
         */
        private static class Progress {
            private String currentPath = "";
            private Spyware detectedSpyware;

            private Progress(String currentPath, Spyware detectedSpyware) {
                this.currentPath = currentPath;
                this.detectedSpyware = detectedSpyware;
            }

            private String getCurrentPath() {
                return currentPath;
            }

            private Spyware getDetectedSpyware() {
                return detectedSpyware;
            }
        }
    }

    /**
     * Returns null when the algorithm is unavailable, when the file cannot be opened or when a
     * read fails.
     */
    private static String calculateSHA(String type, File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(type);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        InputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        int n = 0;
        byte[] buffer = new byte[8192];
        try {
            // read returns -1 at end of stream; a 0-byte read is not passed to update.
            while (n != -1) {
                n = fis.read(buffer);
                if (n > 0) {
                    digest.update(buffer, 0, n);
                }
            }

            byte[] sha = digest.digest();
            // Signum 1 reads the digest as non-negative, so there is no minus sign. toString(16)
            // drops leading zeros, and the format left-pads with '0' to two characters a byte.
            String shaHash = new BigInteger(1, sha).toString(16);
            // The width is two hex digits a byte: 20 bytes for SHA-1 give %40s and 32 bytes for
            // SHA-256 give %64s. The hex is lowercase, and containsKey matches signature keys
            // exactly.
            return String.format("%" + sha.length * 2 + "s", shaHash).replace(' ', '0');
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs on every path once the stream is open, including a read failure.
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
