package qml;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Supports more than one primary separator
 */
public class DelimitedString {

	/** The input string we parse via split operations. */
	private String inputString;

	/**
	 * Position of one field inside inputString. Fields are kept as offsets and cut out only when
	 * read.
	 */
	class SegmentIndex {
		int start;
		int length;
		public SegmentIndex(int s, int l) {
			start = s;
			length = l;
		}
	}

	/** A list of delimiters */
	private String delimiters = "|";

	/** List of starting/length index of parsed segments */
	private ArrayList indexes = new ArrayList();

	public DelimitedString() {
	}

	public DelimitedString(String str) {
		parse(str, this.delimiters);
	}

	public DelimitedString(String str, String seps) {
		parse(str, seps);
	}

	public void parse(String data) {
		parse(data, this.delimiters);
	}

	/**
	 * Each character of delim is a separator on its own. n separators give n+1 fields, so a
	 * leading, doubled or trailing separator yields an empty field. For example, "a|b||c" gives
	 * (0,1), (2,1), (4,0), (5,1). delim must not be empty and data must not be null.
	 */
	public void parse(String data, String delim) {

		this.inputString = data;
		this.delimiters = delim;

		indexes.clear();

		int i = 0; // index start
		int j = 0; // index stop

		char[] chars = delimiters.toCharArray();
		int delimCount = chars.length;

		if (delimCount > 1) {
			i = indexOfAny(chars, 0);
		} else {
			i = inputString.indexOf(chars[0]);
		}
		// With no separator at all there is one field holding the whole input, even when the input
		// is empty.
		if (i == -1) {
			// special case
			SegmentIndex si = new SegmentIndex(0, inputString.length());
			indexes.add(si);
			return;
		}

		indexes.add(new SegmentIndex(0, i)); // always add 1st segment

		// positioned after the separator
		while (i != -1) {

			if (delimCount > 1) {
				j = indexOfAny(chars, i + 1);
			} else {
				j = inputString.indexOf(chars[0], i + 1);
			}

			// The last field runs to the end of the input.
			indexes.add(new SegmentIndex(i + 1,
					j == -1 ? inputString.length() - (i + 1) : j - (i + 1)));

			if (j == -1) {
				break;
			}

			i = j;
		}
	}

	public int getFieldCount() {
		return indexes.size();
	}

	/**
	 * Returns the index of the first occurrence of any one of the specified
	 * characters in the input string, starting the search at fromIndex.
	 * 
	 * @param delims
	 *            The set of characters to be searched for.
	 * @param fromIndex
	 *            The index from where to start the search.
	 * @return The index of the first occurrence of one of delims, or -1.
	 * @throws NullPointerException
	 *             If delims is null or the input string is null.
	 */
	private int indexOfAny(char[] delims, int fromIndex) {
		// Returns the smallest index over all delimiters, not the match of the first delimiter
		// listed.
		int pos = -1;
		int j = 0;

		for (int i = 0; i < delims.length; i++) {
			j = inputString.indexOf(delims[i], fromIndex);
			if (j != -1 && (pos == -1 || j < pos)) {
				pos = j;
			}
		}
		return pos;
	}

	/**
	 * idx runs from 0 to getFieldCount()-1.
	 */
	public String getString(int idx) throws IndexOutOfBoundsException {
		SegmentIndex si = (SegmentIndex) indexes.get(idx);
		return inputString.substring(si.start, si.start + si.length);
	}

	/**
	 * Splits one field again on other separators, e.g. into sub-fields.
	 */
	public DelimitedString getDelimitedString(int idx, String delimiters)
			throws IndexOutOfBoundsException {
		SegmentIndex si = (SegmentIndex) indexes.get(idx);
		String segment = inputString.substring(si.start, si.start + si.length);
		return new DelimitedString(segment, delimiters);
	}

	/**
	 * Dumps all segments
	 */
	public void dump(PrintStream out) {
		for (int i = 0; i < indexes.size(); i++) {
			SegmentIndex si = (SegmentIndex) indexes.get(i);
			out.println("Item: " + i + ", start: " + si.start + ", length: "
					+ si.length + ", val: " + getString(i));
		}
	}

	public String getInputString() {
		return inputString;
	}

	public String getDelimiters() {
		return delimiters;
	}

	/**
	 * Does not re-split. The new delimiters apply from the next parse(data) call.
	 */
	public void setDelimiters(String delimiters) {
		this.delimiters = delimiters;
	}
}
