// Stand-in for the host framework's tools: a request body built from text.
package com.mob.tools.network;

public class StringPart {
	private final StringBuilder text = new StringBuilder();

	public StringPart append(String value) {
		text.append(value);
		return this;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
