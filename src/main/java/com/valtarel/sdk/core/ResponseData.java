/*
 * Serializable wrapper around a string-keyed map of response values; the constructor replaces the
 * default map.
 */
package com.valtarel.sdk.core;

import java.io.Serializable;
import java.util.HashMap;

class ResponseData implements Serializable {
	public HashMap<String, Object> mResData = new HashMap<String, Object>();
	
	public ResponseData(HashMap<String, Object> data) {
		mResData = data;
	}
}
