// Stand-in for the handheld: the scanner calls its framework adds (PowerManager's trigger and
// power, SerialManager, SerialPort.read and write) and the scanner module on its third serial
// port. Not the maker's code: written from what BarcodeScan calls, so that it runs under
// Robolectric. HandheldRunner sends those calls here.
package handheld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.SerialManager;
import android.hardware.SerialPort;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ScannerModule {
	public static final String[] PORTS = {"/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2"};
	public static final String REVISION = "STAND-IN REV 1.0";
	private static final byte[] ACK = {0x04, (byte) 0xD0, 0x00, 0x00, (byte) 0xFF, 0x2C};
	private static final Map<SerialPort, ScannerModule> modules = Collections.synchronizedMap(new WeakHashMap<>());
	private static volatile ScannerModule current;

	/** Each frame the module got, in order. */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
	public volatile String port;
	public volatile int baud;
	public volatile boolean powered;
	/** Set, the serial port can't be opened, as when another process holds it. */
	public volatile boolean portBusy;
	private boolean continuous;
	private final Queue<byte[]> inFront = new ArrayDeque<>();
	private final BlockingQueue<byte[]> toSend = new LinkedBlockingQueue<>();

	/** Registers the serial service with a new module: off, in trigger mode, nothing in front. */
	public static ScannerModule attach(Application application) {
		current = new ScannerModule();
		shadowOf(application).setSystemService(Context.SERIAL_SERVICE, new SerialManager(application, null));
		return current;
	}

	/** Puts a barcode in front of the module; these bytes are what it sends for it. */
	public synchronized void present(byte[] barcode) {
		if (powered && continuous) {
			toSend.add(barcode);
		} else {
			inFront.add(barcode);
		}
	}

	public static void setScanningGunPowerOnroOff(PowerManager pm, int onOrOff) {
		current.powered = onOrOff == 1;
	}

	public static void putScanningTrig(PowerManager pm) {
		ScannerModule module = current;
		synchronized (module) {
			if (module.powered && !module.inFront.isEmpty()) {
				module.toSend.add(module.inFront.remove());
			}
		}
	}

	/**
	 * Always the same three names here, unlike Android's SerialManager, which reports the ports
	 * the device is configured with.
	 */
	public static String[] getSerialPorts(SerialManager manager) {
		return PORTS.clone();
	}

	/**
	 * Opens no device here: it only records the name and speed, while Android's SerialManager
	 * opens the port's device file.
	 */
	public static SerialPort openSerialPort(SerialManager manager, String name, int speed) throws IOException {
		if (current.portBusy) {
			throw new IOException(name + " is busy");
		}
		SerialPort serialPort = new SerialPort(name);
		current.port = name;
		current.baud = speed;
		modules.put(serialPort, current);
		return serialPort;
	}

	/** Waits for an answer or a barcode and puts it at the start of the buffer's array. */
	public static int read(SerialPort serialPort, ByteBuffer buffer, int arg1, int arg2) throws InterruptedIOException {
		byte[] data;
		try {
			data = modules.get(serialPort).toSend.take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("read interrupted");
		}
		System.arraycopy(data, 0, buffer.array(), 0, data.length);
		return data.length;
	}

	public static void write(SerialPort serialPort, ByteBuffer buffer, int length) {
		byte[] frame = new byte[length];
		buffer.get(buffer.position(), frame);
		modules.get(serialPort).receive(frame);
	}

	private synchronized void receive(byte[] frame) {
		if (!powered) {
			return;
		}
		frames.add(frame);
		if (frame.length == 1 && frame[0] == 0x00) {
			return; // wake-up
		}
		if (frame[1] == (byte) 0xA3) {
			toSend.add(revisionFrame());
			return;
		}
		// Byte 0 is the frame's length without its checksum; 8A 04 or 8A 08 sets the trigger mode.
		for (int i = 4; frame[1] == (byte) 0xC6 && i + 1 < frame[0]; i++) {
			if (frame[i] == (byte) 0x8A && (frame[i + 1] == 0x04 || frame[i + 1] == 0x08)) {
				continuous = frame[i + 1] == 0x04;
			}
		}
		toSend.add(ACK);
	}

	private static byte[] revisionFrame() {
		byte[] text = REVISION.getBytes(StandardCharsets.US_ASCII);
		byte[] frame = new byte[text.length + 6];
		frame[0] = (byte) (text.length + 4);
		frame[1] = (byte) 0xA4;
		System.arraycopy(text, 0, frame, 4, text.length);
		int sum = 0;
		for (int i = 0; i < frame.length - 2; i++) {
			sum += frame[i] & 0xFF;
		}
		frame[frame.length - 2] = (byte) (-sum >> 8);
		frame[frame.length - 1] = (byte) -sum;
		return frame;
	}
}
