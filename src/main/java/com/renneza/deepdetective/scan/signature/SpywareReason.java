package com.renneza.deepdetective.scan.signature;

/**
 * Why an app was reported by a scan.
 */
public class SpywareReason {
    public enum Type {onSpywareList, unknownInstaller, neverScanned, autoSiganturesOff}
}
