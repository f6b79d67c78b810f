/*
 * Serialises a site name and a Dir tree to XML with XStream. Names, modification times and sizes
 * are written as attributes, and the elements are named dir, file and dirlist. toString, toXML and
 * each save build a fresh serializer through createXmlSerializer.
 */
package synero.reporting;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.FileOutputStream;
import java.io.IOException;

public class DirList {

	String site;
	Dir dir; // root directory

	/** Will use reflection */
	static Class fileItemClass = null;
	/**
	 * These Class fields are filled the first time createXmlSerializer needs them and reused
	 * afterwards.
	 */
	static Class fileClass = null;
	static Class dirClass = null;
	static Class dirListClass = null;

	public DirList(Dir dir, String site) {
		this.dir = dir;
		this.site = site;
	}

	public static XStream createXmlSerializer() {
		XStream xs = new XStream(new DomDriver());
		// Without these attribute mappings XStream would write name, mtime and size as nested
		// child elements.
		xs.useAttributeFor(fileItemClass == null ? (fileItemClass = loadClass("synero.reporting.FileItem")) : fileItemClass, "name");
		xs.useAttributeFor(fileItemClass == null ? (fileItemClass = loadClass("synero.reporting.FileItem")) : fileItemClass, "mtime");
		xs.useAttributeFor(fileClass == null ? (fileClass = loadClass("synero.reporting.File")) : fileClass, "size");

		xs.alias("dir", dirClass == null ? (dirClass = loadClass("synero.reporting.Dir")) : dirClass);
		xs.alias("file", fileClass == null ? (fileClass = loadClass("synero.reporting.File")) : fileClass);
		xs.alias("dirlist", dirListClass == null ? (dirListClass = loadClass("synero.reporting.DirList")) : dirListClass);

		return xs;
	}

	public String toString() {
		return toXML();
	}

	public String toXML() {
		return createXmlSerializer().toXML(this);
	}
	
	public String toString(XStream xs) {
		return xs.toXML(this);
	}

	/**
	 * The caller keeps ownership of out and must close it; save(File) closes its own stream in
	 * finally and ignores close errors.
	 */
	public void save(FileOutputStream out) throws IOException {
		XStream xs = createXmlSerializer();
		xs.toXML(this, out);
	}

	public void save(java.io.File file) throws IOException {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			save(os);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	public void save(String filename) throws IOException {
		save(new java.io.File(filename));
	}
	
	/**
	 * Sample run: lists a directory ten levels deep, prints the XML and saves it to a file.
	 */
	static public void main(String[] args) {
		DirList dl = new DirList(new Dir(new java.io.File("C:\\MQLinkJ"), 10), "PTx.tst01");
		
		System.out.println(dl);
		
		try {
			dl.save("C:\\mqlinkj\\dirlist.xml");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	  /** Helper method using reflection. */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class surfaces as NoClassDefFoundError with the ClassNotFoundException as
            // its cause, so callers need not handle a checked exception.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
