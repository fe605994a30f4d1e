/*
 * Tests for the analysis buttons of the main window. Before each test, ImageJ's leftovers are
 * closed and the main window is opened again. Each test then builds float stacks or raw frame
 * files whose pixel values are known, presses a button through DisplayJobsTest.click with macro
 * options that answer its dialog, and compares the titled windows it opens with values worked out
 * by hand. The helpers show, texture, dimple, square and area make inputs and measure masks, and
 * plotted reads a plot's Y values by window title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.PlotWindow;
import ij.gui.PointRoi;
import ij.plugin.frame.ThresholdAdjuster;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import imageprocessing.Dialog;

import java.io.File;

import javax.swing.JComboBox;

import org.junit.Before;
import org.junit.Test;

/** The main window's jobs on the current image, and Bubble Extraction, run through its buttons. */
public class AnalysisJobsTest {
	/**
	 * The main window that the buttons are read from by field name; it is null if Tribology_New
	 * showed no Dialog.
	 */
	Dialog dialog;

	@Before
	public void openMainWindow() {
		// This must run before the window opens, because it closes every image and plug-in window
		// left by the last test and empties TestSupport.messages, so the title lookups and message
		// checks below see only this test.
		TestSupport.startImageJ();
		new Tribology_New();
		dialog = TestSupport.showing(Dialog.class);
	}

	/**
	 * Each Pixel function is sampled at every (x, y) into its own float slice, in the given order,
	 * and the stack is shown so that it becomes the current image the buttons work on.
	 */
	static ImagePlus show(String title, int w, int h, TestSupport.Pixel... slices) {
		ImageStack stack = new ImageStack(w, h);
		for (TestSupport.Pixel p : slices) {
			FloatProcessor fp = new FloatProcessor(w, h);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					fp.setf(x, y, (float) p.value(x, y));
			stack.addSlice(fp);
		}
		ImagePlus imp = new ImagePlus(title, stack);
		imp.show();
		return imp;
	}

	/** A texture that matches itself only where it lies on itself. */
	static double texture(int x, int y) {
		// The & 0xFFF keeps every value in 0..4095, so a frame of 100000 + 10 * texture stays
		// below 140951 outside the bubble.
		return ((x * 73856093) ^ (y * 19349663)) & 0xFFF;
	}

	static float[] plotted(String title) {
		// This throws if the title is not open or is not shown in a PlotWindow.
		return ((PlotWindow) WindowManager.getImage(title).getWindow()).getPlot().getYValues();
	}

	@Test
	public void bubbleExtraction() throws Exception {
		// Five cycles of position 1 of led1 are written. Only cycle 3 holds a 40x40 square, at x
		// 600..639 and y 400..439, raised by 500000.
		File data = TestSupport.tempDir();
		for (int cycle = 1; cycle <= 5; cycle++) {
			boolean bubble = cycle == 3;
			TestSupport.frame(TestSupport.frameFile(data, 1, cycle, 1),
					(x, y) -> 100000 + 10 * texture(x, y) + (bubble && x >= 600 && x < 640 && y >= 400 && y < 440 ? 500000 : 0));
		}
		// The background is the constant 3000, written big-endian with no header, unlike the
		// frames.
		File back = TestSupport.background(new File(data, "background.raw"), (x, y) -> 3000);
		DisplayJobsTest.choose(dialog, TestSupport.frameFile(data, 1, 1, 1));
		DisplayJobsTest.click(dialog, "bnBrowseBack", "select=[" + back.getPath() + "]");
		// The "cycle=0" option answers the dialog that the bubble button opens.
		DisplayJobsTest.click(dialog, "bnBubble", "cycle=0");

		// The test expects one registered slice for each cycle, cropped to 1100x550.
		ImageStack registered = WindowManager.getImage("Same Location Over Time").getStack();
		assertEquals(5, registered.getSize());
		assertEquals(1100, registered.getWidth());
		assertEquals(550, registered.getHeight());
		ImageProcessor out = WindowManager.getImage("Section Location Over Time without the Bubbles").getProcessor();
		// crop corner (90, 190): the bubble at (620, 420) lies at (530, 230)
		assertEquals(600000 - 3000 + 10 * texture(620, 420), registered.getProcessor(3).getPixelValue(530, 230), 1);
		// In the output with the bubbles removed, the same spot is expected to keep the frame's
		// base value less the background.
		assertEquals(100000 - 3000 + 10 * texture(620, 420), out.getPixelValue(530, 230), 1);
	}

