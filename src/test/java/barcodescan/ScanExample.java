/*
 * Runs a whole scanning session and prints each broadcast: it attaches a ScannerModule, registers
 * a receiver, opens the scanner, then presents and triggers each barcode from the comma-separated
 * barcodes property before closing.
 */
package barcodescan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.BarcodeScan;
import android.os.Looper;

import handheld.HandheldRunner;
import handheld.ScannerModule;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: what an app on the handheld does, here on the handheld's stand-in. Run it with
 * mvn -B test -Dtest=ScanExample -Dbarcodes=6901234567892,ABC-123
 */
@RunWith(HandheldRunner.class)
public class ScanExample {

	@Test
	public void scan() throws InterruptedException {
		Application application = RuntimeEnvironment.getApplication();
		ScannerModule module = ScannerModule.attach(application);
		AtomicInteger read = new AtomicInteger();
		application.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				read.incrementAndGet();
				System.out.println("read " + intent.getStringExtra(BarcodeScan.EXTRA_SCAN_DATA)
						+ " for " + intent.getStringExtra(BarcodeScan.EXTRA_SCAN_PACKNAME));
			}
		}, new IntentFilter(BarcodeScan.ACTION_BAR_SCAN));

		BarcodeScan bs = new BarcodeScan(application);
		bs.open();
		// Without -Dbarcodes the two default codes are scanned.
		for (String barcode : System.getProperty("barcodes", "6901234567892,ABC-123").split(",")) {
			int before = read.get();
			module.present(barcode.getBytes());
			bs.scanning();
			// Waits up to 300 rounds of 10 ms, about three seconds, idling the main looper so the
			// broadcast is delivered; a barcode that is not broadcast, such as a four-byte one,
			// uses the whole wait and is not printed.
			for (int i = 0; i < 300 && read.get() == before; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		bs.close();
	}
}
