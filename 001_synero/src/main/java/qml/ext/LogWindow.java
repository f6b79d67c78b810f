/*
 * Receives formatted log text for display, one record per call.
 */
package qml.ext;

public interface LogWindow
{
	void appendRecord (String record);
}
