/*
 * Builds an ImageJ stack of one image position across cycle folders. The given file's name is
 * parsed into a single led digit, a position number within a cycle, and a name root. The
 * subdirectories next to the image folder are counted as cycles. For each cycle not listed in arr,
 * the matching file is opened and added as a slice, and the display range spans all slices. The
 * passed FileInfo is rewritten for every cycle tried, so the caller sees the last name and
 * directory.
 */
package pelmeria;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.plugin.FolderOpener;
import ij.process.ImageProcessor;

import java.io.File;

public class CallRegion {
	
	//read all the images of a fixed section over all the stacks
	public static ImagePlus SectionOverTime(FileInfo fi, int[] arr){
		// The digit at character 8 of the file name is read as the led number, so a shorter name
		// or a non-digit there makes parsing fail.
		int lightIndex = 8;
		
		char[] fileNameArray = fi.fileName.toCharArray();
		String c = new StringBuilder().append(fileNameArray[lightIndex]).toString();
		int led = Integer.parseInt(c);
		
		char[] index = {'x'};
		
		// Walks back from the character before the four-character extension to the last
		// underscore, collecting digits in reverse after the 'x' seed; e.g. a name ending _205.bmp
		// gives index x502, and indexNew becomes 205.
		for(int pos=fileNameArray.length-5;fileNameArray[pos] != '_';pos--){
			String fragment = "" + fileNameArray[pos];
			index = (new String(index) + fragment).toCharArray();
		}		
		char[] indexNew = new char[index.length-1];
				
		int il = index.length;
		int ind = 0;
		for(int i=0;i<il-1;i++){
			indexNew[i] = index[il-1-i];
		}

		// ind is the position within a cycle, taken from the last two digits: 205 gives 5, and
		// 1300 gives 0, which the next check turns into 100.
		if (indexNew.length < 2){
			ind = Integer.parseInt(new String(indexNew));
		}else{
			ind = Integer.parseInt(""+indexNew[indexNew.length-2]+indexNew[indexNew.length-1]);
		}
		if (ind == 0) ind = 100; // a number ending in 00 is the last position of its cycle

		char[] indexAll = new char[index.length-1];
		
		for(int i=0;i<index.length-1;i++){
			indexAll[i] = index[index.length-1-i];
		}

		int indAll = Integer.parseInt(new String(indexAll));
		// Cycles hold 100 positions each and are numbered from 1, so 205 gives cycle 3.
		int cycle = indAll / 100;
		cycle = cycle + 1;

		// The root keeps everything up to and including the underscore, dropping the digits and
		// the four-character extension.
		char[] fileRootArray = new char[fileNameArray.length-indexNew.length-4];

		
		for(int i=0;i<fileRootArray.length;i++){
			fileRootArray[i]= fileNameArray[i];
		}
		String fileRoot = new String(fileRootArray);
		ImageStack stack = null;
		ImagePlus imp = null;
		
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		// The first image is opened only so the empty stack gets its width and height.
		imp = (new FileOpener(fi)).open(false);
		stack = imp.createEmptyStack();
		String imageName = new String();
		File directory = new File(fi.directory);
		File dirTemp = directory.getParentFile();
		String dirData = dirTemp.getParent();
		
		File dirCycle = new File(dirData + File.separator + dirTemp.getName() + File.separator);
		
		
		// Every subdirectory of the folder holding the image folder counts as a cycle, whatever
		// its name.
		File[] fList = dirCycle.listFiles();
		int cycleNumber = 0;
		
		for (int i = 0;i<fList.length;i++)
		{

			if(fList[i].isDirectory())
			{
				cycleNumber++;
			}
		}
		

		
		for(int i=0;i<cycleNumber;i++)
		{
			// arr holds one-based cycle numbers to skip and needs at least five entries.
			if ((i == (arr[0]-1)) || (i == (arr[1]-1)) || (i == (arr[2]-1)) || (i == (arr[3]-1)) || (i == (arr[4]-1)))
			{
				continue;
			}else{
				// Position ind of cycle i+1 has the number ind+100*i; e.g. ind 5 in the third
				// cycle gives root plus 205.bmp.
				fi.fileName = fileRoot + Integer.toString(ind+100*i) + ".bmp";
				fi.directory = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i+1) + File.separator;

				FolderOpener fo = new FolderOpener();
				
				String[] list = (new File(fi.directory)).list();
				list= fo.trimFileList(list);
				list = fo.sortFileList(list);
				// The image is loaded only if it sits at place ind in the trimmed, sorted folder
				// listing, so a folder with missing or extra files drops that cycle.
				if(list.length > ind-1 && list[ind-1].compareTo(fi.fileName) == 0)
				{
					imp = (new FileOpener(fi)).open(false);
					imageName = dirData + File.separator + "led" + Integer.toString(led) + File.separator + "cycle" + Integer.toString(i+1) + File.separator + fileRoot + Integer.toString(ind+100*i) + ".bmp";
					
					ImageProcessor ip = imp.getProcessor();
				    // min and max collect the range over all slices, which sets the display range
				    // of the finished stack.
				    if (ip.getMin()<min)
				    	min = ip.getMin();
				    if (ip.getMax()>max)
				    	max = ip.getMax();				
				    stack.addSlice(imageName, ip);
				}

			}
		}
		imp = new ImagePlus("Imported Stack", stack);
		imp.getProcessor().setMinAndMax(min, max);
		return imp;
	}
}
