/*
 * Computes whole-image statistics and per-pixel statistics across slices on ImageJ processors and
 * stacks. Every method reads pixels through getPixelValue, so any bit depth works. Stack
 * reductions (mean, maximum, second maximum) take a stack and return one float image. The
 * getTemporal* methods slide a five-slice window (radius 2) along a stack, feed each window to the
 * matching reduction and collect the results, so n slices yield n - 4. normalize rescales to a
 * float image centred on zero; the other methods return scalar extremes, mean and spread, or a
 * flattened int array.
 */
package pelmeria;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;

public class GeneralStatistics {

	/**
	 * One bin per gray level from getMin to getMax; a pixel value v counts in bin v - getMin.
	 */
	public static double[] histogram(ImagePlus imp) {
		int w = imp.getWidth();
		int h = imp.getHeight();

		ImageProcessor ip = imp.getProcessor();

		double max = ip.getMax();
		double min = ip.getMin();
		// Uses the processor's current min and max as they stand, without resetting them, so every
		// pixel must lie in that range or hist is indexed out of bounds; the int cast truncates,
		// so fractional values share a bin.
		int nbGray = (int) (max - min + 1);

		double[] hist = new double[nbGray];

		for (int i = 0; i < w; i++)
			for (int j = 0; j < h; j++) {
				int temp = (int) (ip.getPixelValue(i, j) - min);
				hist[temp] += 1;
			}
		return hist;
	}

	public static FloatProcessor normalize(ImagePlus imp) {
		ImageProcessor ip = imp.getProcessor();
		int w = imp.getWidth();
		int h = imp.getHeight();
		FloatProcessor fp = new FloatProcessor(w, h);
		// Recomputes min and max from the pixel data, which also changes the display range of the
		// caller's processor.
		ip.resetMinAndMax();
		double maxIm = ip.getMax();
		double minIm = ip.getMin();

		for (int i = 0; i < w; i++)
			for (int j = 0; j < h; j++) {
				// Maps minIm to -0.5 and maxIm to +0.5: with min 10 and max 30, a pixel of 20
				// gives 0.5 - 0.5 = 0. A constant image divides zero by zero and yields NaN
				// everywhere.
				double temp = (ip.getPixelValue(i, j) - minIm)
						/ (maxIm - minIm);
				fp.putPixelValue(i, j, temp - 0.5);
			}
		return (fp);
	}
	public static FloatProcessor normalize(ImageProcessor ip) {
		int w = ip.getWidth();
		int h = ip.getHeight();
		FloatProcessor fp = new FloatProcessor(w, h);
		ip.resetMinAndMax();
		double maxIm = ip.getMax();
		double minIm = ip.getMin();

		for (int i = 0; i < w; i++)
			for (int j = 0; j < h; j++) {
				double temp = (ip.getPixelValue(i, j) - minIm)
						/ (maxIm - minIm);
				fp.putPixelValue(i, j, temp - 0.5);
			}
		return (fp);
	}

	public static double computeMean(ImageProcessor fp) {
		double imageHeight = fp.getHeight(); // image heigth in pixels
		double imageWidth = fp.getWidth(); // image width

		double mean = 0;
		double sum = 0;

		for (int i = 0; i < imageHeight; i++)
			for (int j = 0; j < imageWidth; j++)
				sum += fp.getPixelValue(j, i);

		mean = sum / (imageHeight * imageWidth); // number of pixels in the
													// image

		return (mean);
	}

	/**
	 * Returns the population standard deviation, not the variance: the square root of the mean
	 * squared difference from computeMean, divided by the pixel count rather than count minus one.
	 */
	public static double computeVariance(ImageProcessor fp) {
		double imageHeight = fp.getHeight(); // image heigth in pixels
		double imageWidth = fp.getWidth(); // image width

		double variance = 0;
		double mean = 0;

		double sum = 0;

		mean = computeMean(fp);

		for (int i = 0; i < imageHeight; i++)
			for (int j = 0; j < imageWidth; j++)
				sum += (fp.getPixelValue(j, i) - mean)
						* (fp.getPixelValue(j, i) - mean);
		variance = sum / (imageHeight * imageWidth);

		double deviation = Math.sqrt(variance);// standard deviation

		
		return (deviation);
	}
	
