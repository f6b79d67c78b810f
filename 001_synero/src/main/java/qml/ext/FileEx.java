package qml.ext;

import java.io.File;
import java.util.ArrayList;

public class FileEx extends File
{
	public FileEx (String pathname)
	{
		super (pathname);
	}
	
	public FileEx (String parent, String child)
	{
		super (parent, child);
	}
	
	public FileEx (java.io.File f)
	{
		super (f.getAbsolutePath());
	}
	
	public FileEx (File parent, String child)
	{
		super (parent, child);
	}
	
	/**
	 * Plain concatenation with no normalising, so a parent ending in a separator yields a doubled
	 * one.
	 */
	static public String combine (String parent, String child)
	{
		return new StringBuffer()
			.append (parent)
			.append (separator)
			.append (child)
			.toString();
	}
	
	/**
	 * Gets the file name w/o suffix.
	 * @param filename the complete filename
	 * @return the name w/o suffix
	 */
	static public String getNameNoSuffix (String filename)
	{
		String name = new File (filename).getName();
		
		// Only the last dot counts: "a.tar.gz" gives "a.tar", and ".profile" gives "".
		int i = name.lastIndexOf ('.');
		if (i != -1)
			return name.substring (0, i);
		else
			return name;
	}
	
	/**
	 * Gets the file extension.
	 * @param filename the complete filename
	 * @return the name suffix
	 */
	static public String getSuffix (String filename)
	{
		String name = new File (filename).getName();
		
		// "a.tar.gz" gives "gz". A name without a dot gives "".
		int i = name.lastIndexOf ('.');
		if (i != -1)
			return name.substring (i + 1);
		else
			return "";
	}

	public String getRoot ()
	{
		String path = getAbsolutePath();
		
		// "C:\x" gives "C:". Otherwise the first character is returned, e.g. "/".
		if (path.length() > 1 && path.charAt (1) == ':' && Character.isLetter (path.charAt (0)))
			return path.substring (0, 2);
		else
			return path.substring (0, 1);
	}
	
	/**
	 * Lists files of a certain extension.
	 * @param path folder to look for files
	 * @param ext extension of files to find
	 * @return list of files found
	 */
	public static ArrayList listFiles (String path, String ext)
	{
		// A missing or unreadable folder yields an empty list, and a null ext matches every entry,
		// folders included.
		File file = new File (path);
		ArrayList files = new ArrayList();
		String [] names = file.list();
		
		// Names are lowercased but ext is not, so ext must be lowercase. No dot is required: "xml"
		// matches "fooxml".
		if (names != null)
			for (int i = 0; i < names.length; i++)
				if (ext == null || names[i].toLowerCase().endsWith (ext))
					files.add (new File (path, names[i]));
		return files;
	}
}
