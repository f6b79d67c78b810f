/*
 * Adds a file's byte length to the name and mtime FileItem records.
 */
package synero.reporting;

public class File extends FileItem {
	long size;

	public File(java.io.File file) {
		super(file);
		this.size = file.length();
	}
}
