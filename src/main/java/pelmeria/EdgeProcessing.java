/*
 * Turns a binary image into labelled regions and walks each labelled region pixel by pixel to find
 * its end points. ConnectionLabeling gives every object pixel a provisional label in a raster
 * pass, records which labels touch in an equivalence matrix in a second pass, and rewrites each
 * label from that matrix. The tip-point methods and EliminateEdges take such a labelled image. For
 * the first pixel of each new label they pick a same-label neighbour in a fixed priority order,
 * then step through LocalStatistics until IsLastElement finds no further same-label neighbour.
 * findFinalTipPoints restarts that walk from given points with a second neighbour order.
 */
package pelmeria;

import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;

public class EdgeProcessing {
	/**
	 * Expects object pixels to be exactly 1 and background 0. fp starts as a float copy of ip, so
	 * neighbours not yet visited in the first pass still hold their input value.
	 */
	public static FloatProcessor ConnectionLabeling(ImageProcessor ip) {
		int ww = ip.getWidth(), hh = ip.getHeight();
		FloatProcessor fp = new FloatProcessor(ww, hh);
		fp.setFloatArray(ip.getFloatArray());

		int label = 0;
		for (int j = 0; j < hh; j++) {
			for (int i = 0; i < ww; i++) {
				// border pixels are cleared to background
				if (i == 0 || i == (ww - 1) || j == 0 || j == (hh - 1)) {
					fp.putPixelValue(i, j, 0);
				} else if (ip.getPixelValue(i, j) == 1) {
					// object pixel
					double[] ne = LocalStatistics.getNeighbors(fp, i, j);

					// Only entries 0 to 3 of the neighbour array decide here. For example, at the
					// first object pixel met with those all 0, label goes from 0 to 1 and that
					// pixel gets 1.
					if ((int) (ne[0] + ne[1] + ne[2] + ne[3]) == 0) { // no labelled
																		// neighbours:
																		// new label
						label = label + 1;
						fp.putPixelValue(i, j, label);
					} else {

						// Otherwise the pixel takes the smallest nonzero value among entries 0 to
						// 3; for example, neighbours 0, 3, 0, 2 give 2. The other values are
						// reconciled only in the second pass.
						ArrayList<Integer> neList = new ArrayList<Integer>();
						for (int k = 0; k < 4; k++) {
							if (ne[k] != 0) {
								neList.add((int) ne[k]);
							}

						}

						int[] neArray = new int[neList.size()];

						for (int k = 0; k < neArray.length; k++) {
							neArray[k] = neList.get(k);
						}
						Arrays.sort(neArray);

						fp.putPixelValue(i, j, neArray[0]);

					}

				}
			}
		}
		

		// One row and one column per provisional label, so the size is the highest label handed
		// out. With no object pixels the matrix is empty.
		int[][] eqList = new int[label][label]; // big matrix to harbor
												// information if label
												// (2,3,) etc. can be connected
												// to (1). //1st row stands for
												// number 1 (1 is in 1st
												// column: fst position)
		

		for (int i = 0; i < label; i++) {
			
			// Column 0 of row i holds label i+1 itself, so each label starts as its own only
			// equivalent.
			eqList[i][0] = i + 1;
		}

		// Second pass: each labelled pixel is checked against all eight neighbour entries, so
		// labels that touch through any entry get their rows joined.
		for (int j = 0; j < hh; j++) {
			for (int i = 0; i < ww; i++) {

				// Every nonzero value here is used as row index pixVal-1, so it must lie between 1
				// and label.
				int pixVal = (int) fp.getPixelValue(i, j);

				if (pixVal != 0) { // if PixelValue is not assigned
									// to background

					double[] ne = LocalStatistics.getNeighbors(fp, i, j);

					if (ne[0] + ne[1] + ne[2] + ne[3] + ne[4] + ne[5] + ne[6]
							+ ne[7] > 0) {// at least one labelled neighbour

						for (int k = 0; k < ne.length; k++) {

							if (ne[k] > 0) { // if neighbor is not background
												// of image: it's object or
												// other label

								int[] rowCurrent = ConnectedComponent.readRow(
										eqList, pixVal - 1);
								// The neighbour's row; (int) ne[k] - 1 likewise needs a label in
								// range.
								int[] rowCurrentDual = ConnectedComponent
										.readRow(eqList, (int) ne[k] - 1);

								// When the neighbour's label is not yet in the current row, the
								// neighbour's row is merged into it and stored back. Then every
								// row listing the current label also receives the neighbour's row,
								// which spreads the equivalence to labels met earlier. Example:
								// rows 1={1,3} and 3={3}; a pixel labelled 3 touching label 2 with
								// row {2} makes row 3 {3,2} and row 1 {1,3,2}.
								if (!ConnectedComponent.contains(rowCurrent,
										(int) ne[k])) { // if neighbour is not
														// in the vector for
														// current label

									rowCurrent = ConnectedComponent.writeUnion(
											rowCurrent, rowCurrentDual);
								
									eqList = ConnectedComponent.writeRow(
											eqList, rowCurrent, pixVal - 1);

									for (int f = 0; f < label; f++) {
										int[] rowTemp = ConnectedComponent
												.readRow(eqList, f);

										if (ConnectedComponent.contains(
												rowTemp, pixVal)) {
											rowTemp = ConnectedComponent
													.writeUnion(rowTemp,
															rowCurrentDual);
											eqList = ConnectedComponent
													.writeRow(eqList, rowTemp, f);

										}

									}

								}

								// Symmetric step: if the neighbour's row already lists the current
								// label, it takes the current row's entries. Each row listing the
								// current label then takes them as well. rowCurrent may already be
								// the row merged just above.
								if (ConnectedComponent.contains(rowCurrentDual,
										pixVal)) {

									rowCurrentDual = ConnectedComponent
											.writeUnion(rowCurrentDual,
													rowCurrent);
										
									eqList = ConnectedComponent.writeRow(
											eqList, rowCurrentDual,
											(int) ne[k] - 1);

									for (int f = 0; f < label; f++) {

										int[] rowTemp = ConnectedComponent
												.readRow(eqList, f);

										if (ConnectedComponent.contains(
												rowTemp, pixVal)) {
											rowTemp = ConnectedComponent
													.writeUnion(rowTemp,
															rowCurrent);
											eqList = ConnectedComponent
													.writeRow(eqList, rowTemp, f);

										}

									}

								}
							}
						}
					}
				}
			}
		}

		// Each provisional label maps to what findMin reports for its row, so labels sharing a row
		// collapse together. Surviving labels need not be consecutive; for example, 1 and 4 can
		// remain with no 2 or 3.
		int[] labelNew = new int[label];
		
		for (int i = 0; i < labelNew.length; i++) {
			int[] rowCurrent = ConnectedComponent.readRow(eqList, i);
			labelNew[i] = ConnectedComponent.findMin(rowCurrent);
			
		}
		
		// Column-major order is harmless here because each pixel is rewritten from the lookup
		// table alone.
		for (int i = 0; i < ww; i++) {
			for (int j = 0; j < hh; j++) {
				int pixVal = (int) fp.getPixelValue(i, j);
				
				if (pixVal != 0) {

					fp.putPixelValue(i, j, labelNew[pixVal - 1]);
				}
			}
		}
		return fp;
	}

