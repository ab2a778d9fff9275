/*
 * Formats byte arrays as uppercase hex, which BarcodeScan uses to log and filter reader replies.
 */
package android.hardware;

import android.util.Log;

public class Util {
	private static final String TAG = "nick";

	public static String ByteArrayToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		Log.i(TAG, "src: "+src+"  "+"src.length:"+(src == null ? 0 : src.length));
		if (src == null || src.length <= 0) {
			Log.i(TAG, "src.length"+(src == null ? 0 : src.length)+"exit");
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking maps negative bytes to 0–255, and one-digit results get a leading zero, so
			// {0x04,(byte)0xD0} gives "04D0". Null or empty input returns null.
			int ans = src[i] & 0xff;
			String result = Integer.toHexString(ans);
			if(result.length() < 2)
				stringBuilder.append(0);
			stringBuilder.append(result);
 		}
		return stringBuilder.toString().toUpperCase();
	}
}
