/*
 * Tests for the display buttons of the main window, run on raw frames laid out as frameFile names
 * them: led<n>/cycle<k>, numbered pos + 100 (k - 1). The class writes its frames once, for 2 LEDs,
 * 3 cycles and 4 positions. Each frame is id(led, cycle, pos) plus its row, so a pixel's value
 * tells which frame it came from. click, choose and select set the dialog's private fields by
 * name, and the buttons run on a command thread whose macro options answer the dialogs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import imageprocessing.Dialog;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main window's display jobs, run through its buttons as a person runs them. */
public class DisplayJobsTest {
	static File data;
	Dialog dialog;

	@BeforeClass
	public static void writeFrames() throws Exception {
		// The folder holds 24 frames of 1280x1024.
		data = TestSupport.data(2, 3, 4);
	}

	@Before
	public void openMainWindow() {
		TestSupport.startImageJ();
		new Tribology_New();
		dialog = TestSupport.showing(Dialog.class);
	}

	/**
	 * The press runs through TestSupport.run, so it is finished or has thrown before this returns.
	 * With null options, a GenericDialog that shows is still answered by the watcher, which
	 * presses its first button.
	 */
	static void click(Dialog d, String button, String options) throws Exception {
		TestSupport.run(options, () -> ((JButton) TestSupport.field(d, button)).doClick());
	}

	static void choose(Dialog d, File f) throws Exception {
		// A file is chosen through the browse button, with its path given as the "select" option.
		click(d, "bnBrowse", "select=[" + f.getPath() + "]");
	}

	/**
	 * The item must match a list entry's text exactly, spelling included.
	 */
	static void select(Dialog d, String list, String item) {
		((JComboBox<?>) TestSupport.field(d, list)).setSelectedItem(item);
	}

	/**
	 * The search goes through nested containers; && binds tighter than ||, so a component counts
	 * either as a button with that text or as a container holding one.
	 */
	static boolean holds(java.awt.Container c, String button) {
		for (java.awt.Component comp : c.getComponents())
			if (comp instanceof JButton && ((JButton) comp).getText().equals(button)
					|| comp instanceof java.awt.Container && holds((java.awt.Container) comp, button))
				return true;
		return false;
	}

	static double at(ImageStack s, int slice) {
		// Row 0 adds nothing to a frame from data, so this reads the frame's id.
		return s.getProcessor(slice).getPixelValue(0, 0);
	}