	/**
	 * Linear scan seeded with the first element; an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static double findMinimum(double[] array) {
        double minValue = array[0];
        for(int i=1;i<array.length;i++) {
          if(array[i] < minValue) {
            minValue = array[i];
          }
        }
        return minValue;
      }
	public static double findMaximum(double[] array) {
        double maxValue = array[0];
        for(int i=1;i<array.length;i++) {
        	if(array[i] > maxValue) {
            maxValue = array[i];
          }
        }
        return maxValue;
      }

	public static float findMinimumOfImage(ImageProcessor ip) {
		// Seeded with pixel (0,0) rather than a fixed bound, so images of any sign give their true
		// extreme.
		float min = ip.getPixelValue(0, 0);
		int ww = ip.getWidth();
		int hh = ip.getHeight();
		
		for (int i = 0; i < ww; i++) {
			for (int j = 0; j < hh; j++) {
				if (ip.getPixelValue(i, j) < min) {
					min = ip.getPixelValue(i, j);
				}
			}
		}
		
		return min;
	}
	
	public static float findMaxmumOfImage(ImageProcessor ip) {
		float max = ip.getPixelValue(0, 0);
		int ww = ip.getWidth();
		int hh = ip.getHeight();
		
		for (int i = 0; i < ww; i++) {
			for (int j = 0; j < hh; j++) {
				if (ip.getPixelValue(i, j) > max) {
					max = ip.getPixelValue(i, j);
				}
			}
		}
		
		return max;
	}
	
	public static ImageProcessor getStackAverageEqual(ImageStack stackIn) {
		int ww = stackIn.getWidth();
		int hh = stackIn.getHeight();
		int nbSlice = stackIn.getSize();
		
		FloatProcessor fpRes = new FloatProcessor(ww, hh);
		
		for (int k = 1; k < nbSlice + 1; k++) {
			ImageProcessor ipTemp = stackIn.getProcessor(k);
			for (int i = 0; i < ww; i++) {
				for (int j = 0; j < hh; j++) {
					// Each slice is divided by nbSlice before being added to the zero-filled
					// result, so the pixel ends as the mean: values 2, 4, 6 give 2/3 + 4/3 + 6/3 =
					// 4. An empty stack returns an all-zero image.
					fpRes.putPixelValue(i, j, fpRes.getPixelValue(i, j) + (ipTemp.getPixelValue(i, j) / nbSlice));
				}
			}
		}
		
		return fpRes;
	}
	
	public static ImageStack getTemporalAverage(ImageStack stackIn) {
		int radius = 2;
		int ww = stackIn.getWidth();
		int hh = stackIn.getHeight();
		ImageStack stackRes = new ImageStack(ww, hh);
		int nbSlice = stackIn.getSize();
		
		// Window start k runs from 1 to nbSlice - 4, each window covering slices k to k+4; 10
		// slices give 6 averaged slices, and fewer than 5 give an empty stack.
		for (int k = 1; k < (nbSlice - 2*radius + 1); k++) {
			ImageStack stackTemp = new ImageStack(ww, hh);
			for (int i = 0; i < (2*radius + 1); i++ ) {
				ImageProcessor ipTemp = stackIn.getProcessor(k + i);
				stackTemp.addSlice(ipTemp);
			}
			stackRes.addSlice(getStackAverageEqual(stackTemp));
		}
		
		return stackRes;
	}
	
	
	public static ImageProcessor getStackMaximum(ImageStack stackIn) {
		// initializing
		int ww = stackIn.getWidth();
		int hh = stackIn.getHeight();
		int nbSlice = stackIn.getSize();
		
		FloatProcessor fpRes = new FloatProcessor(ww, hh);
		
		for (int k = 1; k < nbSlice + 1; k++) {
			ImageProcessor ipTemp = stackIn.getProcessor(k);
			
			// solve problem with setting max first 
			if (k == 1) { 
				for (int i = 0; i < ww; i++) {
					for (int j = 0; j < hh; j++) {
						// Math.pow(-10, 13) is -1e13, so slice 1 seeds the result with its own
						// values floored at -1e13; seeding matters because the FloatProcessor
						// starts at zero and would otherwise turn an all-negative pixel into 0.
						// The general loop below then revisits slice 1 with no effect.
						if (ipTemp.getPixelValue(i, j) > Math.pow(-10, 13)) {
							fpRes.putPixelValue(i, j, ipTemp.getPixelValue(i, j));
						} else {
							fpRes.putPixelValue(i, j, Math.pow(-10, 13));
						}
					}
				}
			}
			
			for (int i = 0; i < ww; i++) {
				for (int j = 0; j < hh; j++) {
					
					if (ipTemp.getPixelValue(i, j) > fpRes.getPixelValue(i, j)) {
						fpRes.putPixelValue(i, j, ipTemp.getPixelValue(i, j));
					}
				}
			}
		}
		
		return fpRes;
	}
	
	public static ImageStack getTemporalMaximum(ImageStack stackIn) {
		int radius = 2;
		int ww = stackIn.getWidth();
		int hh = stackIn.getHeight();
		ImageStack stackRes = new ImageStack(ww, hh);
		int nbSlice = stackIn.getSize();
		
		for (int k = 1; k < (nbSlice - 2*radius + 1); k++) {
			ImageStack stackTemp = new ImageStack(ww, hh);
			for (int i = 0; i < (2*radius + 1); i++ ) {
				ImageProcessor ipTemp = stackIn.getProcessor(k + i);
				stackTemp.addSlice(ipTemp);
			}
			stackRes.addSlice(getStackMaximum(stackTemp));
		}
		
		return stackRes;
	}
	
	public static ImageProcessor getStackSecondMaximum(ImageStack stackIn) {
		// initializing
		int ww = stackIn.getWidth();
		int hh = stackIn.getHeight();
		int nbSlice = stackIn.getSize();
		
		FloatProcessor fpRes = new FloatProcessor(ww, hh);
		
		for (int i = 0; i < ww; i++) {
			for (int j = 0; j < hh; j++) {
				
				double[] arrTemp = new double[nbSlice];
				
				for (int k = 0; k < nbSlice; k++) {
					ImageProcessor ipTemp = stackIn.getProcessor(k + 1);
					arrTemp[k] = ipTemp.getPixelValue(i, j);
				}
				
				// sorting min to max
				Arrays.sort(arrTemp); 
				// After the ascending sort the second-to-last entry is the second largest,
				// counting ties, so 3, 7, 7 gives 7; a one-slice stack indexes -1 and throws.
				fpRes.putPixelValue(i, j, arrTemp[arrTemp.length - 2]);
			}
		}
		
		return fpRes;
	}
	
	public static ImageStack getTemporalSecondMaximum(ImageStack stackIn) {
		int radius = 2;
		int ww = stackIn.getWidth();
		int hh = stackIn.getHeight();
		ImageStack stackRes = new ImageStack(ww, hh);
		int nbSlice = stackIn.getSize();
		
		for (int k = 1; k < (nbSlice - 2*radius + 1); k++) {
			ImageStack stackTemp = new ImageStack(ww, hh);
			for (int i = 0; i < (2*radius + 1); i++ ) {
				ImageProcessor ipTemp = stackIn.getProcessor(k + i);
				stackTemp.addSlice(ipTemp);
			}
			stackRes.addSlice(getStackSecondMaximum(stackTemp));
		}
		
		return stackRes;
	}
	
	// flattening a 2D image into a 1D int array, row by row
	public static int[] getIntArray1D(ImageProcessor ip) {
		int ww = ip.getWidth();
		int hh = ip.getHeight();
		int[] res = new int[hh * ww];
		int index = 0;
		
		for (int j = 0; j < hh; j++) {
			for(int i = 0; i < ww; i++) {
				// Pixel (i, j) lands at j * ww + i; the cast truncates toward zero, so 2.9 becomes
				// 2 and -1.7 becomes -1.
				res[index++] = (int) ip.getPixelValue(i, j);
			}
		}
		
		return res;
	}
	

}
