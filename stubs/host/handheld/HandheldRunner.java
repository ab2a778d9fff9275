// Runs the tests and the example on the handheld's stand-in: Robolectric, with the handheld
// framework's scanner calls sent to ScannerModule. Not the maker's code.
package handheld;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

public class HandheldRunner extends RobolectricTestRunner {

	public HandheldRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Collection<Interceptor> findInterceptors() {
		List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
		interceptors.add(new HandheldCalls());
		return interceptors;
	}

	/** Robolectric makes one inside the sandbox and asks it for each call site it rewrites. */
	public static class HandheldCalls extends Interceptor {

		public HandheldCalls() {
			super(new MethodRef("android.os.PowerManager", "putScanningTrig"),
					new MethodRef("android.os.PowerManager", "setScanningGunPowerOnroOff"),
					new MethodRef("android.hardware.SerialManager", "getSerialPorts"),
					new MethodRef("android.hardware.SerialManager", "openSerialPort"),
					new MethodRef("android.hardware.SerialPort", "read"),
					new MethodRef("android.hardware.SerialPort", "write"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature methodSignature) {
			throw new UnsupportedOperationException("served by getMethodHandle");
		}

		/** The call's type has the receiver first, as ScannerModule's static methods take it. */
		@Override
		public MethodHandle getMethodHandle(String methodName, MethodType type)
				throws NoSuchMethodException, IllegalAccessException {
			return MethodHandles.lookup().findStatic(ScannerModule.class, methodName, type);
		}
	}
}
