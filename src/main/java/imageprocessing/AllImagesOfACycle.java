package imageprocessing;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.plugin.FolderOpener;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;

import pelmeria.StackTools;

public class AllImagesOfACycle {
	/**
	 * Builds and shows one stack of every frame in the folder of the file the user opened, that
	 * is every position of its cycle and LED, in sorted name order. "Background Subtraction"
	 * shows the frames less their blurred mean frame; any other text shows the raw data.
	 */
	public AllImagesOfACycle(FileInfo fi, String sel){
		
		FolderOpener fo      = new FolderOpener();
		String[]     list    = new File(fi.directory).list();
		list = fo.trimFileList(list);
		list = fo.sortFileList(list);
		
		ImageStack stack   = null;
		ImagePlus  imp     = null;
		double min		   = Double.MAX_VALUE;
		double max  	   = - Double.MAX_VALUE;
		for(int i=0; i<list.length; i++){
			// Every frame is read with the raw format of the chosen file.
			fi.fileName = list[i];
			imp = new FileOpener(fi).open(false);
			if(stack == null) stack = imp.createEmptyStack();
			ImageProcessor ip  = imp.getProcessor();
			if(ip.getMin() < min) min = ip.getMin();
			if(ip.getMax() > max) max = ip.getMax();
			stack.addSlice(list[i], ip);
		}
		if(sel.equals("Background Subtraction")){
			// -- SUBTRACT MEAN FRAME FROM STACK--
			FloatProcessor fpTemp    = StackTools.getZProjection(stack);
			fpTemp.blurGaussian(1);
			fpTemp.blurGaussian(80);
			ImagePlus imp_sub  = new ImagePlus("result",StackTools.SubtractFrame(stack, fpTemp));
			imp_sub.show();
			//-----// ENHANCE THE CONTRAST -----------------------------------------------------------
			IJ.run("Enhance Contrast", "saturated=0.35");
		}else{
			imp = new ImagePlus("Imported Stack",stack);
			// Make image min and max uniform
			imp.getProcessor().setMinAndMax(min, max);
			imp.show();
		}
	}
}
