package imageprocessing;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.plugin.FolderOpener;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.io.File;

import pelmeria.StackTools;
import pelmeria.Tools;

public class AllImagesOfASection {
	/**
	 * Builds and shows one stack for a single image position across every cycle, starting from the
	 * file the user opened, laid out as <data>/led<N>/cycle<K>/<root><number>.bmp. "Raw Data"
	 * selects mode 0, "Background Subtraction" mode 1, and any other text mode 2, the red/green
	 * overlay.
	 */
	public AllImagesOfASection(FileInfo fi, String sel){ //Information of the first Image
				
		// Choose dispaly mode: |  raw data |  background subtracted imges |  red/green at one location for all cycles
		int display;
		// parse selection
		if 		(sel.equals("Raw Data"))    			display = 0;
		else if (sel.equals("Background Subtraction"))  display = 1; 
		else 											display = 2;
				
		// PARAMETERS
		int     lightIndex = 8; // position of the light frequency indicator in the file name
		int     badCycle   = 0;
		// Up to five cycle numbers, counted from 1, to leave out. The default 0 matches no cycle
		// because the loops compare i against value - 1.
		int 	skipCycle[] = new int[5];

		// DIALOG WINDOW - asks to skip frames of bad cycles --------------------------------------------------------------
		GenericDialog gd = new GenericDialog("Display Selection");
		// The checkbox does not gate the cycle fields: listed cycles are skipped in every case.
		// When it is checked, a cycle whose image is absent is left out; unchecked, the same
		// position from the previous cycle is put in its place.
		gd.addCheckbox("I want to skip frames in the following cycles: ", false); 
		gd.addNumericField("cycle: ", badCycle, 0);
		gd.addNumericField("cycle: ", badCycle, 0);
		gd.addNumericField("cycle: ", badCycle, 0);
		gd.addNumericField("cycle: ", badCycle, 0);
		gd.addNumericField("cycle: ", badCycle, 0);
		gd.showDialog();
		if (gd.wasCanceled()) return;
		Boolean missing 			= gd.getNextBoolean();
		// Values must be read in the same order the fields were added. The cast truncates, so 2.7
		// becomes cycle 2.
		skipCycle[0]		= (int) gd.getNextNumber();
		skipCycle[1]		= (int) gd.getNextNumber();
		skipCycle[2]		= (int) gd.getNextNumber();
		skipCycle[3]		= (int) gd.getNextNumber();
		skipCycle[4]		= (int) gd.getNextNumber();
		
		//IdentifyLOCATION 
		char[] fileNameArray  				= fi.fileName.toCharArray();
		// The LED digit follows the 8-character "ImageLED" prefix, so "ImageLED2_..." gives 2. A
		// non-digit there throws NumberFormatException.
		String c							= new StringBuilder().append(fileNameArray[lightIndex]).toString();
		int    led 							= Integer.parseInt(c);
		
		char[] index 						= {'x'};
		// Walks back from the last digit to the nearest '_', collecting digits in reverse after a
		// leading 'x' placeholder; for "..._223.bmp" index ends as "x322". A name with no '_'
		// drives pos below zero and throws.
		int    pos 							= fileNameArray.length - 5; // last character before ".bmp" at end of name
		while(fileNameArray[pos] != '_'){
			String fragment = "" + fileNameArray[pos];
			index = (new String(index) + fragment).toCharArray();
			pos--;
		}
		// Make index correct way around
		char[] indexNew      = new char[index.length-1];
		int    il            = index.length;
		int    ind           = 0;
		
		for(int i = 0; i < il-1; i++){indexNew[i] = index[il-1-i];}	// Reverse the order of index so it is correct
		
		// Only the last two digits give the position within a cycle, so 223 gives 23, and a single
		// digit such as "7" gives 7. File numbers follow 100*cycle + position, with cycles counted
		// from 0.
		if(indexNew.length < 2) {ind = Integer.parseInt(new String(indexNew));}
		else{ind = Integer.parseInt(new StringBuilder().append(indexNew[indexNew.length - 2]).append(indexNew[indexNew.length-1]).toString());}
		if(ind == 0) ind = 100; // a number ending in 00 is the last position of its cycle
		// FORM FILE PATH
		char[] indexAll = new char[index.length-1];
		for(int i = 0; i<index.length-1; i++){
			indexAll[i]= index[ index.length-1-i];
		}
		int indAll = Integer.parseInt(new String(indexAll));
		int cycle = indAll/100; // includes cycle one as call 0
		cycle++;
		// Keeps everything up to and including the '_'. For "abc_223.bmp" (11 chars) the length is
		// 11 - 3 - 4 = 4, giving the root "abc_".
		char[] fileRootArray = new char[fileNameArray.length - indexNew.length - 4]; // - 4" is for ".bmp" at end
		for(int i=0; i<fileRootArray.length; i++){
			fileRootArray[i]   = fileNameArray[i] ;
		}
		String fileRoot = new String(fileRootArray);
		
		// DISPLAY STACK OF IMAGES
		ImageStack stack   = null;    // all red or raw data stack
		ImagePlus  imp     = null;    
		double min		   = Double.MAX_VALUE;
		double max  	   = - Double.MAX_VALUE;
		imp                = new FileOpener(fi).open(false);
		stack              = imp.createEmptyStack();
		String imageName   = new String();
		File directory 	   = new File(fi.directory);
		File dirTemp       = directory.getParentFile();
		String dirData     = dirTemp.getParent();
		
		// This is the led folder holding the opened file's cycle folder. Every subdirectory in it
		// counts as a cycle, so an extra folder adds a cycle. listFiles returns null when the path
		// is not a readable directory, and the loop below then throws.
		File  dirCycle     = new File(dirData + File.separator + dirTemp.getName() + File.separator); // path up one level		
		File[] fList       = dirCycle.listFiles(); 
		int   cycleNumber = 0;
				
		for (int i = 0; i < fList.length; i++) {
			if(fList[i].isDirectory()){
				cycleNumber++;
			}
		}
		
		// display = 0 gives raw data, display = 1 gives background subtracted data
		// display = 2 gives red/green images of all cycles at that position
/* ------------- Display raw data ------------------------------------------------------------*/
		if(display == 0){
			for(int i=0; i<cycleNumber; i++){
				// i is the cycle counted from 0: the folder is cycle(i+1) and the file number is
				// ind + 100*i, so position 23 in cycle3 is 223.
				if(i != skipCycle[0]-1 && i != skipCycle[1]-1 && i != skipCycle[2]-1 && i != skipCycle[3]-1 && i != skipCycle[4]-1){
					fi.fileName = fileRoot + Integer.toString(ind + 100*i) + ".bmp";
					fi.directory = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i+1) + File.separator;
					
					FolderOpener fo      = new FolderOpener();
					String[]     list    = new File(fi.directory).list();
					list = fo.trimFileList(list);
					list = fo.sortFileList(list);
					
					// The sorted listing must hold the expected name at position ind, counted from
					// 1. If it does not, the frame counts as missing even when the file sits
					// elsewhere in the folder. An ind of 0 indexes -1 and throws.
					if(list.length > ind-1){
						if(list[ind-1].compareTo(fi.fileName)==0) {
							imp = new FileOpener(fi).open(false);
							imageName     = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i+1) + File.separator + fileRoot + Integer.toString(ind + 100*i) + ".bmp";
							ImageProcessor ip  = imp.getProcessor();
							if(ip.getMin() < min) min = ip.getMin();
							if(ip.getMax() > max)max = ip.getMax();
							stack.addSlice(imageName, ip);
						}
						else{
							if(missing == false){
								// Uses the previous cycle's file but labels the slice with the
								// current cycle's path, so slice names stay in cycle order. Where
								// that file is absent too (the first cycle has none), the cycle is
								// left out.
								fi.fileName = fileRoot + Integer.toString(ind + 100*(i-1)) + ".bmp";  // REPEAT PREVIOUS CYCLE IMAGE 
								fi.directory = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i) + File.separator;
								// OPEN IMAGE?
								imp                = new FileOpener(fi).open(false);
								if(imp == null) continue; // no earlier frame to repeat
								imageName          = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i+1) + File.separator + fileRoot + Integer.toString(ind + 100*i) + ".bmp";
								ImageProcessor ip  = imp.getProcessor();
								if(ip.getMin() < min) min = ip.getMin();
								if(ip.getMax() > max) max = ip.getMax();
								stack.addSlice(imageName, ip);
							}
						}
					}
					else{
						if(missing == false){
							fi.fileName = fileRoot + Integer.toString(ind + 100*(i-1)) + ".bmp";   // REPEAT PREVIOUS CYCLE IMAGE
							fi.directory = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i) + File.separator;
						    // OPEN IMAGE?
							imp                = new FileOpener(fi).open(false);
							if(imp == null) continue; // no earlier frame to repeat
							imageName          = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i+1) + File.separator + fileRoot + Integer.toString(ind + 100*i) + ".bmp";
							ImageProcessor ip  = imp.getProcessor();
							if(ip.getMin() < min) min = ip.getMin();
							if(ip.getMax() > max) max = ip.getMax();
							stack.addSlice(imageName, ip);
						}
					}
				}	
			}
			// min and max are gathered over all added slices so one display range covers the whole
			// stack.
			imp = new ImagePlus("Imported Stack",stack);
			// Make image min and max uniform
			imp.getProcessor().setMinAndMax(min, max);
			imp.show();
			
		} 
