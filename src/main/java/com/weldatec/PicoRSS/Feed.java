package com.weldatec.PicoRSS;

/**
 * A subscribed RSS/Atom feed, stored in "PicoRSSf" as title, URL and enabled flag.
 */
final class Feed {

  String title;

  String url;

  boolean enabled;

  // Record id in "PicoRSSf", or -1 when the feed is not stored yet
  int recordId;

  /**
   * Takes the values as given; nothing here checks title, URL or recordId.
   */
  Feed(String title, String url, boolean enabled, int recordId) {
    this.title = title;
    this.url = url;
    this.enabled = enabled;
    this.recordId = recordId;
  }
}
