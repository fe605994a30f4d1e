/*
 * Small file helpers: a streamed byte copy, and two parsers for names made of a root ending in an
 * underscore, a numeric index, and exactly four trailing characters such as ".tif".
 */
package pelmeria;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FolderTools {

	
	// copying a file
	public static void copyFileUsingStream(File original, File dest) throws IOException {
	    // Null until opened, so the finally block closes only the streams that were created.
	    InputStream is = null;
	    OutputStream os = null;
	    try {
	        is = new FileInputStream(original);
	        os = new FileOutputStream(dest);
	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = is.read(buffer)) > 0) {
	            os.write(buffer, 0, length);
	        }
	    } finally {
	        if (is != null) {
	            is.close();
	        }
	        if (os != null) {
	            os.close();
	        }
	    }
	}
	
	
	// getting the root file name
	public static String getRoot(String name) {
		char[] fileNameArray = name.toCharArray();
		char[] index = new char[]{'x'};
		String res;

		int pos;
		// Starts just left of the four trailing characters and walks back to the underscore; for
		// "cell_12.tif" pos stops at 4 and the result is "cell_", underscore included. With no
		// underscore pos goes below zero and an ArrayIndexOutOfBoundsException is thrown.
		for (pos = fileNameArray.length - 5; fileNameArray[pos] != '_' ; pos--) {
			String fragment = "" + fileNameArray[pos];
			index = (new String(index) + fragment).toCharArray();
		}
		char[] rootArray = new char[pos + 1];
		for (int i = 0; i < rootArray.length; i++) {
			rootArray[i] = fileNameArray[i];
		}

		res = String.valueOf(rootArray);
		
		return res;
	}
	
	// getting the index 
	public static int getIndex(String name) {
		char[] fileNameArray = name.toCharArray();
		char[] index = new char[]{'x'};
		int ind = 0;
		
		for (int pos = fileNameArray.length - 5; fileNameArray[pos] != '_' ; pos--) {
			String fragment = "" + fileNameArray[pos];
			index = (new String(index) + fragment).toCharArray();
		}
		
		// index holds 'x' plus the digits read backwards, e.g. "x21"; this drops the 'x' and
		// restores their order to "12".
		char[] indexNew = new char[index.length - 1];
		int il = index.length;
		for (int i = 0; i < il - 1; i++) {
			indexNew[i] = index[il - 1 - i];
		}
		
		// Only the last two digits are parsed, so "cell_123.tif" gives 23; an empty index makes
		// parseInt throw.
		if (indexNew.length < 2) {
			ind = Integer.parseInt(new String(indexNew));
		} else {
			ind = Integer.parseInt("" + indexNew[indexNew.length - 2] + indexNew[indexNew.length - 1]);
		}
		
		return ind;
	}
	
	
	
}
