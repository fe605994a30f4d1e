package imageprocessing;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.measure.Calibration;
import ij.plugin.FolderOpener;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Color;
import java.awt.Font;
import java.io.File;

import pelmeria.Tools;

/**
 * Opens the image described by fi, finds the matching image of the same cycle in the led1 and led2
 * folders, and displays both in the mode chosen by sel.
 */
public class BothImagesOfASection {
	
	private Integer cycle;
	private Integer ind;   //Index
	
	/**
	 * "Side by Side" gives a montage and "Stack" a two-slice stack; any other value gives a
	 * red/green overlay.
	 */
	public BothImagesOfASection(FileInfo fi,String sel) {
		
		int display;
		
		if  (sel.equals("Side by Side")){
			display = 0;
		}
			else {
		if (sel.equals("Stack")){
			display = 1;
				}
			else {
				display = 2;
			}
		}
		
		// Read the number between the last '_' and the extension of the file name (collected in reverse order)
		char[] fileNameArray = fi.fileName.toCharArray();
		char[] index = {'x'};
		// Starts five characters from the end to skip a four-character extension such as ".tif".
		// The name must contain '_' before it, or the walk runs past the start of the array.
		for (int pos = fileNameArray.length-5; fileNameArray[pos]!='_'; pos--) {
			String fragment = "" + fileNameArray[pos];
			index = (new String(index) + fragment).toCharArray();
		}
		
		// Reverse the collected digits, dropping the leading placeholder
		char[] indexNew = new char[index.length-1];
		int il = index.length;
		for (int i = 0; i < il-1; i++) {
			indexNew[i] = index[il-1-i];
		}
		
		// The index within a cycle is given by the last two digits
		if (indexNew.length < 2) {
			ind = Integer.parseInt(new String(indexNew));
		}
		else {
			// Example: "img_0123.tif" collects "x3210", which reverses to "0123". That gives ind =
			// 23, and below indAll = 123 and cycle = 2.
			ind = Integer.parseInt("" + indexNew[indexNew.length-2] + indexNew[indexNew.length-1]);
		}
		
		char[] indexAll = new char[index.length-1];
		for (int i = 0; i < index.length-1; i++) {
			indexAll[i] = index[index.length-1-i];
		}
		int indAll = Integer.parseInt(new String(indexAll));
		// Each cycle spans 100 numbers, and cycle folders are numbered from 1: 100 is the last
		// position of cycle 1 and 101 the first of cycle 2.
		cycle = (indAll-1)/100;
		cycle = cycle + 1;
		if (ind == 0) ind = 100;
		
		ImageStack stack = null;
		ImagePlus imp = null;
		ImagePlus imp1 = null;
		ImagePlus imp2 = null;
		ImagePlus impStack = null;
		ImageProcessor ip2 = null;


		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		
		// Open the first image
	 	imp = new FileOpener(fi).open(false);
		// The empty stack takes the first image's size, so the LED slices added to it must have
		// the same size.
		stack = imp.createEmptyStack();
		
   
		// Navigating to LED_1 and Cycle Folder
			File directory = new File(fi.directory); 
			File dirTemp = directory.getParentFile();
			String dirTempName = dirTemp.getParent();
        	// Goes two folders up from the input image. fi is the caller's object and is changed
        	// in place. Only directory and fileName change, so the LED images are read with the
        	// first image's width, height and type.
        	fi.directory = dirTempName + File.separator +"led1" + File.separator + "cycle" + cycle + File.separator ;
        	File directoryLed1 = new File(fi.directory);
        	
			FolderOpener fo = new FolderOpener();
	        String[] fileNamesLed1 = directoryLed1.list();	        
	        fileNamesLed1 = fo.trimFileList(fileNamesLed1);
	        fileNamesLed1 = fo.sortFileList(fileNamesLed1);	
			
	    // Call the Image of LED_1  
	      fi.fileName = fileNamesLed1[ind-1];
	      imp1 = new FileOpener(fi).open(false);
	      imp1.setTitle("LED 1 >> Light of 45 degrees");
		  ImageProcessor ip1 = imp1.getProcessor();
		  
		  // min and max are gathered only for the display range of the stack.
		  if (display!=2) { // in other cases than two red and green channels on one picture	      
		        if (ip1.getMin()<min) min = ip1.getMin();
		    	if (ip1.getMax()>max) max = ip1.getMax();			
			    stack.addSlice("Led 1", ip1);	
		   }  

		// Navigating to LED_2 and Cycle Folder
		  	fi.directory = dirTempName + File.separator +"led2" + File.separator + "cycle" + cycle + File.separator;
		  	File directoryLed2 = new File(fi.directory);
		  	
		  	FolderOpener fo2 = new FolderOpener();
	        String[] fileNamesLed2 = directoryLed2.list();	        
	        fileNamesLed2 = fo2.trimFileList(fileNamesLed2);
	        fileNamesLed2 = fo2.sortFileList(fileNamesLed2);	
	        
		// Call the Image LED_2  
	      fi.fileName = fileNamesLed2[ind-1];
	      imp2 = new FileOpener(fi).open(false);
	      imp2.setTitle("LED 1 >> Light of 45 degrees");
		  ip2 = imp2.getProcessor();
		    
	     if (display==0) {             //For side by side view of two images
	    	 
		     ImagePlus impMon = makeMontage(ip1, ip2); 
	    	 impMon.show();	 
	    }
		     
	      if (display==1){            // For stack view of two images
			    if (ip2.getMin()<min) min = ip2.getMin();
		    	if (ip2.getMax()>max) max = ip2.getMax();	
		    	stack.addSlice("Led 2", ip2);		   
		    	impStack = new ImagePlus("Imported Stack", stack);
			    // One display range covering both slices shows them on the same scale.
			    impStack.getProcessor().setMinAndMax(min, max);
			    impStack.getCalibration();
			    impStack.show();
		  }

	     if (display==2){                  // For red and green channels on one picture
		    	// Creating the Red Layer
				ImagePlus impRedTemp = new ImagePlus("red", imp1.getProcessor().createProcessor(ip1.getWidth(), ip1.getHeight()));
				ImageConverter con = new ImageConverter(impRedTemp);
				con.convertToGray8();
				ImageProcessor ipRed = impRedTemp.getProcessor().createProcessor(ip1.getWidth(), ip1.getHeight());		
				ipRed=Tools.doQuantization(ip1, ipRed);
				
				// Creating the Green Layer			
				ImagePlus impGreenTemp = new ImagePlus("Green", imp1.getProcessor().createProcessor(ip1.getWidth(), ip1.getHeight()));
				ImageConverter con2 = new ImageConverter(impGreenTemp);
				con2.convertToGray8();
				ImageProcessor ipGreen = impGreenTemp.getProcessor().createProcessor(ip1.getWidth(), ip1.getHeight());	
				ipGreen=Tools.doQuantization(ip2, ipGreen);
				ipGreen.invert();
				
				// Creating the Blue Layer
				
				byte[] greenPixels = (byte[])ipGreen.getPixels();
				byte[] redPixels = (byte[])ipRed.getPixels();
				// setRGB needs arrays of width times height, so overlay mode expects 1280x1024
				// inputs. The blue channel stays zero.
				byte[] bluePixels = new byte[1280*1024];
		 	    ColorProcessor cp = new ColorProcessor(1280, 1024);
				cp.setRGB(redPixels,greenPixels,bluePixels); 
				ImagePlus impColor = new ImagePlus("Red >> 45 degrees , Green >> 90 degrees", cp);
				impColor.show();
		    		    	
		    }    
	}// Construction of the class ends here -------------------------------------------------	
	
// Side by side montage of two images ---------------------------------------------
	
