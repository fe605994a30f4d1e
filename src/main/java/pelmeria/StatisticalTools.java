/*
 * Computes per-frame statistics of a stack and an intensity profile of the current image.
 * averageBrightnessOfStack and percentageOfWhitePixels each return one value per slice, DimpleArea
 * hands the window on to DimpleAnalysis, and ChannelProfile takes its parameters from a dialog,
 * then plots and displays a profile. ChannelProfile works on the image that is current in
 * WindowManager and blurs its processor in place.
 */
package pelmeria;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;

public class StatisticalTools {

	
	public static double[] averageBrightnessOfStack(ImagePlus myImp){
		
		ImageStack myStack = myImp.getStack();
		int slices = myImp.getNSlices();
		double[] frameMean = new double[slices];
		
		for(int j=0; j<slices; j++){
			ImageProcessor ipTemp = myStack.getProcessor(j+1);
			// The mean is scaled down by 10^6 and rounded to a whole number, so a frame with mean
			// 3.4e6 gives 3.
			frameMean[j] = Math.round(GeneralStatistics.computeMean(ipTemp)/Math.pow(10, 6));
		}
		
		return frameMean;
	}

	public static double[] percentageOfWhitePixels(ImagePlus myImp){
		
		ImageStack myStack = myImp.getStack();
		int[] dims = myImp.getDimensions();
		int width = dims[0]; 	// the x dimension
		int height = dims[1]; 	// the y dimension
		int nSlice = myImp.getNSlices();
		double m = 0;
		double[] pixPer =new double[nSlice];
		int pixTot = width*height;
		
		for(int i=0; i<nSlice; i++){
			ImageProcessor ipTemp = myStack.getProcessor(i+1);
			m=0;
			for(int j=0; j<height; j++){
				for(int k=0; k<width; k++){
					// A pixel counts as empty only when getPixel returns exactly 0.
					float pixVal = ipTemp.getPixel(k, j); 
					if(pixVal == 0){
						m++;}
				}
			}
			// Gives the percentage of non-zero pixels; for example, a 100x100 frame with 2500 zero
			// pixels gives (10000-2500)*100/10000 = 75.
			pixPer[i] = (pixTot-m)*100/pixTot;
		}
		
		return pixPer;
	}
	
	
	public static double[] DimpleArea(ImageWindow myImw){
		
		return imageprocessing.DimpleAnalysis.whiteArea(myImw);
	}

	public static void ChannelProfile(){

		int winSize=200;	//size of the smoothing window
		double meter2pixel=0.52; //how many pixels is one micrometer

		GenericDialog gd = new GenericDialog("Profiling Parameters");
		gd.addNumericField("Size of averaging window (in pixels)", winSize, 0);
		String[] displayItem = {"sample number", "distance unit"};
		gd.addChoice("Display with:", displayItem, "distance unit");
		gd.addNumericField("1 micrometer corresponds to ", meter2pixel, 3);
		gd.addMessage("If you prefer to display with sample number, you can ignore the metric to pixel conversion field");
		gd.showDialog();
		if (gd.wasCanceled()) return;

		winSize = (int)gd.getNextNumber();
		// Index 0 is "sample number" and 1 is "distance unit", following the order of displayItem.
		int display = gd.getNextChoiceIndex();
		meter2pixel = gd.getNextNumber();

		int winRad = winSize/2; //window radius
		
		// read data from current image in Fiji and gaussian blur it...
		ImagePlus imp = WindowManager.getCurrentImage();
		ImageProcessor ip = imp.getProcessor();
		// The copy is taken before the blur, so the image appended at the end shows unblurred
		// data.
		ImageProcessor ipOriginal = (ImageProcessor)ip.clone(); // create a copy to revert to 
		ip.blurGaussian(20);

		int ww = imp.getWidth();
		int hh = imp.getHeight();

		// We will create a profile average every row
		// for every row run though and find channel profile

		double[] prof = new double[hh];
		// The cast needs the current image to be 32-bit float.
		FloatProcessor fpTemp = (FloatProcessor) ip.clone();

		for(int i=0; i<hh; i++){
			double winAv=0;
			// Takes winSize+1 pixels centred on the middle column; with winSize 200 and a width of
			// 1000, winRad is 100 and columns 400 to 600 are averaged.
			for(int j=0; j<winSize+1; j++){
				winAv = winAv+(fpTemp.getPixelValue(ww/2-winRad+j, i));
			}

			prof[i] = winAv/(winSize+1);
			prof[i] = prof[i]/Math.pow(10, 8);
		}

		double[] index = new double[hh];

		for(int i=0; i<index.length; i++){
			index[i] = i+1;
		}

		if(display == 1){
			for(int i=0; i<index.length; i++){
				// Pixel index over pixels per micrometer gives micrometers, and dividing by 1000
				// gives millimeters; with 0.52, row 520 maps to 1 mm.
				index[i] = (i/meter2pixel)/1000; // in mm
			}

			PlotWindow.noGridLines = false;
			Plot plotReg = new Plot("Pixel Intensity vs Location", "Location (mm)", "Pixel Intensity (E+8)", index, prof);
			plotReg.setLimits(GeneralStatistics.findMinimum(index), GeneralStatistics.findMaximum(index), 
					GeneralStatistics.findMinimum(prof), GeneralStatistics.findMaximum(prof));
			plotReg.setLineWidth(2);
			plotReg.addPoints(index, prof, 2);
			plotReg.setColor(Color.blue);
			plotReg.show(); 
		}

		if(display == 0){
			PlotWindow.noGridLines = false;
			Plot plotReg = new Plot("Pixel Intensity vs Location", "Location", "Pixel Intensity (E+8)", index, prof);
			plotReg.setLimits(GeneralStatistics.findMinimum(index), GeneralStatistics.findMaximum(index), 
					GeneralStatistics.findMinimum(prof), GeneralStatistics.findMaximum(prof));
			plotReg.setLineWidth(2);
			plotReg.addPoints(index, prof, 2);
			plotReg.setColor(Color.blue);
			plotReg.show(); 			
		}

		// build the rotated original image with the average profile appended below it
		FloatProcessor fpFlip = (FloatProcessor) ipOriginal.rotateLeft().clone();
		// Rotating left makes the width hh and the height ww; the extra 600 rows hold a 200-row
		// blank gap and a 400-row band showing the profile.
		FloatProcessor fpAv = new FloatProcessor(fpFlip.getWidth(), fpFlip.getHeight()+600);

		for(int i=0; i<hh; i++){
			for(int j=0; j<ww; j++){

				fpAv.putPixelValue(i, j, fpFlip.getPixelValue(i, j)/Math.pow(10, 8));
			}

			for(int j= ww+200; j<ww+600; j++){
				// Column i of the band repeats prof[i], so the profile lines up with the rotated
				// image rows above it.
				fpAv.putPixelValue(i, j, prof[i]);
			}
		}
		ImagePlus impAv = new ImagePlus("Smoothed Horizontal Panoramic Image with Average Intensity", fpAv);
		impAv.show();
	}
}
