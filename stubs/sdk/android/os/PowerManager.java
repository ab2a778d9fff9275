// The handheld framework's PowerManager as BarcodeScan calls it, for compiling only: not the
// maker's code, and not in the jar. At run time the stand-in in stubs/host serves these calls.
package android.os;

public class PowerManager {
	public void putScanningTrig() {
		throw new UnsupportedOperationException("handheld framework only");
	}

	public void setScanningGunPowerOnroOff(int onOrOff) {
		throw new UnsupportedOperationException("handheld framework only");
	}
}
