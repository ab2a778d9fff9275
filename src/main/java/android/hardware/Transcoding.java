/*
 * One stateless static helper that reinterprets already decoded text by reading its bytes again
 * under the GBK charset.
 */
package android.hardware;

import java.nio.charset.Charset;

public class Transcoding {

	// The text was decoded from the scanner's bytes with the platform charset; those same bytes
	// are decoded again as GBK.
	public static String getUTF8StringFromGBKString(String gbkStr) {
		return new String(gbkStr.getBytes(), Charset.forName("GBK"));
	}
}