	@Test
	public void registrationAlignsACopy() throws Exception {
		// Slice 2 is the texture moved 3 right and 2 up, and slice 3 is the texture moved 7 right
		// and 4 down, all whole pixels.
		ImagePlus original = show("shifted", 200, 160, (x, y) -> texture(x, y), (x, y) -> texture(x - 3, y + 2),
				(x, y) -> texture(x - 7, y - 4));
		DisplayJobsTest.click(dialog, "bnReg", null);
		ImageStack aligned = WindowManager.getImage("After Registration").getStack();
		for (int slice = 2; slice <= 3; slice++)
			assertEquals(texture(100, 80), aligned.getProcessor(slice).getPixelValue(100, 80), 0);
		// Slice 2 of the shown stack still holds texture(97, 82), so registration changed a copy
		// and not the original.
		assertEquals(texture(97, 82), original.getStack().getProcessor(2).getPixelValue(100, 80), 0);
	}

	@Test
	public void segmentTheSelectedDimple() throws Exception {
		DisplayJobsTest.click(dialog, "bnDimple", null);
		// With no image open, the only message is the ImageJ warning.
		assertEquals("[ImageJ: You must have opened an image]", TestSupport.messages.toString());

		// the frames of a time series, the last with a wide scratch running down from the dimple
		ImagePlus imp = show("dimples", 400, 300, (x, y) -> dimple(x, y, 31), (x, y) -> dimple(x, y, 35),
				(x, y) -> Math.abs(x - 200) <= 40 && y >= 150 ? 0 : dimple(x, y, 31));
		// Setting the dimensions to one channel, one slice and three frames makes the three slices
		// a time series.
		imp.setDimensions(1, 1, 3);
		// The point marks the dimple's centre, (200, 150), as the one to segment.
		imp.setRoi(new PointRoi(200, 150));
		DisplayJobsTest.click(dialog, "bnDimple", "length=125");
		ImageStack masks = WindowManager.getImage("Final Stack").getStack();
		assertEquals(3, masks.getSize());
		// the crop is 227x155 with the dimple at its centre (113, 77); the lower edge runs on
		// straight across the scratch, so the dimple's lower left part (175, 175) is kept
		assertEquals(1, masks.getProcessor(3).getPixelValue(175 - 86, 175 - 72), 0);
		for (int slice = 1; slice <= 2; slice++) {
			ImageProcessor mask = masks.getProcessor(slice);
			// The centre lies inside the mask in the frames without the scratch, and the corner
			// (5, 5) lies outside it.
			assertEquals(1, mask.getPixelValue(113, 77), 0);
			assertEquals(0, mask.getPixelValue(5, 5), 0);
		}
		// a stadium of radius r around a 64 pixel long axis covers pi r^2 + 128 r pixels
		assertEquals(Math.PI * 31 * 31 + 128 * 31, area(masks.getProcessor(1)), 400);
		assertEquals(Math.PI * 35 * 35 + 128 * 35, area(masks.getProcessor(2)), 400);
	}

	/**
	 * A stadium is drawn dark (0) on a background of 100. The axis runs over x 168..232 on row
	 * 150, because dx is zero within 32 of x = 200. For example, (240, 150) gives dx = 8, which is
	 * within radius 31, so the value is 0.
	 */
	static double dimple(int x, int y, int radius) {
		double dx = Math.max(0, Math.abs(x - 200) - 32);
		return Math.hypot(dx, y - 150) <= radius ? 0 : 100;
	}

	/**
	 * The number of non-zero pixels, counted over the whole pixel array, which is a mask's area.
	 */
	static int area(ImageProcessor ip) {
		int n = 0;
		for (int i = 0; i < ip.getPixelCount(); i++)
			if (ip.getf(i) != 0) n++;
		return n;
	}

	/**
	 * A 15x15 square of ones whose top-left corner is at (left, top).
	 */
	static double square(int x, int y, int left, int top) {
		return x >= left && x < left + 15 && y >= top && y < top + 15 ? 1 : 0;
	}

