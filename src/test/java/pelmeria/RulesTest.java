/*
 * JUnit tests that build tiny float images and stacks by hand and check the exact values returned
 * by file-name parsing, edge labelling and tip tracing, short-edge removal, edge joining with
 * region growing, and stack statistics. Three static helpers make the fixtures: one sets pixels at
 * coordinate pairs, one draws horizontal runs, and one builds expected point lists. Each test
 * builds its own images, so tests share no state and may run in any order.
 */
package pelmeria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.ArrayList;

import org.junit.Test;

/** The rules the jobs rest on: file names, edge labelling and tracing, contours, stacks. */
public class RulesTest {

	/**
	 * Pixels not named in xy keep the zero of a new FloatProcessor. xy must hold whole (x, y)
	 * pairs, since an odd length makes xy[i + 1] run past the end.
	 */
	static FloatProcessor image(int w, int h, int value, int... xy) {
		FloatProcessor fp = new FloatProcessor(w, h);
		for (int i = 0; i < xy.length; i += 2)
			fp.putPixelValue(xy[i], xy[i + 1], value);
		return fp;
	}

	/**
	 * Both ends are inclusive, so line(ip, 2, 8, 3, 1) sets seven pixels; x1 > x2 draws nothing.
	 */
	static void line(ImageProcessor ip, int x1, int x2, int y, int value) {
		for (int x = x1; x <= x2; x++)
			ip.putPixelValue(x, y, value);
	}

	/**
	 * The expected lists are compared with assertEquals, which uses Point equality by coordinates
	 * and ArrayList order, so the order of the pairs matters.
	 */
	static ArrayList<Point> points(int... xy) {
		ArrayList<Point> res = new ArrayList<Point>();
		for (int i = 0; i < xy.length; i += 2)
			res.add(new Point(xy[i], xy[i + 1]));
		return res;
	}

	@Test
	public void fileNamesGiveRootAndPositionInCycle() {
		// The expected indices match the last two digits before the extension: 223 gives 23, 012
		// gives 12, and 7 stays 7.
		assertEquals("ImageLED1_DOE8-Running-in_40ms_", FolderTools.getRoot("ImageLED1_DOE8-Running-in_40ms_223.bmp"));
		assertEquals(23, FolderTools.getIndex("ImageLED1_DOE8-Running-in_40ms_223.bmp"));
		assertEquals(12, FolderTools.getIndex("cell_012.tif"));
		assertEquals(7, FolderTools.getIndex("a_7.bmp"));
	}

	/** A V whose arms start apart, a line, an isolated pixel and a pixel on the border. */
	static FloatProcessor edges() {
		// The V's arms start at (12,2) and (16,2) and meet at (14,4); (5,8) is isolated, (0,5)
		// lies on the left border, and the line runs along row 3 from x 2 to 8.
		FloatProcessor fp = image(20, 12, 1, 12, 2, 16, 2, 13, 3, 15, 3, 14, 4, 5, 8, 0, 5);
		line(fp, 2, 8, 3, 1);
		return fp;
	}

	@Test
	public void labellingJoinsTheArmsOfOneEdge() {
		FloatProcessor labels = EdgeProcessing.ConnectionLabeling(edges());
		for (Point p : points(12, 2, 16, 2, 13, 3, 15, 3, 14, 4))
			assertEquals(1, labels.getPixelValue(p.x, p.y), 0);
		// None of the checked pixels is expected to carry label 2, and the border pixel is
		// expected to stay 0.
		assertEquals(3, labels.getPixelValue(2, 3), 0);
		assertEquals(3, labels.getPixelValue(8, 3), 0);
		assertEquals(4, labels.getPixelValue(5, 8), 0);
		assertEquals(0, labels.getPixelValue(0, 5), 0);
	}

	@Test
	public void tracingFindsBothEndsOfEachEdge() {
		FloatProcessor labels = EdgeProcessing.ConnectionLabeling(edges());
		ArrayList<Point> initial = EdgeProcessing.findInitialTipPoints(labels);
		// The isolated pixel (5,8) appears in both lists because it is both ends of its edge.
		assertEquals(points(16, 2, 8, 3, 5, 8), initial);
		assertEquals(points(12, 2, 2, 3, 5, 8), EdgeProcessing.findFinalTipPoints(labels, initial));
	}

	@Test
	public void shortEdgesAreDroppedAndTheRestRenumbered() {
		FloatProcessor labels = new FloatProcessor(14, 9);
		line(labels, 1, 3, 1, 1);
		line(labels, 1, 11, 4, 2);
		line(labels, 1, 8, 7, 3);
		// The tip distances are 2, 10 and 7. A threshold of 5 drops the first edge, and labels 2
		// and 3 are expected to become 1 and 2.
		ArrayList<Point> starts = points(1, 1, 1, 4, 1, 7), ends = points(3, 1, 11, 4, 8, 7);
		FloatProcessor kept = ConnectedComponent.eliminateEdges(labels, starts, ends, 5);
		assertEquals(0, kept.getPixelValue(2, 1), 0);
		assertEquals(1, kept.getPixelValue(6, 4), 0);
		assertEquals(2, kept.getPixelValue(6, 7), 0);
		assertArrayEquals(new int[] {0, 1, 1}, ConnectedComponent.maskOfValidEdges(starts, ends, 5));
		// an edge exactly th long is kept by eliminateEdges but left out of the mask
		assertArrayEquals(new int[] {0, 1, 0}, ConnectedComponent.maskOfValidEdges(starts, ends, 7));
		assertEquals(2, ConnectedComponent.eliminateEdges(labels, starts, ends, 7).getPixelValue(6, 7), 0);
	}

