/*
 * Finds the outline of one elongated shape centred at (cx, cy), with two roughly horizontal sides
 * joined by rounded ends, and returns the filled region inside it; a second, independent method
 * counts nonzero pixels in each stack slice. getSingeDimple tracks each side column by column on a
 * vertical-response image and casts rays from the two end centres over a gradient image projected
 * toward those centres. Every chosen pixel is written into one edge map. That map then passes
 * through EdgeProcessing, ConnectedComponent and ClosedRegion in a fixed order before the fill.
 */
package pelmeria;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static methods and no fields, so calls share no state.
 */
public class DimpleAnalysis {

    /**
     * The cast at the clone requires ip to yield a FloatProcessor, or a ClassCastException is
     * thrown. Sides are searched in bands of 2*margin+1 rows ending radius+margin rows from cy.
     * End rays have length radius+margin from centres placed (length-1)/2 columns either side of
     * cx. th is only forwarded to the edge filtering. radius+margin must be at least 1, or the end
     * rays collect no samples and the max lookup indexes -1.
     */
    public static FloatProcessor getSingeDimple(ImageProcessor ip , int radius, int length, int margin, int cx, int cy,
                                                double lambda, int length2, double th) {
        int ww = ip.getWidth();
        int hh = ip.getHeight();

        FloatProcessor fp = (FloatProcessor) ip.clone();
        ImageProcessor ipNorm = GeneralStatistics.normalize(fp);
        fp.blurGaussian(2.0f);
        FloatProcessor fpBlurred = GeneralStatistics.normalize(fp);
        ImageProcessor ipBlurred = (ImageProcessor) fp.clone();

        // The top two rows are positive, the bottom two negative, the middle row zero, and the
        // weights sum to zero, so flat areas give zero. Changes along y give a response whose sign
        // flips with direction, which is why the upper side takes maxima and the lower side
        // minima.
        float[] kernelVer = {
                2, 8, 29, 8, 2,
                1, 3, 10, 3, 1,
                0, 0, 0, 0, 0,
                -1, -3, -10, -3, -1,
                -2, -8, -29, -8, -2
        };

        // The closeness bonus falls with the index distance d from the previous pick as
        // 1/sqrt(1+d*d): d=0 gives 1, d=1 gives 0.707 and d=3 gives 0.316. Its length 2*margin+1
        // covers every possible d within one window.
        double[] distancePenalty = new double[2 * margin + 1];
        for (int i = 0; i < distancePenalty.length; i++)
            distancePenalty[i] = (float) (1.0 / Math.pow(1.0f + (float) i * i, 0.5f));

        Convolver con = new Convolver();
        con.convolve(ipBlurred, kernelVer, 5, 5);

        // Holds the window index picked in the previous column, so the next column's bonus centres
        // on it.
        int previous1 = 0;
        FloatProcessor fpEdge = new FloatProcessor(ww, hh);
        // Columns run from cx-(length2-1)/2 for length2-5 columns. For example, length2=21 covers
        // cx-10 to cx+5, and length2 of 5 or less covers none.
        for (int i = 0; i < length2 - 5; i++) {  // region of interest for near upper edge
            // The first column (i==0) gets no bonus, the second gets lambda*p and later ones get
            // (4/3)*lambda*p. With margin=2, previous1=2 and lambda=1, row j=2 gains 1.333 and row
            // j=0 gains 0.596.
            if (i > 1) {
                double[] vecRes = new double[2 * margin + 1];
                double[] sorted = new double[2 * margin + 1];
                for (int j = 0; j < vecRes.length; j++) {
                    vecRes[j] = ipBlurred.getPixelValue((cx - (length2 - 1) / 2 + i), cy - (radius + margin) + j);
                    vecRes[j] = vecRes[j] + lambda * distancePenalty[Math.abs(j - previous1)] + lambda *
                            distancePenalty[Math.abs(j - previous1)] / 3.0f;
                    sorted[j] = vecRes[j];
                }
                Arrays.sort(sorted);
                int k = 0;
                // Finds the first index equal to the maximum, so on ties the row nearest the top
                // of the window wins. Equality works because sorted holds the same values as
                // vecRes.
                while (vecRes[k] != sorted[sorted.length - 1]) {
                    k++;
                }
                previous1 = k;
                // Each pick is marked in both ipNorm and fpEdge; only fpEdge goes on to the
                // labeling below.
                ipNorm.putPixelValue(cx - (length2 - 1) / 2 + i, cy - (radius + margin) + k, 1.0);
                fpEdge.putPixelValue(cx - (length2 - 1) / 2 + i, cy - (radius + margin) + k, 1.0);

            } else if (i == 0) {
                double[] vecRes = new double[2 * margin + 1];
                double[] sorted = new double[2 * margin + 1];
                for (int j = 0; j < vecRes.length; j++) {
                    vecRes[j] = ipBlurred.getPixelValue(cx - (length2 - 1) / 2, cy - (radius + margin) + j);
                    sorted[j] = ipBlurred.getPixelValue(cx - (length2 - 1) / 2, cy - (radius + margin) + j);
                }
                Arrays.sort(sorted);
                int k = 0;
                while (vecRes[k] != sorted[sorted.length - 1]) {
                    k++;
                }
                previous1 = k;
                ipNorm.putPixelValue(cx - (length2 - 1) / 2, cy - (radius + margin) + k, 1.0);
                fpEdge.putPixelValue(cx - (length2 - 1) / 2, cy - (radius + margin) + k, 1.0);

            } else if (i == 1) {
                double[] vecRes = new double[2 * margin + 1];
                double[] sorted = new double[2 * margin + 1];
                for (int j = 0; j < vecRes.length; j++) {
                    vecRes[j] = ipBlurred.getPixelValue((cx - (length2 - 1) / 2 + i), cy - (radius + margin) + j);
                    vecRes[j] = vecRes[j] + lambda * distancePenalty[Math.abs(j - previous1)];
                    sorted[j] = vecRes[j];
                }
                Arrays.sort(sorted);
                int k = 0;
                while (vecRes[k] != sorted[sorted.length - 1]) {
                    k++;
                }
                previous1 = k;
                ipNorm.putPixelValue(cx - (length2 - 1) / 2 + i, cy - (radius + margin) + k, 1.0);
                fpEdge.putPixelValue(cx - (length2 - 1) / 2 + i, cy - (radius + margin) + k, 1.0);
            }
        }

        // Resets the previous pick so the lower side's first bonus does not depend on where the
        // upper side ended.
        previous1 = 0;
        // Here i==0 falls to the final else branch, which reads the first column without a bonus.
        for (int i = 0; i < length2 - 5; i++) {  // region of interest for near lower edge
            if (i > 1) {
                double[] vecRes = new double[2 * margin + 1];
                double[] sorted = new double[2 * margin + 1];
                for (int j = 0; j < vecRes.length; j++) {
                    // The lower window is indexed upward from cy+radius+margin, and the minimum is
                    // taken because the vertical response has the opposite polarity on this side,
                    // so the closeness bonus is subtracted.
                    vecRes[j] = ipBlurred.getPixelValue((cx - (length2 - 1) / 2 + i), cy + (radius + margin) - j);
                    vecRes[j] = vecRes[j] - lambda * distancePenalty[Math.abs(j - previous1)] - lambda *
                            distancePenalty[Math.abs(j - previous1)] / 3.0f;
                    sorted[j] = vecRes[j];
                }
                Arrays.sort(sorted);
                int k = 0;
                // Takes the first minimum, so on ties the row nearest the bottom of the window, j
                // closest to 0, wins.
                while (vecRes[k] != sorted[0]) {
                    k++;
                }
                previous1 = k;
                ipNorm.putPixelValue(cx - (length2 - 1) / 2 + i, cy + (radius + margin) - k, 1.0);
                fpEdge.putPixelValue(cx - (length2 - 1) / 2 + i, cy + (radius + margin) - k, 1.0);
            } else if (i == 1) {
                double[] vecRes = new double[2 * margin + 1];
                double[] sorted = new double[2 * margin + 1];
                for (int j = 0; j < vecRes.length; j++) {
                    vecRes[j] = ipBlurred.getPixelValue((cx - (length2 - 1) / 2 + i), cy + (radius + margin) - j);
                    vecRes[j] = vecRes[j] - lambda * distancePenalty[Math.abs(j - previous1)];
                    sorted[j] = vecRes[j];
                }
                Arrays.sort(sorted);
                int k = 0;
                while (vecRes[k] != sorted[0]) {
                    k++;
                }
                previous1 = k;
                ipNorm.putPixelValue(cx - (length2 - 1) / 2 + i, cy + (radius + margin) - k, 1.0);
                fpEdge.putPixelValue(cx - (length2 - 1) / 2 + i, cy + (radius + margin) - k, 1.0);
            } else {
                double[] vecRes = new double[2 * margin + 1];
                double[] sorted = new double[2 * margin + 1];
                for (int j = 0; j < vecRes.length; j++) {
                    vecRes[j] = ipBlurred.getPixelValue(cx - (length2 - 1) / 2, cy + (radius + margin) - j);
                    sorted[j] = ipBlurred.getPixelValue(cx - (length2 - 1) / 2, cy + (radius + margin) - j);
                }
                Arrays.sort(sorted);
                int k = 0;
                while (vecRes[k] != sorted[0]) {
                    k++;
                }
                previous1 = k;
                ipNorm.putPixelValue(cx - (length2 - 1) / 2, cy + (radius + margin) - k, 1.0);
                fpEdge.putPixelValue(cx - (length2 - 1) / 2, cy + (radius + margin) - k, 1.0);
            }
        }

        // compute horizontal and vertical gradients of the blurred image
        float[][] data = fpBlurred.getFloatArray();
        Convolver con1 = new Convolver();
        FloatProcessor ipHor = new FloatProcessor(ww, hh);
        ipHor.setFloatArray(data);
        // The left columns are negative and the right ones positive, giving a response to changes
        // along x.
        float[] kernel1 = {
                -5.0f, -4.0f, 0.0f, 4.0f, 5.0f,
                -8.0f, -10.0f, 0.0f, 10.0f, 8.0f,
                -10.0f, -20.0f, 0.0f, 20.0f, 10.0f,
                -8.0f, -10.0f, 0.0f, 10.0f, 8.0f,
                -5.0f, -4.0f, 0.0f, 4.0f, 5.0f
        };
        con1.convolve(ipHor, kernel1, 5, 5);

        Convolver con2 = new Convolver();
        FloatProcessor ipVer = new FloatProcessor(ww, hh);
        ipVer.setFloatArray(data);
        // Top rows are positive and bottom rows negative, like kernelVer but with its own weights.
        float[] kernel2 = {
                5.0f, 8.0f, 10.0f, 8.0f, 5.0f,
                4.0f, 10.0f, 20.0f, 10.0f, 4.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                -4.0f, -10.0f, -20.0f, -10.0f, -4.0f,
                -5.0f, -8.0f, -10.0f, -8.0f, -5.0f
        };
        con2.convolve(ipVer, kernel2, 5, 5);

        FloatProcessor ipGrad = new FloatProcessor(ww, hh);
        // The per-pixel magnitude is sqrt(hor^2 + ver^2); for example, hor=3 and ver=4 gives 5.
        for (int i = 0; i < ww; i++)
            for (int j = 0; j < hh; j++)
                ipGrad.putPixelValue(i, j, Math.pow(Math.pow(ipHor.getPixelValue(i, j), 2.0f) +
                        Math.pow(ipVer.getPixelValue(i, j), 2.0f), 0.5f));

        // left half
        int xcLeft = cx - (length - 1) / 2;
        // The end centres sit on row cy at cx ± (length-1)/2. length=41 gives cx-20 and cx+20;
        // length=40 gives cx-19 and cx+19.
        int ycLeft = cy;
        int xcRight = cx + (length - 1) / 2;
        int ycRight = cy;

        // Gradient projected onto the unit vector pointing back toward the nearer end centre. The
        // left loop covers x < xcLeft+2 and the right one x >= xcRight-2; the middle loop runs
        // last and takes xcLeft+2 to xcRight-2, so each end keeps one column inside its centre.
        FloatProcessor innerGrad = new FloatProcessor(ww, hh);
        for (int i = 0; i < cx - (length - 1) / 2 + 2; i++) {
            for (int j = 0; j < hh; j++) {
                // (normX, normY) is the unit vector from pixel (i, j) toward the left centre, and
                // the stored value is -hor*normX + ver*normY. At the centre itself the distance is
                // 0, so both parts are 0/0 = NaN.
                double normX = (xcLeft - i) / Math.pow((xcLeft - i) * (xcLeft - i) + (ycLeft - j) * (ycLeft - j), 0.5);
                double normY = (ycLeft - j) / Math.pow((xcLeft - i) * (xcLeft - i) + (ycLeft - j) * (ycLeft - j), 0.5);
                innerGrad.putPixelValue(i, j, -1.0f * ipHor.getPixelValue(i, j) * normX +
                        ipVer.getPixelValue(i, j) * normY);
            }
        }

        // right half
        for (int i = cx + (length - 1) / 2 - 2; i < ww; i++) {
            for (int j = 0; j < hh; j++) {
                double normX = (xcRight - i) / Math.pow
                        ((xcRight - i) * (xcRight - i) + (ycRight - j) * (ycRight - j), 0.5);
                double normY = (ycRight - j) / Math.pow
                        ((xcRight - i) * (xcRight - i) + (ycRight - j) * (ycRight - j), 0.5);
                innerGrad.putPixelValue(i, j, -1.0f * ipHor.getPixelValue(i, j) * normX +
                        ipVer.getPixelValue(i, j) * normY);
            }
        }

        // The middle band splits at row hh/2, not at cy: rows above keep ver and rows from hh/2
        // down store -ver. For example, hh=100 negates rows 50 to 99.
        for (int i = cx - (length - 1) / 2 + 2; i < cx + (length - 1) / 2 - 1; i++) {
            for (int j = 0; j < hh / 2; j++) {
                double normY = 1.0f;
                innerGrad.putPixelValue(i, j, ipVer.getPixelValue(i, j) * normY);
            }
            for (int j = hh / 2; j < hh; j++) {
                double normY = -1.0f;
                innerGrad.putPixelValue(i, j, ipVer.getPixelValue(i, j) * normY);
            }
        }

        // Overwrites the NaN that the 0/0 division left at each end centre, so rays starting there
        // read a number.
        innerGrad.putPixelValue(xcLeft, ycLeft, 0);
        innerGrad.putPixelValue(xcRight, ycRight, 0);

        // Left end: rays from the left end centre outwards
        int xCL = cx - (length - 1) / 2;
        int yCL = cy;
        ArrayList<Integer> xRough = new ArrayList<Integer>();
        ArrayList<Integer> yRough = new ArrayList<Integer>();
        int g = 0;
        // Builds 2R+1 ray endpoints on the left half circle of radius R = radius+margin, one per
        // row. For R=10, row cy+6 gives x = xCL - sqrt(100-36) = xCL-8, and rows cy±10 give x =
        // xCL, a purely vertical ray.
        for (int j = cy - radius - margin; j < cy + radius + margin + 1; j++) {
            xRough.add((int) (xCL - Math.pow(((radius + margin) * (radius + margin) - (j - cy) * (j - cy)), 0.5)));
            yRough.add(j);
            g++;
        }
        int numPoint = xRough.size();
        for (int j = 0; j < numPoint; j++) {
            // The endpoint x was truncated to int, so the unit direction is taken from the rounded
            // endpoint rather than the exact circle point.
            double xDir = (xRough.get(j) - xCL) / Math.pow(Math.pow(xRough.get(j) - xCL, 2.0) +
                    Math.pow(yRough.get(j) - yCL, 2.0), 0.5);
            double yDir = (yRough.get(j) - yCL) / Math.pow(Math.pow(xRough.get(j) - xCL, 2.0) +
                    Math.pow(yRough.get(j) - yCL, 2.0), 0.5);
            double xTemp = xCL;
            double yTemp = yCL;

            ArrayList<Integer> xLine = new ArrayList<Integer>();
            ArrayList<Integer> yLine = new ArrayList<Integer>();
            ArrayList<Double> valLine = new ArrayList<Double>();
            // Marches in unit steps until the distance reaches R and truncates each sample
            // position to int. With R=10 it stops after 10 steps, giving 10 samples, and since the
            // start distance is 0 there is at least one sample when R ≥ 1.
            while (Math.pow(((xTemp - xCL) * (xTemp - xCL) + (yTemp - yCL) * (yTemp - yCL)), 0.5) < (radius + margin)) {
                xTemp += xDir;
                yTemp += yDir;
                xLine.add((int) xTemp);
                yLine.add((int) yTemp);
                valLine.add((double) innerGrad.getPixelValue((int) xTemp, (int) yTemp));
            }
            double[] valLineArr = new double[valLine.size()];
            double[] valLineSorted = new double[valLine.size()];
            for (int k = 0; k < valLineArr.length; k++) {
                valLineArr[k] = valLine.get(k);
                valLineSorted[k] = valLine.get(k);
            }
            Arrays.sort(valLineSorted);
            // Marks a point only when the ray's maximum is strictly above its mean, so a ray of
            // equal values marks nothing. Among tied maxima, the sample nearest the centre is
            // chosen.
            if (valLineSorted[valLineSorted.length - 1] > 1.0f * (Tools.getMean(valLineSorted))) {
                int ind = 0;
                while (valLineArr[ind] != valLineSorted[valLineSorted.length - 1]) {
                    ind++;
                }
                fpEdge.putPixelValue(xLine.get(ind), yLine.get(ind), 1.0);
                ipNorm.putPixelValue(xLine.get(ind), yLine.get(ind), 1.0);
            }
        }

        // Right end: rays from the right end centre outwards
        int xCR = cx + (length - 1) / 2;
        int yCR = cy;
        ArrayList<Integer> xRoughR = new ArrayList<Integer>();
        ArrayList<Integer> yRoughR = new ArrayList<Integer>();
        for (int j = cy - radius - margin; j < cy + radius + margin + 1; j++) {
            xRoughR.add((int) (xCR + Math.pow(((radius + margin) * (radius + margin) - (j - cy) * (j - cy)), 0.5)));
            yRoughR.add(j);
        }
        int numPointR = xRoughR.size();
        for (int j = 0; j < numPointR; j++) {
            double xDir = (xRoughR.get(j) - xCR) / Math.pow(Math.pow(xRoughR.get(j) - xCR, 2.0) +
                    Math.pow(yRoughR.get(j) - yCR, 2.0), 0.5);
            double yDir = (yRoughR.get(j) - yCR) / Math.pow(Math.pow(xRoughR.get(j) - xCR, 2.0) +
                    Math.pow(yRoughR.get(j) - yCR, 2.0), 0.5);
            double xTemp = xCR;
            double yTemp = yCR;

            ArrayList<Integer> xLineR = new ArrayList<Integer>();
            ArrayList<Integer> yLineR = new ArrayList<Integer>();
            ArrayList<Double> valLineR = new ArrayList<Double>();
            while (Math.pow(((xTemp - xCR) * (xTemp - xCR) + (yTemp - yCR) * (yTemp - yCR)), 0.5) < (radius + margin)) {
                xTemp += xDir;
                yTemp += yDir;
                xLineR.add((int) xTemp);
                yLineR.add((int) yTemp);
                valLineR.add((double) innerGrad.getPixelValue((int) xTemp, (int) yTemp));
            }

            double[] valLineArrR = new double[valLineR.size()];
            double[] valLineSortedR = new double[valLineR.size()];
            for (int k = 0; k < valLineArrR.length; k++) {
                valLineArrR[k] = valLineR.get(k);
                valLineSortedR[k] = valLineR.get(k);
            }
            Arrays.sort(valLineSortedR);
            if (valLineSortedR[valLineSortedR.length - 1] > 1.0f * (Tools.getMean(valLineSortedR))) {
                int ind = 0;
                while (valLineArrR[ind] != valLineSortedR[valLineSortedR.length - 1]) {
                    ind++;
                }
                fpEdge.putPixelValue(xLineR.get(ind), yLineR.get(ind), 1.0);
                ipNorm.putPixelValue(xLineR.get(ind), yLineR.get(ind), 1.0);
            }
        }

        // The order matters: labeling feeds tip finding, th filters the edges and the tip pairs,
        // and only pairs that pass the mask are joined before the fill. The fill grows from (cx,
        // cy) with 0.0.
        FloatProcessor fpLabel = EdgeProcessing.ConnectionLabeling(fpEdge);
        ArrayList<Point> tips1 = EdgeProcessing.findInitialTipPoints(fpLabel);
        ArrayList<Point> tips2 = EdgeProcessing.findFinalTipPoints(fpLabel, tips1);
        FloatProcessor fpElLast = ConnectedComponent.eliminateEdges(fpLabel, tips1, tips2, th);
        fpElLast = ConnectedComponent.equalizeEdges(fpElLast);
        int[] mask = ConnectedComponent.maskOfValidEdges(tips1, tips2, th);
        ArrayList<Point> tips1Updated = new ArrayList<Point>();
        ArrayList<Point> tips2Updated = new ArrayList<Point>();
        // tips1, tips2 and mask are treated as parallel lists, so pair i is kept when mask[i] > 0.
        // Both tip lists need at least mask.length entries.
        for (int i = 0; i < mask.length; i++)
            if (mask[i] > 0) {
                tips1Updated.add(tips1.get(i));
                tips2Updated.add(tips2.get(i));
            }
        FloatProcessor fpCon = ConnectedComponent.ConnectEdges(fpElLast, tips1Updated, tips2Updated);
        Point pCenter = new Point();
        pCenter.x = cx;
        pCenter.y = cy;
        FloatProcessor area = ClosedRegion.regionGrowingFill(fpCon, pCenter, 0.0);

        return area;
    }

    /**
     * Returns one count per slice, with index i holding the number of pixels in stack slice i+1
     * whose getPixel value is nonzero. Width and height come from dimension entries 0 and 1, and
     * the slice count from getNSlices.
     */
    public static double[] whiteArea(ImageWindow in) {
        ImagePlus imp = in.getImagePlus();
        ImageStack stack = imp.getStack();
        int[] dims = imp.getDimensions();
        int width = dims[0];
        int height = dims[1];
        int nSlice = imp.getNSlices();
        double m = 0;
        double[] pixNum = new double[nSlice];
        double[] frameIndex = new double[nSlice];

        for (int i = 0; i < nSlice; i++) {
            // ImageStack slice numbers start at 1, hence i+1.
            ImageProcessor ipTemp = stack.getProcessor(i + 1);
            // Resets the count for each slice so totals do not carry over between slices.
            m = 0.0f;
            for (int j = 0; j < height; j++) {
                for (int k = 0; k < width; k++) {
                    float tmp = ipTemp.getPixel(k, j);
                    if (tmp != 0)
                        m = m + 1;
                }
            }
            frameIndex[i] = i;
            pixNum[i] = m;
        }
        return pixNum;
    }
}