/* --------------------Show Different images using subtraction-----------------------------*/
		if(display == 1){
			for(int i=0; i<cycleNumber; i++){
				if(i != skipCycle[0]-1 && i != skipCycle[1]-1 && i != skipCycle[2]-1 && i != skipCycle[3]-1 && i != skipCycle[4]-1){
					fi.fileName = fileRoot + Integer.toString(ind + 100*i) + ".bmp";
					fi.directory = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i+1) + File.separator;
					
					FolderOpener fo      = new FolderOpener();
					String[]     list    = new File(fi.directory).list();
					list = fo.trimFileList(list);
					list = fo.sortFileList(list);
					
					if(list.length > ind-1){
						if(list[ind-1].compareTo(fi.fileName)==0) {
							imp = new FileOpener(fi).open(false);
							imageName     = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i+1) + File.separator + fileRoot + Integer.toString(ind + 100*i) + ".bmp";
							ImageProcessor ip  = imp.getProcessor();
							if(ip.getMin() < min) min = ip.getMin();
							if(ip.getMax() > max)max = ip.getMax();
							stack.addSlice(imageName, ip);
						}
						else{
							if(missing == false){
								fi.fileName = fileRoot + Integer.toString(ind + 100*(i-1)) + ".bmp";  // REPEAT PREVIOUS CYCLE IMAGE 
								fi.directory = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i) + File.separator;
								// OPEN IMAGE?
								imp                = new FileOpener(fi).open(false);
								if(imp == null) continue; // no earlier frame to repeat
								imageName          = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i+1) + File.separator + fileRoot + Integer.toString(ind + 100*i) + ".bmp";
								ImageProcessor ip  = imp.getProcessor();
								if(ip.getMin() < min) min = ip.getMin();
								if(ip.getMax() > max) max = ip.getMax();
								stack.addSlice(imageName, ip);
							}
						}
					}
					else{
						if(missing == false){
							fi.fileName = fileRoot + Integer.toString(ind + 100*(i-1)) + ".bmp";   // REPEAT PREVIOUS CYCLE IMAGE
							fi.directory = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i) + File.separator;
						    // OPEN IMAGE?
							imp                = new FileOpener(fi).open(false);
							if(imp == null) continue; // no earlier frame to repeat
							imageName          = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i+1) + File.separator + fileRoot + Integer.toString(ind + 100*i) + ".bmp";
							ImageProcessor ip  = imp.getProcessor();
							if(ip.getMin() < min) min = ip.getMin();
							if(ip.getMax() > max) max = ip.getMax();
							stack.addSlice(imageName, ip);
						}
					}
				}	
			}
			imp = new ImagePlus("Imported Stack",stack);
			// Make image min and max uniform
			imp.getProcessor().setMinAndMax(min, max);
									
			// -- SUBTRACT MEAN FRAME FROM STACK--
			FloatProcessor fpTemp    = StackTools.getZProjection(stack);
			// Blurring the projection with sigma 1 and then 80 leaves only large-scale shading.
			// Subtracting it evens out the background while keeping fine detail.
			fpTemp.blurGaussian(1);
			fpTemp.blurGaussian(80);
			ImageStack stack_sub = StackTools.SubtractFrame(stack, fpTemp);
			ImagePlus imp_sub  = new ImagePlus("result",stack_sub);
			imp_sub.show();
			//-----// ENHANCE THE CONTRAST -----------------------------------------------------------
			IJ.run("Enhance Contrast", "saturated=0.35");
		}
