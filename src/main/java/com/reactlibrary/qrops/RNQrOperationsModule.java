/*
 * Builds a Base64 QR payload from fields stored by init and a date/time given on each request.
 * init turns the start character, hex unique ID, Base64 QR fields and numeric MAC version into
 * fixed byte arrays. generateQrData packs the date little-endian and takes an 8-byte SHA-1 MAC
 * over the assembled fields. It then lays out the same fields plus the MAC and Base64-encodes the
 * valid prefix. The methods share the module's arrays and lengths, so init must run first, and a
 * later init changes every later payload.
 */
package com.reactlibrary.qrops;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RNQrOperationsModule extends ReactContextBaseJavaModule {

    /***************
     Field lengths in bytes.
     ***************/
    private final int TOTAL_LENGTH_MAC = 256;
    private final int TOTAL_LENGTH_QR_DATA = 256;
    private final int CC_SHA1_DIGEST_LENGTH = 20;/* SHA1 */
    private final int lengthVersion = 1;
    private final int lengthUniqueID = 4;
    private final int lengthDateTime = 4;
    /**
     * Set by init to the decoded field length, and both generateMac and prepareQrData copy exactly
     * this many bytes. It therefore cannot exceed lengthQrFields (128), or the copy in init
     * throws.
     */
    private int lengthConvertedQrFields = 0;
    private final int lengthQrFields = 128;
    private final int lengthMAC = 8;
    /**
     * Valid payload length set by prepareQrData, equal to 1+4+4+n+1+8. For example, 30 field bytes
     * give 48.
     */
    private int TOTAL_LEN = 0;

    /***************
     QR code fields.
     ***************/
    private String startText;
    private String uniqueID;
    private String qrFields;
    private String macVersion;

    private final ReactApplicationContext reactContext;

    private byte[] bStartText	=	new byte[lengthVersion];
    private byte[] bUniqueID = new byte[lengthUniqueID];
    private byte[] bDateTime = new byte[lengthDateTime];
    private byte[] bQrFields = new byte[lengthQrFields];
    private byte[] bMacVersion	=	new byte[lengthVersion];
    private byte[] bMAC = new byte[lengthMAC];

    public RNQrOperationsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNQrOperations";
    }

    @ReactMethod
    public void  init(String startText, String uniqueID, String qrFields, String macVersion,  final Promise promise) throws UnsupportedEncodingException {
        try {
            /**
             * Start text.
             */
            this.startText = startText;

            /** Unique ID as a hex string. */
            this.uniqueID = uniqueID;

            this.qrFields = qrFields;
            System.out.println("decoded is "+ qrFields);

            this.macVersion = macVersion;

            char[] arr = startText.toCharArray();
            // Only the first char is kept, cut to its low 8 bits, and an empty string throws and
            // rejects the promise.
            bStartText[0] = (byte) arr[0];

            byte[] bID = convertStringToByteArray(this.uniqueID);
            // bUniqueID holds 4 bytes, so the hex ID can have at most 8 digits. A shorter ID
            // leaves the remaining bytes as they were.
            System.arraycopy(bID, 0, this.bUniqueID,  0, bID.length);

            /** QR fields arrive Base64 encoded. */
            byte[] decoded = Base64.decode(qrFields, Base64.NO_PADDING | Base64.NO_WRAP | Base64.NO_CLOSE);
            lengthConvertedQrFields = decoded.length;
            // Bytes past the decoded length keep older contents, but they are never read, because
            // every copy uses lengthConvertedQrFields.
            System.arraycopy(decoded, 0, this.bQrFields, 0, decoded.length);

            int version =Integer.valueOf(this.macVersion);
            // Only the low byte of the parsed version is kept, so 257 becomes 1.
            bMacVersion[0] = (byte) (version & 0xFF);

            promise.resolve("0");

        } catch (Exception e) {
            // Any parse, decode or copy failure rejects the promise with an empty code.
            promise.reject("" , e);
        }
    }
    @ReactMethod
    public void generateQrData( String dt, final Promise promise) {
        try {
            // dt must be a decimal integer string, and a value outside int range makes valueOf
            // throw.
            int dateTime = Integer.valueOf(dt);

            // Little-endian date/time
            bDateTime[0] = (byte) (dateTime & 0xFF);
            bDateTime[1] = (byte) ((dateTime >> 8) & 0xff);
            bDateTime[2] = (byte) ((dateTime >> 16) & 0xff);
            bDateTime[3] = (byte) ((dateTime >> 24) & 0xff);

            // The MAC covers the date bytes just stored, so the date must be packed first.
            byte [] bMAC	=	generateMac();//mac

            byte [] bData	= prepareQrData(bMAC);
            /*Base64 encoding of generated data*/
            byte[] bData_Send_Cropped	=	new byte[TOTAL_LEN];
            System.arraycopy( bData	, 0,  bData_Send_Cropped	, 0, bData_Send_Cropped.length);
            String generatedCode = Base64.encodeToString(bData_Send_Cropped, Base64.NO_WRAP);

            promise.resolve(generatedCode);

        } catch (Exception e) {
            promise.reject("" , e);
        }
    }
    /*****************************************************************************************
     Function Name	:	prepareQrData
     Parameters		: 	bMac: MAC to append
     Layout of the returned data:
     - bStartText:		Start Text
     - bUniqueID:		Unique ID
     - bDateTime:		Date/time
     - bQrFields:		QR Fields
     - bMacVersion:		MAC version
     - bMAC:			MAC
     Returns		:	buffer holding the data; TOTAL_LEN is set to its valid length
     *****************************************************************************************/
    private byte[] prepareQrData(byte [] bMac)
    {
        byte[] bData = new byte[TOTAL_LENGTH_QR_DATA];
        int currentPos = 0;
        try
        {
            System.arraycopy( bStartText		, 0,  bData	, currentPos, bStartText.length);
            currentPos += bStartText.length;

            System.arraycopy( bUniqueID		, 0,  bData	, currentPos, bUniqueID.length);
            currentPos += bUniqueID.length;

            System.arraycopy( bDateTime		, 0,  bData	, currentPos, bDateTime.length);
            currentPos += bDateTime.length;

            System.arraycopy( bQrFields		, 0,  bData	, currentPos, lengthConvertedQrFields);
            currentPos += lengthConvertedQrFields;
            // The version byte follows the fields directly, so its offset shifts with the decoded
            // length.
            bData[currentPos] = bMacVersion[0];
            currentPos += bMacVersion.length;

            System.arraycopy( bMac, 0, bData, currentPos, lengthMAC);
            // The MAC is the last field, so TOTAL_LEN is also the end of the payload.
            TOTAL_LEN = currentPos + lengthMAC;

        }
        catch(Exception e)
        {
            Log.e("generateMac", "exception e:" + e.getMessage());
            e.printStackTrace();
            throw e;
        }
        return bData;
    }


    /*****************************************************************************************
     Function Name	:	generateMac
     Parameters		: 	None
     Returns			:	MAC
     - First 8 bytes of the SHA 1 of the complete data
     *****************************************************************************************/
    private byte[] generateMac() throws NoSuchAlgorithmException,UnsupportedEncodingException,Exception
    {
        //declarations
        byte[] data	=	new byte[TOTAL_LENGTH_MAC];
        byte[] digestBuf	=	 new byte[CC_SHA1_DIGEST_LENGTH];
        int currentPos = 0, lengthForMACCalculation = 0;

        // The hashed data uses the payload layout without the MAC. Offsets 1, 5 and 9 follow from
        // the fixed 1-, 4- and 4-byte lengths of the version, ID and date.
        data[0] = bStartText[0];

        try
        {

            //start Calculating the MAC
            System.arraycopy( bUniqueID		, 0, data	, 1, lengthUniqueID);
            System.arraycopy( bDateTime		, 0, data	, 5, lengthDateTime);
            System.arraycopy( bQrFields		, 0, data	, 9, lengthConvertedQrFields);

            currentPos=9 + lengthConvertedQrFields;

            data[currentPos] = bMacVersion[0];

            // For example, 30 field bytes give 1+4+4+30+1 = 40 hashed bytes.
            lengthForMACCalculation =  lengthVersion + lengthUniqueID + lengthDateTime + lengthConvertedQrFields + 1; //+1 for the MAC version byte

            //Copy the valid bytes for calculating the MAC
            byte [] bMacInput = new byte [lengthForMACCalculation];
            System.arraycopy(data, 0, bMacInput, 0, lengthForMACCalculation);
            //end Calculating the MAC


            /***************************************************/
            /* SHA1 message digest with first 8 bytes */
            /***************************************************/
            MessageDigest SHA1digest = MessageDigest.getInstance("SHA-1");
            SHA1digest.reset();


            SHA1digest.update(bMacInput);                          /* Input is data */
            byte [] digest	=	SHA1digest.digest();   		     /* Compute digest */


            // Only the first 8 of the 20 digest bytes are kept. The other 12 bytes of digestBuf
            // stay zero and never reach the payload, since prepareQrData copies just lengthMAC
            // bytes.
            System.arraycopy(digest, 0, digestBuf, 0, lengthMAC);


        }
        catch(Exception e)
        {
            Log.e("generateMac", "exception e:" + e.getMessage());
            e.printStackTrace();
            throw e;
        }

        return digestBuf;
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first, so "0A1B" gives {0x0A, 0x1B}.
     */
    public static byte[] convertStringToByteArray(String hexString) {
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        try {
            for (int i = 0; i < len; i += 2) {
                bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                        + Character.digit(hexString.charAt(i + 1), 16));
            }
        } catch (Exception e) {

        }


        return bytes;
    }

}
