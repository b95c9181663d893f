/*
 * Maps each editing mode to a fixed integer code. fromIntType scans all constants for that code
 * and returns null for an unknown value such as 4.
 */
package com.lorroza.android.data;

public enum EditingMode {
	Text(0), HTML(1), Textile(2), Markdown(3);

	int intType;

	EditingMode(int type) {
		this.intType = type;
	}

	public int getIntType() {
		return this.intType;
	}

	public static EditingMode fromIntType(int input) {
		for (EditingMode x : EditingMode.values()) {
			if (x.getIntType() == input) {
				return x;
			}
		}
		return null;
	}
}
