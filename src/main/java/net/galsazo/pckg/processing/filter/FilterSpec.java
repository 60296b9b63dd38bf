/*
 * Cursor over a filter expression string, used by the parsers. The offset marks how far parsing
 * has consumed, and value caches the unconsumed rest, which is cleared whenever the offset moves.
 */
package net.galsazo.pckg.processing.filter;

public class FilterSpec {

	private String input;
	private int offset;
	private String value;

	public FilterSpec(String input) {
		this.input = input;
		offset = 0;
		value = input;
	}

	void incrementOffset(int count) {
		offset += count;
		value = null;
	}

	public String getInput() {
		return input;
	}

	public boolean finished() {
		skipWhiteSpace();
		return offset >= input.length();
	}

	public int getOffset() {
		return offset;
	}

	public void skipWhiteSpace() {
		// Only the space character counts as white space here; tabs and newlines are not skipped.
		while (offset < input.length() && input.charAt(offset) == ' ') {
			offset++;
			value = null;
		}
	}

	public String getValue() {
		if (value == null) {
			value = input.substring(offset);
		}
		return value;
	}

	public FilterSpec copy() {
		FilterSpec retVal = new FilterSpec(value);
		retVal.input = input;
		retVal.offset = offset;
		return retVal;
	}

}
