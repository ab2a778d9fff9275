/*
 * Drives BarcodeScan through the framework calls that HandheldRunner routes to ScannerModule, and
 * checks what it broadcasts, which frames it writes and how its reader threads start and end. Each
 * test gets a fresh module from attach and a receiver that records every broadcast's scan data and
 * package name. Answers are queued on the module with present before a scan triggers them, and
 * await idles the main looper, where broadcasts are delivered, until a condition holds. Reader
 * threads are counted by class name among all live threads, so tests that count them first wait
 * out readers left by earlier tests.
 */
package barcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.BarcodeScan;
import android.hardware.Util;
import android.os.Looper;

import handheld.HandheldRunner;
import handheld.ScannerModule;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HandheldRunner.class)
public class BarcodeScanTest {
	/**
	 * Written alone before every command frame, as each assertFrames list shows; the module
	 * records it but never answers it.
	 */
	private static final byte[] WAKE_UP = {0x00};
	/**
	 * The request getApiVer writes; the module answers it with a frame carrying REVISION rather
	 * than with ACK.
	 */
	private static final byte[] API_VER = {0x04, (byte) 0xa3, 0x04, 0x00, (byte) 0xFF, 0x55};
	/**
	 * The module's acknowledgement, queued after every other command it gets while powered; one
	 * test presents a copy as if it were scanned.
	 */
	private static final byte[] ACK = {0x04, (byte) 0xD0, 0x00, 0x00, (byte) 0xFF, 0x2C};

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts sent from reader threads reach the receiver only when this looper is idled, as
	 * await does; idleFor on it also advances the clock the 5800 timeout uses.
	 */
	private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
	private final List<String> received = new ArrayList<>();
	/**
	 * Overwritten by every broadcast, so it holds the package name of the last one.
	 */
	private String packageName;
	private ScannerModule module;
	private BarcodeScan scan;

