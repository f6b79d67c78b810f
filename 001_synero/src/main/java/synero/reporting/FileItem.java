package synero.reporting;

public class FileItem {

	/** Name of the file (base name only), without full path. */
	String name;

	/** Last modified time. */
	long mtime;

	public FileItem(java.io.File file) {
		stat(file);
	}

	/**
	 * mtime is milliseconds since the epoch, or 0 if the file does not exist or cannot be read.
	 */
	private void stat(java.io.File file) {
		this.name = file.getName();
		this.mtime = file.lastModified();
	}
}
