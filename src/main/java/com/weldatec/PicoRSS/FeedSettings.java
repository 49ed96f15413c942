package com.weldatec.PicoRSS;

// basically a struct holding settings and counters
final class FeedSettings {
	protected byte mode = 0;

	protected int offset = 0;

	protected boolean showImages = false;

	protected boolean showSummaries = false;

	protected long bytesIn = 0;

	protected long bytesOut = 0;

	protected int selectedItem = -1;

	protected long lastUpdate = 0;

	protected String searchText = "";

	protected int unreadCount = 0;

	protected int itemCount = 0;

	protected boolean notifications = true;

	protected boolean autoRefresh = true;

	protected boolean fullScreen = false;

	protected int maxLength = 140;

	protected String signature = "";

	protected boolean sortAscending = true;

	protected boolean useCache = true;

	protected byte layoutStyle;

	protected boolean compressed = true;

	protected int fontSize = 1;

	protected int pageNumber = 0;

	protected boolean secure = false;

	protected boolean soundEnabled = true;

	protected boolean showHeaders = true;

	protected boolean darkMode = false;

	protected int refreshMinutes =4;

	protected boolean wrapText = true;

	protected boolean hideRead = false;

	protected boolean debug = false;

	protected boolean confirmExit = true;

	protected String[] feedUrls;

	protected String homeUrl = "";

	protected boolean dirty;

	protected boolean loggedIn = false;

	protected int pageRows = 10;
	
	protected boolean ready=false;

	public FeedSettings() {
	}
}
