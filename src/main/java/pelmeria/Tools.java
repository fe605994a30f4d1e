/*
 * Image-processing helpers for single ImageJ processors: intensity clipping and linear or
 * exponential remapping, Sobel gradients with their magnitude, conversion to an array or
 * histogram, and a raw-file loader. The clipping thresholds are the mean minus 1.6 and plus 3
 * times the value returned by GeneralStatistics.computeVariance. Several methods write into the
 * processor of the ImagePlus they receive. findGradient and findGradNew take both gradients from
 * copies before they overwrite that processor.
 */
package pelmeria;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Plot;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.io.OpenDialog;
import ij.plugin.FolderOpener;
import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.File;

public class Tools {
	

	public static ImageProcessor doThreshold(ImageProcessor fp){


		double nLow = 1.6;
		double nHigh = 3;
		double imageHeight = fp.getHeight();
		double imageWidth = fp.getWidth();
	
		// The statistics are taken once, before any clipping, so later pixel changes do not move
		// the thresholds.
		double thLow = GeneralStatistics.computeMean(fp) - nLow*GeneralStatistics.computeVariance(fp);
		double thHigh = GeneralStatistics.computeMean(fp) + nHigh*GeneralStatistics.computeVariance(fp);
	
	
	
		for(int i=0; i<imageHeight; i++){
			for(int j=0; j<imageWidth; j++){
	
				if(fp.getPixelValue(j, i)<thLow){
					// Clipped pixels get the threshold truncated to an integer, not its exact
					// value.
					fp.putPixelValue(j, i, (int)thLow);}
				else if (fp.getPixelValue(j, i)>thHigh){
					fp.putPixelValue(j, i, (int)thHigh);}
			}
		}
	
		return fp;
	}
	
	public static ImageProcessor doQuantization(ImageProcessor fp1, ImageProcessor fp2){
		double nLow = 1.6;
		double nHigh = 3;
		double imageHeight = fp1.getHeight();
		double imageWidth = fp1.getWidth();

		double thLow = GeneralStatistics.computeMean(fp1) - nLow*GeneralStatistics.computeVariance(fp1);
		double thHigh = GeneralStatistics.computeMean(fp1) + nHigh*GeneralStatistics.computeVariance(fp1);

		double range = thHigh-thLow;
		double newVal = 0;

		for(int i=0; i<imageHeight; i++){
			for(int j=0; j<imageWidth; j++){

				// Maps thLow to 0 and thHigh to 255 with no clamping; with thLow 100 and thHigh
				// 300, a pixel at 200 gives 127.5, which is stored as 127.
				newVal = 255*(fp1.getPixelValue(j, i)-thLow)/range;
				fp2.putPixelValue(j, i, (int)newVal);

			}
		}

		return fp2;
	}

	public static ImageProcessor doNonLinearMapping(ImagePlus imp, ImageProcessor fp2){

		double low = -15;
		double high = 0;
		double alpha = 3;

		GenericDialog gd = new GenericDialog("Mapping Parameters");
		gd.addNumericField("Low Limit: ", low , 0);
		gd.addNumericField("High Limit", high, 0);
		gd.addNumericField("Alpha", alpha, 0);
		gd.showDialog();
		// On cancel, fp2 is returned unchanged.
		if (gd.wasCanceled()) return fp2;

		low = gd.getNextNumber();
		high = gd.getNextNumber();
		alpha = gd.getNextNumber();


		ImageProcessor fp1 = imp.getProcessor();
		int width = imp.getWidth();
		int height = imp.getHeight();
		// The normalising maximum comes from imp's processor, while the pixels being mapped are
		// read from fp2.
		double max = fp1.getMax();
		

		for(int i=0; i<width; i++){
			for(int j=0; j<height; j++){
				float pix = fp2.getPixelValue(i, j);
				if(pix<low){
					fp2.putPixelValue(i, j, 0);
					}
				else{
					pix = (float) ((pix-low)/(max-low));			// [Low... Max] to [0...1]
					// With low -15, max 85 and pix 35, the normalised value is 0.5, and alpha 3
					// gives 1-e^-1.5, about 0.777.
					pix = (float) (1-Math.exp(-1*alpha*pix));	  // the map

					fp2.putPixelValue(i, j, pix);	
				}
			}
		}
		
		// just out of interest plot the function
		double[] x = new double[101];
		double[] y = new double[101];
		
		for(int i=0; i<101; i++){
			x[i] = i/(double)100;
			y[i] = 1-Math.exp(-1*alpha*x[i]);
		}
		
		Plot plotFunc = new Plot("Mapping Function", "x", "y",x,y);
		plotFunc.setColor(Color.blue);
		plotFunc.show();
		
		
		return fp2;
	}
	

	
	public static ImageProcessor findVerticalGradient(ImagePlus imp){

		float[] kernelVer = {1, 2, 1,
				0, 0, 0,
				-1, -2, -1};
	
		ImageProcessor ip = imp.getProcessor();
	
		Convolver con = new Convolver();
		// Convolves imp's own processor in place, so the caller's image is changed and returned.
		con.convolve(ip, kernelVer, 3,3);
		
		return ip;
	}
	
