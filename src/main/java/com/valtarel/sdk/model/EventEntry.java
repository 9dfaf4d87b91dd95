package com.valtarel.sdk.model;

/**
 * One TBL_EVENT row.
 */
public class EventEntry {
	public String key;
	public String value;
}
