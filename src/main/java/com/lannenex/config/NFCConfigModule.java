/*
 * Reports to JavaScript, through one callback, whether the device can use NFC host card emulation.
 * A status of 0 means it is supported and the adapter is on, and 1 means it is supported but NFC
 * is switched off. Otherwise the status is a negative code for an unmet requirement.
 */
package com.lannenex.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcManager;
import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NFCConfigModule extends ReactContextBaseJavaModule {

    public NFCConfigModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up in NativeModules under this name.
        return "NFCConfigModule";
    }

    @ReactMethod
    public void CheckNfcSupport(Callback callback) {
        int version = Build.VERSION.SDK_INT;

        int nfcSupport = 0;

        // The device must meet all three requirements (KitKat or later, NFC hardware and the host
        // card emulation feature) before the adapter state is checked.
        if (version >= Build.VERSION_CODES.KITKAT && getCurrentActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)
                && getCurrentActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {

            // 0 means ready to use, and 1 means the hardware is supported but the user has NFC
            // turned off.
            if (((NfcManager) getCurrentActivity().getSystemService(Context.NFC_SERVICE)).getDefaultAdapter().isEnabled()) {

                nfcSupport = 0;
                callback.invoke(nfcSupport, null);
            } else {
                nfcSupport = 1;
                callback.invoke(nfcSupport, null);
            }
        } else {
            // Later checks take precedence: -3 over -2 over -1
            if (version < Build.VERSION_CODES.KITKAT) {
                // For example, an older-than-KitKat device without NFC ends with -2, because the
                // no-NFC check below overwrites -1.
                nfcSupport = -1;
            }
            if (!getCurrentActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                nfcSupport = -2;
            }
            if (getCurrentActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)
                    && !getCurrentActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                nfcSupport = -3;
            }
            // The second callback argument is always null, so the status is carried entirely by
            // the first.
            callback.invoke(nfcSupport, null);
        }
    }

}