	public static ImageProcessor findHorizontalGradient(ImagePlus imp){
		float[] kernelHor = {-1, 0, 1,
				-2, 0, 2,
				-1, 0, 1};

		ImageProcessor ip = imp.getProcessor();

		Convolver con = new Convolver();
		con.convolve(ip,kernelHor,3,3);

		return ip;
		}
	
	public static ImageProcessor findGradient(ImagePlus imp){
		int w = imp.getWidth();
		int h = imp.getHeight();
		// Both gradients are taken on copies of the image; the magnitude is written into it.
		ImageProcessor ipVer = findVerGradient(imp);
		ImageProcessor ipHor = findHorGradient(imp);
		
		// The magnitude is written into imp's processor, which is safe only because ipVer and
		// ipHor were built from copies before this point.
		ImageProcessor ipMag = imp.getProcessor();
		
		
		for(int i=0; i<w; i++){
			for(int j=0; j<h; j++){
			// Gradient magnitude sqrt(v^2+h^2); for example, v=3 and h=4 give 5.
			ipMag.putPixelValue(i, j,(float)Math.pow((float) Math.pow(ipVer.getPixelValue(i, j),2)+
					(float) Math.pow(ipHor.getPixelValue(i, j),2), 0.5)); 		
			}
		}
		
		return ipMag;
	}
	
	public static double[] convert2Array(ImagePlus imp){
		ImageProcessor ip = imp.getProcessor();
		int w = imp.getWidth();
		int h = imp.getHeight();
		double[] res = new double[w*h];
		
		// Images whose maximum is above 10^7 are scaled down by 10^7; smaller ones are copied as
		// they are.
		if(ip.getMax()>Math.pow(10, 7)){
			for(int i=0; i<w; i++){
				for(int j=0; j<h; j++){
					
					// Column-major layout: pixel (i, j) goes to h*i+j, so with h=444, pixel (2,5)
					// lands at 893.
					res[h*i+j] = ip.getPixelValue(i,j)/Math.pow(10, 7); 
				}
			}
		
		return res;
		}
		else{
			for(int i=0; i<w; i++){
				for(int j=0; j<h; j++){
					
					res[h*i+j] = ip.getPixelValue(i,j);
				}
			}
		
			return res;
		}

	}
	
	public static double[] getHistogram32(ImagePlus imp){
		
		ImageProcessor ip = imp.getProcessor();
		int height = imp.getHeight();
		int width = imp.getWidth();
		// One bin per integer from 0 to the truncated maximum; each pixel is counted in the bin of
		// its truncated value.
		double[] res = new double[(int)ip.getMax()+1];
		
		for(int i=0; i<width; i++){
			for(int j=0; j<height; j++){
				res[(int)ip.getPixelValue(i, j)] = res[(int)ip.getPixelValue(i, j)]+1;
				
			}
		}
		
		return res;
		
		
	}
	
