/*
 * Segments a single dimple in a float image and, separately, counts white pixels per slice of a
 * stack. getSingeDimple blurs a copy of the input and traces the upper and lower boundaries column
 * by column, using a search that favours rows near the previous pick inside bands around
 * cy∓radius. It then traces the left and right ends by casting rays from two arc centres at
 * cx±(length-1)/2 through a gradient image projected toward those centres. Accepted picks are set
 * to 1.0 in one edge map, which the pelmeria helpers label, prune with th and join before it is
 * filled from (cx, cy). whiteArea shares no state with it.
 */
package imageprocessing;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;

import pelmeria.ClosedRegion;
import pelmeria.ConnectedComponent;
import pelmeria.EdgeProcessing;
import pelmeria.GeneralStatistics;
import pelmeria.Tools;

/**
 * Has only static methods and no fields, so calls need no instance and share nothing between them.
 */
public class DimpleAnalysis {
    
    /** 
     * Traces the upper, lower, left and right edges of a single dimple
     * around (cx, cy), connects them and returns the filled region.
     */  
    public static FloatProcessor getSingeDimple(ImageProcessor ip, int radius, int length, int margin, int cx,int cy,
            double lambda, int length2, double th){
        int ww = ip.getWidth();
        int hh = ip.getHeight();
        // The input must really be a FloatProcessor, or this cast throws ClassCastException.
        FloatProcessor fp = (FloatProcessor)ip.clone();
        ImageProcessor ipNorm = GeneralStatistics.normalize(fp);
        // blurGaussian works in place on fp, so the normalize and clone calls after it see the
        // blurred pixels.
        fp.blurGaussian(2.0);
        FloatProcessor fpBlurred = GeneralStatistics.normalize(fp);
        ImageProcessor ipBlurred = (ImageProcessor)fp.clone();
        float [] kernelVer = {2,8,29,8,2,
                1,3,10,3,1,
                0,0,0,0,0,
                -1,-3,-10,-3,-1,
                -2,-8,-29,-8,-2};
        // Weight for a row jump of i between neighbouring columns, 1/sqrt(1+i*i): a jump of 0
        // gives 1.0, 1 gives 0.707 and 3 gives 0.316, so nearby rows get the larger bonus. Its
        // length 2*margin+1 covers every possible |j-previous1| inside the band.
        double [] distancePenalty = new double[2*margin+1];
        for(int i=0;i<distancePenalty.length;i++){
            distancePenalty[i] = (float)(1.0/Math.pow(1.0f+(float)i * (float)i,0.5));
        }
        Convolver con = new Convolver();
        // convolve overwrites ipBlurred with the response of kernelVer, whose rows weigh
        // positively above the centre row and negatively below it. The upper trace takes its
        // maximum, the lower trace its minimum.
        con.convolve(ipBlurred, kernelVer, 5, 5);
        // Offset within the search band of the row picked in the previous column; the weights are
        // measured from it.
        int previous1 =0;
        FloatProcessor fpEdge = new FloatProcessor(ww, hh);
        // upper edge: per column, pick the strongest vertical response near the previous row
        for(int i=0; i<length2-5; i++){ 
                // The continuity weight grows with the column: none for i==0, lambda for i==1 and
                // lambda*4/3 from i==2 on.
                if(i>1){
                    double[] vecRes = new double[2*margin+1];
                    double[] sorted = new double[2*margin+1];
                    for(int j=0; j<vecRes.length; j++){
                        // Band rows run from cy-radius-margin to cy-radius+margin, so j=0 is the
                        // top row and j=margin is the expected edge row cy-radius.
                        vecRes[j] = ipBlurred.getPixelValue((cx-(length2-1)/2)+i,(cy-(radius+margin))+j);
                        // Example: lambda=0.6 and previous1=2. j=2 gains 0.6*1.0*4/3=0.8, while
                        // j=4 gains 0.6*0.447*4/3≈0.358, so a row two steps away must respond
                        // about 0.44 more to win.
                        vecRes[j] = vecRes[j]+lambda*distancePenalty[Math.abs(j-previous1)]+(lambda*distancePenalty[Math.abs(j-previous1)])/3.0f;
                        sorted[j] = vecRes[j];
                    }
                    // Argmax by sorting a copy and then scanning for the first equal entry. The
                    // scan stops because the maximum is one of vecRes's own values, and on ties
                    // the topmost row wins.
                    Arrays.sort(sorted);
                    int k = 0;
                    while(vecRes[k]!=sorted[sorted.length-1]){
                        k++;
                    }
                    // Keeps the chosen offset so the next column's weights centre on it.
                    previous1 = k;
                    ipNorm.putPixelValue(((cx-(length2-1)/2)+i), ((cy-(radius+margin))+k), 1.0);
                    fpEdge.putPixelValue(((cx-(length2-1)/2)+i), ((cy-(radius+margin))+k),1.0);
                }else if(i==0){
                    // The first column has no previous pick, so raw responses are compared without
                    // any weight.
                    double[] vecRes = new double[2*margin+1];
                    double[] sorted = new double[2*margin+1];
                    for(int j=0; j<vecRes.length; j++){
                        vecRes[j] = ipBlurred.getPixelValue((cx-(length2-1)/2),(cy-(radius+margin))+j);
                        sorted[j] = ipBlurred.getPixelValue((cx-(length2-1)/2),(cy-(radius+margin))+j);
                    }
                    Arrays.sort(sorted);
                    int k = 0;
                    while(vecRes[k]!=sorted[sorted.length-1]){
                        k++;
                    }
                    previous1 = k;
                    ipNorm.putPixelValue(((cx-(length2-1)/2)), ((cy-(radius+margin))+k), 1.0);
                    fpEdge.putPixelValue(((cx-(length2-1)/2)), ((cy-(radius+margin))+k), 1.0);
                }else if(i==1){
                    double[] vecRes = new double[2*margin+1];
                    double[] sorted = new double[2*margin+1];
                    for(int j=0; j<vecRes.length; j++){
                        vecRes[j] = ipBlurred.getPixelValue((cx-(length2-1)/2)+i,(cy-(radius+margin))+j);
                        vecRes[j] = vecRes[j]+lambda*distancePenalty[Math.abs(j-previous1)];
                        sorted[j] = vecRes[j];
                    }
                    Arrays.sort(sorted);
                    int k = 0;
                    while(vecRes[k]!=sorted[sorted.length-1]){
                        k++;
                    }
                    previous1 = k;
                    ipNorm.putPixelValue(((cx-(length2-1)/2)+i), ((cy-(radius+margin))+k),1.0);
                    fpEdge.putPixelValue(((cx-(length2-1)/2)+i), ((cy-(radius+margin))+k), 1.0);
                }
        }
        // lower edge: same search from the bottom, picking the weakest response
        previous1 = 0;
        // Lower edge mirrors the upper one: j counts upward from cy+radius+margin and the minimum
        // response is taken, since the vertical kernel's sign flips on the bottom side, so the
        // continuity weight is subtracted. Here the i==0 case is the final else.
        for(int i=0; i<length2-5; i++){ 
                if(i>1){
                    double[] vecRes = new double[2*margin+1];
                    double[] sorted = new double[2*margin+1];
                    for(int j=0; j<vecRes.length; j++){
                        vecRes[j] = ipBlurred.getPixelValue((cx-(length2-1)/2)+i,(cy+(radius+margin))-j);
                        vecRes[j] = vecRes[j]-lambda*distancePenalty[Math.abs(j-previous1)]-(lambda*distancePenalty[Math.abs(j-previous1)])/3.0f;
                        sorted[j] = vecRes[j];
                    }
                    Arrays.sort(sorted);
                    int k = 0;
                    // sorted[0] is the minimum. Because j=0 is the bottom row of the lower band,
                    // ties go to the lowest row.
                    while(vecRes[k]!=sorted[0]){
                        k++;
                    }
                    previous1 = k;
                    ipNorm.putPixelValue(((cx-(length2-1)/2)+i), ((cy+(radius+margin))-k), 1.0);
                    fpEdge.putPixelValue(((cx-(length2-1)/2)+i), ((cy+(radius+margin))-k), 1.0);
                }else if(i==1){
                    double[] vecRes = new double[2*margin+1];
                    double[] sorted = new double[2*margin+1];
                    for(int j=0; j<vecRes.length; j++){
                        vecRes[j] = ipBlurred.getPixelValue((cx-(length2-1)/2)+i,(cy+(radius+margin))-j);
                        vecRes[j] = vecRes[j]-lambda*distancePenalty[Math.abs(j-previous1)];
                        sorted[j] = vecRes[j];
                    }
                    Arrays.sort(sorted);
                    int k = 0;
                    while(vecRes[k]!=sorted[0]){
                        k++;
                    }
                    previous1 = k;
                    ipNorm.putPixelValue(((cx-(length2-1)/2)+i), ((cy+(radius+margin))-k), 1.0);
                    fpEdge.putPixelValue(((cx-(length2-1)/2)+i), ((cy+(radius+margin))-k), 1.0);
                }else{
                    double[] vecRes = new double[2*margin+1];
                    double[] sorted = new double[2*margin+1];
                    for(int j=0; j<vecRes.length; j++){
                        vecRes[j] = ipBlurred.getPixelValue((cx-(length2-1)/2),(cy+(radius+margin))-j);
                        sorted[j] = ipBlurred.getPixelValue((cx-(length2-1)/2),(cy+(radius+margin))-j);
                    }
                    Arrays.sort(sorted);
                    int k = 0;
                    while(vecRes[k]!=sorted[0]){
                        k++;
                    }
                    previous1 = k;
                    ipNorm.putPixelValue(((cx-(length2-1)/2)), ((cy+(radius+margin))-k), 1.0);
                    fpEdge.putPixelValue(((cx-(length2-1)/2)), ((cy+(radius+margin))-k), 1.0);
                }
        }
        
        // The horizontal and vertical gradients below are computed from the normalized blurred
        // image, not from the kernelVer response in ipBlurred.
        float[][] data = fpBlurred.getFloatArray();
        Convolver con1 = new Convolver();
        FloatProcessor ipHor = new FloatProcessor(ww, hh);
        ipHor.setFloatArray(data);
        // kernel1 compares columns to the right of the centre with those to the left, and kernel2
        // below compares rows above with rows below; each convolve overwrites its own processor.
        float[] kernel1 = {-5,-4,0,4,5,
            -8,-10,0,10,8,
            -10,-20,0,20,10,
            -8,-10,0,10,8,
            -5,-4,0,4,5};
        con1.convolve(ipHor, kernel1, 5, 5);
        Convolver con2 = new Convolver();
        FloatProcessor ipVer = new FloatProcessor(ww, hh);
        ipVer.setFloatArray(data);
        float[] kernel2 = {5,8,10,8,5,
            4,10,20,10,4,
            0,0,0,0,0,
            -4,-10,-20,-10,-4,
            -5,-8,-10,-8,-5};
        con2.convolve(ipVer, kernel2, 5, 5);
        FloatProcessor ipGrad = new FloatProcessor(ww, hh);
        for(int i=0;i<ww;i++){ 
           for(int j=0; j<hh;j++){
              ipGrad.putPixelValue(i,j,(Math.pow(Math.pow(ipHor.getPixelValue(i,j), 2.0)+Math.pow(ipVer.getPixelValue(i,j), 2.0),0.5)));
           }
        }
        // gradient projected onto the direction towards the left/right arc centres
        int xcLeft = cx-(length-1)/2;
        int ycLeft = cy;
        int xcRight = cx+(length-1)/2;
        int ycRight = cy;
        FloatProcessor innerGrad = new FloatProcessor(ww, hh);
        // Left zone, columns 0 to xcLeft+1. (normX, normY) is the unit vector from the pixel
        // toward the left centre, and the stored value is -horizontal*normX + vertical*normY.
        for(int i=0;i<cx-(length-1)/2+2; i++){
            for(int j=0; j<hh; j++){
                double normX = (xcLeft-i)/Math.pow(((xcLeft-i)*(xcLeft-i)+(ycLeft-j)*(ycLeft-j)),0.5);
                double normY = (ycLeft-j)/Math.pow(((xcLeft-i)*(xcLeft-i)+(ycLeft-j)*(ycLeft-j)),0.5);
                innerGrad.putPixelValue(i,j,-1.0f*ipHor.getPixelValue(i,j)*normX+ipVer.getPixelValue(i,j)*normY);
            }
        }
        // Right zone, from column xcRight-2 to the image edge, projected toward the right centre
        // with the same formula.
        for(int i=cx+(length-1)/2-2;i<ww; i++){
            for(int j=0; j<hh; j++){
                double normX = (xcRight-i)/Math.pow(((xcRight-i)*(xcRight-i)+(ycRight-j)*(ycRight-j)),0.5);
                double normY = (ycRight-j)/Math.pow(((xcRight-i)*(xcRight-i)+(ycRight-j)*(ycRight-j)),0.5);
                innerGrad.putPixelValue(i,j,-1.0f*ipHor.getPixelValue(i,j)*normX+ipVer.getPixelValue(i,j)*normY);
            }
        }
        // Middle strip, columns xcLeft+2 to xcRight-2: the vertical response with its sign flipped
        // below row hh/2 (the image midline, not cy). This loop runs last, so it wins at column
        // xcRight-2, which the right zone also wrote.
        for(int i=cx-(length-1)/2+2; i<cx+(length-1)/2-1; i++){
            for(int j=0;j<hh/2;j++){
                double normY = 1;
                innerGrad.putPixelValue(i,j,ipVer.getPixelValue(i,j)*normY);
            }
            for(int j=hh/2;j<hh;j++){
                double normY =-1;
                innerGrad.putPixelValue(i,j,ipVer.getPixelValue(i,j)*normY);
            }
        }
        // At each centre pixel the direction is 0/0, giving NaN; setting it to 0 keeps NaN out of
        // the rays that start next to it.
        innerGrad.putPixelValue(xcLeft,ycLeft,0);
        innerGrad.putPixelValue(xcRight,ycRight,0);
        // left edge: search along rays from the left centre for the strongest inner gradient
        int g = 0;
        int xCL = cx-(length-1)/2;
        int yCL = cy;
        ArrayList<Integer> xRough = new ArrayList();
        ArrayList<Integer> yRough = new ArrayList();
        for(int j=cy-radius-margin; j<cy+radius+margin+1;j++){
            // Targets on the left half of a circle of radius radius+margin around the left centre,
            // one per row, 2*(radius+margin)+1 in all. With radius+margin of 0 the single ray
            // below is empty and reading its last sorted value throws.
            xRough.add((int)(xCL-Math.pow(((radius+margin)*(radius+margin)-(j-cy)*(j-cy)),0.5)));
            yRough.add(j);
            g++;
        }
        int numPoint = xRough.size();
        for(int j=0; j<numPoint; j++){
            // Unit step toward the target. Example: radius+margin=10 and row cy+6 give a target 8
            // columns left of the centre, so the direction is (-0.8, 0.6).
            double xDir = (xRough.get(j)-xCL)/Math.pow((Math.pow(xRough.get(j)-xCL, 2)+Math.pow(yRough.get(j)-yCL, 2)),0.5);
            double yDir = (yRough.get(j)-yCL)/Math.pow((Math.pow(xRough.get(j)-xCL, 2)+Math.pow(yRough.get(j)-yCL, 2)),0.5);
            double xTemp = xCL;
            double yTemp = yCL;
            ArrayList <Integer> xLine = new ArrayList();
            ArrayList <Integer> yLine = new ArrayList();
            ArrayList <Double> valLine = new ArrayList();
            // Steps one pixel at a time from the centre until the distance reaches radius+margin,
            // truncating coordinates to ints; this gives about radius+margin samples per ray.
            while(Math.pow((xTemp-xCL)*(xTemp-xCL)+(yTemp-yCL)*(yTemp-yCL), 0.5)<radius+margin){
                xTemp = xTemp+xDir;
                yTemp = yTemp+yDir;
                xLine.add((int)xTemp);
                yLine.add((int)yTemp);
                valLine.add((double)innerGrad.getPixelValue((int)xTemp,(int)yTemp));
            }
           double [] valLineArr = new double[valLine.size()];
           double [] valLineSorted = new double[valLine.size()];
           for(int k=0;k<valLineArr.length;k++){
               valLineArr[k] = valLine.get(k);
               valLineSorted[k] = valLine.get(k);
           }
           Arrays.sort(valLineSorted);
           // A ray is marked only if its peak exceeds the mean of its samples, so a ray with all
           // values equal adds no edge pixel.
           if(valLineSorted[valLineSorted.length-1]>1.0*Tools.getMean(valLineSorted)){
               int ind = 0;
               // The first sample holding the peak is chosen, so on ties the point closest to the
               // centre wins.
               while(valLineArr[ind]!=valLineSorted[valLineSorted.length-1]){
                   ind++;
               }
               fpEdge.putPixelValue(xLine.get(ind),yLine.get(ind),1.0);
               ipNorm.putPixelValue(xLine.get(ind),yLine.get(ind),1.0);
           }
        }
        // right edge: same search from the right centre
        int xCR = cx+(length-1)/2;
        int yCR = cy;
        ArrayList<Integer> xRoughR = new ArrayList();
        ArrayList<Integer> yRoughR = new ArrayList();
        for(int j=cy-radius-margin; j<cy+radius+margin+1;j++){
            // Mirror of the left search: targets lie on the right half-circle around the right
            // centre, and each ray marks its peak under the same above-mean rule.
            xRoughR.add((int)(xCR+Math.pow(((radius+margin)*(radius+margin)-(j-cy)*(j-cy)),0.5)));
            yRoughR.add(j);
        }
        int numPointR = xRoughR.size();
        for(int j=0; j<numPointR; j++){
            double xDir = (xRoughR.get(j)-xCR)/Math.pow((Math.pow(xRoughR.get(j)-xCR, 2)+Math.pow(yRoughR.get(j)-yCR, 2)),0.5);
            double yDir = (yRoughR.get(j)-yCR)/Math.pow((Math.pow(xRoughR.get(j)-xCR, 2)+Math.pow(yRoughR.get(j)-yCR, 2)),0.5);
            double xTemp = xCR;
            double yTemp = yCR;
            ArrayList <Integer> xLineR = new ArrayList();
            ArrayList <Integer> yLineR = new ArrayList();
            ArrayList <Double> valLineR = new ArrayList();
            while(Math.pow((xTemp-xCR)*(xTemp-xCR)+(yTemp-yCR)*(yTemp-yCR), 0.5)<radius+margin){
                xTemp = xTemp+xDir;
                yTemp = yTemp+yDir;
                xLineR.add((int)xTemp);
                yLineR.add((int)yTemp);
                valLineR.add((double)innerGrad.getPixelValue((int)xTemp,(int)yTemp));
            }
           double [] valLineArrR = new double [valLineR.size()];
           double [] valLineSortedR = new double [valLineR.size()];
           for(int k=0;k<valLineArrR.length;k++){
               valLineArrR[k] = valLineR.get(k);
               valLineSortedR[k] = valLineR.get(k);
           }
           Arrays.sort(valLineSortedR);
           if(valLineSortedR[valLineSortedR.length-1]>1.0*Tools.getMean(valLineSortedR)){
               int ind = 0;
               while(valLineArrR[ind]!=valLineSortedR[valLineSortedR.length-1]){
                   ind++;
               }
               fpEdge.putPixelValue(xLineR.get(ind),yLineR.get(ind),1.0);
               ipNorm.putPixelValue(xLineR.get(ind),yLineR.get(ind),1.0);
           }
        }
        // fpEdge now holds every pick from the four searches as 1.0. It is labelled, and start and
        // end tip lists are taken from the label image to feed the pruning and joining steps.
        FloatProcessor fpLabel = EdgeProcessing.ConnectionLabeling(fpEdge);
        ArrayList<Point> tips1 = EdgeProcessing.findInitialTipPoints(fpLabel);
        ArrayList<Point> tips2 = EdgeProcessing.findFinalTipPoints(fpLabel, tips1);
        
        FloatProcessor fpElLast = ConnectedComponent.eliminateEdges(fpLabel, tips1, tips2, th);
        fpElLast = ConnectedComponent.equalizeEdges(fpElLast);
        // The same th decides which edges remain, and the mask is read index by index against both
        // tip lists.
        int [] mask = ConnectedComponent.maskOfValidEdges(tips1, tips2, th);
        ArrayList<Point> tips1Updated = new ArrayList();
        ArrayList<Point> tips2Updated = new ArrayList();
        // One index drives both lists, so tips1Updated and tips2Updated stay paired. The mask must
        // not be longer than tips1 or tips2, or get throws.
        for(int i=0;i<mask.length;i++){
            if(mask[i]>0){
            tips1Updated.add(tips1.get(i));
            tips2Updated.add(tips2.get(i));
            }
        }
        FloatProcessor fpCon = ConnectedComponent.ConnectEdges(fpElLast, tips1Updated, tips2Updated);
        Point pCenter = new Point();
        pCenter.x = cx;
        pCenter.y = cy;
        // The fill is seeded at (cx, cy) with 0.0, so the result depends on the joined boundary
        // enclosing the centre.
        FloatProcessor area = ClosedRegion.regionGrowingFill(fpCon, pCenter, 0.0);
        return area;
    }
    /** 
     * Calculate the number of non-zero pixels in each slice of a stack
     * return an array of double numbers
     */  
    public static double[] whiteArea(ImageWindow in){
        ImagePlus imp = in.getImagePlus();
        ImageStack stack = imp.getStack();
        int[] dims = imp.getDimensions();
        int width = dims[0];
        int height = dims[1];
        // getNSlices counts z-slices only. In a hyperstack with several channels or frames, only
        // the first nSlice planes of the stack are counted, and the result has that many entries.
        int nSlice = imp.getNSlices();
        double m = 0.0;
        double[] pixNum = new double[nSlice];
        double[] frameIndex = new double[nSlice];
        for(int i=0;i<nSlice;i++){
            ImageProcessor ipTemp = stack.getProcessor(i+1); // imageprocessor for each slice in a stack starting from 1
            m = 0.0;
            for(int j=0;j<height;j++){
                for(int k=0;k<width;k++){
                    // Any non-zero raw value counts as white, so each entry lies between 0 and
                    // width*height, for example at most 262144 for a 512×512 slice.
                    float pixVal = ipTemp.getPixel(k,j);
                    if(pixVal!=0){
                         m= m+1.0;
                    }
                }
            }
            frameIndex[i]=i;
            pixNum[i] = m;
        }
        return pixNum;
    }
    
}
