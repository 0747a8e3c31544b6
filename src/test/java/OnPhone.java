import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test inside the game: App is started afresh on MicroEmulator's headless device and
 * the test class is loaded again by the MIDlet's own class loader, so that the test sees the
 * game's classes and their state. A test method m may have a companion mAfterRestart, which runs
 * after the program has been closed and started again on the same record stores.
 */
public class OnPhone extends BlockJUnit4ClassRunner {

	/** Record stores live under ${user.home}/.microemulator, emptied before each test. */
	private static final File STORES = new File(System.getProperty("user.home"), ".microemulator");

	private static Thread host;

	public OnPhone(Class<?> type) throws InitializationError {
		super(type);
	}

	@Override
	protected Statement methodInvoker(final FrameworkMethod method, Object test) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				// Emptied once per test, not before the companion, which must read what the first
				// run saved.
				delete(STORES);
				String name = method.getName();
				run(start(device()), name);
				Method after = null;
				try {
					// getMethod finds only public methods without parameters; with no @Test the
					// companion never runs alone.
					after = method.getDeclaringClass().getMethod(name + "AfterRestart");
				} catch (NoSuchMethodException e) {
				}
				if (after != null) {
					// Shutting down saves the program's state before it is started again.
					stop();
					run(start(device()), after.getName());
				}
				stop();
			}

			/** The test class's DEVICE, a device descriptor on the class path, or the default device. */
			private String device() throws Exception {
				try {
					// getField finds only a public field; null lets Headless use its default
					// device.
					return (String) method.getDeclaringClass().getField("DEVICE").get(null);
				} catch (NoSuchFieldException e) {
					return null;
				}
			}

			private void run(ClassLoader loader, String name) throws Throwable {
				// Loaded by the MIDlet's loader, this is a different class from the runner's, with
				// its own statics, so it sees the game's.
				Class<?> type = loader.loadClass(method.getDeclaringClass().getName());
				try {
					type.getMethod(name).invoke(type.getConstructor().newInstance());
				} catch (InvocationTargetException e) {
					// Rethrows the test's own failure rather than the reflection wrapper.
					throw e.getCause();
				}
			}
		};
	}

	/** Starts App the way MicroEmulator's Headless does and returns the MIDlet's class loader. */
	private static ClassLoader start(final String device) throws Exception {
		// Remembered so a MIDlet left from an earlier start is not taken for the new one.
		final MIDlet old = MIDletBridge.getCurrentMIDlet();
		host = new Thread("headless") {
			@Override
			public void run() {
				Headless.main(device == null ? new String[]{"--rms", "file", "App"}
						: new String[]{"--rms", "file", "--device", device, "App"});
			}
		};
		// A daemon thread does not keep the JVM alive if the emulator never returns.
		host.setDaemon(true);
		host.start();
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			// started once App.startApp has read the record stores and shown the canvas
			if (midlet != null && midlet != old && midlet.getClass().getName().equals("App")) {
				ClassLoader loader = midlet.getClass().getClassLoader();
				// GameCanvas read through the new loader: the canvas being set means startup is
				// done.
				if (loader.loadClass("GameCanvas").getField("instance").get(null) != null)
					return loader;
			}
		}
		throw new AssertionError("App did not start");
	}

	/** Closes App as the program does on exit, which saves its state. */
	private static void stop() throws Exception {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet != null && midlet.getClass().getName().equals("App")) {
			Class<?> app = midlet.getClass();
			if (app.getField("instance").get(null) != null)
				app.getMethod("shutdown").invoke(null);
		}
		// Waits at most 5 seconds, then carries on even if the thread has not ended.
		host.join(5000);
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File child : files)
				delete(child);
		// Children are deleted first because a non-empty directory cannot be deleted.
		f.delete();
	}
}
