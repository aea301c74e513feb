/*
 * Static helpers that print byte arrays as hex, parse hex or colon-separated address text into
 * bytes, pack ints little-endian, compare four-byte addresses and wrap Log. strToHexByte filters
 * its input through adjustSendData, which keeps only characters isDataOk accepts.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.util.Log;

public class BleUtil {
	private static boolean logEnabled = true;
	private static boolean DEBUG = false;
	
	public static final String TAG = "BleUtil";
	public static final int BTADDR_NORMAL_LEN = 17;	
	


	/**
	 * Two lowercase digits per byte, each followed by a space: {0x0A, 0xFF} gives "0a ff " with
	 * the trailing space; null or empty input gives null.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Prints the last byte first, colon-separated with no trailing colon: {0x01, 0x02} gives
	 * "02:01".
	 */
	public static String bytesToHexStringInv2(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = src.length-1; i >= 0; i--) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
			if(i>0)
				stringBuilder.append(":");
		}
		return stringBuilder.toString();
	}	
	
	/**
	 * Little-endian: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
	 */
	public static byte[] int2byte(int res) { 
		byte[] targets = new byte[4]; 
		targets[0] = (byte) (res & 0xff);// 最低位 
		targets[1] = (byte) ((res >> 8) & 0xff);// 次低位 
		targets[2] = (byte) ((res >> 16) & 0xff);// 次高位 
		targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。 
		return targets; 
	} 

	/**
	 * Reverses int2byte, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678; the array needs at least
	 * four bytes.
	 */
	public static int byte2int(byte[] res) { 
		// 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000 
		return (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示按位或 
			| ((res[2] << 24) >>> 8) | (res[3] << 24); 
	} 

	/**
	 * Only the first four bytes are compared, and both arrays need at least four.
	 */
	public static boolean compareVAddr(byte[] vAddr0, byte[] vAddr1) { 
		for(int i  = 0; i < 4; i++) {
			if(vAddr0[i] != vAddr1[i]) {
				return false;
			}
		}		
		return true; 
	} 
	
	/**
	 * Only 17-character text is parsed; anything else leaves bleAddrArray untouched. The
	 * separators are converted too but never read.
	 */
	public static void getBtAddr(String bleAddr, byte[] bleAddrArray) {
		if(BTADDR_NORMAL_LEN == bleAddr.length()) {
			byte[] tempAddr = bleAddr.getBytes();
			for(int i  = 0; i < tempAddr.length; i++) {
				if (tempAddr[i] >= 'a') {
					tempAddr[i] += -('a' - 10);
				} else {
					if (tempAddr[i] >= 'A') {
						tempAddr[i] += -('A' - 10);
					} else {
						if (tempAddr[i] >= '0') {
							tempAddr[i] += -('0');
						}
					}
				}
			}
	
			// Pairs start at 0, 3, 6, 9, 12 and 15 and fill the target from index 5 down, so
			// "AA:BB:CC:DD:EE:FF" gives {0xFF, 0xEE, 0xDD, 0xCC, 0xBB, 0xAA}.
			bleAddrArray[5] = (byte)((tempAddr[0]<<4) | (tempAddr[1]));
			bleAddrArray[4] = (byte)((tempAddr[3]<<4) | (tempAddr[4]));
			bleAddrArray[3] = (byte)((tempAddr[6]<<4) | (tempAddr[7]));
			bleAddrArray[2] = (byte)((tempAddr[9]<<4) | (tempAddr[10]));
			bleAddrArray[1] = (byte)((tempAddr[12]<<4) | (tempAddr[13]));
			bleAddrArray[0] = (byte)((tempAddr[15]<<4) | (tempAddr[16]));
		}
	}

	/**
	 * Non-hex characters are dropped first and an odd last digit is ignored: "1a:2" keeps "1a2"
	 * and returns {0x00, 0x1a}. Returns null when no hex digit remains.
	 */
	public static byte[] strToHexByte(String hexstr) {
		if(hexstr.length() == 0)
			return null;
		byte[] bytes = hexstr.getBytes();
		int strLength = adjustSendData(bytes);

		if(strLength == 0)
			return null;
		else {
			int nLen = strLength/2;
			// Index 0 is left as a zero byte and the parsed bytes start at index 1.
			byte[] HexBytes = new byte[nLen+1];
			HexBytes[0] = 0;
			int index = 1;
			for (int i = 0; i < strLength; i++) {
				if(bytes[i]>='a'){
					bytes[i]+=-('a'-10);
				} else if(bytes[i]>='A'){
					bytes[i]+=-('A'-10);
				} else if(bytes[i]>='0'){
					bytes[i]+= -'0';
				}
			}
			for (int i = 0; i < nLen; i++) {
				HexBytes[index++] = (byte)((bytes[i*2]<<4)|(bytes[i*2+1]));
			}
			return HexBytes;
		}
	}
	
	// moves the hex digits to the front of the buffer and returns their count
	public static int adjustSendData(byte[] buffer) {
		int sLen = 0;
		int mLen = buffer.length;
		if (mLen != 0) {
			// Filters in place; bytes past the returned count keep their old contents.
			for (int i = 0; i < buffer.length; i++)
				if (isDataOk(buffer[i]))
					buffer[sLen++] = buffer[i];
		}
		return sLen;
	}
	
	public static void my_log(String _tag, String txt) {
		Log.w(_tag, txt);
	}
	
	/**
	 * Logs at debug only while logEnabled is set, whereas my_log always logs at warn.
	 */
	public static void txrx_log(String _tag, String txt) {
		if (logEnabled)
		{
			Log.d(_tag, txt);
		}	
	}
	
	public static boolean isDataOk(byte byte_temp) {
		return (byte_temp >= '0' && byte_temp <= '9')
				|| (byte_temp >= 'A' && byte_temp <= 'F')
				|| (byte_temp >= 'a' && byte_temp <= 'f');
	}
}
