/*
 * Treats null and "" alike as empty; isAnyEmpty returns false for an empty array.
 */
package com.valtarel.sdk.core;

public class StringUtils {
	public static boolean isEmpty(String value) {
		if(value == null || "".equals(value)) {
			return true;
		}

		return false;
	}

	public static boolean isAnyEmpty(String[] values) {
		for(String value : values) {
			if(isEmpty(value)) {
				return true;
			}
		}

		return false;
	}
}
