import ij.IJ;
import ij.gui.GenericDialog;
import ij.io.DirectoryChooser;
import ij.plugin.FolderOpener;

import java.io.File;
import java.io.IOException;

import pelmeria.FolderTools;

/**<h2>FolderOrganization</h2><br>
*<p>
*FolderOrganization.java<br>
*Organizes Folders according to the time of recording<br>
*general rule: if time difference is within threshold the pictures are assumed to belong to the same cycle<br>
*
*/
public class FolderOrganization
{
    /**
     * The constructor does the whole job: it asks for settings, then copies and renumbers every
     * file in the source folder.
     */
    public FolderOrganization() throws IOException{
        // Variables/Instances
	    //---------------------------------------------------------------------
	    int period = 100;                   //the number of frames per cycle
        int timeAfter = 2000;               //the time difference between consecutive pictures
        int indexNew = 1;                   //the numbering that is used for the first picture
        //---------------------------------------------------------------------
        GenericDialog gd = new GenericDialog("Folder Organization");
        gd.addNumericField("Number of Frames per Cycle", period, 0);
	    gd.addNumericField("Time difference between consecutive frames in ms",timeAfter,0);
	    gd.addNumericField("The numbering that you want to use for the first image",indexNew,0);
        gd.showDialog();
        if (gd.wasCanceled()){ return; }
      
        period = (int)gd.getNextNumber();
	    timeAfter = (int)gd.getNextNumber();
	    indexNew = (int)gd.getNextNumber();
	    // A gap counts as consecutive below 1.6 frame intervals, e.g. 2000 ms gives a 3200 ms
	    // threshold.
	    int timeTh = (int)(1.6*timeAfter);	//the threshold between two consecutive pictures
        DirectoryChooser source = new DirectoryChooser("Choose the source folder of your data");
        if (source.getDirectory() == null){ return; }
        DirectoryChooser sink = new DirectoryChooser("Choose the folder where you want to organize your data");
        if (sink.getDirectory() == null){ return; }
        // Load Folder
	    FolderOpener fo = new FolderOpener();
	    // Files are taken in name order, not by time, so a negative time difference counts as
	    // consecutive.
	    String[] list = new File(source.getDirectory()).list();
	    list = fo.trimFileList(list);
	    if (list == null){ IJ.error("The source folder holds no image files"); return; }
	    list = fo.sortFileList(list);

	    // Initialize Variables
	    int indexOld = indexNew;		//index of last copied file
	    long timeOld;		 			//date of last modification of file
	    long timeDiff = 0;				//contains time difference in ms between frames 
	    int numCycle = 1;				//number of cycles
	    File fileCurrent = new File(source.getDirectory()+File.separator+list[0]); //first file
	    timeOld = fileCurrent.lastModified();
	    File folderFirst = new File(sink.getDirectory()+File.separator+"cycle1");
	    folderFirst.mkdir();			//creates first sink directory
	    String dirCurrent = folderFirst.getPath();
	    IJ.log("dirCurrent: "+dirCurrent);
	    // The root name comes from the first file only and is used for every copy.
	    String root = FolderTools.getRoot(list[0]);
	    File fileDestination = new File(sink.getDirectory()+File.separator+"cycle1"+File.separator+root+Integer.toString(indexNew)+".bmp");	
	    FolderTools.copyFileUsingStream(fileCurrent,fileDestination);
	    IJ.log("list[0]: "+list[0]);
	    IJ.log("root: "+root);
	    
	    // Iterate through all pictures
	    for (int i=1;i<list.length;i++){
	    	
	    	// Get current file
	    	fileCurrent = new File(source.getDirectory()+File.separator+list[i]);
	    	
	    	// Get time difference
	    	timeDiff = (fileCurrent.lastModified()-timeOld);
	    	IJ.log("time difference: "+timeDiff);
	    	// Provide the following scenario:
	    	// -the time difference between two consecutive images is within the threshold
	    	// -the time difference between two consecutive images is bigger than the threshold and smaller than
	    	//  some gaps in the recording
	    	//  -the time difference indicates that the new image belongs to a new period (cycle)
	    	
	    	if(timeDiff<timeTh){
	    		IJ.log("1");
	    		indexNew= indexOld+1;
	    		IJ.log("new index: "+indexNew);
	    		IJ.log(dirCurrent+File.separator+"cycle"+Integer.toString(numCycle)+File.separator+root+Integer.toString(indexNew)+".bmp");
	    		fileDestination = new File(dirCurrent+File.separator+root+Integer.toString(indexNew)+".bmp");
	    		FolderTools.copyFileUsingStream(fileCurrent,fileDestination);
	    		indexOld=indexNew;
	    	}else if(timeDiff<(5*timeAfter)){
	    		IJ.log("2");
	    		indexNew= indexOld+(int)Math.floor((double)timeDiff/timeAfter);
	    		IJ.log("new index: "+indexNew);
	    		fileDestination = new File(dirCurrent+File.separator+root+Integer.toString(indexNew)+".bmp");
	    		FolderTools.copyFileUsingStream(fileCurrent,fileDestination);
	    		indexOld=indexNew;
	    	}else{
	    		IJ.log("3");
	    		numCycle++;
	    		File dir = new File(sink.getDirectory()+File.separator+"cycle"+Integer.toString(numCycle));
	    		dir.mkdir();
	    		dirCurrent = dir.getPath();
	    		// New cycles start at fixed blocks of the period, e.g. period 100, cycle 3 gives
	    		// 201, whatever the first number entered.
	    		indexNew = period*(numCycle-1)+1; 
	    		IJ.log("new index: "+indexNew);
	    		fileDestination = new File(dirCurrent+File.separator+root+Integer.toString(indexNew)+".bmp");
	    		FolderTools.copyFileUsingStream(fileCurrent,fileDestination);
	    		indexOld=indexNew;
	    	}
	    	        
	        //actualizes the modification time for the next iteration
	        timeOld = fileCurrent.lastModified();
	    }
    }
}
