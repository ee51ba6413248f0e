/*
 * Holds the callback interfaces that DeepDetective, which extends this class, calls when a
 * signature update finishes or an app is installed or removed.
 */
package com.renneza.deepdetective;

import com.renneza.deepdetective.scan.signature.Signature;
import com.renneza.deepdetective.scan.signature.Spyware;

public class Listener {

    public interface SignatureResult {
        void onSuccessResponse(String response, boolean fileSignature);

        void onErrorResponse(Signature.ErrorType type, String error);
    }

    public interface ScanResult {
        void onPreExecute();

        void onProgressUpdate(String path, Spyware spyware);

        void onCancelled();

        void onUpdateGUI(String item);

        void onPostExecute();
    }

    /**
     * Package updates (replacing installs) trigger none of these callbacks. On a new install,
     * detectedNewSpyware fires when the scan returns spyware, and detectedNewPackage fires when
     * the first install time is today.
     */
    public interface PackageChanged {
        void detectedNewSpyware(Spyware spyware);

        void detectedNewPackage(String packageName);

        void packageRemoved(String packageName);
    }
}
