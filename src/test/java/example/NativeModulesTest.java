/*
 * Checks the two native modules through the name-keyed map that the example builds, with a fresh
 * Robolectric activity and module set before each test. The tests check the QR payload byte by
 * byte against a layout rebuilt here, check that bad arguments are rejected, and check the code
 * that CheckNfcSupport reports for each device setup.
 */
package example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.lannenex.config.NFCConfigModule;
import com.reactlibrary.qrops.RNQrOperationsModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

/** The jobs, through the packages as the example joins them. */
@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
    private Activity activity;
    private Map<String, NativeModule> modules;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        modules = NativeModulesExample.nativeModules(activity);
    }

    @Test
    public void packagesRegisterModulesByName() {
        assertTrue(modules.get("RNQrOperations") instanceof RNQrOperationsModule);
        assertTrue(modules.get("NFCConfigModule") instanceof NFCConfigModule);
    }

    @Test
    public void qrDataIsFieldsThenTruncatedSha1() throws Exception {
        byte[] fields = {1, 2, 3, (byte) 0xff};
        RNQrOperationsModule qr = qrOperations();
        NativeModulesExample.BridgePromise init = new NativeModulesExample.BridgePromise("init");
        // Version 258 is 0x0102, and the expected payload ends with byte 2, so only its low byte
        // is written. init resolves "0" on success.
        qr.init("A", "0a0b0c0d", Base64.getEncoder().encodeToString(fields), "258", init);
        assertEquals("0", init.resolved);

        NativeModulesExample.BridgePromise generated = new NativeModulesExample.BridgePromise("generateQrData");
        qr.generateQrData("305419896", generated);

        // Expected layout, 14 bytes here: the start character, 4 id bytes from the hex, the time
        // as a little-endian int (305419896 is 0x12345678, stored as 78 56 34 12), the fields,
        // then the version byte.
        ByteBuffer expected = ByteBuffer.allocate(1 + 4 + 4 + fields.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        expected.put((byte) 'A').put(new byte[] {0x0a, 0x0b, 0x0c, 0x0d}).putInt(0x12345678).put(fields).put((byte) 2);
        // After those 14 bytes, the payload carries the first 8 bytes of their SHA-1, for 22 bytes
        // in all.
        byte[] mac = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(expected.array()), 8);
        byte[] payload = Base64.getDecoder().decode((String) generated.resolved);
        assertArrayEquals(expected.array(), Arrays.copyOf(payload, expected.capacity()));
        assertArrayEquals(mac, Arrays.copyOfRange(payload, expected.capacity(), payload.length));
    }

    @Test
    public void badInputIsRejected() throws Exception {
        String fields129 = Base64.getEncoder().encodeToString(new byte[129]);
        // Each row breaks one rule: empty start text, 129 field bytes, a 5-byte id, or a
        // non-numeric version.
        String[][] badInits = {
                {"", "0a0b0c0d", "AQID", "1"},
                {"A", "0a0b0c0d", fields129, "1"},
                {"A", "0a0b0c0d0e", "AQID", "1"},
                {"A", "0a0b0c0d", "AQID", "v1"},
        };
        for (String[] bad : badInits) {
            NativeModulesExample.BridgePromise init = new NativeModulesExample.BridgePromise("init");
            qrOperations().init(bad[0], bad[1], bad[2], bad[3], init);
            // A rejected call must not also resolve; the row itself serves as the failure message.
            assertNull(Arrays.toString(bad), init.resolved);
            assertNotNull(Arrays.toString(bad), init.rejected);
        }
        NativeModulesExample.BridgePromise generated = new NativeModulesExample.BridgePromise("generateQrData");
        // A non-numeric time is rejected as well.
        qrOperations().generateQrData("now", generated);
        assertNotNull(generated.rejected);
    }

    @Test
    public void nfcCodes() {
        // Codes: 0 for NFC present and on, 1 for present but off, -2 for no NFC, -3 for NFC
        // without card emulation.
        assertEquals(0, nfcCode(true, true, true));
        assertEquals(1, nfcCode(true, true, false));
        assertEquals(-2, nfcCode(false, false, false));
        assertEquals(-3, nfcCode(true, false, true));
    }

    private RNQrOperationsModule qrOperations() {
        return (RNQrOperationsModule) modules.get("RNQrOperations");
    }

    private int nfcCode(boolean nfc, boolean hce, boolean nfcOn) {
        NativeModulesExample.describeDevice(activity, nfc, hce, nfcOn);
        // A one-slot holder lets the lambda store its arguments. It is read right after the call,
        // so the callback must run before CheckNfcSupport returns.
        Object[][] got = new Object[1][];
        ((NFCConfigModule) modules.get("NFCConfigModule")).CheckNfcSupport(args -> got[0] = args);
        // The second callback argument is null in every case checked.
        assertNull(got[0][1]);
        return (Integer) got[0][0];
    }
}
