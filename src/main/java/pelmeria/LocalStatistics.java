/*
 * Computes neighbourhood measures on an ImageProcessor. A local standard-deviation map is built by
 * mirror-padding the image and taking a size-by-size window around each pixel. 8-neighbour helpers
 * return neighbour values and coordinates in one fixed order, filter out coordinates already
 * listed in a pair of lists, and look a neighbour up by value. The three getNeighborsExtracted*
 * methods filter and order identically, so their outputs line up index by index and can be passed
 * together to getNextElement.
 */
package pelmeria;

import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;

public class LocalStatistics {

	
	/**
	 * Returns the population standard deviation, not the variance, of the size-by-size window
	 * whose top-left corner is (x - r, y - r); an odd size centres it on (x, y), while size 4
	 * gives r = 1 and covers x - 1 to x + 2. The caller keeps the window inside the image, as
	 * findLoaclVarianceOfImage3 does by padding.
	 */
	public static double findLocalVarience(ImageProcessor ip, int x, int y, int size) {
		double avg = 0;
		int r = (size - 1) / 2;
		
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				avg += ip.getPixelValue(x - r + i, y - r + j);
			}
		}
		
		avg = avg / (size * size);
		
		double res = 0;
		
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				res = res + (ip.getPixelValue(x - r + i, y - r + j) - avg) * (ip.getPixelValue(x - r + i, y - r + j) - avg);
			}
		}
		
		res = res / (size * size);
		
		res = Math.pow(res, 0.5);
		
		return res;
	}
	
	
	public static ImageProcessor findLoaclVarianceOfImage3(ImageProcessor ip, int size) {
		int ww = ip.getWidth();
		int hh = ip.getHeight();
		int radius = (size - 1) / 2;
		
		// Padded copy with a radius-wide border on every side, so every window in the final loop
		// stays inside it.
		FloatProcessor fpBig = new FloatProcessor(ww + 2 * radius, hh + 2 * radius);
		
		for (int i = 0; i < ww; i++) {
			for (int j = 0; j < hh; j++) {
				fpBig.putPixelValue(i + radius, j + radius, ip.getPixelValue(i, j));
			}
		}
		
		// horizontal
		for (int i = 0; i < radius; i++) {
			for (int j = 0; j < hh; j++) {
				// Mirrors the edge columns including the edge pixel: with radius 2, padded columns
				// 0 and 1 get image columns 1 and 0, and the image starts at column 2. radius must
				// not exceed the width or these reads fall outside the image.
				fpBig.putPixelValue(i , j + radius, ip.getPixelValue(radius - 1 - i, j));
				fpBig.putPixelValue(i + ww + radius, j + radius, ip.getPixelValue(ww - 1 - i, j));
			}
		}
		
		// vertical
		for (int j = 0; j < radius; j++) {
			for (int i = 0; i < ww; i++) {
				fpBig.putPixelValue(i + radius, j, ip.getPixelValue(i, radius - 1 - j));
				fpBig.putPixelValue(i + radius, j + hh + radius, ip.getPixelValue(i, hh - 1 - j));
			}
		}
		
		// diagonals
		for (int i = 0; i < radius; i++) {
			for (int j = 0; j < radius; j++) {
				// Fills the four corners, mirrored on both axes: top-left, bottom-right,
				// top-right, bottom-left in that order.
				fpBig.putPixelValue(i, j, ip.getPixelValue(radius - 1 - i, radius - 1 - j));
				fpBig.putPixelValue(ww + radius + i, hh + radius + j, ip.getPixelValue(ww - 1 - i, hh - 1 - j));
				fpBig.putPixelValue(ww + radius + i, j, ip.getPixelValue(ww - i - 1, radius - j - 1));
				fpBig.putPixelValue(i, hh + radius + j, ip.getPixelValue(radius - i - 1, hh - j - 1));
			}
		}
		
		FloatProcessor fp = new FloatProcessor(ww, hh);
		
		for (int i = 0; i < ww; i++) {
			for (int j = 0; j < hh; j++) {
				// Padded coordinate (i + radius, j + radius) is image pixel (i, j), so the output
				// has the input's size.
				fp.putPixelValue(i, j, findLocalVarience(fpBig, i + radius, j + radius, size));
			}
		}
		

		
		return fp;
	}
	
	public static double[] getNeighbors(ImageProcessor ipIn, int x, int y) {
		double[] res = new double[8];
		
		// Order is the row above left to right, then left, then right, then the row below left to
		// right; the centre is left out, and indices match getNeighborsCoorX and
		// getNeighborsCoorY.
		res[0] = ipIn.getPixelValue(x - 1, y - 1);
		res[1] = ipIn.getPixelValue(x, y - 1);
		res[2] = ipIn.getPixelValue(x + 1, y - 1);
		res[3] = ipIn.getPixelValue(x - 1, y);
		res[4] = ipIn.getPixelValue(x + 1, y);
		res[5] = ipIn.getPixelValue(x - 1, y + 1);
		res[6] = ipIn.getPixelValue(x, y + 1);
		res[7] = ipIn.getPixelValue(x + 1, y + 1);
	
		
		
		return res;
	}
	
	public static int[] getNeighborsCoorX(int x, int y) {
		int[] res = new int[8];
		
		res[0] = x - 1;
		res[1] = x;
		res[2] = x + 1;
		res[3] = x - 1;
		res[4] = x + 1;
		res[5] = x - 1;
		res[6] = x;
		res[7] = x + 1;
		
		return res;
	}
	
	public static int[] getNeighborsCoorY(int x, int y) {
		int[] res = new int[8];
		
		res[0] = y - 1;
		res[1] = y - 1;
		res[2] = y - 1;
		res[3] = y;
		res[4] = y;
		res[5] = y + 1;
		res[6] = y + 1;
		res[7] = y + 1;
		
		return res;
	}
	
	/**
	 * or sets the visiting order and must hold eight indices in 0..7; a neighbour is dropped when
	 * its (x, y) equals any pair (arrlistX[j], arrlistY[j]), so arrlistY needs at least as many
	 * entries as arrlistX.
	 */
	public static double[] getNeighborsExtracted(ImageProcessor ip, int x, int y, ArrayList<Integer> arrlistX, ArrayList<Integer> arrlistY, int[] or) {
		int[] xn = getNeighborsCoorX(x, y);
		int[] yn = getNeighborsCoorY(x, y);
		double[] valn = getNeighbors(ip, x, y);
		int llength = arrlistX.size();
		ArrayList<Double> ress = new ArrayList<>();
		for (int i= 0; i < valn.length; i++) {
			boolean exists = false;
			for (int j = 0; j < llength; j++) {
				// Comparing an int with an Integer unboxes it, so values are compared, not
				// references.
				if ((xn[or[i]] == arrlistX.get(j)) && (yn[or[i]] == arrlistY.get(j))) {
					exists = true;
				}
			}
			if (!(exists)) {
				ress.add(valn[or[i]]);
			}
		}
		double[] res = new double[ress.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = ress.get(i);
		}
		return res;
	}
	
	public static int[] getNeighborsExtractedCoorX(ImageProcessor ip, int x, int y, ArrayList<Integer> arrlistX, ArrayList<Integer> arrlistY, int[] or) {
		int[] xn = getNeighborsCoorX(x, y);
		int[] yn = getNeighborsCoorY(x, y);
		double[] valn = getNeighbors(ip, x, y);
		int llength = arrlistX.size();
		ArrayList<Integer> ress = new ArrayList<>();
		for (int i= 0; i < valn.length; i++) {
			boolean exists = false;
			for (int j = 0; j < llength; j++) {
				if ((xn[or[i]] == arrlistX.get(j)) && (yn[or[i]] == arrlistY.get(j))) {
					exists = true;
				}
			}
			if (!(exists)) {
				ress.add(xn[or[i]]);
			}
		}
		int[] res = new int[ress.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = ress.get(i);
		}
		return res;
	}
	
	public static int[] getNeighborsExtractedCoorY(ImageProcessor ip, int x, int y, ArrayList<Integer> arrlistX, ArrayList<Integer> arrlistY, int[] or) {
		int[] xn = getNeighborsCoorX(x, y);
		int[] yn = getNeighborsCoorY(x, y);
		double[] valn = getNeighbors(ip, x, y);
		int llength = arrlistX.size();
		ArrayList<Integer> ress = new ArrayList<>();
		for (int i= 0; i < valn.length; i++) {
			boolean exists = false;
			for (int j = 0; j < llength; j++) {
				if ((xn[or[i]] == arrlistX.get(j)) && (yn[or[i]] == arrlistY.get(j))) {
					exists = true;
				}
			}
			if (!(exists)) {
				ress.add(yn[or[i]]);
			}
		}
		int[] res = new int[ress.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = ress.get(i);
		}
		return res;
	}
	
	public static double[] getNextElement(double[] valneigh, int[] xneigh, int[] yneigh, double val) {
		// Holds {x, y, value} of the last neighbour whose value equals val exactly; with no match
		// it stays {0, 0, 0}.
		double[] res = new double[3];
		for (int i = 0; i < valneigh.length; i++) {
			if (valneigh[i] == val) {
				res[0] = xneigh[i];
				res[1] = yneigh[i];
				res[2] = valneigh[i];
			}
		}
		return res;
	}
}