	/**
	 * Returns false if any entry of valnex equals the value at (x, y), and true otherwise,
	 * including for an empty array. The walks below treat true as having reached an end of the
	 * path.
	 */
	public static boolean IsLastElement(ImageProcessor ip, int x, int y,
			double[] valnex) {
		boolean res = true;

		for (int f = 0; f < valnex.length; f++) {
			if (valnex[f] == ip.getPixelValue(x, y))
				res = false;
		}

		return res;
	}

	/**
	 * Returns one point per distinct nonzero value, in the order each value is first met in a
	 * row-by-row scan. Values are compared after an int cast, so 2.0 and 2.7 count as one label.
	 */
	public static ArrayList<Point> findInitialTipPoints(ImageProcessor ip) {
		
		ArrayList<Point> res = new ArrayList<Point>();
		
		int ww = ip.getWidth();
		int hh = ip.getHeight();

		// Labels already handled; each label is walked only from its first pixel in scan order.
		ArrayList<Integer> values = new ArrayList<Integer>(); // values of
																// labels
		values.add(0);

		for (int j = 0; j < hh; j++)
			for (int i = 0; i < ww; i++) {

				if ((int) ip.getPixelValue(i, j) != 0) {

					boolean flag = false;

					for (int k = 0; k < values.size(); k++) {

						if (values.get(k) == (int) ip.getPixelValue(i, j)) {
							flag = true;
						}

					}

					if (flag != true) { // ////get new value

						values.add((int) ip.getPixelValue(i, j)); // adding new
																	// value to
																	// the list
																	// of
																	// values
						
						Point p=new Point();
						p.x=0;p.y=0;
						
						ArrayList<Integer> tracingX= new ArrayList<Integer>();
						ArrayList<Integer> tracingY= new ArrayList<Integer>();
						int currentX, currentY;

						// Neighbour values and coordinates share indexing, so order[f] selects a
						// value and its position together. All eight entries of order must be
						// valid indices into these arrays.
						double[] neVal = LocalStatistics.getNeighbors(ip, i, j);
						int[] neX=LocalStatistics.getNeighborsCoorX(i, j);
						int[] neY=LocalStatistics.getNeighborsCoorY(i, j);
						
						currentX=i; currentY=j;
						tracingX.add(currentX); tracingY.add(currentY);
						
						boolean flagLast=true;
						int f=0;
						
						// neighbour search order
						int[] order={5,0,2,7,3,1,4,6};

						// The loop does not stop at the first match, so the match that comes last
						// in order wins: neighbour index 6 is preferred over all others, and 5 is
						// preferred least.
						while(f!=neY.length){
							if (neVal[order[f]] == ip.getPixelValue(i, j)){
								currentX=neX[order[f]];
								currentY=neY[order[f]];	
								flagLast=false;
							}							
							f++;
						}			

						// With no same-label neighbour, the pixel forms a one-pixel label and is
						// its own tip.
						if(flagLast!=true){
							
							tracingX.add(currentX); tracingY.add(currentY);
								// Each step takes the neighbours getNeighborsExtracted gives for
								// the path so far. It stops when none shares the current label;
								// otherwise it moves to the coordinates getNextElement returns.
								// The current point is appended even on the final pass, so the
								// path ends with that point twice.
								while(flagLast!=true){									
									
									int[] neXExtracted=LocalStatistics.getNeighborsExtractedCoorX(ip, currentX, currentY, tracingX, tracingY,order);
									int[] neYExtracted=LocalStatistics.getNeighborsExtractedCoorY(ip, currentX, currentY, tracingX, tracingY,order);

									double[] neValExtracted=LocalStatistics.getNeighborsExtracted(ip, currentX, currentY, tracingX, tracingY,order);
									flagLast=IsLastElement(ip,currentX,currentY,neValExtracted);

									if(flagLast!=true){

										double[] nextEl=LocalStatistics.getNextElement(neValExtracted,neXExtracted,neYExtracted,ip.getPixelValue(currentX, currentY));
										currentX=(int)nextEl[0];
										currentY=(int)nextEl[1];
									}
									tracingX.add(currentX); tracingY.add(currentY);
								}
								// The last point of the walk is recorded as this label's tip.
								p.x=currentX; p.y=currentY;
						
						}else {							
							p.x=i;p.y=j;							
							}							
						res.add(p);
						
					}
					}
				}
		return res;
	}
	
	
	/**
	 * Returns one point per entry of initialP, in the same order. Each walk uses order2 and
	 * matches neighbours against the label at its start point. A start point with no same-label
	 * neighbour is returned unchanged.
	 */
	public static ArrayList<Point> findFinalTipPoints(ImageProcessor ip, ArrayList<Point> initialP) {
		
		ArrayList<Point> res = new ArrayList<Point>();
		int currentX, currentY;
		
		for (int i=0;i<initialP.size();i++){
			currentX=initialP.get(i).x;
			currentY=initialP.get(i).y;
			Point p=new Point();
			p.x=0;p.y=0;
			
			double[] neVal = LocalStatistics.getNeighbors(ip, currentX, currentY);
			int[] neX=LocalStatistics.getNeighborsCoorX(currentX, currentY);
			int[] neY=LocalStatistics.getNeighborsCoorY(currentX, currentY);
			
			ArrayList<Integer> tracingX= new ArrayList<Integer>();
			ArrayList<Integer> tracingY= new ArrayList<Integer>();
			
			tracingX.add(currentX); tracingY.add(currentY);
			boolean  flagLast=true;
			// The last match wins again, so neighbour index 1 is preferred most and 2 least.
			int[] order2={2,7,5,0,4,6,3,1};
			int f=0;
			
			while(f!=neY.length){
				if (neVal[order2[f]] == ip.getPixelValue(initialP.get(i).x, initialP.get(i).y)){
					currentX=neX[order2[f]];
					currentY=neY[order2[f]];	
					flagLast=false;
				}							
				f++;
			}
			
			if(flagLast) {p.x=initialP.get(i).x;p.y=initialP.get(i).y;}
			
			if (flagLast!=true) {
				
				tracingX.add(currentX); tracingY.add(currentY);

				while(flagLast!=true){
					int[] neXExtracted=LocalStatistics.getNeighborsExtractedCoorX(ip, currentX, currentY, tracingX, tracingY,order2);
					int[] neYExtracted=LocalStatistics.getNeighborsExtractedCoorY(ip, currentX, currentY, tracingX, tracingY,order2);
					double[] neValExtracted=LocalStatistics.getNeighborsExtracted(ip, currentX, currentY, tracingX, tracingY,order2);
					flagLast=IsLastElement(ip,currentX,currentY,neValExtracted);
					if(flagLast!=true){
						double[] nextEl=LocalStatistics.getNextElement(neValExtracted,neXExtracted,neYExtracted,ip.getPixelValue(currentX, currentY));
						currentX=(int)nextEl[0];
						currentY=(int)nextEl[1];		
					}
					
				tracingX.add(currentX); tracingY.add(currentY);}
				p.x=currentX; p.y=currentY;
				
				
			}		
			res.add(p);
		}		
		
		
		
		return res;
	}
	