	public ImagePlus makeMontage(ImageProcessor ip1, ImageProcessor ip2) {
		double scale = 0.5;   // Shrinking Factor
		int width, height;
		
		ImageProcessor montage;
		String label;
		
		ImagePlus imp = new ImagePlus("image", ip1);
		width = ip1.getWidth();
		height = ip1.getHeight();
		montage = ip1.createProcessor(2*width, height);
		
		ImagePlus imp2 = new ImagePlus("Montage", montage);
		montage = imp2.getProcessor();
		
		Color fgColor=Color.white, bgColor=Color.black;
		boolean whiteBackground = false;
		if (ip1 instanceof ByteProcessor || ip1 instanceof ColorProcessor) {
			//check if there is a white background
			ip1.setRoi(0, height-12, width, 12); // make sure we look at the visible part
			ImageStatistics stats = ImageStatistics.getStatistics(ip1, ImageStatistics.MODE, null);
			ip1.resetRoi();
			// If the mode of the bottom 12 rows is 200 or more, the background counts as white. An
			// inverted LUT flips this, and the result picks the label colours.
			whiteBackground = stats.mode>=200;
			if (imp.isInvertedLut())
				whiteBackground = !whiteBackground;
			}
		if (whiteBackground) {
				fgColor = Color.black;
			bgColor = Color.white;
			}
		
		montage.setColor(bgColor);
		montage.fill();
		montage.setColor(fgColor);
		montage.setFont(new Font("SansSerif", Font.PLAIN, 18));
		montage.setAntialiasedText(true);
		
		int x = 0, y = 0;
		ImageProcessor aSlice = ip1;
		montage.insert(aSlice, x, y);
		label = "LED of 45 degrees";
		// The label baseline sits at the bottom edge of each tile.
		drawLabel(montage, 1, label, x, y, width, height, 0);
		x += width;
		
		aSlice = ip2;
		montage.insert(aSlice, x, y);
		label = "LED of 90 degrees";
		drawLabel(montage, 2, label, x, y, width, height, 0);
		IJ.showProgress(1.0);
		Calibration cal = imp2.getCalibration();
		if (cal.scaled()) {
			cal.pixelWidth /= scale;
			cal.pixelHeight /= scale;
		}
		
		// Records the montage grid as 2 columns by 1 row.
		imp2.setProperty("Info", "xMontage=2"+"\n"+"yMontage=1"+"\n");		
		return imp2;
	}
	

	void drawLabel(ImageProcessor montage, int slice, String label, int x, int y, int width, int height, int borderWidth) {
		if (label!=null && !label.equals("")) {
			// Drops trailing characters until the label fits or one character remains. A null or
			// empty label falls back to the slice number.
			if (montage.getStringWidth(label)>=width) {
				do {
					label = label.substring(0, label.length()-1);
				} while (label.length()>1 && montage.getStringWidth(label)>=width);
			}
		}
		if (label==null || label.equals(""))
			label = ""+slice;
		int swidth = montage.getStringWidth(label);
		// Example: with a tile 1280 wide and a label 200 wide, x moves by 540 to centre the label.
		x += (width/2)-(swidth/2);
		y -= borderWidth/2;
		y += height;
		montage.drawString(label, x, y);
	}
	
}
