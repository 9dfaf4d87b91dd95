package com.valtarel.sdk.model;

/**
 * One TBL_LOGS row: "A" rows hold an API call, "P" rows a private log.
 */
public class LogEntry {
	public String date;
	public String time;
	public String logTypeFlag;
	public String api;
	public String param;
	public String result;
	public String privateLog;
}
