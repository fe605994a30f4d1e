/*
 * Works on labelled edge images whose edges are given by paired endpoint lists p1 and p2, where
 * entry i of both belongs to one edge. Edges can be dropped and relabelled by endpoint distance,
 * flattened to a binary mask, or joined. Joining pairs each free endpoint with its nearest unused
 * endpoint and draws a straight segment between them. Small helpers treat int arrays as sets in
 * which zero marks an empty slot.
 */
package pelmeria;

import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;

public class ConnectedComponent {
	/**
	 * Copies one row, sized by the length of the first row.
	 */
	public static int[] readRow(int[][] input, int row) {
		int ww = input[0].length;
		int[] res = new int[ww];
		for (int i = 0; i < ww; i++) {
			res[i] = input[row][i];
		}
		return res;
	}

	/**
	 * Changes input in place and returns the same array.
	 */
	public static int[][] writeRow(int[][] input, int[] array, int row) {
		// input rows must be of the same length
		// length of array must equal to the length of input rows
		int ww = input[0].length;
		for (int i = 0; i < ww; i++) {
			input[row][i] = array[i];
		}
		return input;
	}

	public static boolean contains(int[] input, int val) {
		boolean res = false;
		for (int i = 0; i < input.length; i++) {
			if (input[i] == val)
				res = true;
		}
		return res;
	}

	/**
	 * Returns the index of the first zero, the next free slot; an array with no zero runs past its
	 * end and throws.
	 */
	public static int findNextPlace(int[] input) {
		int res = 0;
		for (; input[res] != 0; res++)
			;
		return res;
	}

	/**
	 * Starts from input[0] and keeps smaller nonzero entries: {5,0,3} gives 3, while {0,4,2} gives
	 * 0, since positive values never beat a zero start.
	 */
	public static int findMin(int[] input) {
		int res = input[0];
		for (int i = 0; i < input.length; i++) {
			if (input[i] != 0 && input[i] < res) {
				res = input[i];
			}
		}
		return res;
	}

	public static double findMin(double[] input) {
		double res = input[0];
		for (int i = 0; i < input.length; i++) {
			if (input[i] != 0 && input[i] < res) {
				res = input[i];
			}
		}
		return res;
	}
	
	/**
	 * Index of the first entry equal to the smallest value, e.g. {3.0,1.5,2.0} gives 1; ties go to
	 * the lowest index.
	 */
	public static int findMinPlace(double[] input){
		int res = 0;
		double[] inputCopy = input.clone();
		Arrays.sort(inputCopy);
		for(;inputCopy[0] != input[res];res++);
		return res;
	}

	/**
	 * Appends each value of input2 before its first zero that res lacks into the next zero slot of
	 * res: {4,7,0,0} with {7,9,0} gives {4,7,9,0}. res needs a free zero slot for each new value.
	 */
	public static int[] writeUnion(int[] input1, int[] input2) {
		// input1.length >= input2.length
		// input zero is agent of empty, do not use non-positive numbers
		int[] res = input1.clone();

		int k2 = findNextPlace(input2);

		for (int i = 0; i < k2; i++) {
			boolean check = ConnectedComponent.contains(res, input2[i]);
			if (!check) {
				int k1 = findNextPlace(res);
				res[k1] = input2[i];
			}
		}
		return res;
	}

	/**
	 * Reads each edge's label at its p1 point. Edges with an endpoint distance below th get label
	 * 0, and the rest are renumbered 1, 2, ... in order; e.g. th 5 with distances 3, 10, 8 gives
	 * 0, 1, 2. Every nonzero pixel label must appear in nums, or findPlace runs off the list; a
	 * repeated label maps by its first occurrence.
	 */
	public static FloatProcessor eliminateEdges(ImageProcessor ip, ArrayList<Point> p1, ArrayList<Point> p2,
			double th) {

		ArrayList<Integer> nums = findLabels(ip, p1);
		int hh = ip.getHeight();
		int ww = ip.getWidth();
		FloatProcessor res = new FloatProcessor(ww, hh);
		int[] newLabels = new int[nums.size()];
		int lnum = 1;
		for (int i = 0; i < nums.size(); i++) {
			double dist = Math.pow(
					Math.pow(p1.get(i).x - p2.get(i).x, 2) + Math.pow(p1.get(i).y - p2.get(i).y, 2),
					0.5);

			if (dist < th) {
				newLabels[i] = 0;
			} else {
				newLabels[i] = lnum;
				lnum++;
			}
		}

		for (int i = 0; i < ww; i++) {
			for (int j = 0; j < hh; j++) {
				if (ip.getPixelValue(i, j) != 0) {
					res.putPixelValue(i, j, newLabels[findPlace(nums, (int) ip.getPixelValue(i, j))]);
				}
			}
		}

		return res;
	}
	