	/**
	 * Finds two end points per label. A walk with order from the label's first pixel gives node 1,
	 * then a walk with order2 from node 1 gives node 2. The nodes go into startX/startY and
	 * endX/endY, one entry per label in scan order. The returned processor is the float copy of ip
	 * made at the start.
	 */
	public static FloatProcessor EliminateEdges(ImageProcessor ip){
		
		int ww = ip.getWidth();
		int hh = ip.getHeight();
		
		FloatProcessor fp = new FloatProcessor(ww, hh);
		fp.setFloatArray(ip.getFloatArray());
		
		ArrayList<Integer> values = new ArrayList<Integer>(); // values of labels
		values.add(0);
		
		ArrayList<Integer> startX=new ArrayList<Integer>();
		ArrayList<Integer> startY=new ArrayList<Integer>();
		ArrayList<Integer> endX=new ArrayList<Integer>();
		ArrayList<Integer> endY=new ArrayList<Integer>();
		
		for (int j = 0; j < hh; j++)
			for (int i = 0; i < ww; i++) {

				if ((int) ip.getPixelValue(i, j) != 0) {

					boolean flag = false;

					for (int k = 0; k < values.size(); k++) {

						if (values.get(k) == (int) ip.getPixelValue(i, j)) {
							flag = true;
						}

					}

					if (flag != true) { // ////get new value

						values.add((int) ip.getPixelValue(i, j)); // adding new
																	// value to
																	// the list
																	// of
																	// values
						int xNode1=0, yNode1=0, xNode2=0, yNode2=0;
						
						ArrayList<Integer> tracingX= new ArrayList<Integer>();
						ArrayList<Integer> tracingY= new ArrayList<Integer>();
						int currentX, currentY;

						double[] neVal = LocalStatistics.getNeighbors(ip, i, j);
						int[] neX=LocalStatistics.getNeighborsCoorX(i, j);
						int[] neY=LocalStatistics.getNeighborsCoorY(i, j);
						
						currentX=i; currentY=j;
						tracingX.add(currentX); tracingY.add(currentY);
						
						boolean flagLast=true;
						int f=0;
						
						int[] order={5,0,2,7,3,1,4,6};
						
						while(f!=neY.length){
							if (neVal[order[f]] == ip.getPixelValue(i, j)){
								currentX=neX[order[f]];
								currentY=neY[order[f]];	
								flagLast=false;
							}							
							f++;
						}			

						if(flagLast!=true){
							
							tracingX.add(currentX); tracingY.add(currentY);
								while(flagLast!=true){									
									
									int[] neXExtracted=LocalStatistics.getNeighborsExtractedCoorX(ip, currentX, currentY, tracingX, tracingY,order);
									int[] neYExtracted=LocalStatistics.getNeighborsExtractedCoorY(ip, currentX, currentY, tracingX, tracingY,order);

									double[] neValExtracted=LocalStatistics.getNeighborsExtracted(ip, currentX, currentY, tracingX, tracingY,order);
									flagLast=IsLastElement(ip,currentX,currentY,neValExtracted);

									if(flagLast!=true){

										double[] nextEl=LocalStatistics.getNextElement(neValExtracted,neXExtracted,neYExtracted,ip.getPixelValue(currentX, currentY));
										currentX=(int)nextEl[0];
										currentY=(int)nextEl[1];
									}
									tracingX.add(currentX); tracingY.add(currentY);									
								}	
							xNode1=currentX; yNode1=currentY;
							
							// trace back from the first end node to the other end
							tracingX.clear(); tracingY.clear();
							
							// Neighbours are now read around node 1 but matched against the label
							// at (i, j), which is the same label.
							neVal = LocalStatistics.getNeighbors(ip, currentX, currentY);
							neX=LocalStatistics.getNeighborsCoorX(currentX, currentY);
							neY=LocalStatistics.getNeighborsCoorY(currentX, currentY);
							
							currentX=xNode1; currentY=yNode1;
							tracingX.add(currentX); tracingY.add(currentY);
							
							flagLast=true; f=0;
							
							int[] order2={2,7,5,0,4,6,3,1};

							while(f!=neY.length){
								if (neVal[order2[f]] == ip.getPixelValue(i, j)){
									currentX=neX[order2[f]];
									currentY=neY[order2[f]];	
									flagLast=false;
								}							
								f++;
							}			

							// If node 1 has no same-label neighbour here, node 2 keeps its initial
							// (0, 0).
							if(flagLast!=true){
								
								tracingX.add(currentX); tracingY.add(currentY);
									while(flagLast!=true){									
										
										int[] neXExtracted=LocalStatistics.getNeighborsExtractedCoorX(ip, currentX, currentY, tracingX, tracingY,order2);
										int[] neYExtracted=LocalStatistics.getNeighborsExtractedCoorY(ip, currentX, currentY, tracingX, tracingY,order2);

										double[] neValExtracted=LocalStatistics.getNeighborsExtracted(ip, currentX, currentY, tracingX, tracingY,order2);
										flagLast=IsLastElement(ip,currentX,currentY,neValExtracted);

										if(flagLast!=true){

											double[] nextEl=LocalStatistics.getNextElement(neValExtracted,neXExtracted,neYExtracted,ip.getPixelValue(currentX, currentY));
											currentX=(int)nextEl[0];
											currentY=(int)nextEl[1];
										}
										tracingX.add(currentX); tracingY.add(currentY);									
									}	
								
								xNode2=currentX; yNode2=currentY;
							}																
						}else {		
							
							// A one-pixel label is both its own start and end.
							xNode1=i; yNode1=j;
							xNode2=i; yNode2=j;
							
						}
						startX.add(xNode1);
						startY.add(yNode1);
						endX.add(xNode2);
						endY.add(yNode2);
						
						}
			}
			}
		
		// remove(0) drops the element at index 0, which is the seeded background value, leaving
		// only the labels found.
		values.remove(0);

		
		return fp;
	}
	
	
	

}