	@Test
	public void mainWindowShowsChosenNameAndMessages() throws Exception {
		assertNotNull("Tribology New opens its window", dialog);
		// The labels are checked as the buttons spell them, "Dimpe Area" included.
		for (String b : new String[] {"Same Location - Different LEDs", "Same Cycle - Different Location", "Panoramic Image",
				"Bubble Extraction", "Segment the Selected Dimple", "Apply", "Dimpe Area", "Registration", "Close"})
			assertTrue(b, holds(dialog, b));
		click(dialog, "bnSameLocDiffLed", null);
		// Before any file is chosen, the button must warn rather than open anything.
		assertTrue(TestSupport.messages.toString(), TestSupport.messages.contains("ImageJ: You must choose an image file"));
		File f = TestSupport.frameFile(data, 1, 1, 2);
		choose(dialog, f);
		// The text field shows only the file's name, not its path.
		assertEquals(f.getName(), ((JTextField) TestSupport.field(dialog, "txtFileName")).getText());
		click(dialog, "bnAbout", null);
		assertTrue(TestSupport.messages.toString().contains("About Tribology"));
		// Close disposes the window, which only the event thread may do while it holds the window
		java.awt.EventQueue.invokeAndWait(() -> ((JButton) TestSupport.field(dialog, "bnClose")).doClick());
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void sameLocationDifferentLeds() throws Exception {
		choose(dialog, TestSupport.frameFile(data, 1, 2, 3));
		click(dialog, "bnSameLocDiffLed", null);
		ImagePlus montage = WindowManager.getImage("Montage");
		// The montage puts the two LEDs side by side, so (W + 5, 10) lies in the led2 tile: id(2,
		// 2, 3) + 10.
		assertEquals(2 * TestSupport.W, montage.getWidth());
		assertEquals(TestSupport.H, montage.getHeight());
		assertEquals(TestSupport.id(2, 2, 3) + 10, montage.getProcessor().getPixelValue(TestSupport.W + 5, 10), 0.5);

		// "Stack" gives two slices in LED order, with led1 first.
		select(dialog, "diffLedList", "Stack");
		click(dialog, "bnSameLocDiffLed", null);
		ImageStack stack = WindowManager.getImage("Imported Stack").getStack();
		assertEquals(2, stack.getSize());
		assertEquals(TestSupport.id(1, 2, 3), at(stack, 1), 0.5);
		assertEquals(TestSupport.id(2, 2, 3), at(stack, 2), 0.5);

		// "Red ad Green Channels" is spelled as the list item is spelled.
		select(dialog, "diffLedList", "Red ad Green Channels");
		click(dialog, "bnSameLocDiffLed", null);
		assertEquals(ImagePlus.COLOR_RGB, WindowManager.getCurrentImage().getType());
	}

	/** Lists the frame of each position as an empty file; only the frames in real are written whole. */
	static File listed(int cycles, int positions, int[]... real) throws Exception {
		File data = TestSupport.tempDir();
		for (int led = 1; led <= 2; led++)
			for (int cycle = 1; cycle <= cycles; cycle++)
				for (int pos = 1; pos <= positions; pos++) {
					File f = TestSupport.frameFile(data, led, cycle, pos);
					// The parent folders are made first, because createNewFile does not create
					// them.
					f.getParentFile().mkdirs();
					f.createNewFile();
				}
		for (int[] f : real) {
			double id = TestSupport.id(f[0], f[1], f[2]);
			TestSupport.frame(TestSupport.frameFile(data, f[0], f[1], f[2]), (x, y) -> id);
		}
		return data;
	}

	@Test
	public void lastPositionOfACycleEndsIn00() throws Exception {
		// With 100 positions, the last frame of cycle 1 is numbered 100. Only it and its led2 twin
		// hold pixels.
		File data = listed(1, 100, new int[] {1, 1, 100}, new int[] {2, 1, 100});
		choose(dialog, TestSupport.frameFile(data, 1, 1, 100));
		select(dialog, "diffLedList", "Stack");
		click(dialog, "bnSameLocDiffLed", null);
		ImageStack leds = WindowManager.getImage("Imported Stack").getStack();
		assertEquals(TestSupport.id(1, 1, 100), at(leds, 1), 0.5);
		assertEquals(TestSupport.id(2, 1, 100), at(leds, 2), 0.5);

		click(dialog, "bnSameLocDiffCyc", "cycle=0");
		ImageStack cycles = WindowManager.getCurrentImage().getStack();
		// Only one cycle exists, so the stack has one slice.
		assertEquals(1, cycles.getSize());
		assertEquals(TestSupport.id(1, 1, 100), at(cycles, 1), 0.5);
	}

	@Test
	public void sameLocationDifferentCyclesLeavesOutSkippedCycle() throws Exception {
		choose(dialog, TestSupport.frameFile(data, 2, 1, 3));
		// "cycle=2" leaves out cycle 2, so the slices are cycles 1 and 3.
		click(dialog, "bnSameLocDiffCyc", "cycle=2");
		ImageStack stack = WindowManager.getImage("Imported Stack").getStack();
		assertEquals(2, stack.getSize());
		assertEquals(TestSupport.id(2, 1, 3), at(stack, 1), 0.5);
		assertEquals(TestSupport.id(2, 3, 3), at(stack, 2), 0.5);

		// with frames left in place, a frame absent from the first cycle has no earlier one to repeat
		File gap = listed(3, 3, new int[] {1, 2, 3}, new int[] {1, 3, 3});
		// Deleting cycle 1's empty file leaves position 3 absent from the first cycle. Cycles 2
		// and 3 remain, so two slices are expected.
		TestSupport.frameFile(gap, 1, 1, 3).delete();
		choose(dialog, TestSupport.frameFile(gap, 1, 2, 3));
		click(dialog, "bnSameLocDiffCyc", "cycle=0");
		stack = WindowManager.getCurrentImage().getStack();
		assertEquals(2, stack.getSize());
		assertEquals(TestSupport.id(1, 3, 3), at(stack, 2), 0.5);

		// red comes from led1, green from led2
		choose(dialog, TestSupport.frameFile(data, 1, 1, 3));
		// "Color Channels" is expected to give one RGB slice for each of the three cycles.
		select(dialog, "sameLocList", "Color Channels");
		click(dialog, "bnSameLocDiffCyc", "cycle=0");
		ImagePlus color = WindowManager.getCurrentImage();
		assertEquals(ImagePlus.COLOR_RGB, color.getType());
		assertEquals(3, color.getStackSize());
	}

	@Test
	public void sameCycleDifferentLocation() throws Exception {
		choose(dialog, TestSupport.frameFile(data, 1, 2, 3));
		click(dialog, "bnSameCycDiffLoc", null);
		ImageStack stack = WindowManager.getImage("Imported Stack").getStack();
		assertEquals(4, stack.getSize());
		for (int pos = 1; pos <= 4; pos++)
			assertEquals(TestSupport.id(1, 2, pos) + 500, stack.getProcessor(pos).getPixelValue(7, 500), 0.5);

		select(dialog, "sameCycList", "Background Subtraction");
		click(dialog, "bnSameCycDiffLoc", null);
		ImageStack sub = WindowManager.getImage("result").getStack();
		assertEquals(4, sub.getSize());
		// the frames differ by a constant, so their mean frame, blurred, is the mean id plus the row
		double meanId = (TestSupport.id(1, 2, 1) + TestSupport.id(1, 2, 4)) / 2;
		for (int pos = 1; pos <= 4; pos++)
			assertEquals(TestSupport.id(1, 2, pos) - meanId, sub.getProcessor(pos).getPixelValue(640, 512), 2);
	}

	@Test
	public void buttonsInARowKeepTheChosenFile() throws Exception {
		// A file is chosen once and then three presses follow. Each press is expected to reuse it,
		// taking position 4 and cycle 2 from the name.
		choose(dialog, TestSupport.frameFile(data, 1, 2, 4));
		select(dialog, "diffLedList", "Stack");
		click(dialog, "bnSameLocDiffLed", null);
		click(dialog, "bnSameLocDiffCyc", "cycle=0");
		ImageStack cycles = WindowManager.getCurrentImage().getStack();
		assertEquals(3, cycles.getSize());
		for (int cycle = 1; cycle <= 3; cycle++)
			assertEquals(TestSupport.id(1, cycle, 4), at(cycles, cycle), 0.5);

		click(dialog, "bnSameLocDiffLed", null);
		// After the other button, the first slice is again led1, cycle 2, position 4.
		assertEquals(TestSupport.id(1, 2, 4), at(WindowManager.getCurrentImage().getStack(), 1), 0.5);
	}

	/**
	 * Fills the panoramic fields as text and presses the button. The fields are named as the
	 * dialog names them, and the shift is always 100 rows.
	 */
	static void panoramic(Dialog d, int cycle, int led, int first, int last, boolean background) throws Exception {
		((JTextField) TestSupport.field(d, "cyc")).setText("" + cycle);
		((JTextField) TestSupport.field(d, "lednum")).setText("" + led);
		((JTextField) TestSupport.field(d, "startF")).setText("" + first);
		((JTextField) TestSupport.field(d, "endF")).setText("" + last);
		((JTextField) TestSupport.field(d, "shiftPix")).setText("100");
		((javax.swing.JCheckBox) TestSupport.field(d, "cbBackground")).setSelected(background);
		click(d, "bnPanIm", null);
	}

	@Test
	public void panoramicImage() throws Exception {
		choose(dialog, TestSupport.frameFile(data, 1, 1, 1));
		((JTextField) TestSupport.field(dialog, "shiftPix")).setText("1.5");
		try {
			click(dialog, "bnPanIm", null);
		} catch (NumberFormatException e) {
			// the field is read as a whole number
		}
		// The failed run must leave the button enabled for the next try.
		assertTrue(((JButton) TestSupport.field(dialog, "bnPanIm")).isEnabled());
		// Each call has one bad value: LED 3 where 2 exist, cycle 4 where 3 exist, an end at frame
		// 5 where 4 exist, and a start at frame 0. One message is expected for each, in this
		// order.
		panoramic(dialog, 1, 3, 1, 2, true);
		panoramic(dialog, 4, 1, 1, 2, true);
		panoramic(dialog, 1, 1, 2, 5, true);
		panoramic(dialog, 1, 1, 0, 2, true);
		assertEquals("[Message: Please choose a proper number for 'Led', Message: Please choose a proper number for 'Cycle', "
				+ "Message: Please choose proper numbers for 'Starting Frame' and 'Ending Frame', "
				+ "Message: Please choose proper numbers for 'Starting Frame' and 'Ending Frame']", TestSupport.messages.toString());
		// None of the four calls opened a panoramic image.
		assertNull(WindowManager.getImage("Panoramic Image"));

		panoramic(dialog, 2, 2, 1, 3, false);
		ImagePlus plain = WindowManager.getImage("Panoramic Image");
		assertEquals(TestSupport.W, plain.getWidth());
		// Three frames of 100 rows each give 300 rows.
		assertEquals(300, plain.getHeight());
		// the first frame's top rows lie at the bottom, the last frame's at the top
		assertEquals(TestSupport.id(2, 2, 1) + 50, plain.getProcessor().getPixelValue(5, 250), 0.5);
		assertEquals(TestSupport.id(2, 2, 3) + 10, plain.getProcessor().getPixelValue(5, 10), 0.5);
		plain.close();

		panoramic(dialog, 2, 2, 2, 3, true);
		ImagePlus subtracted = WindowManager.getImage("Panoramic Image");
		assertEquals(TestSupport.W, subtracted.getWidth());
		// the first frame whole at the bottom, the top 100 rows of the next one above it
		assertEquals(TestSupport.H + 100, subtracted.getHeight());
		// each frame less 0.9 of the folder's mean frame (id(2, 2, 2.5) plus the row), blurred
		double mean = 0.9 * (TestSupport.id(2, 2, 2) + TestSupport.id(2, 2, 3)) / 2;
		// Row 600 lies in the whole first frame, at its row 500. Subtracting 0.9 of the mean
		// leaves 0.1 of that row.
		assertEquals(TestSupport.id(2, 2, 2) - mean + 0.1 * 500, subtracted.getProcessor().getPixelValue(5, 600), 50);
		assertEquals(TestSupport.id(2, 2, 3) - mean + 0.1 * 49, subtracted.getProcessor().getPixelValue(5, 50), 50);
	}
}
