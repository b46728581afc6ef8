package com.seldevo.j2me;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator started headless in this JVM, as org.microemu.app.Headless starts it,
 * with in-memory record stores, driven through the current screen as a user drives it.
 */
public class Phone {
	public static final String JAD = System.getProperty("feedreader.jad", "target/feedreader.jad");

	/** URLs the MIDlets handed to the platform; a URL containing "fail" is refused. */
	public static final List<String> platformRequests = new ArrayList<>();

	private static Common common;

	private static final EmulatorContext context = new EmulatorContext() {
		private final DisplayComponent displayComponent = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return displayComponent;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			if (url.contains("fail")) {
				throw new IllegalStateException("no handler for " + url);
			}
			platformRequests.add(url);
			return false;
		}
	};

	/** Starts the first MIDlet of the suite's JAD, or the named MIDlet class, on fresh record stores. */
	public static void boot(String suiteOrClass) {
		if (common == null) {
			common = new Common(context);
		}
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		List<String> params = new ArrayList<>(Arrays.asList("--quiet", suiteOrClass, "--propertiesjad", JAD));
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
		settle();
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable screen() {
		return display().getCurrent();
	}

	/** Polls, at most ten seconds, until done holds; then fails with the message. */
	public static void waitUntil(BooleanSupplier done, Supplier<String> message) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail(message.get());
			}
			pause(20);
		}
	}

	/** Waits for the screen with this title. */
	public static Displayable await(String title) {
		waitUntil(() -> screen() != null && title.equals(screen().getTitle()),
				() -> "expected screen \"" + title + "\", was \"" + (screen() == null ? null : screen().getTitle()) + "\"");
		return screen();
	}

	/** Whether another thread runs the suite's code, or is a MIDlet thread that has not reached it yet. */
	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() instanceof MIDletThread && e.getValue().length <= 2) {
				return true;
			}
			for (StackTraceElement frame : e.getValue()) {
				if (e.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.seldevo.j2me.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Waits until no other thread runs the suite's code and the display's pending events have run. */
	public static void settle() {
		waitUntil(() -> !busy(), () -> "MIDlet threads still running");
		drain();
	}

	/** Waits until the display has run the events queued so far, such as a deferred setCurrent. */
	public static void drain() {
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(done::countDown);
		try {
			done.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses the command with this label on the current screen, then settles. */
	public static void press(String label) {
		Displayable d = screen();
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			for (Object c : (Vector<?>) m.invoke(d)) {
				if (label.equals(((Command) c).getLabel())) {
					display().commandAction((Command) c, d);
					settle();
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		fail("no command " + label + " on " + d.getTitle());
	}

	/** Presses the phone's select (fire) key. */
	public static void fire() {
		display().keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE));
		settle();
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
