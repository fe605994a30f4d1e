/*
 * Tests for TXT Reader and Folder Organization. xyz writes text grids in which each z value tells
 * its cell, and TXT Reader's dialog is pressed by field name through click. Folder Organization is
 * built on a command thread: macro options answer its settings dialog, and
 * TestSupport.chooserAnswers answers its two folder choosers by title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.ImageStack;
import ij.WindowManager;
import ij.process.ImageProcessor;
import imageprocessing.DialogTxt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.Before;
import org.junit.Test;

/** TXT Reader and Folder Organization, started as ImageJ starts them. */
public class TxtAndFolderJobsTest {

	@Before
	public void start() {
		// This empties the messages and the chooser answers left by earlier tests.
		TestSupport.startImageJ();
	}

	/** A 4x3 grid of x y z lines, 0.5 apart, with z = offset + x + 4 y in grid units. */
	static File xyz(File dir, String name, int offset) throws Exception {
		// x varies fastest, so reading row by row gives offset, offset + 1, ..., offset + 11; for
		// example, x = 3 and y = 2 give offset + 11.
		StringBuilder sb = new StringBuilder();
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 4; x++)
				sb.append(x * 0.5).append('\t').append(y * 0.5).append('\t').append(offset + x + 4 * y).append('\n');
		File f = new File(dir, name);
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
		return f;
	}

	static void click(DialogTxt d, String button, String options) throws Exception {
		TestSupport.run(options, () -> ((JButton) TestSupport.field(d, button)).doClick());
	}

	@Test
	public void txtReader() throws Exception {
		File dir = TestSupport.tempDir();
		File first = xyz(dir, "a.txt", 100);
		xyz(dir, "b.txt", 200);
		xyz(dir, "c.txt", 300);
		// The hidden file lies among the text files, and the folder run still expects only three
		// slices.
		Files.write(new File(dir, ".hidden").toPath(), new byte[] {0});
		new TXTReader();
		DialogTxt dialog = TestSupport.showing(DialogTxt.class);
		click(dialog, "bnRun", null);
		// With no file chosen, the run only warns.
		assertEquals("[ImageJ: You must choose an image file]", TestSupport.messages.toString());

		click(dialog, "bnBrowse", "select=[" + first.getPath() + "]");
		// These options answer the grid dialog: 4 columns, 3 rows, 0.5 apart.
		String grid = "the=4 the_0=3 distance=0.5";
		click(dialog, "bnRun", grid);
		// Cell (3, 2) is 100 + 3 + 4 * 2 = 111.
		assertEquals(111, WindowManager.getCurrentImage().getProcessor().getPixelValue(3, 2), 0);

		((JCheckBox) TestSupport.field(dialog, "cbAllFiles")).setSelected(true);
		// With all files chosen, one slice is expected for each of a, b and c, in name order.
		click(dialog, "bnRun", grid);
		ImageStack stack = WindowManager.getImage("TXT Stack").getStack();
		assertEquals(3, stack.getSize());
		ImageProcessor ip = stack.getProcessor(1);
		assertArrayEquals(new float[] {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111}, (float[]) ip.getPixels(), 0);
		assertEquals(311, stack.getProcessor(3).getPixelValue(3, 2), 0);
	}

	@Test
	public void folderOrganization() throws Exception {
		File source = TestSupport.tempDir(), sink = TestSupport.tempDir();
		String root = "ImageLED1_DOE8-Running-in_40ms_";
		// recorded 2 s apart, then after a 6 s gap (two frames lost), then after a long pause
		long[] times = {0, 2000, 4000, 10000, 100000};
		long start = 1700000000000L;
		for (int i = 0; i < times.length; i++) {
			File f = new File(source, root + (i + 5) + ".bmp");
			Files.write(f.toPath(), ("frame " + i).getBytes(StandardCharsets.US_ASCII));
			f.setLastModified(start + times[i]);
		}
		TestSupport.chooserAnswers.put("Choose the source folder of your data", source.getPath());
		TestSupport.chooserAnswers.put("Choose the folder where you want to organize your data", sink.getPath());
		// The settings are 100 frames a cycle and 2000 ms a frame. The expected names follow the
		// times: 0, 2000 and 4000 become 1, 2 and 3. 10000 / 2000 = 5 steps from the start gives
		// 6, and the long pause starts cycle 2 at 101.
		TestSupport.run("number=100 time=2000 the=1", FolderOrganization::new);

		String[] expected = {"cycle1/" + root + "1.bmp", "cycle1/" + root + "2.bmp", "cycle1/" + root + "3.bmp",
				"cycle1/" + root + "6.bmp", "cycle2/" + root + "101.bmp"};
		for (int i = 0; i < expected.length; i++)
			assertEquals("frame " + i, new String(Files.readAllBytes(new File(sink, expected[i]).toPath()), StandardCharsets.US_ASCII));
		assertEquals(4, new File(sink, "cycle1").list().length);
		assertEquals(1, new File(sink, "cycle2").list().length);
	}

	@Test
	public void folderOrganizationStopsOnCancelOrEmptySource() throws Exception {
		File source = TestSupport.tempDir(), sink = TestSupport.tempDir();
		String settings = "number=100 time=2000 the=1";
		// An empty answer cancels the source chooser. No message is expected from that run.
		TestSupport.chooserAnswers.put("Choose the source folder of your data", "");
		TestSupport.chooserAnswers.put("Choose the folder where you want to organize your data", sink.getPath());
		TestSupport.run(settings, FolderOrganization::new);

		TestSupport.chooserAnswers.put("Choose the source folder of your data", source.getPath());
		// An empty source must bring its own message and must leave the sink untouched.
		TestSupport.run(settings, FolderOrganization::new);
		assertEquals("[ImageJ: The source folder holds no image files]", TestSupport.messages.toString());
		assertEquals(0, sink.list().length);

		Files.write(new File(source, "ImageLED1_DOE8-Running-in_40ms_1.bmp").toPath(), new byte[] {1});
		// With an image in the source, cancelling the sink chooser must still copy nothing.
		TestSupport.chooserAnswers.put("Choose the folder where you want to organize your data", "");
		TestSupport.run(settings, FolderOrganization::new);
		assertEquals(0, sink.list().length);
	}
}
