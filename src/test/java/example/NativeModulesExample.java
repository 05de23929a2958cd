/*
 * Stands in for a device's React Native host so the two native modules can be driven from a JVM
 * test. nativeModules builds a resumed ReactApplicationContext on a Robolectric activity and
 * collects each package's modules by name. describeDevice sets the NFC features that the package
 * manager reports, and BridgePromise records how a call settles. The run test calls init and then
 * generateQrData on the QR module with system property values, then sets up the device and calls
 * CheckNfcSupport, which reads those features.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.lannenex.config.NFCConfigModule;
import com.lannenex.config.NFCConfigPackage;
import com.reactlibrary.qrops.RNQrOperationsModule;
import com.reactlibrary.qrops.RNQrOperationsPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Example: does the host's part that React Native and the app's JavaScript play on a device, which can't run here.
 * Robolectric is the Android host; the modules are reached through their packages and found by name, as
 * JavaScript's NativeModules finds them. Run it with values of your own, for instance:
 * mvn -q test -Dtest=NativeModulesExample -Dqr.startText=A -Dqr.uniqueID=0a0b0c0d -Dqr.qrFields=AQID
 *     -Dqr.macVersion=2 -Dqr.dt=305419896 -Dnfc.present=true -Dnfc.hce=true -Dnfc.on=false
 */
@RunWith(RobolectricTestRunner.class)
public class NativeModulesExample {

    /** The modules of the packages that the app registers, by the names that JavaScript calls them. */
    public static Map<String, NativeModule> nativeModules(Activity activity) {
        ReactApplicationContext reactContext = new ReactApplicationContext(activity);
        // Resuming the host makes the activity the context's current one, as in a running app, for
        // any module that asks for it.
        reactContext.onHostResume(activity);
        Map<String, NativeModule> modules = new HashMap<>();
        // Both packages share the one context. Modules are keyed by getName, so a later module
        // with the same name would replace an earlier one.
        for (ReactPackage reactPackage : Arrays.asList(new RNQrOperationsPackage(), new NFCConfigPackage())) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                modules.put(module.getName(), module);
            }
        }
        return modules;
    }

    /** Sets the phone: NFC present or not, card emulation (HCE) present or not, NFC on or off. */
    public static void describeDevice(Activity activity, boolean nfc, boolean hce, boolean nfcOn) {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        packageManager.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, hce);
        // The adapter is only looked up when NFC is declared present; when nfc is false, nfcOn is
        // ignored.
        if (nfc) {
            shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(nfcOn);
        }
    }

    /** The bridge's part: keeps and prints what the module settles the promise with. */
    public static class BridgePromise implements Promise {
        /**
         * Label put in front of every printed line, so output from several calls can be told
         * apart.
         */
        private final String method;
        /**
         * resolved and rejected stay null until the promise settles; callers read them directly
         * afterwards.
         */
        public Object resolved;
        public String rejected;

        public BridgePromise(String method) {
            this.method = method;
        }

        @Override
        public void resolve(Object value) {
            resolved = value;
            System.out.println(method + " resolved: " + value);
        }

        @Override
        public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
            // The recorded reason prefers the message, then the throwable's text, then the code,
            // so a call with only code "E" records "E". If all three are null, rejected stays null
            // and looks the same as an unsettled promise.
            rejected = message != null ? message : throwable != null ? String.valueOf(throwable) : code;
            System.out.println(method + " rejected, code '" + code + "': " + rejected);
        }

        /**
         * Every other overload fills its missing arguments with null and forwards to the
         * four-argument form, so recording and printing happen in one place.
         */
        @Override
        public void reject(String code, String message) {
            reject(code, message, null, null);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            reject(code, null, throwable, null);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            reject(code, message, throwable, null);
        }

        @Override
        public void reject(Throwable throwable) {
            reject(null, null, throwable, null);
        }

        @Override
        public void reject(Throwable throwable, WritableMap userInfo) {
            reject(null, null, throwable, userInfo);
        }

        @Override
        public void reject(String code, WritableMap userInfo) {
            reject(code, null, null, userInfo);
        }

        @Override
        public void reject(String code, Throwable throwable, WritableMap userInfo) {
            reject(code, null, throwable, userInfo);
        }

        @Override
        public void reject(String code, String message, WritableMap userInfo) {
            reject(code, message, null, userInfo);
        }

        @Override
        public void reject(String message) {
            reject(null, message, null, null);
        }
    }

    @Test
    public void run() throws Exception {
        // setup drives the activity through creation and resume so it can serve as the host.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, NativeModule> modules = nativeModules(activity);

        RNQrOperationsModule qrOperations = (RNQrOperationsModule) modules.get("RNQrOperations");
        BridgePromise init = new BridgePromise("init");
        // Each argument comes from a system property and falls back to the value shown; the
        // uniqueID default is hex text and qrFields is Base64 text.
        qrOperations.init(System.getProperty("qr.startText", "A"), System.getProperty("qr.uniqueID", "0a0b0c0d"),
                System.getProperty("qr.qrFields", "AQID"), System.getProperty("qr.macVersion", "2"), init);
        // generateQrData runs only if init did not reject; a null rejected also covers an init
        // that never settled.
        if (init.rejected == null) {
            qrOperations.generateQrData(System.getProperty("qr.dt", "305419896"), new BridgePromise("generateQrData"));
        }

        // parseBoolean turns anything but "true" into false; the features are set here because
        // CheckNfcSupport reads them.
        describeDevice(activity, Boolean.parseBoolean(System.getProperty("nfc.present", "true")),
                Boolean.parseBoolean(System.getProperty("nfc.hce", "true")),
                Boolean.parseBoolean(System.getProperty("nfc.on", "true")));
        ((NFCConfigModule) modules.get("NFCConfigModule")).CheckNfcSupport(
                args -> System.out.println("CheckNfcSupport callback: " + Arrays.toString(args)));
    }
}
