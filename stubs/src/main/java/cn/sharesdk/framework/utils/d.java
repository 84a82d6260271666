// Stand-in for the host framework's percent escaper; Guava's PercentEscaper does the work.
package cn.sharesdk.framework.utils;

import com.google.common.net.PercentEscaper;

public class d {
	private final PercentEscaper escaper;

	public d(String safeChars, boolean plusForSpace) {
		escaper = new PercentEscaper(safeChars, plusForSpace);
	}

	public String escape(String value) {
		return escaper.escape(value);
	}
}
