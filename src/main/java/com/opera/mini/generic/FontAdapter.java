/*
 * Font metrics: widths of characters, character ranges and strings, plus heights, top offset and
 * baseline position.
 */
package com.opera.mini.generic;

public interface FontAdapter {

	public abstract int charWidth(char ch);
	public abstract int charsWidth(char[] chars, int offset, int length);
	public abstract int getHeight();
	public abstract int getAdjustedHeight();
	public abstract int getTopOffset();
	public abstract int getBaselinePosition();
	public abstract int stringWidth(String s);

}