	public static void openImages(){
		Integer width = 1168;
		Integer height = 1024;
		Integer offset = 0;
		Integer nImages = 1;
		Integer gapBetweenImages = 0;
		Boolean intelByteOrder = false;
		Boolean whiteIsZero = false;
		// Ask the user to select a file in the folder they care about
		OpenDialog dial = new OpenDialog("Select a File");
		String dir = dial.getDirectory();
		String fileName = dial.getFileName();
		// Only the chosen folder is used; the picked file's name is replaced by entries from the
		// sorted list below.
		if (dir == null) return;
		
		// list the images in the folder
		FolderOpener fo = new FolderOpener();
		String[] list = new File(dir).list();
		list = fo.trimFileList(list);
		list = fo.sortFileList(list);
	

		// raw file description shared by all images
		FileInfo fi = new FileInfo();
		fi.fileFormat = FileInfo.RAW;
		fi.fileName = fileName;
		fi.directory = dir;
		fi.width = width;
		fi.height = height;
		fi.offset = offset;
		fi.nImages = nImages;
		fi.gapBetweenImages = gapBetweenImages;
		fi.intelByteOrder = intelByteOrder;
		fi.whiteIsZero = whiteIsZero;
		// Every file is read as raw big-endian 32-bit float with no header, 1168x1024 until the
		// profile is read.
		fi.fileType = FileInfo.GRAY32_FLOAT;
		
		
		// open first image
		fi.fileName = list[0];
		ImagePlus imp1 = new FileOpener(fi).open(true);
		
		// IJ.run works on the current image, which is the one just opened with show set to true;
		// the scaled result becomes current, and that is why getCurrentImage picks it up next.
		IJ.run("Scale...", "x=- y=- width=506 height=444 interpolation=Bilinear average create title=image1_led1_scaled");
		IJ.run("Median...", "radius=2");
		ImagePlus imp1Scaled = WindowManager.getCurrentImage(); // to acces it later
		imp1Scaled.setTitle("LED 1");
		imp1.close();
		
		// open second image
		fi.fileName = list[1];
		ImagePlus imp2 = new FileOpener(fi).open(true);
		IJ.run("Scale...", "x=- y=- width=506 height=444 interpolation=Bilinear average create title=image2_led2_scaled");
		IJ.run("Median...", "radius=2");
		ImagePlus imp2Scaled = WindowManager.getCurrentImage(); // to acces it later
		imp2Scaled.setTitle("LED 2");
		imp2.close();
		
		// open profile
		fi.fileName = list[list.length-1];
		fi.fileType = FileInfo.GRAY32_FLOAT;
		fi.width = 506;
		fi.height = 444;
		new FileOpener(fi).open(true);
		ImagePlus impProfile = WindowManager.getCurrentImage();
		impProfile.setTitle("Profile");
		
	}


	
	public static ImageProcessor findHorGradient(ImagePlus imp){
		float[] kernelHor = {-1, 0, 1,
				-2, 0, 2,
				-1, 0, 1};
	
		ImageProcessor ip = imp.getProcessor();
		// The pixel data is copied into a new FloatProcessor, so convolving it leaves imp
		// unchanged.
		float[][] arr = ip.getFloatArray();
	
		FloatProcessor fp = new FloatProcessor(ip.getWidth(),ip.getHeight());
		fp.setFloatArray(arr);
	
		Convolver con = new Convolver();
		con.convolve(fp,kernelHor,3,3);
	
		return fp;
	}
	
	public static ImageProcessor findVerGradient(ImagePlus imp){
	
	
		float[] kernelVer = {1, 2, 1,
				0, 0, 0,
				-1, -2, -1};
	
	
		ImageProcessor ip = imp.getProcessor();
		float[][] arr = ip.getFloatArray();
	
		FloatProcessor fp = new FloatProcessor(ip.getWidth(), ip.getHeight());
		fp.setFloatArray(arr);
	
		Convolver con = new Convolver();
		con.convolve(fp, kernelVer, 3,3);
	
		return fp;
	}
	
	public static ImageProcessor findGradNew(ImagePlus imp){
		int w = imp.getWidth();
		int h = imp.getHeight();
		ImageProcessor ipVer = findVerGradient(imp);
		ImageProcessor ipHor = findHorGradient(imp);
		
		ImageProcessor ipMag = imp.getProcessor();
		
		
		for(int i=0; i<w; i++){
			for(int j=0; j<h; j++){
			ipMag.putPixelValue(i, j,(float)Math.pow((float) Math.pow(ipVer.getPixelValue(i, j),2)+
					(float) Math.pow(ipHor.getPixelValue(i, j),2), 0.5)); 		
			}
		}
		
		return ipMag;
	}
	
	public static Double getMean(double[] array){
		double res =0;
		for(int i=0; i<array.length; i++){
			res = res + array[i];
		}
		// An empty array gives 0/0, which is NaN.
		res = res/array.length;
		
		
		return res;
	}






	
	


}
