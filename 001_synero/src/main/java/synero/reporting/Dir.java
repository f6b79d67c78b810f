/*
 * Builds a tree of File and Dir nodes for a directory, recursing into subdirectories until depth
 * runs out.
 */
package synero.reporting;

import java.util.ArrayList;

import qml.ext.FileEx;

public class Dir extends FileItem {

	ArrayList children; // <File|Dir>
	
	public Dir(String file, int depth) {
		this(new java.io.File(file), depth);
	}
	
	public Dir(java.io.File file, int depth) {
		super(file);
		this.name = file.getPath();
		// Depth 0 or an empty listing leaves children null, entries that are neither file nor
		// directory are skipped, and name holds the path as given rather than FileItem's base
		// name.
		if(depth > 0) {
			ArrayList files = FileEx.listFiles(file.getPath(), null);
			if(files.size() > 0) {
				children = new ArrayList();
				for(int i=0; i<files.size(); i++) {
					if(((java.io.File)files.get(i)).isFile()) {
						children.add(new File((java.io.File)files.get(i)));
					} else if(((java.io.File)files.get(i)).isDirectory()) {
						children.add(new Dir((java.io.File)files.get(i), depth-1));
					}
				}
			}
		}
	}
}
