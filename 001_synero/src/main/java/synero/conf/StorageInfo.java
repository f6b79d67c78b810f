/*
 * Holds storage settings: a primary directory, a DI results directory and a list of copy
 * directories. Only the primary directory must be non-empty for validate to pass.
 */
package synero.conf;

import java.util.ArrayList;

/**
 * Contains storage information.
 *
 */
public class StorageInfo extends ConfigInfo {

	private String primaryDir;
	/**
	 * Raw list of copy directory paths; addCopyDir and clearCopyDirs change it in place.
	 */
	private ArrayList copyDirs =  new ArrayList();
	private String diDir;

	public StorageInfo() {
		primaryDir = "";
		diDir = "";
	}

	public boolean validate() {
		return (primaryDir.length() > 0);
	}

	public String getPrimaryDir() {
		return primaryDir;
	}
	
	public void setPrimaryDir(String newVal) {
		primaryDir = newVal;
	}

	/**
	 * Returns the directory where DI results are stored.
	 */
	public String getDIDir() {
		return diDir;
	}

	public void setDIDir(String newVal) {
		diDir = newVal;
	}

	/**
	 * Returns the list itself rather than a copy, so changes made by the caller alter this object.
	 */
	public ArrayList getCopyDirs() {
		return copyDirs;
	}
	
	/**
	 * Replaces the list with the caller's object; later addCopyDir and clearCopyDirs calls act on
	 * that object.
	 */
	public void setCopyDirs(ArrayList newVal) {
		copyDirs = newVal;
	}

	public void addCopyDir(String path) {
		copyDirs.add(path);
	}
	
	public void clearCopyDirs() {
		copyDirs.clear();
	}
	
}