	@Test
	public void labelSetsJoinWithoutRepeats() {
		// Zeros count as empty slots: 7 fills the first free slot, and findMin skips the 0.
		// findMinPlace returns index 2, the first of the two tied minima.
		assertArrayEquals(new int[] {3, 5, 7, 0}, ConnectedComponent.writeUnion(new int[] {3, 5, 0, 0}, new int[] {5, 7, 0}));
		assertEquals(2, ConnectedComponent.findMin(new int[] {3, 0, 2}));
		assertEquals(2, ConnectedComponent.findMinPlace(new double[] {4, 3, 1, 1}));
	}

	@Test
	public void connectedEdgesCloseTheRegionThatGrowingFills() {
		FloatProcessor fp = new FloatProcessor(13, 11);
		line(fp, 2, 10, 2, 1);
		line(fp, 2, 10, 8, 1);
		// Joining the start tips and the end tips adds the vertical sides, closing a rectangle
		// whose interior spans x 3..9 and y 3..7, which is 7 * 5 pixels.
		FloatProcessor closed = ConnectedComponent.ConnectEdges(fp, points(2, 2, 2, 8), points(10, 2, 10, 8));
		for (int y = 2; y <= 8; y++) {
			assertEquals(1, closed.getPixelValue(2, y), 0);
			assertEquals(1, closed.getPixelValue(10, y), 0);
		}
		Point centre = new Point(6, 5);
		assertEquals(7 * 5, ClosedRegion.regionGrowingCount(closed, centre, 0));
		FloatProcessor fill = ClosedRegion.regionGrowingFill(closed, centre, 0);
		assertEquals(1, fill.getPixelValue(3, 3), 0);
		assertEquals(0, fill.getPixelValue(2, 5), 0);
		assertEquals(0, fill.getPixelValue(0, 0), 0);

		// one open edge has no other tip to join: its two tips are joined to each other
		FloatProcessor open = new FloatProcessor(13, 11);
		line(open, 2, 10, 2, 1);
		line(open, 2, 10, 8, 1);
		for (int y = 2; y <= 8; y++)
			open.putPixelValue(2, y, 1);
		// The left side is drawn here by hand, so joining (10,2) to (10,8) closes the same
		// 35-pixel interior.
		closed = ConnectedComponent.ConnectEdges(open, points(10, 2), points(10, 8));
		assertEquals(7 * 5, ClosedRegion.regionGrowingCount(closed, centre, 0));
	}

	@Test
	public void tipsJoinAlongBothAxes() {
		// The step is 5 in x and 2 in y. The path is expected to set the first point and points
		// changing in both axes, while leaving the second tip (1,1) at 0.
		FloatProcessor line = ConnectedComponent.connectTips(new FloatProcessor(8, 8), new Point(6, 3), new Point(1, 1));
		assertEquals(0, line.getPixelValue(1, 1), 0);
		assertEquals(1, line.getPixelValue(6, 3), 0);
		assertEquals(1, line.getPixelValue(3, 1), 0);
		assertEquals(1, line.getPixelValue(4, 2), 0);
	}

	static ImageStack stack(float... values) {
		ImageStack s = new ImageStack(2, 1);
		for (int i = 0; i < values.length; i += 2)
			s.addSlice(new FloatProcessor(2, 1, new float[] {values[i], values[i + 1]}));
		return s;
	}

	@Test
	public void stackHelpers() {
		// The slices are (1,10), (5,20) and (3,60). The means give (3,30), the minima give (1,10),
		// and the second-smallest values give (3,20).
		ImageStack s = stack(1, 10, 5, 20, 3, 60);
		ImageStack sub = StackTools.SubtractFrame(stack(1, 10, 5, 20), new FloatProcessor(2, 1, new float[] {1, 10}));
		assertArrayEquals(new float[] {4, 10}, (float[]) sub.getPixels(2), 0);
		assertArrayEquals(new float[] {3, 30}, (float[]) StackTools.getZProjection(s).getPixels(), 0);
		assertArrayEquals(new float[] {1, 10}, (float[]) StackTools.getMinOFStack(s, 0).getPixels(), 0);
		assertArrayEquals(new float[] {3, 20}, (float[]) StackTools.getMinOFStack(s, 1).getPixels(), 0);
		ImageStack two = StackTools.getNeighbors(s, 2, 2);
		assertEquals(2, two.getSize());
		assertArrayEquals(new float[] {3, 60}, (float[]) two.getPixels(2), 0);
	}

	@Test
	public void temporalSecondMaximumDropsOneFrameBright() {
		// a bubble at the first pixel in frame 3 only; the second pixel rises frame by frame
		ImageStack s = stack(1, 1, 1, 2, 9, 3, 1, 4, 1, 5, 1, 6);
		ImageStack out = GeneralStatistics.getTemporalSecondMaximum(s);
		assertEquals(2, out.getSize());
		assertEquals(1, out.getProcessor(1).getPixelValue(0, 0), 0);
		assertEquals(4, out.getProcessor(1).getPixelValue(1, 0), 0);
		assertEquals(5, out.getProcessor(2).getPixelValue(1, 0), 0);
		// ties count twice
		assertEquals(9, GeneralStatistics.getStackSecondMaximum(stack(9, 0, 9, 0, 1, 0)).getf(0), 0);
	}
}
