package pelmeria;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;

public class StackTools {

	public static ImageStack SubtractFrame(ImageStack stack, ImagePlus imp){
		// subtract frame pixel by pixel from each stack frame, in place
		// stack = original image stack
		// imp = non stack image on which illumination 
		// profile is derived
	
		ImageProcessor ip  = imp.getProcessor();
		int w = ip.getWidth();
	    int h = imp.getHeight();
		int nbSlice = stack.getSize(); 
		
		ImageStack myStack = imp.createEmptyStack();
		
		for(int k=0 ; k<nbSlice ; k++){
			// The slice must be a 32-bit FloatProcessor or this cast throws. The subtraction
			// writes into the input stack's own slice, and the returned stack holds those same
			// processors.
			FloatProcessor fp = (FloatProcessor)stack.getProcessor(k+1);
					
			for(int i=0 ; i<w ; i++){
				for(int j=0 ; j<h ; j++){
					fp.putPixelValue(i, j, fp.getPixelValue(i, j)-ip.getPixelValue(i, j));					
				}
			}
			
			myStack.addSlice("Frame "+(k+1), fp);
		}
			
		return myStack;
		}

	// #### WARNING #### : no offset is added; that means the images below illumination map will be negative.
	public static ImageStack SubtractFrame(ImageStack stack, ImageProcessor ip){
		// subtract ImageProcessor frame pixel by pixel from each stack frame 
		// stack = stack where frame will be subtracted
		// ip = frame to be subtracted from each stack frame

		int w = ip.getWidth();
	    int h = ip.getHeight();
		int nbSlice = stack.getSize(); 
		// initialize min and max of the image
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		
		// This ImagePlus only gives createEmptyStack the size of ip, so every slice added must
		// have that size.
		ImagePlus imp = new ImagePlus("temporal",ip);
		ImageStack myStack = imp.createEmptyStack();
		
		for(int k=0 ; k<nbSlice ; k++){
			
			// Cloning leaves the input stack unchanged, and the clone keeps the slice type, so
			// only float slices can hold the negative differences.
			ImageProcessor ipTemp = (ImageProcessor) stack.getProcessor(k+1).clone();

			for(int i=0 ; i<w ; i++){
				for(int j=0 ; j<h ; j++){
					ipTemp.putPixelValue(i, j, ipTemp.getPixelValue(i, j)-ip.getPixelValue(i, j));					
				}
			}
				
			if(ip.getMin()<min)
				{min=ip.getMin();}
			if(ip.getMax()>max)
				{max=ip.getMax();}
			myStack.addSlice("Frame "+(k+1), ipTemp);
		}
			
		return myStack;		
	}
	
	// #### WARNING #### : no offset is added to the divided images.
	public static ImageStack DivideStack(ImageStack stack, ImageProcessor ip){
		// divide each stack frame pixel by pixel by the ImageProcessor frame
		// stack = stack whose frames will be divided
		// ip = divisor frame

		int w = ip.getWidth();
	    int h = ip.getHeight();
		int nbSlice = stack.getSize(); 
		// initialize min and max of the image
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		
		ImagePlus imp = new ImagePlus("temporal",ip);
		ImageStack myStack = imp.createEmptyStack();
		
		for(int k=0 ; k<nbSlice ; k++){
			
			ImageProcessor ipTemp = (ImageProcessor) stack.getProcessor(k+1).clone();

			for(int i=0 ; i<w ; i++){
				for(int j=0 ; j<h ; j++){
					// In float slices a zero divisor pixel gives Infinity, or NaN where the
					// dividend is zero as well.
					ipTemp.putPixelValue(i, j, ipTemp.getPixelValue(i, j)/ip.getPixelValue(i, j));					
				}
			}
			// find the global maximum and minimum of the divisor frame
			if(ip.getMin()<min)
				{min=ip.getMin();}
			if(ip.getMax()>max)
				{max=ip.getMax();}
			myStack.addSlice("Frame "+(k+1), ipTemp);
		}
			
		return myStack;		
	}
	
