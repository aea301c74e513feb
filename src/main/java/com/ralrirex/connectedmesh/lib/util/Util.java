/*
 * Static helpers that pull fields out of scanned payloads made of length-type-value records,
 * format bytes as hex and colon-separated addresses, pack and unpack little-endian numbers, and
 * convert between percentages and 16-bit levels. Each payload check first finds a record with
 * tlvGetData, then compares its leading bytes against one of the private prefix arrays and its
 * length, and then reads fields at fixed offsets with byte2short, byte2int or byte2HexStr. The
 * only shared state is the group of public static log-level fields. No method depends on another
 * having been called first.
 */
package com.ralrirex.connectedmesh.lib.util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Util
{
    /**
     * Used as the log tag when isShareAdvFromRemoteControl reports a match.
     */
    public static final String TAG = "Util";

    /**
     * Six two-digit octets plus five colons, which is the length of the strings built by
     * getRandomAddr and by byte2BtAddr over six bytes.
     */
    public static final int BTADDR_STRING_LEN = 17;

    public static final int PL_JOIN_MODE_CENTRAL = 0;
    public static final int PL_JOIN_MODE_PERIPHERAL = 1;

    public static final int PL_ADD_DEVICE_LEVEL_NONE = 0;
    public static final int PL_ADD_DEVICE_LEVEL_1 = 1;
    public static final int PL_ADD_DEVICE_LEVEL_2 = 2;
    public static final int PL_ADD_DEVICE_LEVEL_3 = 3;
    public static final int PL_ADD_DEVICE_LEVEL_MOUSELET = 4;


    public static final int PL_AUTH_NO_OOB 		        = 0;
    public static final int PL_AUTH_STATIC_OOB 	        = 1;
    public static final int PL_AUTH_OUTPUT_OOB	        = 2;
    public static final int PL_AUTH_INPUT_OOB 	        = 3;

    public static final int PL_OUT_OOB_ACTION_BLINK             = 0;
    public static final int PL_OUT_OOB_ACTION_BEEP              = 1;
    public static final int PL_OUT_OOB_ACTION_VIBRATE           = 2;
    public static final int PL_OUT_OOB_ACTION_OUTPUT_NUMERIC    = 3;
    public static final int PL_OUT_OOB_ACTION_OUTPU_ALPHANUMERIC = 4;

    public static final int PL_INPUT_OOB_ACTION_PUSH            = 0;
    public static final int PL_INPUT_OOB_ACTION_TWIST           = 1;
    public static final int PL_INPUT_OOB_ACTION_INPUT_NUMERIC   = 2;
    public static final int PL_INPUT_OOB_ACTION_INPUT_ALPHANUMERIC = 3;

    public static final int PL_BLE_SCAN_TYPE_NULL = 0;
    public static final int PL_BLE_SCAN_TYPE_HOMEID = 1;
    public static final int PL_BLE_SCAN_TYPE_CONNECTABLE = 2;
    public static final int PL_BLE_SCAN_TYPE_DISCOVERABLE = 3;
    public static final int PL_BLE_SCAN_TYPE_HOMEID_DEV = 4;
    public static final int PL_BLE_SCAN_TYPE_HOMEID_SHARE = 5;
    public static final int PL_BLE_SCAN_TYPE_MESH_DEVICES = 6;
    public static final int PL_BLE_SCAN_TYPE_NEARBY = 7;
    public static final int PL_BLE_SCAN_TYPE_SYNC_TIME = 8;

    /**
     * Unlike the other code groups these result codes are not final, so any code can reassign
     * them.
     */
    public static int PL_OK= 0;
    public static int PL_BT_ERR = 1;
    public static int PL_BT_ALREADY_CONNECTED = 2;
    public static int PL_INTERNAL_ERR = 3;
    public static int PL_INPUT_ERR = 4;
    public static int PL_MESH_NOT_JOINED = 5;

    public static final int PL_TOUCH_DEVICE_TYPE_NEARBY = 0;
    public static final int PL_TOUCH_DEVICE_TYPE_DISCOVERABLE = 1;
    public static final int PL_TOUCH_DEVICE_TYPE_NEARBY_CLIB = 2;
    public static final int PL_TOUCH_DEVICE_TYPE_DELETED = 3;



    public static boolean noLogger = true;
    /**
     * Public mutable levels shared by every caller; the defaults are DBG_LEVEL_DBG for logcat and
     * DBG_LEVEL_NONE for the file log, and only the logcat level has a setter here.
     */
    public static int g_logcat_level = 0;
    public static int g_filelog_level = 3;


    public static final int DBG_LEVEL_DBG  = 0;
    public static final int DBG_LEVEL_WARN = 1;
    public static final int DBG_LEVEL_ERR  = 2;
    public static final int DBG_LEVEL_NONE  = 3;

    public static final byte PING_TYPE_SHORT        = 0;
    public static final byte PING_TYPE_NORMAL       = 1;
    public static final byte PING_TYPE_PROFILE_VER   = 2;
    public static final byte PING_TYPE_MESH_CHANGE   = 3;

    public static final int ADDITION_CENTRAL_JOIN_TIMEOUT = 5000;

    public static final short TUAYA_OP = 1;
    public static final short VENDOR_OP_J2 = 2;
    public static final short VENDOR_OP_UPOWER = 3;
    public static final short VENDOR_OP_JIECHANG = 4;


    public static final int DEFAULT_CENTRAL_JOIN_TIMEOUT = 3000;


    public static final short APPEARANCE_GENERIC_LIGHT_SOURCE = 1984;
    public static final short APPEARANCE_MOTORIZED_CURTAINS = 1860;
    public static final short APPEARANCE_MOTORIZED_SOFA = 1919;

    public static final short APPEARANCE_CONTROL_DEVICE_MULTI_SWITCH = 1218;
    public static final short APPEARANCE_GENERIC_REMOTE_CONTROL = 384;


    public static final short APP_ID_TUYA = -3835;
    public static final short APP_ID_INSONA_SW = -3837;
    public static final short APP_ID_J2_LIGHT = -3834;
    public static final short APP_ID_J2_SW = -3833;
    public static final short APP_ID_UPOWER_UART = -3831;
    public static final short APP_ID_JIECHANG = -3827;
    public static final short APP_ID_SKL = -3840;


    public static final short PID_J2_LIGHT_CTL_WITHOUT_LUMINANCE_SENSOR = 2;
    public static final short PID_J2_LIGHT_CTL_WITH_LUMINANCE_SENSOR = 3;
    public static final short PID_J2_LIGHT_LEVEL_WITHOUT_LUMINANCE_SENSOR = 0;
    public static final short PID_J2_LIGHT_LEVEL_WITH_LUMINANCE_SENSOR = 1;

    public static final byte NETWORK_MODE_ETH = 0;
    public static final byte NETWORK_MODE_WIFI = 1;

    public static final String DEVICEBEAN_VENDOR_TYPE_MESHID= "meshID";

    public static final int PRODUCT_ID_NOT_FOUND = 0;

    /**
     * isMeshConnectable compares only the first four bytes, so the fifth byte here is never read;
     * that method tests the record's fifth byte separately, for the value 1 or 2.
     */
    private static byte[] meshConnectablePrefix = {-1, -1, (byte)0xc0, -1, 02};
    /**
     * All five bytes must match in is_device_discoverable, getProducID and
     * getDiscoverableExtendedData.
     */
    private static byte[] discoverablePrefix = {-1, -1, (byte)0xc0, -1, 9};

    /**
     * All five bytes are compared in isDeviceDeletedInMesh.
     */
    private static byte[] deletedInMeshPrefix = {(byte)0xb9, (byte)0x05, (byte)0xc0, (byte)0xff, (byte)0x23};


    /**
     * Four bytes compared in isShareAdvFromRemoteControl; that method checks the fifth record byte
     * on its own.
     */
    private static byte[] shareAdvPrefix = {(byte)0xff, (byte)0xff, (byte)0xc0, (byte)0xff};

    public static final UUID UUID_CLIENT_CONFIGURATION =  UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    public static final UUID UUID_SERVICE        = UUID.fromString("9e5d1e47-5c13-43a0-8635-82adffc0386f");
    public static final UUID UUID_WRITE          = UUID.fromString("9e5d1e47-5c13-43a0-8635-82adffc1386f");
    public static final UUID UUID_NOTIFY         = UUID.fromString("9e5d1e47-5c13-43a0-8635-82adffc2386f");


    public static final UUID UUID_SERVICE_LP         = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_LP           = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFY_LP         = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");




    /**
     * Lowercase, no separators, and null for a null or empty array. The & 0xFF stops negative
     * bytes from printing as "ffffff..", and a zero is padded before single digits, so {0x0A,
     * (byte)0xFF} gives "0aff".
     */
    public static String byte2HexStr(byte[] bytes)
    {
        String stmp = "";
        StringBuilder builder = new StringBuilder(stmp);
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for(int n = 0;n < bytes.length; n ++){
            stmp = Integer.toHexString(bytes[n] & 0xFF);
            if (stmp.length()<2){
                builder.append(0);
            }
            builder.append(stmp);
        }
        return builder.toString();
    }

    /**
     * Keeps array order and lowercase and puts a colon between bytes, so {0x01, (byte)0xAB} gives
     * "01:ab"; byte2BtAddr instead reverses the order and uppercases.
     */
    public static  String byte2Btaddr(byte[] bytes){
        String stmp="";
        StringBuilder sb = new StringBuilder(stmp);
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int n=0;n<bytes.length;n++){
            stmp = Integer.toHexString(bytes[n] & 0xFF);
            if (stmp.length()<2){
                sb.append(0);
            }
            sb.append(stmp);
            if (n != bytes.length-1){
                sb.append(":");
            }
        }
        return sb.toString();
    }


    /**
     * Every byte is followed by a space, including the last one, since this overload does not
     * trim.
     */
    public static String byte2HexStr_haspace(byte[] bytes)
    {
        String stmp = "";
        StringBuilder builder = new StringBuilder(stmp);
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for(int n = 0;n < bytes.length; n ++){
            stmp = Integer.toHexString(bytes[n] & 0xFF);
            if (stmp.length()<2){
                builder.append(0);
            }
            builder.append(stmp);
            builder.append(" ");
        }
        return builder.toString();
    }

    /**
     * Reads from f inclusive to t exclusive with no null or bounds check, so an out-of-range index
     * throws, and f >= t returns "". The result is uppercased and trim drops the final space, so
     * {1, 0x2b} over 0..2 gives "01 2B".
     */
    public static String byte2HexStr_haspace(byte[] bytes, int f, int t)
    {
        String stmp = "";
        StringBuilder builder = new StringBuilder(stmp);

        for(int n = f;n < t; n ++){
            stmp = Integer.toHexString(bytes[n] & 0xFF);
            if (stmp.length() == 1) {
                stmp = "0" + stmp;
            }
            builder.append(stmp);
            builder.append(" ");
        }
        return builder.toString().toUpperCase().trim();
    }

    /**
     * Returns the digit's index in the uppercase digit string, or -1 for any other character; both
     * callers uppercase the input first so that lowercase digits are found.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Spaces and colons are removed first, so "AA:bb 01" gives {0xAA, 0xBB, 0x01}. An odd final
     * digit is dropped by the length / 2. A non-hex character throws nothing but yields a wrong
     * byte: "G1" gives 0xF1 and "1G" gives 0xFF, from the -1 that charToByte returns. Null or ""
     * returns null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.replace(" ", "");
        hexString = hexString.replace(":","");
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Parses like hexStringToBytes but fills the array from its end, so "11:22:33" gives {0x33,
     * 0x22, 0x11}. That undoes byte2BtAddr over the same bytes.
     */
    public static byte[] hexStringToBytesInv(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.replace(" ", "");
        hexString = hexString.replace(":","");
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[length - i - 1] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Uppercase hex of bytes f up to t, exclusive, with no separators; isShareAdvFromRemoteControl
     * uses it to turn eight record bytes into a 16-character string.
     */
    public static String byte2HexStr(byte[] bytes, int f, int t)
    {
        String stmp = "";
        StringBuilder builder = new StringBuilder(stmp);

        for(int n = f;n < t; n ++){
            stmp = Integer.toHexString(bytes[n] & 0xFF);
            if (stmp.length() == 1) {
                stmp = "0" + stmp;
            }
            builder.append(stmp);
        }
        return builder.toString().toUpperCase().trim();
    }

    /**
     * Walks from t-1 down to f, so {0x01, 0x02, 0x03} over 0..3 gives "030201", which reads a
     * little-endian field in its most-significant-first order.
     */
    public static String byte2HexStrInv(byte[] bytes, int f, int t)
    {
        String stmp = "";
        StringBuilder builder = new StringBuilder(stmp);

        for(int n = t-1;n >= f; n --){
            stmp = Integer.toHexString(bytes[n] & 0xFF);
            if (stmp.length() == 1) {
                stmp = "0" + stmp;
            }
            builder.append(stmp);
        }
        return builder.toString().toUpperCase().trim();
    }

    /**
     * Reversed, uppercase and colon-separated, with no colon after byte f. Six bytes {0x11, 0x22,
     * 0x33, 0x44, 0x55, 0x66} over 0..6 give "66:55:44:33:22:11", the 17 characters of
     * BTADDR_STRING_LEN.
     */
    public static String byte2BtAddr(byte[] bytes, int f, int t)
    {
        String stmp = "";
        StringBuilder builder = new StringBuilder(stmp);

        for(int n = t-1;n >= f; n --){
            stmp = Integer.toHexString(bytes[n] & 0xFF);
            if (stmp.length() == 1) {
                stmp = "0" + stmp;
            }
            builder.append(stmp);
            if (n != f){
                builder.append(":");
            }
        }
        return builder.toString().toUpperCase().trim();
    }

    /**
     * Each octet is (int)(Math.random() * 255.0), so it lies in 0..254 and 0xFF never appears. The
     * six padded, uppercase octets joined by colons give a 17-character string.
     */
    public static String getRandomAddr(){
        String stmp = "";
        StringBuilder builder = new StringBuilder(stmp);

        for(int n = 0; n < 6;n++){
            int i = (int)(Math.random()*255.0);
            stmp = Integer.toHexString(i);
            if (stmp.length() == 1) {
                stmp = "0" + stmp;
            }
            builder.append(stmp);
            if (5 != n){
                builder.append(":");
            }
        }

        return builder.toString().toUpperCase().trim();
    }

    /**
     * Compares s1[0..len) with s2[index..index+len); the offset applies only to the second array.
     * It returns false on a null array but throws if either array is too short, so callers check
     * lengths before calling.
     */
    public static boolean byte_equal(byte[] s1,byte[] s2,int index,int len)
    {
        if (s1 == null || s2 == null) {
            return false;
        }
        for (int i = 0; i < len; i++){
            if (s1[i] != s2[i+index]){
                return false;
            }
        }
        return true;
    }

    /**
     * Little-endian: the byte at offset is the low byte, so {0x34, 0x12} gives 0x1234. The result
     * is signed, so {0xFF, 0xFF} gives -1.
     */
    public static short byte2short(byte[] arg, int offset){
        return (short)(((arg[offset + 1]<<8)&0xff00|(arg[offset + 0]&0xff)));
    }

    /**
     * Same read as byte2short but kept unsigned in an int, so {0xFF, 0xFF} gives 65535 instead of
     * -1.
     */
    public static int byte2short2int(byte[] arg, int offset){
        return (((arg[offset+1]<<8)&0xff00|(arg[offset + 0]&0xff)) & 0xffff);
    }

    /**
     * Writes the low byte first, the inverse of byte2short; 0x1234 is stored as {0x34, 0x12}.
     */
    public static void short2byte(short s, byte[] b, int offset){
        b[offset + 0] = (byte) (s);
        b[offset + 1] = (byte) (s >> 8);
    }

    /**
     * Little-endian, least-significant byte at offset; byte2int reads the same layout back.
     */
    public static void int2byte(int s, byte[] b, int offset){
        b[offset + 0] = (byte) (s);
        b[offset + 1] = (byte) (s >> 8);
        b[offset + 2] = (byte) (s >> 16);
        b[offset + 3] = (byte) (s >> 24);
    }

    /**
     * Stores the IEEE-754 bit pattern of the float as a little-endian int, the byte at offset + j
     * holding bits 8j..8j+7, so byte2float at the same offset returns the value.
     */
    public static void float2byte(float value, byte[] b, int offset) {
        int i = Float.floatToIntBits(value);
        for (int j = 0; j < 4;j++) {
            b[offset + j] = (byte)(i >> (j<<3));
        }
    }

    /**
     * Reinterprets the four little-endian bytes that byte2int reads as float bits, undoing
     * float2byte.
     */
    public static float byte2float(byte[] b, int index){
        return Float.intBitsToFloat(byte2int(b, index));
    }

    /**
     * Little-endian from the first four bytes. The third byte is shifted to the top and then
     * shifted right by 8 without sign, so it lands in bits 16..23 with no sign-extension bleeding
     * into them; {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
     */
    public static int byte2int(byte[] b){
        return b[0] & 0xff | (b[1] << 8) & 0xff00
                | (b[2] << 24) >>> 8 | (b[3] << 24);
    }

    /**
     * Same decoding as the one-argument byte2int, starting at index; it needs index + 3 to be
     * within the array.
     */
    public static int byte2int(byte[] b, int index){
        return b[index+0] & 0xff | (b[index+1] << 8) & 0xff00
                        | (b[index+2] << 24) >>> 8 | (b[index+3] << 24);
    }

    // Writes the low 5 bytes of the value in little-endian order
    public static void long2byte_time(long value, byte[] b, int offset){
        b[offset+0] = (byte) (value >> 0);
        b[offset+1] = (byte) ((value >> 8) & 0xff);
        b[offset+2] = (byte) ((value >> 16) & 0xff);
        b[offset+3] = (byte) ((value >> 24) & 0xff);
        b[offset+4] = (byte) ((value >> 32) & 0xff);
    }

    /**
     * Compares only the first four bytes, and both arrays must have at least four; neither is
     * null-checked.
     */
    public static boolean compareVAddr(byte[] a1, byte[] a2){
        for(int i = 0; i < 4; i++){
            if (a1[i] != a2[i]) return false;
        }
        return true;
    }

    /**
     * Maps a 0..0xFFFF level to a percentage by dividing by 655, about 65535 / 100. Levels 1..654
     * return 1, so a non-zero level never shows as 0. For example 32750 gives 50, 0xFFFF gives
     * 100, and 65534 also gives 100.
     */
    public static int plLevel2Percent(int level){
        if ( level == 0) return 0;
        if ( 0xFFFF == level) return 100;
        if (level < 655){
            return 1;
        }else{
            return (level / 655);
        }
    }

    /**
     * Scales value out of max onto 0..0xFFFF, so 50 of 100 gives 3276750 / 100 = 32767. A max of 0
     * returns full scale instead of dividing by zero. The product is computed in int, so it stays
     * exact only while value is at most 32768.
     */
    public static int value2Level(int value, int max){
        if (value == max || max == 0) return 0xFFFF;
        return value * 0xFFFF / max;
    }

    public static int get_filelog_level()
    {
        return g_filelog_level;
    }


    public static void set_logcat_level(int level)
    {
        g_logcat_level = level;
    }

    public static int get_logcat_level()
    {
        return g_logcat_level;
    }


    /**
     * Returns early when interrupted and only prints the stack trace. Thread.sleep clears the
     * interrupt status when it throws, so the caller sees no trace of the interrupt.
     */
    public static void sleep(long ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only a record of type 0xFF with 10 or 25 bytes. When homeid is given, its first four
     * bytes must equal record bytes 5..8. After the prefix match, a 10-byte record needs byte 4
     * equal to 1 and bit 0 of byte 9 set, and a 25-byte record needs byte 4 equal to 2 and bit 0
     * of byte 20 set.
     */
    public static boolean isMeshConnectable(byte[] data, byte[] homeid){
        byte[] mfg = tlvGetData(data, (byte)0xff);
        if (mfg == null || (10 != mfg.length && 25 != mfg.length)) return false;
        if (null != homeid && !byte_equal(homeid, mfg, 5,4)){
            return false;
        }
        if ( byte_equal(mfg, meshConnectablePrefix, 0, 4)){
            if (mfg.length == 10 && mfg[4] == 0x01 && isBitSet(mfg[9], 0)){
                return true;
            }
            if ( mfg.length == 25 && mfg[4] == 0x02 && isBitSet(mfg[20], 0)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when there is no type-0xFF record or its five leading bytes do not match. A
     * 16-byte record returns its last byte, sign-extended, so a last byte of 0xFF also comes back
     * as -1. Any other matching length returns 0.
     */
    public static int is_device_discoverable(byte[] data){
        byte[] mfg = tlvGetData(data, (byte) 0xff);
        if (mfg == null || mfg.length < 5 || !byte_equal(mfg, discoverablePrefix, 0, 5)) return -1;
        if ( 16 == mfg.length)
            return mfg[mfg.length-1];
        else
            return 0;
    }

    /**
     * Needs at least 20 bytes with the five-byte prefix and the little-endian short at bytes
     * 12..13 equal to 0x7FFB; it then returns a copy of bytes 14..19. Anything else returns null.
     */
    public static byte[] isDeviceDeletedInMesh(byte[] data){
        byte[] mfg = tlvGetData(data, (byte) 0xff);
        if (mfg == null || mfg.length < 20 || !byte_equal(mfg, deletedInMeshPrefix, 0, 5)) return null;
        if ( 0x7FFB == byte2short(mfg, 12)){
            return Arrays.copyOfRange(mfg, 14, 20);
        }else{
            return null;
        }
    }

    /**
     * Walks records laid out as a length byte, a type byte, then length - 1 data bytes, and
     * returns a copy of the data of the first record with the wanted type. For {02, 01, 06, 03,
     * 19, C1, 03} and type 0x19, the first record is skipped by i += 3, and the match at i = 3
     * returns {C1, 03}. It returns null when nothing matches.
     */
    public static byte[] tlvGetData(byte[] data, byte type){
        if (data == null) return null;
        int count = data.length;
        int i = 0;
        while (count - i > 3){
            // A length of 1 or 0 carries no data and is passed over. The record is copied only if
            // all its declared data bytes fit in what remains, so a truncated record is never read
            // past the end.
            if (type == data[i+1] && (data[i] & 0xFF) > 1 && (count-i-2) >= ((data[i] & 0xFF) - 1)){
                byte[] mfg = new byte[(data[i] & 0xFF) - 1];
                System.arraycopy(data, i+2, mfg, 0, mfg.length);
                return mfg;
            }
            // Jumps over the length byte plus the length. A zero length moves just one byte, so
            // the loop always advances and ends. A record starting in the last three bytes is
            // never examined, because the loop needs more than three bytes left.
            i += (data[i] & 0xFF) + 1;
        }
        return null;
    }

    /**
     * Returns "" unless the type-0xFF record has at least 16 bytes, the four-byte prefix and 12 at
     * byte 4. The signed little-endian short at bytes 5..6 picks the case: -1296 only when packet
     * is true and -1295 only when it is false. A match returns bytes 7..14 as 16 uppercase hex
     * characters.
     */
    public static String isShareAdvFromRemoteControl(byte[] desc, boolean packet){
        byte[] mfg = tlvGetData(desc, (byte)0xFF);
        if (mfg == null || mfg.length < 16 || !byte_equal(mfg, shareAdvPrefix, 0, 4) ) {
            return "";
        }
        if (12 != mfg[4]) return "";
        short appId = byte2short(mfg, 5);
        if (appId == -1296 && packet){
            PlLog.w(TAG, "found homeid "+ byte2HexStr(mfg, 7, 15));
            return byte2HexStr(mfg, 7, 15);
        }
        if (appId == -1295 && !packet){
            PlLog.w(TAG, "found receive ok, homeid "+ byte2HexStr(mfg, 7, 15));
            return byte2HexStr(mfg, 7, 15);
        }
        return "";
    }

    /**
     * Returns 0, the value of PRODUCT_ID_NOT_FOUND, when the record is shorter than 15 bytes or
     * its prefix differs. Otherwise it returns the little-endian int at bytes 11..14.
     */
    public static int getProducID(byte[] desc){
        byte[] mfg = tlvGetData(desc, (byte) 0xff);
        if (mfg == null || mfg.length < 15 || !byte_equal(mfg, discoverablePrefix, 0, 5)) return 0;
        return byte2int(mfg, 11);
    }

    /**
     * Reads the first two bytes of the type-0x19 record as a signed little-endian short, widened
     * to int. A missing record or one shorter than two bytes gives 0.
     */
    public static int getApperance(byte[] desc){
        byte[] apperance = tlvGetData(desc, (byte) 0x19);
        if (apperance == null || apperance.length < 2) return 0;
        return byte2short(apperance, 0);
    }

    /**
     * Returns everything after byte 14 of a matching record, which is an empty array when the
     * record is exactly 15 bytes long.
     */
    public static byte[] getDiscoverableExtendedData(byte[] desc){
        byte[] mfg = tlvGetData(desc, (byte) 0xff);
        if (mfg == null || mfg.length < 15 || !byte_equal(mfg, discoverablePrefix, 0, 5)) return null;
        return Arrays.copyOfRange(mfg, 15, mfg.length);
    }

    /**
     * Both leading shorts are little-endian; the first must be 0x05B9, the same two bytes that
     * open deletedInMeshPrefix. The APP_ID constants are negative shorts, so they compare
     * correctly with the signed value byte2short returns.
     */
    public static boolean isAppIDDevice(byte[] desc, short appID){
        byte[] mfg = tlvGetData(desc, (byte) 0xff);
        if (mfg == null || ( 10 > mfg.length )) return false;
        int cid = byte2short(mfg, 0);
        if (0x05B9 == cid && appID == byte2short(mfg, 2)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Decodes the type-0x09 record as UTF-8, and returns "" when it is absent.
     */
    public static String getAdvName(byte[] desc){
        byte[] data;
        data = tlvGetData(desc, (byte) 0x09);
        if (data == null) return "";
        return FromUtf8(data);
    }

    /**
     * Java requires every platform to support UTF-8, so the catch branch does not run in practice.
     * Malformed bytes become replacement characters rather than an error.
     */
    public static String FromUtf8(byte[] data){
        String str=""; try {
            str = new String(data,"UTF-8");
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        return str;
    }

    /**
     * Decodes src[start..end), with end exclusive; start == end gives "" and end < start throws
     * when the array is allocated.
     */
    public static String FromUtf8(byte[]src, int start, int end ){
        if (start == end) return "";
        byte[] data = new byte[end-start];
        System.arraycopy(src, start, data, 0, data.length);
        return FromUtf8(data);
    }

    /**
     * A null argument throws from getBytes, since only the encoding exception is caught.
     */
    public static byte[]toUtf8(String data){
        byte[]b=null; try {
            b= data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        return b;
    }

    /**
     * Copies len bytes starting at start into a new array, and throws if that range runs past
     * orig.
     */
    public static byte[] subBytes(byte[] orig, int start, int len){
        byte[] subData = new byte[len];
        System.arraycopy(orig, start, subData, 0 , len);
        return subData;
    }

    /**
     * 获取时区
     */
    public static int getTimeZone() {
        // The standard-time offset in the short form "GMT+08:00", which the zone's display name
        // is not always (it may be "UTC" or "EST"). Characters 3..5 give the signed hour, so "+08"
        // gives 8 and "GMT-05:00" gives -5. Minutes are dropped.
        int offsetMinutes = TimeZone.getDefault().getRawOffset() / 60000;
        String timegmt = String.format(Locale.US, "GMT%+03d:%02d", offsetMinutes / 60, Math.abs(offsetMinutes) % 60);// GMT+08:00
        String newString = timegmt.substring(3, 6);
        // The sign and any leading zero are stripped before parsing, so "+05" gives 5 and "-10"
        // gives -10. An offset of -00:30 formats its hour as "+00" and returns 0, and +05:30
        // returns 5.
        if (newString.startsWith("+")) {//取正数
            newString = newString.substring(1);
            if (newString.startsWith("0")) {//判断第一位是否是‘0'
                char c1 = newString.charAt(1);
                return Integer.parseInt(c1 + "");
            } else {
                return Integer.parseInt(newString);
            }
        } else {//取负数
            newString = newString.substring(1);
            if (newString.startsWith("0")) {//判断第一位是否是‘0'
                char c1 = newString.charAt(1);
                int hour = Integer.parseInt(c1 + "");
                return -hour;
            } else {
                return -Integer.parseInt(newString);
            }
        }
    }

    /**
     * Java masks the shift count to its low five bits, so i is taken mod 32 in setBit, clearBit
     * and isBitSet; clearBit(0b0111, 1) gives 0b0101.
     */
    public static  int clearBit(int data, int i){
        return data & (~(1 << i));
    }

    /**
     * Callers pass bytes, which are sign-extended to int, but bits 0..7 keep their values, so
     * tests of those bits are unaffected.
     */
    public static boolean isBitSet(int data, int i){
        if ((data&(1<<i)) != 0){
            return true;
        }
        return false;
    }

    public static  int setBit(int data, int i){
        return data |(1<<i);
    }

    /**
     * Any percent of 100 or more gives 0xFFFF, which as a short is -1. Otherwise the result is
     * percent * 655, so 50 gives 32750, and plLevel2Percent turns that back into 50. Percentages
     * above 50 exceed the short range and come out negative, so a reader must mask with 0xFFFF to
     * get the unsigned level; 60 gives 39300, stored as -26236.
     */
    public static short percent2Level(int percent){
        if (percent == 0) return 0;
        if (0xFFFF == percent || 100 <= percent){
            return (short)0xFFFF;
        }
        return (short)(percent * 655);
    }

}
