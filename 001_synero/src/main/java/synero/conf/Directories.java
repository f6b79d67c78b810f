/*
 * Maps one base directory to the application's fixed set of working directories, each path built
 * by appending a name with the platform separator, and create() makes them on disk. Nested paths
 * such as uploaded, old, outtray and reports build on their parent's getter, so renaming a parent
 * moves its children too. Nothing is cached, so setBaseDir changes every derived path at once.
 */
package synero.conf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Directories {
	
	/**
	 * Root of every derived path; when null, validate() returns false and create() throws.
	 */
	private String baseDir;
	
	public Directories() {
		super();
	}
	
	public Directories(String baseDir) {
		super();
		this.baseDir = baseDir;
	}

	public boolean validate() {
		if (baseDir != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Throws IOException on a null base or on the first directory that can't be made; directories
	 * made before that point stay on disk.
	 */
	public void create() throws IOException {
		if (baseDir == null) {
			throw new IOException("Base directory is null.");
		}
		// Order matters: File.mkdir makes one level only, so each parent (base, archive, path,
		// xfer) is listed before its children.
		ArrayList dirs = new ArrayList();
		dirs.add(getBaseDir());
		dirs.add(getBinDir());
		dirs.add(getConfigDir());
		dirs.add(getContentsDir());
		dirs.add(getLogDir());
		dirs.add(getArchiveDir());
		dirs.add(getUploadedDir());
		dirs.add(getUpgradeDir());
		dirs.add(getDefaultResultDir());
		dirs.add(getOldResultDir());
		dirs.add(getXFerDir());
		dirs.add(getOutTrayDir());
		dirs.add(getReportsDir());
		dirs.add(getTempDir());
		for (int i = 0; i < dirs.size(); i++) {
			File dir = new File((String) dirs.get(i));
			// Passes when the directory already exists, when mkdir makes it, or when mkdir failed
			// but a directory is there anyway.
			if (!dir.exists() && !dir.mkdir() && !dir.isDirectory()) {
				throw new IOException("Unable to create directory [" + dir.getPath() + "].");
			}
		}
	}

	public String getBinDir() {
		// String.valueOf turns a null base into "null", so this never throws; with base "/opt/app"
		// on Unix it gives "/opt/app/bin".
		return new StringBuilder(String.valueOf(baseDir)).append(File.separator).append("bin").toString();
	}

	public String getLibDir() {
		return new StringBuilder(getBinDir()).append(File.separator).append("lib").toString();
	}

	public String getConfigDir() {
		return new StringBuilder(String.valueOf(baseDir)).append(File.separator).append("config").toString();
	}

	public String getContentsDir() {
		return new StringBuilder(String.valueOf(baseDir)).append(File.separator).append("contents").toString();
	}

	public String getLogDir() {
		return new StringBuilder(String.valueOf(baseDir)).append(File.separator).append("log").toString();
	}

	public String getUpgradeDir() {
		return new StringBuilder(String.valueOf(baseDir)).append(File.separator).append("upgrade").toString();
	}

	public String getUploadedDir() {
		return new StringBuilder(getArchiveDir()).append(File.separator).append("uploaded").toString();
	}

	public String getDefaultResultDir() {
		return new StringBuilder(String.valueOf(baseDir)).append(File.separator).append("path").toString();
	}

	public String getOldResultDir() {
		return new StringBuilder(getDefaultResultDir()).append(File.separator).append("old").toString();
	}

	public String getXFerDir() {
		return new StringBuilder(String.valueOf(baseDir)).append(File.separator).append("xfer").toString();
	}

	public String getArchiveDir() {
		return new StringBuilder(String.valueOf(baseDir)).append(File.separator).append("archive").toString();
	}

	public String getOutTrayDir() {
		// For base "/opt/app" on Unix this gives "/opt/app/xfer/outtray".
		return new StringBuilder(getXFerDir()).append(File.separator).append("outtray").toString();
	}

	public String getReportsDir() {
		return new StringBuilder(getXFerDir()).append(File.separator).append("reports").toString();
	}

	public String getTempDir() {
		return new StringBuilder(String.valueOf(baseDir)).append(File.separator).append("temp").toString();
	}

	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}
}
