package synero.conf;

import java.awt.Font;

/**
 * This class abstracts what kind of system default font we will use.
 * On Mac OS a 10 point font is used; on Windows and
 * others an 11 point font is used.
 *
 */

public class SysFont {

	Font font;

	public SysFont() {
		initFont();
	}

	public Font getFont() {
		return font;
	}

	private void initFont() {
		String osName = System.getProperty("os.name");
		// "os.name" begins with "Mac OS" on Apple systems, which selects the 10 point size.
		if(osName.startsWith("Mac OS")) {
			font = new Font("Dialog", Font.PLAIN, 10);
		} else {
			font = new Font("Dialog", Font.PLAIN, 11);
		}
	}

}
