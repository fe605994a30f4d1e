import ij.io.FileInfo;

import imageprocessing.Dialog;

/**<h2>Tribology_New</h2><br>
*<p>
*Tribology_New.java<br>
*Sets up the raw file parameters and opens the dialog<br>
*
*/
public class Tribology_New
{
    private FileInfo fi;
    private FileInfo fiBackground;
   
    public Tribology_New(){
        
        // Initialize
        fi = new FileInfo();
        fiBackground = new FileInfo();
        
        // Search File Parameter
        fi.fileFormat = FileInfo.RAW;
        // The frame size is fixed, so raw files of any other size are read wrongly.
        fi.width = 1280;
        fi.height = 1024;
        // A 64-byte header is skipped in search files; the background leaves offset unset.
        fi.offset = 64;
        fi.nImages = 1;
        fi.gapBetweenImages = 0;
        fi.intelByteOrder  = true;
        fi.whiteIsZero = false;
        fi.fileType = FileInfo.GRAY32_UNSIGNED;
        
        // Background File Parameter
        fiBackground.fileFormat = FileInfo.RAW;
        fiBackground.width = 1280;
        fiBackground.height = 1024;
        fiBackground.nImages = 1;
        fiBackground.fileType = FileInfo.GRAY32_UNSIGNED;
        
        // User Dialog
        new Dialog(fi,fiBackground);
    }
    
}