	@Test
	public void applyFilters() throws Exception {
		DisplayJobsTest.click(dialog, "bnDimpleAFter", null);
		assertEquals("[ImageJ: You must have opened an image]", TestSupport.messages.toString());
		// The button opened no image when none was there to work on.
		assertEquals(0, WindowManager.getImageCount());

		// Slices 1 and 3 share a square and slice 2 is empty. The default filter is expected to
		// put 1 into slice 2 at (20, 20), inside the square.
		show("segmented", 60, 60, (x, y) -> square(x, y, 15, 15), (x, y) -> 0, (x, y) -> square(x, y, 15, 15));
		DisplayJobsTest.click(dialog, "bnDimpleAFter", null);
		ImageStack windowed = WindowManager.getImage("Filtered Stack").getStack();
		assertEquals(1, windowed.getProcessor(2).getPixelValue(20, 20), 0);

		show("growing", 60, 60, (x, y) -> square(x, y, 15, 15), (x, y) -> square(x, y, 15, 15),
				(x, y) -> square(x, y, 15, 15) + square(x, y, 30, 15));
		((JComboBox<?>) TestSupport.field(dialog, "dimpleFiltList")).setSelectedItem("minumum");
		DisplayJobsTest.click(dialog, "bnDimpleAFter", null);
		ImageStack filled = WindowManager.getCurrentImage().getStack();
		// Slice 3 adds a second square at x 30..44. The test expects slice 2 to gain it at (35,
		// 20) while slice 1 stays 0 there.
		assertEquals(1, filled.getProcessor(2).getPixelValue(35, 20), 0);
		assertEquals(0, filled.getProcessor(1).getPixelValue(35, 20), 0);
	}

	@Test
	public void averageBrightnessOfFrames() throws Exception {
		// The expected means are the constants divided by 1e6.
		show("frames", 50, 40, (x, y) -> 3000000, (x, y) -> 5000000);
		DisplayJobsTest.click(dialog, "bnAvgBr", null);
		assertArrayEquals(new float[] {3, 5}, plotted("Mean Brightness vs Frame Index"), 0);
	}

	@Test
	public void percentageOfWhitePixels() throws Exception {
		// In slice 1, 10 of 40 columns are black, so 30 / 40 = 75% is white. Slice 2 is all white,
		// so it gives 100.
		show("frames", 40, 40, (x, y) -> x < 10 ? 0 : 1, (x, y) -> 1);
		DisplayJobsTest.click(dialog, "bnPerWhite", null);
		assertArrayEquals(new float[] {75, 100}, plotted("White Pixel Percentage vs Frame Index"), 0);
	}

	@Test
	public void dimpleArea() throws Exception {
		// The white area is 10 columns x 40 rows = 400 in slice 1 and 5 rows x 40 columns = 200 in
		// slice 2.
		show("masks", 40, 40, (x, y) -> x < 10 ? 1 : 0, (x, y) -> y < 5 ? 1 : 0);
		DisplayJobsTest.click(dialog, "bnDimpArea", null);
		assertArrayEquals(new float[] {400, 200}, plotted("White Area vs Frame Index"), 0);
	}

	@Test
	public void thresholdWorksOnACopy() throws Exception {
		ImagePlus original = show("frames", 40, 40, (x, y) -> x, (x, y) -> y);
		DisplayJobsTest.click(dialog, "bnTh", null);
		ImagePlus copy = WindowManager.getImage("Image to be Thresholded");
		assertEquals(2, copy.getStackSize());
		// The image to threshold must be a new ImagePlus holding both slices, with the threshold
		// window open for it.
		assertTrue(copy != original);
		assertNotNull(TestSupport.showing(ThresholdAdjuster.class));
	}

	@Test
	public void panoramicProfile() throws Exception {
		// The title "Panoramic Image" and a value of 1e6 per row let the profile's values be read
		// back row by row.
		show("Panoramic Image", 400, 300, (x, y) -> 1000000.0 * y);
		DisplayJobsTest.click(dialog, "bnPanProf", "display=[sample number]");
		float[] profile = plotted("Pixel Intensity vs Location");
		// There is one profile sample for each of the 300 rows.
		assertEquals(300, profile.length);
		// a row's mean over the window, in units of 1e8
		assertEquals(1.5, profile[150], 0.01);
		ImagePlus rotated = WindowManager.getImage("Smoothed Horizontal Panoramic Image with Average Intensity");
		// The rows of the image become columns here, 300 wide and 1000 tall. Pixel (150, 900)
		// holds row 150's mean, 1.5.
		assertEquals(300, rotated.getWidth());
		assertEquals(1000, rotated.getHeight());
		assertEquals(1.5, rotated.getProcessor().getPixelValue(150, 900), 0.01);
	}
}
