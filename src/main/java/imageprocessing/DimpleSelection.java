/*
 * Prompts for the dimensions of an ideal dimple in micrometres and a pixel scale, converts them to
 * pixel sizes, and crops a window around the first point of the current image's selection across
 * every slice. It then asks for an edge-length threshold and passes each cropped slice to
 * DimpleAnalysis.getSingeDimple. The returned processors are collected into a new stack shown as
 * "Final Stack". Everything works through ImageJ's current window, so the order of the duplicate
 * and getCurrentImage calls matters.
 */
package imageprocessing;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Polygon;

public class DimpleSelection {
	public DimpleSelection(ImagePlus myImp, Roi myRoi) {
		ImagePlus impAll = WindowManager.getCurrentImage();
		ImageStack imsAll = impAll.getImageStack();

		int dimpleLength = 125;
		int dimpleRadius = 60;
		double meter2pixel = 0.52;
		GenericDialog gd = new GenericDialog("Preferences");
		gd.addMessage("Please give the dimensions of a perfect dimple (in micrometer unit)");
		gd.addNumericField("length of rectangular part", dimpleLength, 0);
		gd.addNumericField("radius of circular part", dimpleRadius, 0);
		gd.addNumericField("How many pixels does 1 micrometer correspond to? ", meter2pixel, 3);
		gd.showDialog();
		if (gd.wasCanceled())
			return;

		dimpleLength = (int) gd.getNextNumber();
		dimpleRadius = (int) gd.getNextNumber();
		meter2pixel = gd.getNextNumber();

		int margin = 15;
		// Conversion truncates toward zero: 60 µm at 0.52 px/µm gives 31.2, so 31 px, and 125 µm
		// gives 65 px, making height 155 and width (int)(65*3.5) = 227.
		int radius = (int) (dimpleRadius * meter2pixel);
		int length = (int) (dimpleLength * meter2pixel);
		int height = radius * 5;
		int width = (int) (length * 3.5);
		double lambda = 0.1;
		// Derived from the micrometre length, not the pixel length: 125 gives (int)85.0 = 85.
		int length2 = (int) (dimpleLength * 0.68);

		// A selection must already exist on the current image; the first vertex of its polygon is
		// taken as the dimple centre.
		Roi roiPoint = impAll.getRoi();
		Polygon p = roiPoint.getPolygon();
		// Centres the crop on that vertex, so with width 227 and a point at x=300 the corner is
		// 300-113-1 = 186.
		int xCorner = p.xpoints[0] - width / 2 - 1;// x-coordinate of the upper left corner
		int yCorner = p.ypoints[0] - height / 2 - 1;// y-coordinate of the upper left corner
		impAll.setRoi(xCorner, yCorner, width, height);

		// Duplicate copies the rectangle from every slice into a new window, which becomes the
		// current image read on the next line.
		IJ.run("Duplicate...", "title=[Selected Dimple] duplicate range=1-" + impAll.getStackSize());

		ImagePlus impDimple = WindowManager.getCurrentImage();
		ImageStack imsDimple = impDimple.getImageStack();
		ImageStack stack = impDimple.createEmptyStack();

		// Centre in the cropped image's own coordinates, not the original's.
		int cx = width / 2;
		int cy = height / 2;
		// The duplicate covers slices 1 to the full stack size, so this count also matches the
		// cropped stack.
		int numFrame = imsAll.getSize();

		GenericDialog gdTh = new GenericDialog("Threshold for edge length");
		double th = 1;
		gdTh.addNumericField("Eliminate the edges that have less pixels than",
				th, 0);
		gdTh.showDialog();

		// Any fractional threshold is truncated to a whole pixel count.
		th = (int) gdTh.getNextNumber();

		for (int i = 0; i < numFrame; i++) {
			// ImageStack slices are 1-based, hence i + 1.
			ImageProcessor ipTemp = imsDimple.getProcessor(i + 1);
			ImageProcessor ipFilled = pelmeria.DimpleAnalysis.getSingeDimple(ipTemp,
					radius, length, margin, cx, cy, lambda, length2, th);
			stack.addSlice(ipFilled);
		}

		ImagePlus impFinal = new ImagePlus("Final Stack", stack);
		impFinal.show();

	}
}
