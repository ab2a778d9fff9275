// The handheld framework's SerialPort as BarcodeScan calls it, for compiling only: not the
// maker's code, and not in the jar. At run time the stand-in in stubs/host serves these calls.
package android.hardware;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SerialPort {
	/**
	 * Throws here; Android's hidden SerialPort constructor only stores the name.
	 */
	public SerialPort(String name) {
		throw new UnsupportedOperationException("handheld framework only");
	}

	public int read(ByteBuffer buffer, int arg1, int arg2) throws IOException {
		throw new UnsupportedOperationException("handheld framework only");
	}

	public void write(ByteBuffer buffer, int length) throws IOException {
		throw new UnsupportedOperationException("handheld framework only");
	}
}