/* ------- COLORED IMAGE OF RED/GREEN  LEDS -> A STACK (along the same location in all cycles)---------------------------------*/
		ImageProcessor ipBlank = imp.getProcessor();
		if(display == 2){  
			ImageStack stackColor  = null;
			ImagePlus impRed   = new ImagePlus("Red", imp.getProcessor().createProcessor(ipBlank.getWidth(),ipBlank.getHeight()));
			ImageConverter con = new ImageConverter(impRed);
			// Converting to 8-bit before createProcessor makes ipRed a byte processor, which the
			// byte[] casts and setRGB rely on.
			con.convertToGray8();
			ImageProcessor ipRed  = impRed.getProcessor().createProcessor(ipBlank.getWidth(),ipBlank.getHeight());			
			
			
			ImagePlus impGreen  = new ImagePlus("Green", imp.getProcessor().createProcessor(ipBlank.getWidth(),ipBlank.getHeight()));
			ImageConverter con2 = new ImageConverter(impGreen);
			con2.convertToGray8();
			ImageProcessor ipGreen = impGreen.getProcessor().createProcessor(ipBlank.getWidth(),ipBlank.getHeight());			
			byte[] g = (byte[])ipGreen.getPixels();
			byte[] r = (byte[])ipRed.getPixels();
			// setRGB needs arrays of exactly width*height, and r and g take their size from the
			// first image, so only 1280x1024 input fits. Blue stays zero, leaving only red and
			// green in each slice.
			byte[] b = new byte[1280*1024]; // size is hard coded and should be changed on future or general applications
			ColorProcessor cpBlank = new ColorProcessor(1280,1024);
			cpBlank.setRGB(r,g,b);
			ImagePlus impColorStack    = new ImagePlus("title",cpBlank);
			// cpBlank only supplies an empty RGB stack of the right size; its own pixels never
			// enter the stack.
			stackColor = impColorStack.createEmptyStack();
			
			ImageProcessor ipColor;
			for(int i=0; i<cycleNumber; i++){
				if(i != skipCycle[0]-1 && i != skipCycle[1]-1 && i != skipCycle[2]-1 && i != skipCycle[3]-1 && i != skipCycle[4]-1){
					
					fi.fileName = fileRoot + Integer.toString(ind + 100*i) + ".bmp";
					// Red always comes from led1 and green from led2, whichever LED the opened
					// file came from. Only the led1 listing is checked; the led2 file is opened on
					// the assumption it exists.
					fi.directory = dirData + File.separator + "led1" + File.separator  + "cycle" + Integer.toString(i+1) + File.separator;	
					FolderOpener fo      = new FolderOpener();
					String[]     list    = new File(fi.directory).list();
					list = fo.trimFileList(list);
					list = fo.sortFileList(list);
	
					if(list.length > ind-1){
						if(list[ind-1].compareTo(fi.fileName)==0) {
							
							ImagePlus    imp1 = new FileOpener(fi).open(false);
							ImageProcessor ip1  = imp1.getProcessor();
							ipRed = Tools.doQuantization(ip1, ipRed);
							
							// The led2 name uses this fixed prefix rather than fileRoot, so led2
							// files must carry it.
							fi.fileName = "ImageLED2_DOE8-Running-in_40ms_" + Integer.toString(ind + 100*i) + ".bmp";  
							fi.directory = dirData + File.separator + "led2" + File.separator  + "cycle" + Integer.toString(i+1) + File.separator;
							ImagePlus    imp2 = new FileOpener(fi).open(false);
							ImageProcessor ip2  = imp2.getProcessor();
							ipGreen = Tools.doQuantization(ip2, ipGreen);
							// Green is inverted after quantization, matching the "reversed" green
							// named in the final title.
							ipGreen.invert();
							
							g = (byte[])ipGreen.getPixels();
							r = (byte[])ipRed.getPixels();
							b = new byte[1280*1024]; // size is hard coded and should be changed on future or general applications
							ColorProcessor cp = new ColorProcessor(1280,1024);
							cp.setRGB(r,g,b);
							ImagePlus impColor    = new ImagePlus("title",cp);
							ipColor = impColor.getProcessor();
							if(ipColor.getMin() < min) min = ipColor.getMin();
							if(ipColor.getMax() > max) max = ipColor.getMax();
							stackColor.addSlice("Colored",ipColor);
						}
						else{
							if(missing == false){
								fi.fileName = fileRoot + Integer.toString(ind + 100*(i-1)) + ".bmp";   // REPEAT PREVIOUS CYCLE IMAGE
								fi.directory = dirData + File.separator + "led1" + File.separator  + "cycle" + Integer.toString(i) + File.separator;	
							    imp = new FileOpener(fi).open(false);
							    if(imp == null) continue; // no earlier frame to repeat
							    ImageProcessor ip = imp.getProcessor();
							    
							    impRed.setProcessor(Tools.doQuantization(ip, ipRed));
							    ipRed = impRed.getProcessor();
							    impRed.show();
								
								fi.fileName = "ImageLED2_DOE8-Running-in_40ms_" + Integer.toString(ind + 100*(i-1)) + ".bmp";  // REPEAT PREVIOUS CYCLE IMAGE
								fi.directory = dirData + File.separator + "led2" + File.separator  + "cycle" + Integer.toString(i) + File.separator;	
								ImagePlus    imp2 = new FileOpener(fi).open(false);
							    ip = imp2.getProcessor();
								
							    impGreen.setProcessor(Tools.doQuantization(ip, ipGreen));
							    ipGreen    = impGreen.getProcessor();
							    ipGreen.invert();
							    
							    g = (byte[])ipGreen.getPixels();
								r = (byte[])ipRed.getPixels();
								b = new byte[1280*1024]; // size is hard coded and should be changed on future or general applications
								ColorProcessor cp = new ColorProcessor(1280,1024);
								cp.setRGB(r,g,b);
								ImagePlus impColor    = new ImagePlus("title",cp);
								ipColor = impColor.getProcessor();
								
								if(ipColor.getMin() < min) min = ipColor.getMin();
								if(ipColor.getMax() > max) max = ipColor.getMax();
								stackColor.addSlice(imageName, ipColor);
							}
						}
					}
					else{
							if(missing == false){
							fi.fileName = fileRoot + Integer.toString(ind + 100*(i-1)) + ".bmp";  // Repeat previous cycle image
							fi.directory = dirData + File.separator + "led1" + File.separator  + "cycle" + Integer.toString(i) + File.separator;	
						    imp = new FileOpener(fi).open(false);
						    if(imp == null) continue; // no earlier frame to repeat
						    ImageProcessor ip = imp.getProcessor();
						    
						    impRed.setProcessor(Tools.doQuantization(ip, ipRed));
						    ipRed = impRed.getProcessor();
						    impRed.show();
							
							fi.fileName = "ImageLED2_DOE8-Running-in_40ms_" + Integer.toString(ind + 100*(i-1)) + ".bmp";  // repeat previous cycle iamge
							fi.directory = dirData + File.separator + "led2" + File.separator  + "cycle" + Integer.toString(i) + File.separator;	
							ImagePlus    imp2 = new FileOpener(fi).open(false);
							ip = imp2.getProcessor();
							
						    impGreen.setProcessor(Tools.doQuantization(ip, ipGreen));
						    ipGreen    = impGreen.getProcessor();
						    ipGreen.invert();
						    
						    g = (byte[])ipGreen.getPixels();
							r = (byte[])ipRed.getPixels();
							b = new byte[1280*1024]; // size is hard coded and should be changed on future or general applications
							ColorProcessor cp = new ColorProcessor(1280,1024);
							cp.setRGB(r,g,b);
							ImagePlus impColor    = new ImagePlus("title",cp);
							ipColor = impColor.getProcessor();
							
							if(ipColor.getMin() < min) min = ipColor.getMin();
							if(ipColor.getMax() > max) max = ipColor.getMax();
							stackColor.addSlice(imageName, ipColor);
						}
					}
				}
			}
			impColorStack.setStack(stackColor);
			impColorStack.setTitle("Same Location - Different Cycles: Red for 45 degrees and Green for reversed 90 degrees");
			impColorStack.show();
		}
	}
}