	public static ImageStack CalculateMin(ImageStack stack, ImagePlus imp){
		// calculate minimum per pixel between each stack frame and the image
	
		ImageProcessor ip  = imp.getProcessor();
		int w = ip.getWidth();
	    int h = imp.getHeight();
		int nbSlice = stack.getSize(); 
		
		ImageStack myStack = imp.createEmptyStack();
		
		for(int k=0 ; k<nbSlice ; k++){
			ImageProcessor ipTemp = stack.getProcessor(k+1);
			FloatProcessor fp = new FloatProcessor(w,h);
					
			for(int i=0 ; i<w ; i++){
				for(int j=0 ; j<h ; j++){
					
					if(ipTemp.getPixelValue(i, j)<ip.getPixelValue(i, j))
						{fp.putPixelValue(i, j, ipTemp.getPixelValue(i, j));}		
					else 
						{fp.putPixelValue(i, j, ip.getPixelValue(i, j));}
					
				}
			}
			 
			myStack.addSlice("Frame "+(k+1), fp);
			
		}
			
		return myStack;
		}

	/**
	 * first is a 1-based slice number: first=3, size=4 takes slices 3 to 6, so first+size-1 must
	 * not exceed the stack size. The slices are shared, not copied.
	 */
	public static ImageStack getNeighbors(ImageStack stack, int first, int size){
		// Extracts a substack of given size from a stack

		ImageStack res = new ImageStack(stack.getWidth(), stack.getHeight(), size);
		for(int i=0; i<size; i++){
			ImageProcessor ipTemp = stack.getProcessor(first+i) ;
			res.setProcessor(ipTemp, i+1);
		}

		return res;
	}


	public static FloatProcessor getMinOFStack(ImageStack stack, int min){
		// Returns a FloatProcessor holding, for each pixel, the value of rank min (in ascending order) across the stack

		int ww = stack.getWidth();
		int hh = stack.getHeight();

		FloatProcessor res = new FloatProcessor(ww, hh);
		
		
		for(int i=0; i<ww; i++){
			for(int j=0; j<hh; j++){
				double[] arrTemp = new double[stack.getSize()];
				for(int k=0; k<arrTemp.length; k++){
					arrTemp[k] = stack.getProcessor(k+1).getPixelValue(i, j);
				}
				Arrays.sort(arrTemp);
				
				// min is a 0-based rank and must be below the stack size. 0 gives the per-pixel
				// minimum, getSize()-1 the maximum, and 2 on a 5-slice stack the median.
				res.putPixelValue(i, j, arrTemp[min]);
			}
		}
		
		
		return res;
	}


	public static FloatProcessor getZProjection(ImageStack ims){
		// Returns a FloatProcessor that is the average of a stack - mean intensity projection
		



		int ww = ims.getWidth();
		int hh = ims.getHeight();
		int frameNum = ims.getSize();
		
		FloatProcessor res = new FloatProcessor(ww,hh);
		for(int i=0; i<frameNum; i++){
			res = addTwoProcessors(res, ims.getProcessor(i+1));
		}
		// The cast avoids integer division, so 4 frames give a factor of 0.25. An empty stack
		// makes the factor infinite.
		res.multiply(1/(double)frameNum);
		

		return res;
	}



	/**
	 * Size comes from ip1, so ip2 must be at least as large. The sum is a new float frame and
	 * neither input changes.
	 */
	public static FloatProcessor addTwoProcessors(ImageProcessor ip1, ImageProcessor ip2){

		int ww = ip1.getWidth();
		int hh = ip1.getHeight();	
		FloatProcessor res = new FloatProcessor(ww,hh);
		
			for(int i=0; i<ww; i++){
				for(int j=0; j<hh; j++){
					res.putPixelValue(i, j, ip1.getPixelValue(i, j)+ip2.getPixelValue(i, j));	
				}
			}
			return res;
		}





}