	/**
	 * Sets every nonzero pixel to 1.
	 */
	public static FloatProcessor equalizeEdges(ImageProcessor ip) {

		int hh = ip.getHeight();
		int ww = ip.getWidth();
		FloatProcessor res = new FloatProcessor(ww, hh);

		for (int i = 0; i < ww; i++) {
			for (int j = 0; j < hh; j++) {
				if (ip.getPixelValue(i, j) != 0) {
					res.putPixelValue(i, j, 1);
				}
			}
		}
		return res;
	}

	/**
	 * Pixel values are truncated to int, so labels must be whole numbers.
	 */
	public static ArrayList<Integer> findLabels(ImageProcessor ip, ArrayList<Point> arrayList) {
		ArrayList<Integer> res = new ArrayList<Integer>();

		for (int i = 0; i < arrayList.size(); i++) {
			res.add((int) ip.getPixelValue(arrayList.get(i).x, arrayList.get(i).y));
		}

		return res;
	}

	/**
	 * Uses the first match; the value must be present, or the search runs past the end and throws.
	 */
	public static int findPlace(ArrayList<Integer> input, int val) {
		int res = 0;
		for (; input.get(res) != val; res++)
			;
		return res;
	}

	/**
	 * Matches by coordinates rather than by identity, with the same precondition as the int
	 * version.
	 */
	public static int findPlace(ArrayList<Point> input, Point p) {
		int res = 0;
		for (; input.get(res).x != p.x || input.get(res).y != p.y; res++)
			;
		return res;
	}

	public static FloatProcessor ConnectEdges(ImageProcessor ip, ArrayList<Point> p1, ArrayList<Point> p2) {
		int hh = ip.getHeight();
		int ww = ip.getWidth();
		FloatProcessor res = new FloatProcessor(ww, hh);

		ArrayList<Point> list1 = new ArrayList<Point>();
		
		ArrayList<Point> tips1 = new ArrayList<Point>();
		ArrayList<Point> tips2 = new ArrayList<Point>();
		
		for (int i = 0; i < p1.size(); i++) {
			list1.add(p1.get(i));
		}
		for (int i = 0; i < p2.size(); i++) {
			list1.add(p2.get(i));
		}

		// Each endpoint not yet paired is matched to the nearest unused endpoint other than its
		// own partner, or to its partner when no other is left. The p1 pass runs first, so its
		// choices shrink the pool for p2.
		for (int i = 0; i < p1.size(); i++) {
			Point pTemp = p1.get(i);
			Point pTempBlock = p2.get(i);
			// contains compares coordinates, but pTemp and its partner are excluded by reference,
			// so another Point object at the partner's coordinates stays a candidate.
			if(!tips1.contains(pTemp) && !tips2.contains(pTemp)){
				tips1.add(pTemp);
				ArrayList<Point> listTemp = new ArrayList<Point>();
				for (int j = 0; j < list1.size(); j++) {
					Point pTest = list1.get(j);
					if (!tips1.contains(pTest) && !tips2.contains(pTest) && pTest != pTemp && pTest!=pTempBlock)
						listTemp.add(pTest);
				}
				if (listTemp.isEmpty()) listTemp.add(pTempBlock);
				double[] arrDist= new double[listTemp.size()];
				for (int j = 0; j <arrDist.length; j++){
					arrDist[j] = Math.pow(Math.pow(listTemp.get(j).x - pTemp.x,2) + Math.pow(listTemp.get(j).y - pTemp.y,2),0.5);
				}
				int ind = findMinPlace(arrDist);
				// tips1 and tips2 grow together, so entry i of each forms one segment to draw.
				tips2.add(listTemp.get(ind));
				listTemp.clear();
			}
		}
		for (int i = 0; i < p2.size(); i++) {
			Point pTemp = p2.get(i);
			Point pTempBlock = p1.get(i);
			if(!tips1.contains(pTemp) && !tips2.contains(pTemp)){
				tips1.add(pTemp);
				ArrayList<Point> listTemp = new ArrayList<Point>();
				for (int j = 0; j < list1.size(); j++) {
					Point pTest = list1.get(j);
					if (!tips1.contains(pTest) && !tips2.contains(pTest) && pTest != pTemp && pTest!=pTempBlock)
						listTemp.add(pTest);
				}
				if (listTemp.isEmpty()) listTemp.add(pTempBlock);
				double[] arrDist= new double[listTemp.size()];
				for (int j = 0; j <arrDist.length; j++){
					arrDist[j] = Math.pow(Math.pow(listTemp.get(j).x - pTemp.x,2) + Math.pow(listTemp.get(j).y - pTemp.y,2),0.5);
				}
				int ind = findMinPlace(arrDist);
				tips2.add(listTemp.get(ind));
				listTemp.clear();
			}
		}
		
		// Any positive pixel becomes 1 in the output before the segments are added.
		for (int i = 0; i < ww; i++) {
			for (int j = 0; j < hh; j++) {
				if (ip.getPixelValue(i, j) > 0) {
					res.putPixelValue(i, j, 1);
				}
			}
		}
		
		res.setLineWidth(2);
		res.setColor(1);
		for (int i = 0; i < tips1.size(); i++) {
			res = connectTips(res,tips1.get(i),tips2.get(i));
		}
		return res;
	}


