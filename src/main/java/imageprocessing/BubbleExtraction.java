/*
 * Asks which cycles to skip, gathers frames of one section across cycles, subtracts a blurred
 * background image from every frame, then registers, crops and reduces the stack to a per-pixel
 * temporal second maximum. The steps after the subtraction act on the current image window, so
 * they rely on impRes having just been shown.
 */
package imageprocessing;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.process.ImageProcessor;

import pelmeria.CallRegion;
import pelmeria.GeneralStatistics;
import pelmeria.StackTools;

public class BubbleExtraction {
	
	public BubbleExtraction(FileInfo fi, FileInfo fiBack) {
		
		int badCycle = 0;
		// Five slots match the five numeric fields, which are read back in the order they were
		// added; 0 is the default.
		int[] skipCycle = new int[5];
		
		GenericDialog gd = new GenericDialog("Display Selection");
		gd.addCheckbox("I want to skip frames in the following cycles: ", false);
		gd.addNumericField("cycle: ", badCycle , 0);
		gd.addNumericField("cycle: ", badCycle , 0);
		gd.addNumericField("cycle: ", badCycle , 0);
		gd.addNumericField("cycle: ", badCycle , 0);
		gd.addNumericField("cycle: ", badCycle , 0);
		
		// Display the dialog 
        gd.showDialog();        
		// Cancelling returns before any image is opened.
		if (gd.wasCanceled()) return;
		
		skipCycle[0] = (int) gd.getNextNumber();
		skipCycle[1] = (int) gd.getNextNumber();
        skipCycle[2] = (int) gd.getNextNumber();
        skipCycle[3] = (int) gd.getNextNumber();
		skipCycle[4] = (int) gd.getNextNumber();
		
		
		ImagePlus impAll = CallRegion.SectionOverTime(fi , skipCycle);
		ImageStack stackAll = impAll.getStack();  
	    
		//Subtract the Background-------
		ImagePlus impBackground = new FileOpener(fiBack).open(false);
		ImageProcessor ipBackground = impBackground.getProcessor();
		// The large sigma of 45 heavily smooths the background before it is subtracted.
		ipBackground.blurGaussian(45.0);
		ImageStack stackSub = StackTools.SubtractFrame(stackAll, ipBackground);
		ImagePlus impRes = new ImagePlus("Same Location Over Time", stackSub);
		impRes.show();
		//--------------------------
		
		IJ.run("StackReg ","transformation=[Rigid Body]");
		// Keeps x 90 to 1189 and y 190 to 739.
		IJ.makeRectangle(90,190,1100,550);  // Crop region
		IJ.run("Crop");
		
		// Re-read the current window so the reduction works on the registered, cropped stack.
		impRes = WindowManager.getCurrentImage();
		ImageStack stack = impRes.getImageStack();
		ImageStack stackOut = GeneralStatistics.getTemporalSecondMaximum(stack);
		//Show Same location Over Time - temporal second maximum
		ImagePlus impOut = new ImagePlus ("Section Location Over Time without the Bubbles", stackOut);
		impOut.show();
	
	
	}

}
