/*
 * Grows a 4-connected region from a seed pixel over pixels whose value equals regVal, then either
 * counts the region or paints it as a mask. Each round collects the four neighbours of every
 * region point and adds those that match and are not yet in the region. Growth stops when a round
 * adds nothing.
 */
package pelmeria;

import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.ArrayList;

public class ClosedRegion {
	
	/**
	 * The seed joins the region even if its own value differs from regVal; e.g. an isolated seed
	 * returns 1.
	 */
	public static int regionGrowingCount(ImageProcessor ip, Point ct, double regVal){
		ArrayList<Point> region = new ArrayList<Point>();
		int sCurrent = 0;
		int sPast = region.size();
		
		region.add(ct);
		sCurrent = region.size();
		int numAround = 0;
		
		while(sPast != sCurrent){
			//prepare data
			sPast = sCurrent;
			ArrayList<Point> around = new ArrayList<Point>();
			
			// Neighbours of all points, not only the newest, are rescanned each round, and
			// contains searches the list linearly by coordinates, so cost rises steeply with
			// region size.
			for(int i = 0;i<sPast;i++){
				Point p = region.get(i);
				ArrayList<Point> neigh = get4Neighbors(p);
				for(int j = 0;j<4;j++){
					around.add(neigh.get(j));
				}
			}
			numAround = around.size();
			//grow the region
			for(int i = 0;i<numAround;i++){
				Point pTemp = around.get(i);
				if (ip.getPixelValue(pTemp.x, pTemp.y) == regVal && !region.contains(pTemp))
					region.add(pTemp);
			}

			sCurrent = region.size();
		}
		return sCurrent;
		}
	
	/**
	 * Grows the region exactly as regionGrowingCount does, but returns an image the size of the
	 * input with 1 at each region pixel and 0 elsewhere.
	 */
	public static FloatProcessor regionGrowingFill(ImageProcessor ip, Point ct, double regVal){
		ArrayList<Point> region = new ArrayList<Point>();
		int sCurrent = 0;
		int sPast = region.size();
		
		region.add(ct);
		sCurrent = region.size();
		int numAround = 0;
		
		while(sPast != sCurrent){
			//prepare data
			sPast = sCurrent;
			ArrayList<Point> around = new ArrayList<Point>();
			
			for(int i = 0;i<sPast;i++){
				Point p = region.get(i);
				ArrayList<Point> neigh = get4Neighbors(p);
				for(int j = 0;j<4;j++){
					around.add(neigh.get(j));
				}
			}
			numAround = around.size();
			//grow the region
			for(int i = 0;i<numAround;i++){
				Point pTemp = around.get(i);
				if (ip.getPixelValue(pTemp.x, pTemp.y) == regVal && !region.contains(pTemp))
					region.add(pTemp);
			}

			sCurrent = region.size();
		}
		
		FloatProcessor fp = new FloatProcessor(ip.getWidth(),ip.getHeight());
		for(int i=0;i<sCurrent;i++){
			fp.putPixelValue(region.get(i).x, region.get(i).y, 1);
		}		
		return fp;
		}
	
	
	/**
	 * Order is up, right, down, left; callers read exactly four entries, and no bounds check is
	 * done, so points may lie outside the image.
	 */
	public static ArrayList<Point> get4Neighbors(Point p){
		ArrayList<Point> res = new ArrayList<Point>();
		res.add(new Point(p.x,p.y-1));
		res.add(new Point(p.x+1,p.y));
		res.add(new Point(p.x,p.y+1));
		res.add(new Point(p.x-1,p.y));
		return res;
	}
}