	/**
	 * Marks 1 for edges longer than th and 0 otherwise; unlike eliminateEdges, a distance of
	 * exactly th counts as 0 here.
	 */
	public static int[] maskOfValidEdges(ArrayList<Point> p1, ArrayList<Point> p2, double th) {
		int[] res = new int[p1.size()];
		
		for (int i = 0; i < res.length; i++) {
			double dist = Math.pow(
					Math.pow(p1.get(i).x - p2.get(i).x, 2) + Math.pow(p1.get(i).y - p2.get(i).y, 2),
					0.5);

			if (dist > th) {
				res[i] = 1;
			} else {
				res[i] = 0;
			}
		}

		return res;
	}

	/**
	 * Returns a copy with pixels set to 1 from p2 toward p1, excluding p2 and including p1; ip
	 * must be a FloatProcessor for the cast.
	 */
	public static FloatProcessor connectTips(ImageProcessor ip, Point p1, Point p2) {
		FloatProcessor res = (FloatProcessor)ip.clone() ;
		double distX = p1.x-p2.x;
		double distY = p1.y-p2.y;
		int distXAbs = (int)Math.abs(distX);
		int distYAbs = (int)Math.abs(distY);
		
		// The vertical case steps in y only, which also keeps the slope below from dividing by a
		// zero distX.
		if(distXAbs == 0){
			for(int i = 0; i < distYAbs; i++){
				res.putPixelValue(p2.x, p2.y+Integer.signum((int)distY)*(i+1), 1);
			}
			return res;
		}
		if(distYAbs == 0){
			for(int i = 0; i < distXAbs; i++){
				 res.putPixelValue(p2.x+Integer.signum((int)distX)*(i+1),p2.y,1);
			}
			return res;
		}
		
		// For a slanted line, the line through p1 with slope m is sampled once per x step and once
		// per y step, so both steep and shallow lines get a pixel in each row and column crossed.
		// E.g. p2 (0,0) and p1 (2,4) give m 2 and b 0, and set (1,2), (2,4), (0,1), (1,2), (1,3),
		// (2,4).
		double m = distY/distX;
		double b = p1.y-m*p1.x;
		int xTemp = 0;
		int yTemp = 0;
		for(int i = 0;i<distXAbs;i++){
			xTemp = p2.x+Integer.signum((int)distX)*(i+1);
			res.putPixelValue(xTemp,(int)(xTemp*m+b),1);
		}
		for(int i = 0;i<distYAbs;i++){
			 yTemp = p2.y+Integer.signum((int)distY)*(i+1);
			 res.putPixelValue((int)((yTemp-b)/m),yTemp, 1);
		}
		return res;
	}
}
