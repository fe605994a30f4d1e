/*
 * Builds one tall panoramic image from a range of frames in a folder led<N>/cycle<M>, found two
 * directory levels above fi.directory. CheckNumbers runs first and the constructor continues only
 * while invalidInput stays false. Without back, the top myShift rows of each frame are copied into
 * a new 1280-wide 32-bit image, with the first frame at the bottom. With back, every file of the
 * cycle is loaded into a stack, and a blurred, scaled z-projection is passed with it to
 * StackTools.SubtractFrame. The result is laid out as the first frame whole, with strips of the
 * later frames above it. The caller's FileInfo is changed, since its directory and fileName are
 * overwritten.
 */
package imageprocessing;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.NewImage;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.measure.Calibration;
import ij.plugin.FolderOpener;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;

import pelmeria.StackTools;

public class PanoramicConstruction {

	/**
	 * Starts false and is only ever set to true, so one failed check blocks all later work on this
	 * instance.
	 */
	private boolean invalidInput = false;

	public PanoramicConstruction(FileInfo fi, int myCyc, int myLed, int myStart, int myEnd, int myShift, boolean back) {
		File directory = new File(fi.directory);
		File dirLed = directory.getParentFile();
		String dirLedNew = dirLed.getParent();
		// For fi.directory /data/led1/cycle3/ and myLed 2, this yields /data/led2/.
		dirLedNew = dirLedNew + File.separator + "led" + myLed + File.separator;

		CheckNumbers(fi, myCyc, myLed, myStart, myEnd, myShift);
		if (!invalidInput) {

			fi.directory = dirLedNew + "cycle" + myCyc + File.separator; // Open folder led*/cycle* for cycle-by-cycle data
			FolderOpener myFo = new FolderOpener();
			String[] list = new File(fi.directory).list();
			list = myFo.trimFileList(list);
			list = myFo.sortFileList(list);

			// Frames 5 to 14 give frameN 10, and with myShift 20, L = 200 rows.
			int frameN = myEnd - myStart + 1;
			int L = frameN * myShift;

			if (!back) {

				NewImage.open("panoramic", 1280, L, 1, NewImage.GRAY32, 0);
				ImagePlus imp2 = WindowManager.getCurrentImage();
				ImageProcessor pp = imp2.getProcessor();

				ImagePlus imp = null;
				for (int i = 0; i < frameN; i++) {
					// myStart is 1-based in the sorted file list.
					fi.fileName = list[myStart - 1 + i];
					imp = new FileOpener(fi).open(false);
					ImageProcessor ip = imp.getProcessor();

					for (int m = 0; m < myShift; m++) {
						for (int n = 0; n < fi.width; n++) {
							// Frame i fills rows L-(i+1)*myShift onward: in the example, i=0 takes
							// rows 180–199 at the bottom and i=9 takes rows 0–19.
							pp.putPixelValue(n, L - (i + 1) * myShift + m, ip.getPixelValue(n, m));
						}
					}
				}
				imp2.setProcessor(pp);
				imp2.show();
				imp2.setTitle("Panoramic Image");

				// Both commands act on the current image, which is imp2 because it was just shown.
				IJ.run("Color Balance...");
				IJ.run("Enhance Contrast", "saturated=0.35");

				return;

			} else {

				String dir = fi.directory;
				FolderOpener fo2 = new FolderOpener();
				String[] list2 = new File(dir).list();
				list2 = fo2.trimFileList(list2);
				list2 = fo2.sortFileList(list2);

				ImageStack stack = null;

				ImagePlus imp3 = null;
				// Range over all slices, applied afterwards as the display range for 16- and
				// 32-bit stacks.
				double min = Double.MAX_VALUE;
				double max = -Double.MAX_VALUE;
				FloatProcessor fpMean = new FloatProcessor(fi.width, fi.height);

				for (int i = 0; i < list2.length; i++) {
					if (!list2[i].startsWith(".")) {
						fi.fileName = list2[i];
						imp3 = new FileOpener(fi).open(false);

						if (imp3 == null) {
							IJ.log(list2[i] + ": unable to open");
						} else {
							if (stack == null) {
								stack = imp3.createEmptyStack();
							}
							try {
								ImageProcessor ip = imp3.getProcessor();

								if (ip.getMin() < min) {
									min = ip.getMin();
								}

								if (ip.getMax() > max) {
									max = ip.getMax();
								}

								stack.addSlice(list[i], ip);
							} catch (OutOfMemoryError e) {
								IJ.outOfMemory("OpenAll");
								stack.trim();
								break;
							}
							IJ.showStatus((stack.getSize() + 1) + ": " + list[i]);
						}
					}
				}

				if (stack != null) {

					imp3 = new ImagePlus("Imported Stack", stack);
					if (imp3.getBitDepth() == 16 || imp3.getBitDepth() == 32) {
						imp3.getProcessor().setMinAndMax(min, max);
					}
					Calibration cal = imp3.getCalibration();
					if (fi.fileType == FileInfo.GRAY16_SIGNED) {
						cal.setSigned16BitCalibration();
					}
					// Replaces the zero-filled processor created earlier; if no file opened, that
					// empty one remains.
					fpMean = StackTools.getZProjection(stack);
				}
				imp3.setTitle("Raw images");
				// Heavy smoothing (sigma 40) and scaling to 90% before the projection is passed to
				// SubtractFrame.
				fpMean.blurGaussian(40);
				fpMean.multiply(0.9);

				ImageStack imsRes = StackTools.SubtractFrame(stack, fpMean);

				// The first frame whole at the bottom, and above it the strips of the later frames.
				L = fi.height + (frameN - 1) * myShift;
				// Height 1024, frameN 10 and shift 20 give L = 1024 + 180 = 1204.
				FloatProcessor fpPan = new FloatProcessor(fi.width, L);

				for (int i = 1; i < frameN; i++) {

					// Slice myStart+i matches list position myStart+i only when every file opened
					// into the stack.
					ImageProcessor ip = imsRes.getProcessor(myStart + i);

					for (int m = 0; m < myShift; m++) {
						for (int n = 0; n < fi.width; n++) {
							// With L=1204, height 1024 and shift 20, i=1 fills rows 161–180 and
							// i=9 fills rows 1–20.
							fpPan.putPixelValue(n, L - fi.height - i * myShift + 1 + m, ip.getPixelValue(n, m));
						}
					}
				}

				// Written after the strips, so the first frame's rows, from L-height (180 in the
				// example) to L-1, take precedence where they meet a strip.
				ImageProcessor ip = imsRes.getProcessor(myStart);

				for (int i = 0; i < fi.height; i++) {
					for (int m = 0; m < fi.width; m++) {
						fpPan.putPixelValue(m, L - fi.height + i, ip.getPixelValue(m, i));
					}

				}

				ImagePlus impPan = new ImagePlus("Panoramic Image", fpPan);
				impPan.show();

				IJ.run("Enhance Contrast", "saturated=0.35");
				
				return;
			}
		}
	}

