/*
 * Reworks segmented frames by comparing fixed 15-by-15 pixel patches between neighbouring frames
 * and copying patch pixels from one frame into another. Both methods first copy every slice into a
 * new float stack, then walk through frame triples. checkNextFrame runs forward and can take a
 * patch from the previous or the next frame. startFromLastFrame runs backward, revisits only
 * frames whose white area grew, and takes a patch only from the next frame.
 */
package pelmeria;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class FilteringAfterSegmentation {

	public static ImageStack checkNextFrame(ImageStack in) {
		int hh = in.getHeight();
		int ww = in.getWidth();
		int frameNum = in.getSize();

		ImagePlus impIn = new ImagePlus("input", in);

		ImageStack res = impIn.createEmptyStack();

		for (int i = 0; i < frameNum; i++) {
			float[][] arrayTemp = in.getProcessor(i + 1).getFloatArray();
			FloatProcessor fpTemp = new FloatProcessor(arrayTemp);

			res.addSlice(fpTemp);
		}

		int patchSize = 15;
		// ww / patchSize is integer division, so ceil has nothing to round. For example, 100
		// pixels give 6, and with the loop bound below only 5 patches (columns 0 to 74) are
		// examined.
		int patchNumHor = (int) Math.ceil(ww / patchSize);
		int patchNumVer = (int) Math.ceil(hh / patchSize);

		IJ.log("patching starts...");
		// k runs from 1 to frameNum-2, so slices k, k+1 and k+2 form the triple and the first and
		// last slices are never the middle one. With fewer than three frames, no patching happens.
		for (int k = 1; k < frameNum - 1; k++) {

			ImageProcessor ipPrev = (ImageProcessor) res.getProcessor(k)
					.clone();
			ImageProcessor ipCur = (ImageProcessor) res.getProcessor(k + 1)
					.clone();
			ImageProcessor ipNext = (ImageProcessor) res.getProcessor(k + 2)
					.clone();

			for (int i = 0; i < patchNumHor - 1; i++) {
				for (int j = 0; j < patchNumVer - 1; j++) {

					int whitePrev = 0, whiteCur = 0, whiteNext = 0;

					for (int l = 0; l < patchSize; l++) {
						for (int l2 = 0; l2 < patchSize; l2++) {

							whitePrev = (int) (whitePrev + ipPrev
									.getPixelValue((i * patchSize + l), j
											* patchSize + l2));
							whiteCur = (int) (whiteCur + ipCur.getPixelValue(i
									* patchSize + l, j * patchSize + l2));
							whiteNext = (int) (whiteNext + ipNext
									.getPixelValue((i * patchSize + l), j
											* patchSize + l2));

						}
					}

					// Patch sums are truncated to int at every addition. If the previous patch is
					// more than 20% whiter, for example 100 against 80 (threshold 96), it is
					// copied in. The next-frame test runs afterwards against the previous sum, so
					// when both hold, the next frame's pixels remain.
					if (whitePrev > 1.2 * whiteCur) {

						for (int l = 0; l < patchSize; l++) {

							for (int l2 = 0; l2 < patchSize; l2++) {
								ipCur.putPixelValue(i * patchSize + l, j
										* patchSize + l2, ipPrev
										.getPixelValue((i * patchSize + l), j
												* patchSize + l2));
							}
						}
					}

					if (whiteNext > whitePrev) {
						for (int l = 0; l < patchSize; l++) {

							for (int l2 = 0; l2 < patchSize; l2++) {
								ipCur.putPixelValue(i * patchSize + l, j
										* patchSize + l2, ipNext
										.getPixelValue((i * patchSize + l), j
												* patchSize + l2));
							}
						}
					}
				}
			}

		}

		return res;

	}

	public static ImageStack startFromLastFrame(ImageWindow in) {
		ImagePlus impIn = in.getImagePlus();
		ImageStack imsIn = impIn.getImageStack();
		
		int hh = imsIn.getHeight();
		int ww = imsIn.getWidth();
		int frameNum = imsIn.getSize();

		ImageStack res = impIn.createEmptyStack();

		for (int i = 0; i < frameNum; i++) {
			float[][] arrayTemp = imsIn.getProcessor(i + 1).getFloatArray();
			FloatProcessor fpTemp = new FloatProcessor(arrayTemp);

			res.addSlice(fpTemp);
		}

		int patchSize = 15;
		int patchNumHor = (int) Math.floor(ww / patchSize);
		int patchNumVer = (int) Math.floor(hh / patchSize);
		// areaWhite is read at indices up to frameNum-1, so it needs at least frameNum entries.
		double[] areaWhite=DimpleAnalysis.whiteArea(in);
		
		IJ.log("patching starts...");
		// k descends, and writes through ipCur land in slice k of res. A patch copied from slice
		// k+1 can therefore be copied again into slice k-1 on the next step, carrying it back from
		// later frames. Slices 1 and frameNum are never overwritten.
		for (int k = frameNum-1; k > 1; k--) {

			ImageProcessor ipPrev = res.getProcessor(k-1);
			ImageProcessor ipCur =  res.getProcessor(k);
			ImageProcessor ipNext = res.getProcessor(k+1);

			IJ.log("white area: "+ areaWhite[k]);
			if(areaWhite[k-1]<areaWhite[k]){
				for (int i = 0; i < patchNumHor - 1; i++) {
					for (int j = 0; j < patchNumVer - 1; j++) {

						int whitePrev = 0, whiteCur = 0, whiteNext = 0;

						for (int l = 0; l < patchSize; l++) {
							for (int l2 = 0; l2 < patchSize; l2++) {

								whitePrev = (int) (whitePrev + ipPrev
										.getPixelValue((i * patchSize + l), j
												* patchSize + l2));	
								whiteCur = (int) (whiteCur + ipCur.getPixelValue(i
										* patchSize + l, j * patchSize + l2));
								whiteNext = (int) (whiteNext + ipNext
										.getPixelValue((i * patchSize + l), j
												* patchSize + l2));
								

							}
						}	

						// The current patch is replaced whenever the next frame's sum is larger,
						// for example 40 against 55.
						if (whiteCur < whiteNext)
						{
							for (int l = 0; l < patchSize; l++) {

								for (int l2 = 0; l2 < patchSize; l2++) {
									ipCur.putPixelValue(i * patchSize + l, j
											* patchSize + l2, ipNext
											.getPixelValue((i * patchSize + l), j
													* patchSize + l2));
								}
							}
						}
					}
				}
			}

		}

		return res;

	}

}