	@Before
	public void setUp() {
		// attach must run before BarcodeScan is built, because the constructor already opens the
		// serial port, as the baud test shows without calling open.
		module = ScannerModule.attach(application);
		application.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getStringExtra(BarcodeScan.EXTRA_SCAN_DATA));
				packageName = intent.getStringExtra(BarcodeScan.EXTRA_SCAN_PACKNAME);
			}
		}, new IntentFilter(BarcodeScan.ACTION_BAR_SCAN));
		scan = new BarcodeScan(application);
	}

	@After
	public void tearDown() {
		// Runs after every test, whatever it started, so that readers and the 5800 loop do not
		// carry over to the next test's module.
		scan.stopContine5800();
		scan.close();
	}

	@Test
	public void connectOpensTheThirdPortAt9600Baud() {
		// module.port and baud are set when the constructor opens the port, so no open call is
		// needed here.
		assertEquals(ScannerModule.PORTS[2], module.port);
		assertEquals(9600, module.baud);
	}

	@Test
	public void openPowersTheModuleAndStopCutsIt() {
		scan.open();
		assertTrue(module.powered);
		scan.stop();
		assertFalse(module.powered);
	}

	@Test
	public void scanningBroadcastsTheBarcodeWithThePackageName() throws InterruptedException {
		scan.open();
		// In trigger mode the module holds this answer until putScanningTrig, which scanning
		// causes, moves it to the read queue.
		module.present("6901234567892".getBytes());
		scan.scanning();
		await(() -> received.size() == 1);
		assertEquals("6901234567892", received.get(0));
		assertEquals(application.getPackageName(), packageName);
	}

	@Test
	public void scanningHandlesThreeReadsAndTheFourthEndsTheReader() throws InterruptedException {
		scan.open();
		module.present("ABC-123".getBytes());
		scan.scanning();
		await(() -> received.size() == 1);
		// Each getApiVer answer is one more read; the first two revisions become the second and
		// third entries.
		scan.getApiVer();
		await(() -> received.size() == 2);
		scan.getApiVer();
		await(() -> received.size() == 3);
		// The fourth answer is read but not broadcast: the reader thread ends instead, so received
		// stays at three.
		scan.getApiVer();
		await(() -> !alive("ReadThread"));
		assertEquals(3, received.size());
		assertEquals("ABC-123", received.get(0));
		assertTrue(received.get(2).contains(ScannerModule.REVISION));
	}

	@Test
	public void shortAnswersAndAcknowledgementsAreNotBroadcast() throws InterruptedException {
		scan.open();
		module.present("1234".getBytes());
		// Padded to eight bytes so that length alone cannot drop it; it is left out for being an
		// acknowledgement.
		module.present(Arrays.copyOf(ACK, 8));
		// Five bytes are broadcast, while the four-byte answer above is not.
		module.present("12345".getBytes());
		// Each trigger releases one presented answer, in the order they were presented.
		scan.scanning();
		scan.scanning();
		scan.scanning();
		await(() -> received.size() == 1);
		assertEquals(List.of("12345"), received);
	}

	@Test
	public void closeCutsThePowerAndEndsTheReader() throws InterruptedException {
		scan.open();
		scan.scanning();
		scan.close();
		assertFalse(module.powered);
		await(() -> !alive("ReadThread"));
	}

	@Test
	public void aReaderEndingAfterCloseLeavesTheNextReaderInPlace() throws InterruptedException {
		CountDownLatch ending = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		PrintStream logs = ShadowLog.stream;
		// Holds the closed reader at its last log line, before it lets go of the reader field.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				if (line.contains("ReadThread run over") && ending.getCount() > 0) {
					ending.countDown();
					while (release.getCount() > 0) {
						Thread.yield();
					}
				}
			}
		};
		try {
			// Waits out readers from earlier tests so that running counts only this test's
			// threads.
			await(() -> !alive("ReadThread"));
			scan.open();
			scan.scanning();
			scan.close();
			// The first reader is now closed but still alive, held inside its last log call.
			assertTrue(ending.await(5, TimeUnit.SECONDS));
			scan.open();
			// This starts a second reader while the held one has not yet let go of the reader
			// field.
			scan.scanning();
			release.countDown();
			// Once released, the first reader finishes and only the second is left.
			await(() -> running("ReadThread") == 1);
			scan.scanning();
			// Had the finishing reader cleared the field, this scanning would start another reader
			// and the count would be two.
			assertEquals(1, running("ReadThread"));
		} finally {
			// Released again here so that a failed assertion does not leave the held reader
			// spinning.
			release.countDown();
			ShadowLog.stream = logs;
		}
	}

	@Test
	public void aPortThatFailsToOpenLeavesCommandsAndScansHarmless() throws InterruptedException {
		await(() -> !alive("ReadThread"));
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions that escape any thread, reader threads included, so the test can
		// assert there were none.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// Set before construction, because the constructor is where the port is opened and
			// where openSerialPort throws.
			module.portBusy = true;
			BarcodeScan busy = new BarcodeScan(application);
			busy.open();
			busy.scanning();
			busy.getApiVer();
			busy.close();
			// Power is switched through PowerManager, not the port, so close still cuts it.
			assertFalse(module.powered);
			await(() -> !alive("ReadThread"));
			assertEquals(List.of(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void continuousModeReadsPastThreeUntilShutdown() throws InterruptedException {
		scan.open();
		// Writes the 8A 04 setting; from then on present sends straight to the read queue, with no
		// trigger needed.
		scan.setScannerContinuousMode();
		// One at a time: the platform copies each broadcast Intent when it is sent, Robolectric
		// only when it delivers it, and BarcodeScan reuses one Intent.
		for (int i = 1; i <= 4; i++) {
			int count = i;
			module.present(("CODE-" + i).getBytes());
			await(() -> received.size() == count);
		}
		// Four reads go past the three-read limit that trigger mode has.
		assertEquals(List.of("CODE-1", "CODE-2", "CODE-3", "CODE-4"), received);

		// After the shutdown the reader handles the acknowledgement and ends on the next read.
		scan.scannerContinusousModeShutdown();
		scan.getApiVer();
		await(() -> !alive("ReadThread"));
		assertEquals(4, received.size());
		// The two mode frames differ only in the mode byte and checksum; each command, getApiVer's
		// request included, follows a wake-up.
		assertFrames(WAKE_UP, new byte[] {0x07, (byte) 0xc6, 0x04, 0x00, (byte) 0xFF, (byte) 0x8a, 0x04, (byte) 0xFD, (byte) 0xa2},
				WAKE_UP, new byte[] {0x07, (byte) 0xc6, 0x04, 0x00, (byte) 0xFF, (byte) 0x8a, 0x08, (byte) 0xFD, (byte) 0x9e},
				WAKE_UP, API_VER);
	}

	@Test
	public void getApiVerBroadcastsTheRevision() throws InterruptedException {
		scan.open();
		scan.scanning();
		scan.getApiVer();
		await(() -> received.size() == 1);
		assertTrue(received.get(0).contains(ScannerModule.REVISION));
		assertFrames(WAKE_UP, API_VER);
	}

	@Test
	public void onecodeEnableSendsTheBanAndEnableFrames() throws InterruptedException {
		scan.open();
		scan.onecode_enable(true);
		scan.onecode_enable(false);
		// The settings frames' acknowledgements are not broadcast, so the revision is the first
		// entry, and waiting for it means the reader has read past both.
		scan.getApiVer();
		await(() -> received.size() == 1);
		assertTrue(received.get(0).contains(ScannerModule.REVISION));
		assertFrames(WAKE_UP, new byte[] {0x09, (byte) 0xd6, 0x04, 0x08, 0x01, 0x03, (byte) 0xed, 0x01, 0x00, (byte) 0xfe, 0x23},
				WAKE_UP, new byte[] {0x09, (byte) 0xd6, 0x04, 0x08, 0x01, 0x03, (byte) 0xed, 0x01, 0x01, (byte) 0xfe, 0x22},
				WAKE_UP, API_VER);
	}

	@Test
	public void twocodeEnableSendsTheBanAndEnableFrames() {
		scan.open();
		scan.twocode_enable(true);
		scan.twocode_enable(false);
		// No reader is awaited: frames are recorded as they are written.
		assertFrames(WAKE_UP, new byte[] {0x09, (byte) 0xd6, 0x04, 0x08, 0x01, 0x03, (byte) 0xe9, 0x01, 0x00, (byte) 0xfe, 0x27},
				WAKE_UP, new byte[] {0x09, (byte) 0xd6, 0x04, 0x08, 0x01, 0x03, (byte) 0xe9, 0x01, 0x01, (byte) 0xfe, 0x26});
	}

	@Test
	public void gbkCodingConvertsAndUtfCodingKeepsTheText() throws InterruptedException {
		byte[] gbk = {(byte) 0xD1, (byte) 0xA7, (byte) 0xCF, (byte) 0xB0, 0x31, 0x32, 0x33};
		scan.open();
		scan.gbkcoding();
		module.present(gbk);
		scan.scanning();
		await(() -> received.size() == 1);
		scan.utfcoding();
		module.present(gbk);
		scan.scanning();
		await(() -> received.size() == 2);
		// The same bytes under each coding: the GBK reading first, then what utfcoding makes of
		// them.
		assertEquals(List.of("学习123", "ѧϰ123"), received);
	}

	@Test
	public void continuous5800TriggersUntilStopped() throws InterruptedException {
		// startContine5800 powers the module and triggers it repeatedly; each trigger releases one
		// of these.
		module.present("5800-1".getBytes());
		module.present("5800-2".getBytes());
		scan.startContine5800();
		await(() -> received.size() == 2);
		assertEquals(List.of("5800-1", "5800-2"), received);
		scan.stopContine5800();
		// The repeating loop runs on a ReadThreadContinue thread, which stopContine5800 ends.
		await(() -> !alive("ReadThreadContinue"));
	}

	@Test
	public void continuous5800EndsAfter20SecondsWithoutText() throws InterruptedException {
		scan.startContine5800();
		// idleFor advances the main looper's clock, where the 20 s limit is kept; 19 s is just
		// under it.
		mainLooper.idleFor(Duration.ofSeconds(19));
		module.present("5800-1".getBytes());
		await(() -> received.size() == 1);
		// The text restarted the 20 s: 19 s on, the module is still triggered.
		mainLooper.idleFor(Duration.ofSeconds(19));
		module.present("5800-2".getBytes());
		await(() -> received.size() == 2);
		// 21 s with no text passes the limit, and the loop's thread ends without a stop call.
		mainLooper.idleFor(Duration.ofSeconds(21));
		await(() -> !alive("ReadThreadContinue"));
	}

	@Test
	public void byteArrayToHexStringGivesTwoUppercaseDigitsAByte() {
		assertEquals("04D0", Util.ByteArrayToHexString(new byte[] {0x04, (byte) 0xD0}));
		// Empty and null input both give null, not an empty string.
		assertNull(Util.ByteArrayToHexString(new byte[0]));
		assertNull(Util.ByteArrayToHexString(null));
	}

	private void assertFrames(byte[]... expected) {
		// Byte arrays compare by identity, so both sides are turned into text; frames holds only
		// what arrived while powered, wake-ups included.
		assertEquals(Arrays.deepToString(expected), Arrays.deepToString(module.frames.toArray()));
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds with a 10 ms sleep each, so a condition gets roughly five seconds
		// before the test fails.
		for (int i = 0; i < 500; i++) {
			mainLooper.idle();
			if (done.getAsBoolean()) {
				// Idles once more so that anything posted after the condition turned true is
				// handled before the assertions.
				mainLooper.idle();
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private static boolean alive(String threadClass) {
		return running(threadClass) > 0;
	}

	private static long running(String threadClass) {
		// Counts live threads by the simple name of their class, so a reader is seen only if it is
		// an instance of a class with exactly that name.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getClass().getSimpleName().equals(threadClass)).count();
	}
}
