/*
 * Stand-in for the outside "StackReg" registration plug-in, which no package registry reached
 * here serves. It aligns by translation only, whatever transformation is asked for: every slice
 * of the current stack is shifted in place, by whole pixels, onto the slice before it (already
 * aligned), to the peak of their cross-correlation. Nothing else of the outside plug-in is here.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.plugin.PlugIn;
import ij.process.FHT;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class StackReg_ implements PlugIn {

	public void run(String arg) {
		String options = Macro.getOptions();
		String transformation = options == null ? "Rigid Body" : Macro.getValue(options, "transformation", "Rigid Body");
		ImagePlus imp = IJ.getImage();
		ImageStack stack = imp.getStack();
		for (int i = 2; i <= stack.getSize(); i++) {
			ImageProcessor ip = stack.getProcessor(i);
			int[] shift = bestShift(stack.getProcessor(i - 1), ip);
			ip.translate(shift[0], shift[1]);
		}
		imp.updateAndDraw();
		IJ.showStatus("StackReg stand-in: " + transformation + " done as a translation");
	}

	/** The whole-pixel shift that moves moving onto ref. */
	private static int[] bestShift(ImageProcessor ref, ImageProcessor moving) {
		int size = 2;
		while (size < Math.max(ref.getWidth(), ref.getHeight()))
			size *= 2;
		FHT fhtRef = new FHT(padded(ref, size));
		FHT fhtMoving = new FHT(padded(moving, size));
		fhtRef.transform();
		fhtMoving.transform();
		FHT correlation = fhtRef.conjugateMultiply(fhtMoving);
		correlation.inverseTransform();
		correlation.swapQuadrants();
		float[] c = (float[]) correlation.getPixels();
		// no shift unless another one matches better, so flat frames stay where they are
		int peak = size / 2 * size + size / 2;
		for (int k = 0; k < c.length; k++)
			if (c[k] > c[peak])
				peak = k;
		return new int[] {peak % size - size / 2, peak / size - size / 2};
	}

	/** The frame less its mean, in the corner of a square of zeros of side size. */
	private static FloatProcessor padded(ImageProcessor ip, int size) {
		FloatProcessor fp = new FloatProcessor(size, size);
		double mean = ip.getStatistics().mean;
		for (int y = 0; y < ip.getHeight(); y++)
			for (int x = 0; x < ip.getWidth(); x++)
				fp.setf(x, y, (float) (ip.getPixelValue(x, y) - mean));
		return fp;
	}
}