	/**
	 * Requires led 1 or 2, a cycle within the sorted entries of the folder of that led, beside
	 * fi.directory's parent, and 1 <= start <= end <= the image count of that cycle folder.
	 * Otherwise it sets invalidInput and shows a message.
	 */
	public void CheckNumbers(FileInfo fi, int myCyc, int myLed, int myStart, int myEnd, int myShift) {

		FolderOpener foCyc = new FolderOpener();
		File directory;

		if (myLed <= 2 && myLed >= 1) {
			directory = new File(fi.directory);
			// Grandparent of fi.directory plus "led<N>", the same base the constructor uses.
			File dirLed = new File(directory.getParentFile().getParent(), "led" + myLed);
			dirLed.getParent();

			String[] listCyc = dirLed.list();
			listCyc = foCyc.trimFileList(listCyc);
			listCyc = foCyc.sortFileList(listCyc);
			
			// myCyc is a 1-based index into the sorted entries, so cycle 3 means the third entry.
			if (myCyc <= listCyc.length && myCyc>=1 ) { // check if myCyc has valid value

				String cyclePath = listCyc[myCyc-1];
				String framePath = dirLed + File.separator + cyclePath + File.separator;
				// Only the count matters here, so the list is not sorted; it is null when the
				// entry is not a directory.
				String[] listFrame = foCyc.trimFileList(new File(framePath).list());

				if (myStart>=1 && listFrame != null && myEnd<=listFrame.length && myStart<=myEnd) {
					// ok for cycle, start, end. continue...
				}
				
				else {
					invalidInput = true;
					IJ.showMessage("Please choose proper numbers for 'Starting Frame' and 'Ending Frame'");
				}

			} else {
				invalidInput = true;
				IJ.showMessage("Please choose a proper number for 'Cycle'");
			}

		} else {
			invalidInput = true;
			IJ.showMessage("Please choose a proper number for 'Led'");
		}
	}
}
