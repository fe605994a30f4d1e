import static org.junit.Assert.assertFalse;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.HTMLDialog;
import ij.gui.MessageDialog;
import ij.gui.MultiLineLabel;
import ij.plugin.frame.PlugInDialog;
import ij.plugin.frame.PlugInFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * Runs the plug-ins as ImageJ does: ImageJ started with target/plugins as its plugins folder,
 * commands on a thread named "Run$_..." whose macro options answer the dialogs, and a watcher
 * that answers what still shows (messages, file choosers, dialogs whose options were cleared).
 */
public class TestSupport {
	static final int W = 1280, H = 1024;

	/** Title and text of every message shown since the last reset. */
	static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	/** Paths to give the file choosers, by dialog title; "" cancels the chooser. */
	static final Map<String, String> chooserAnswers = Collections.synchronizedMap(new HashMap<String, String>());
	private static final Set<Window> answered = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());

	interface Job { void run() throws Exception; }
	interface Pixel { double value(int x, int y); }

	/** Starts ImageJ once, without showing its main window, and closes what earlier tests left. */
	static synchronized void startImageJ() {
		if (IJ.getInstance() == null) {
			new ImageJ(ImageJ.NO_SHOW);
			Thread watcher = new Thread(TestSupport::watch, "dialog watcher");
			watcher.setDaemon(true);
			watcher.start();
		}
		int[] ids = WindowManager.getIDList();
		if (ids != null)
			for (int id : ids) {
				ImagePlus imp = WindowManager.getImage(id);
				imp.changes = false;
				imp.close();
			}
		for (Window w : Window.getWindows()) {
			if (w instanceof PlugInDialog) ((PlugInDialog) w).close();
			else if (w instanceof PlugInFrame) ((PlugInFrame) w).close();
			else if (w instanceof imageprocessing.Dialog || w instanceof imageprocessing.DialogTxt) w.dispose();
		}
		messages.clear();
		chooserAnswers.clear();
	}

	private static void watch() {
		while (true) {
			for (Window w : Window.getWindows()) {
				if (!w.isShowing() || answered.contains(w)) continue;
				if (w instanceof MessageDialog || w instanceof HTMLDialog) {
					messages.add(((Dialog) w).getTitle() + ": " + text(w));
					close(w);
				} else if (w instanceof GenericDialog) {
					messages.add(((Dialog) w).getTitle());
					final GenericDialog gd = (GenericDialog) w;
					answered.add(w);
					EventQueue.invokeLater(() -> gd.actionPerformed(new java.awt.event.ActionEvent(gd.getButtons()[0], 0, "OK")));
				} else if (w instanceof JDialog) {
					JFileChooser chooser = find(w, JFileChooser.class);
					String path = chooserAnswers.get(((JDialog) w).getTitle());
					if (chooser != null && path != null) {
						answered.add(w);
						EventQueue.invokeLater(() -> {
							if (path.isEmpty()) {
								chooser.cancelSelection();
								return;
							}
							chooser.setSelectedFile(new File(path));
							chooser.approveSelection();
						});
					}
				}
			}
			IJ.wait(50);
		}
	}

	private static void close(Window w) {
		answered.add(w);
		EventQueue.invokeLater(w::dispose);
	}

	private static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component comp : c.getComponents()) {
			if (comp instanceof MultiLineLabel) sb.append(String.join("\n", (String[]) field(comp, "lines")));
			else if (comp instanceof Container) sb.append(text((Container) comp));
		}
		return sb.toString();
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component comp : c.getComponents()) {
			if (type.isInstance(comp)) return type.cast(comp);
			if (comp instanceof Container) {
				T t = find((Container) comp, type);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Runs job as ImageJ runs a command, with these macro options, and waits for it. */
	static void run(String options, Job job) throws Exception {
		Exception[] error = new Exception[1];
		Thread t = new Thread(() -> {
			Macro.setOptions(options);
			try {
				job.run();
			} catch (Exception e) {
				error[0] = e;
			} finally {
				Macro.setOptions(null);
			}
		}, "Run$_test");
		t.start();
		t.join(300000);
		assertFalse("the job is still running", t.isAlive());
		if (error[0] != null) throw error[0];
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing()) return type.cast(w);
		return null;
	}

	/** A new folder, removed with all it holds when the tests end. */
	static File tempDir() throws IOException {
		Path dir = Files.createTempDirectory("tribology");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (Stream<Path> paths = Files.walk(dir)) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (IOException e) {
				// left for the system's temporary folder cleaning
			}
		}));
		return dir.toFile();
	}

	/** A raw frame: 64 header bytes, then 1280x1024 unsigned 32-bit little-endian values. */
	static File frame(File f, Pixel p) throws IOException {
		return write(f, 64, ByteOrder.LITTLE_ENDIAN, p);
	}

	/** The background frame: 1280x1024 unsigned 32-bit big-endian values, no header. */
	static File background(File f, Pixel p) throws IOException {
		return write(f, 0, ByteOrder.BIG_ENDIAN, p);
	}

	private static File write(File f, int header, ByteOrder order, Pixel p) throws IOException {
		f.getParentFile().mkdirs();
		ByteBuffer b = ByteBuffer.allocate(header + 4 * W * H).order(order);
		b.position(header);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				b.putInt((int) (long) p.value(x, y));
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array());
		}
		return f;
	}

	/** The file of position pos in cycle k of led, as the main window's buttons read it. */
	static File frameFile(File data, int led, int cycle, int pos) {
		return new File(data, "led" + led + "/cycle" + cycle + "/ImageLED" + led + "_DOE8-Running-in_40ms_" + (pos + 100 * (cycle - 1)) + ".bmp");
	}

	/** Writes every frame of the layout, each a constant id(led, cycle, pos) plus its row. */
	static File data(int leds, int cycles, int positions) throws IOException {
		File data = tempDir();
		for (int led = 1; led <= leds; led++)
			for (int cycle = 1; cycle <= cycles; cycle++)
				for (int pos = 1; pos <= positions; pos++) {
					double id = id(led, cycle, pos);
					frame(frameFile(data, led, cycle, pos), (x, y) -> id + y);
				}
		return data;
	}

	static double id(int led, int cycle, int pos) {
		return 1000000 * led + 100000 * cycle + 1000 * pos;
	}
}
