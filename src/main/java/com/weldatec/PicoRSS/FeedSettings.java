/*
 * Plain mutable fields with defaults for user options and traffic counters. RequestThread writes
 * many of them into each request header, adds sent and received byte counts to bytesSinceReset and
 * bytesThisMonth, and can overwrite sessionId.
 */
package com.weldatec.PicoRSS;

// basically a struct holding settings and counters
final class FeedSettings {
	/**
	 * In RequestThread.run a value of 1 appends port 8080 to the default host. Any other value
	 * keeps the default port.
	 */
	protected byte portIndex = 0;

	protected int offset = 0;

	protected boolean gifSupported = false;

	protected boolean jpegSupported = false;

	protected long bytesSinceReset = 0;

	protected long resetTime = 0;

	protected int counterMonth = -1;

	protected long bytesThisMonth = 0;

	/**
	 * Sent with each request, and replaced and saved whenever a reply carries a non-empty
	 * X-PICOSID header.
	 */
	protected String sessionId = "";

	protected int startupFlags = 0;

	protected int listFontFlags = 0;

	protected boolean identifyAsFirefox = true;

	protected boolean cookiesEnabled = true;

	protected boolean fullScreen = false;

	protected int maxLength = 140;

	protected String smsEncoding = "";

	protected boolean captureAsImage = true;

	protected boolean showImages = true;

	protected byte layoutStyle;

	protected boolean savePagesEnabled = true;

	protected int maxRecordedPages = 1;

	protected int fontSize = 0;

	protected boolean touchscreen = false;

	protected boolean saveFormData = true;

	protected boolean confirmDelete = true;

	protected boolean darkMode = false;

	protected int refreshMinutes =4;

	protected boolean showAnimatedGifs = true;

	protected boolean sendAnonymously = false;

	protected boolean notifyWhenRead = false;

	protected boolean javaScriptEnabled = true;

	/**
	 * Sent as a count followed by each entry. Null or empty sends a count of zero, and null or
	 * empty entries are sent as empty strings.
	 */
	protected String[] contentTypes;

	protected String twitterAccount = "";

	protected boolean exactMatch;

	protected boolean logoStored = false;

	protected int pageRows = 10;
	
	protected boolean topBottomControls=false;

	public FeedSettings() {
	}
}
