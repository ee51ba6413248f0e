/*
 * Records why one package was flagged: a list of distinct reason types, plus the matched malware
 * name and the installer found, both empty strings by default. isThreat and isWarning classify the
 * record by which reasons it holds.
 */
package com.renneza.deepdetective.scan.signature;

import android.content.Context;

import java.util.ArrayList;

public class Spyware {

    private final String pkgName;
    private String malwareName = "";
    private String unknownInstaller = "";
    private ArrayList<SpywareReason.Type> reason = new ArrayList<>();

    public Spyware(String pkgName) {
        this.pkgName = pkgName;
    }

    public Spyware(String pkgName, ArrayList<SpywareReason.Type> reason) {
        this.pkgName = pkgName;
        // Keeps the given list itself, so later addReason calls also change the caller's list.
        this.reason = reason;
    }

    public void setUnknownInstaller(String installer) {
        this.unknownInstaller = installer;
    }

    public String getUnknownInstaller(Context context) {
        return unknownInstaller;
    }

    public void addReason(SpywareReason.Type reason) {
        // Adding a reason twice leaves one entry, so getReason().size() counts distinct reasons.
        if (!this.reason.contains(reason))
            this.reason.add(reason);
    }

    public ArrayList<SpywareReason.Type> getReason() {
        return reason;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setMalwareName(String malwareName) {
        this.malwareName = malwareName;
    }

    public String getMalwareName() {
        return malwareName;
    }

    public boolean isThreat() {
        return reason.contains(SpywareReason.Type.onSpywareList);
    }

    public boolean isWarning() {
        // A record can be both a threat and a warning.
        return reason.contains(SpywareReason.Type.unknownInstaller) ||
                reason.contains(SpywareReason.Type.neverScanned) ||
                reason.contains(SpywareReason.Type.autoSiganturesOff);
    }

    @Override
    public String toString() {
        // malwareName is not included.
        return "Spyware {" +
                "PkgName: " + getPkgName() + "; " +
                "Reason: " + getReason().toString() + "; " +
                "UnknownInstaller: " + unknownInstaller + "};";
    }
}
