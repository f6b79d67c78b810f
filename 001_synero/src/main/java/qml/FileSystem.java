package qml;

import java.io.File;
import java.io.IOException;

public class FileSystem {

    /**
     * Create a new file with filename, if the file with filename exists,
     * the filename will be appended with _1, _2, etc.
     *
     * @param dir directory of file
     * @param filename filename of file, not with path
     */
    static public File createNumberedFileIf(String dir, String filename, boolean createHolder) throws IOException{
        File file = new File(dir, filename);
        String tempName = "";
        // The suffix goes before the last dot: "report.txt" becomes "report_1.txt", and a name
        // without a dot becomes "report_1".
        int i = filename.lastIndexOf('.');
		try {
        	if (file.exists()) {
           		// Tries _1 to _1999. If all of them exist, the _1999 name is returned anyway.
           		for (int n = 1; n < 2000; n++) {
					if (i == -1) {
						tempName = filename + "_" + n;
						file = new File(dir, tempName);
					} else {
						tempName = filename.substring(0, i) + "_" + n + filename.substring(i);
						file = new File(dir, tempName);
					}
					if (!file.exists()) {
						break;
					}
            	}
			}
			if (createHolder) {			
				// Creating an empty file reserves the name for the caller.
				file.createNewFile(); // make a holder
			}
        	return file;
		} catch (IOException ioe) {
			file = new File(dir, tempName);
			// Rethrown with a path built from the last candidate name added to the message.
			throw new IOException(ioe.getMessage() + " [" + file.getPath() + "].");
		}
    }
}
