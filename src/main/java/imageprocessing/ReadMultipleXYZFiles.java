/*
 * Reads tab-separated x, y, z text files into 32-bit images, with grid size and sample spacing
 * taken from a dialog. In single mode, the one file named by fileInfo fills one image. In multiple
 * mode, every non-hidden entry of fileInfo.directory, sorted, becomes a slice of "TXT Stack". load
 * maps each point to pixel (round(x/stepsize), round(y/stepsize)) and writes z there, so pixels no
 * point reaches stay 0.
 */
package imageprocessing;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.plugin.FolderOpener;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

public class ReadMultipleXYZFiles {
	public ReadMultipleXYZFiles(FileInfo fileInfo, boolean multiple) {
		int nx = 400, ny = 400;
		double stepsize = 0.004;

		GenericDialog gd = new GenericDialog("Resolution Parameters");
		gd.addNumericField(
				"The number of sample points in the horizontal direction: ",
				nx, 0);
		gd.addNumericField(
				"The number of sample points in the vertical direction: ", ny,
				0);
		gd.addNumericField("Distance between the samples: ", stepsize, 3);
		gd.showDialog();

		if (gd.wasCanceled()) {
			return;
		}
		nx = (int) gd.getNextNumber();
		ny = (int) gd.getNextNumber();
		stepsize = gd.getNextNumber();

		// Used only in single mode; multiple mode gives each file its own processor.
		FloatProcessor fp = new FloatProcessor(nx, ny);

		String rootPath = fileInfo.directory;
		String name = fileInfo.fileName;

		if (!multiple) {
			load(rootPath + name, fp, stepsize);
			ImagePlus imp = new ImagePlus();
			imp.setProcessor(fp);
			imp.show();
		}

		if (multiple) {
			FolderOpener fo = new FolderOpener();
			IJ.log(fileInfo.directory);
			String[] list = new File(fileInfo.directory).list();
			// Entries are not trimmed, so every name not starting with "." is read as a data file.
			list = fo.sortFileList(list);
			
			FloatProcessor fpBlank = new FloatProcessor(nx, ny);
			ImagePlus imp = new ImagePlus("test", fpBlank);
			ImageStack stack = imp.createEmptyStack();
			for (int i=0;i<list.length;i++){
				if (list[i].startsWith(".")) continue; // hidden files
				IJ.log(rootPath + list[i]);
				// A fresh processor per file keeps unreached pixels at 0 instead of carrying
				// values over from the previous slice.
				FloatProcessor fpMult = new FloatProcessor(nx, ny);
				load(rootPath +list[i], fpMult, stepsize);
				stack.addSlice(fpMult);
			}
			
			imp = new ImagePlus("TXT Stack", stack);
			imp.show();
		}
	}

	public void load(String filename, ImageProcessor ip, double stepsize) {
		File file = new File(filename);

		// A missing file shows an error and leaves ip unchanged.
		if (!file.exists()) {
			IJ.error(" Not found: " + filename);
			return;
		}

		try (BufferedReader buffer = new BufferedReader(new FileReader(file))) {

			String line;

			int count = 0;

			while ((line = buffer.readLine()) != null) {
				// Each line needs at least three tab-separated fields; a shorter or non-numeric
				// line throws, which the catch below turns into a log entry, ending the read with
				// earlier pixels kept.
				StringTokenizer tokens = new StringTokenizer(line, "\t");
				double x = Double.parseDouble(tokens.nextToken());
				double y = Double.parseDouble(tokens.nextToken());
				String zp = tokens.nextToken();
				// A z field beginning with "*" is stored as -10.0.
				double z = -10.0;
				if (!zp.startsWith("*")) {
					z = Double.parseDouble(zp);
				}

				// x=0.402 with step 0.004 gives 100.5, rounded to column 101.
				int i = (int) Math.round(x / stepsize);
				int j = (int) Math.round(y / stepsize);

				// Logs only the first ten lines, to show how the parsing went.
				if (count < 10) {
					IJ.log(line);
					IJ.log(x + " " + y + " " + z + " " + i + " j:" + j);
				}

				// Later points mapping to the same pixel overwrite earlier ones, and points
				// outside nx by ny are dropped by putPixelValue's bounds check.
				ip.putPixelValue(i, j, z);
				count++;
			}

			// Counts every line parsed, including points that fell outside the grid.
			IJ.log("Read " + count + " positions");
		} catch (Exception ex) {
			IJ.log(" Error in loading " + ex);
		}
	}
}
