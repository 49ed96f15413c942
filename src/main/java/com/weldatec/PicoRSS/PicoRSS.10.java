package com.weldatec.PicoRSS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

/**
 * The MIDlet also acts as the record comparator, so RMS enumerations sort by the record's leading
 * UTF string.
 */
public class PicoRSS extends MIDlet implements
		WorkerCallback, CommandListener, ItemCommandListener,
		RecordComparator {

	private Vector pageHistory;

	private Vector contacts = new Vector();

	private WorkerThread worker = null;

	public static int itemCount = 0;

	private String currentUrl;

	private boolean isSecure;

	private String articleTitle;

	private byte fontSize;

	private boolean cancelled;

	public static FeedSettings settings;

	private boolean debugMode = false;

	public static boolean refreshing;

	public static boolean articleHasImage;

	public static long bytesRead = 0L;

	public static long bytesTotal = 0L;

	public static TextBox inputBox = null;

	private static Item focusedItem;

	public static String appName;

	public static String baseTitle;

	private Form mainForm;
	static Display display;

	private ScreenItem pendingAction2;

	private List listOfItems;

	private Displayable currentDisplayable;

	private int pageIndex;

	private int zoomIndex;

	private int ocrIndex;

	private int saveIndex;

	private static Command backCommand2;

	static final Command cancelCommand3;

	public static com.weldatec.a.PlatformBridge fileSaver;

	public static com.weldatec.mms.SenderBase deviceInfo;

	static final Command attachmentsCommand;

	private static Command selectCommand2;

	private int fullsizeIndex;

	/**
	 * Handles item commands on the newest page in pageHistory. Only the first screen item whose
	 * command matches is acted on.
	 */
	public void commandAction(Command cmd, Item item) {
		TextDisplaySpec entry = (TextDisplaySpec) this.pageHistory
				.lastElement();
		if (entry.screenItems != null) {
			boolean commandHandled = false;
			for (int i = 0; i < entry.screenItems.size() && !commandHandled; i++) {
				ScreenItem screen = (ScreenItem) entry.screenItems
						.elementAt(i);
				if (cmd == screen.item2) {
					commandHandled = true;
					// Types 18, 14, 15 and 16 only switch to an existing list, so a running load
					// is left alone. Every other type stops the worker first.
					if (screen.type2 != 18 && screen.type2 != 14
							&& screen.type2 != 15 && screen.type2 != 16) {
						stopWorker();
					}
					boolean tempIsSpecial = entry.isSpecial;
					byte tempIsWhat = entry.whatIs;
					if (screen.type2 == 22) {
						this.pendingAction2 = screen;
						// Image options menu, built from the item's flag bits
						byte flags = this.pendingAction2.code;
						if (flags != (byte) 0) {
							// Remembers the current screen so it can be restored when leaving the
							// image menu.
							this.currentDisplayable = PicoRSS.display
									.getCurrent();
							this.listOfItems = new List("Image Ops",
									Choice.IMPLICIT);
							if ((flags & 2) != 0) {
								this.pageIndex = this.listOfItems.append(
										"Fullsize", null);
							} else {
								this.pageIndex = -1;
							}
							if ((flags & 1) != 0) {
								this.zoomIndex = this.listOfItems.append("Zoom",
										null);
							} else {
								this.zoomIndex = -1;
							}
							if ((flags & 8) != 0) {
								this.saveIndex = this.listOfItems.append("Save",
										null);
							} else {
								this.saveIndex = -1;
							}
							if ((flags & 4) != 0) {
								this.ocrIndex = this.listOfItems.append("OCR",
										null);
							} else {
								this.ocrIndex = -1;
							}
							this.listOfItems.addCommand(selectCommand2);
							this.listOfItems.addCommand(backCommand2);
							this.listOfItems.setCommandListener(this);
							PicoRSS.display.setCurrent(this.listOfItems);
						}
					} else if (screen.type2 == 18) {
						ListSelection args = (ListSelection) screen.item2desc;
						PicoRSS.display.setCurrent(args.list);
					} else if (screen.type2 == 14 || screen.type2 == 15
							|| screen.type2 == 16) {
						FormControl imageItem = (FormControl) screen.item2desc;
						if (imageItem != null && imageItem.list != null) {
							focusedItem = imageItem.item;
							PicoRSS.display.setCurrent(imageItem.list);
						}
					} else if (screen.type2 == 21) {
						openItem(screen.image2, this.currentUrl, screen.label,
								(String) screen.item2desc,
								(String) screen.item2desc,
								screen.image2 instanceof StringItem,
								screen.image2 instanceof ImageItem);
					} else if (screen.type2 == 2) {
						startWorker((byte) 5, true, tempIsSpecial, tempIsWhat,
								settings.compressed, null);
						loadUrl(screen.item2text);
						worker.start();
					} else if (screen.type2 == 8) {
						fileSaver.showContent(this, screen.label,
								(String) screen.item2desc, PicoRSS.display, null,
								settings.secure, settings.showHeaders);
					} else if (screen.type2 == 13) {
						FeedEntry fakeEntry = new FeedEntry(screen.item2text);
						FeedEntry found = findMatchingFeed(fakeEntry, contacts);
						openLink(found.extra);
					} else if (screen.type2 == 12) {
						// The feed is looked up only when both the description and the text are
						// present. Otherwise the description and label go straight to the form.
						if ((screen.item2desc != null)
								&& (screen.item2text != null)) {
							FeedEntry fakeEntry = new FeedEntry(screen.item2text);
							FeedEntry found = findMatchingFeed(fakeEntry,
									contacts);
							showMessageForm(found, null, null, null);
						} else {
							showMessageForm(null, (String) screen.item2desc,
									screen.label, null);
						}
					} else if (screen.type2 == 3) {
						try {
							platformRequest(screen.item2text);
						} catch (Exception e) {
							showAlert(
									(byte) 117,
									(byte) 1,
									"Opening this advertisement was cancelled");
						}
					} else if (screen.type2 == 6) {
						try {
							platformRequest(screen.item2text);
						} catch (Exception e) {
							showAlert((byte) 119, (byte) 3,
									"Unable to place this phone call");
						}
					} else if (screen.type2 == 4) {
						FeedGroup foundHeader = null;
						Enumeration en = entry.headers.elements();
						while (en.hasMoreElements()) {
							FeedGroup hd = (FeedGroup) en.nextElement();
							// A group is matched by its id written as a decimal string.
							if (screen.item2text.equals(""+ hd.id)) {
								foundHeader = hd;
								break;
							}
						}
						if (foundHeader != null) {
							FormControl childItem = findScreenItem(cmd,
									foundHeader);
							// A non-empty tag on the chosen control is loaded as the URL, and the
							// form query is skipped.
							if (childItem != null && childItem.tag != null
									&& childItem.tag.length() != 0) {
								startWorker((byte) 5, true, tempIsSpecial,
										tempIsWhat, settings.compressed, null);
								loadUrl(childItem.tag);
								worker.start();
							} else {
								String query = this
										.buildQuery(foundHeader, childItem);
								// Collapsed groups use worker mode 10, with the name and then the
								// query passed as status. A null query is sent as an empty string.
								if (foundHeader.collapsed) {
									startWorker((byte) 10, true,
											tempIsSpecial, tempIsWhat,
											settings.compressed, null);
									setWorkerStatus(foundHeader.name);
									if (query == null) {
										query = "";
									}
									this.currentUrl = foundHeader.name;
									setWorkerStatus(query);
									worker.start();
								} else {
									StringBuffer qBuf = new StringBuffer(
											foundHeader.name);
									// Without a query the bare name is loaded, so no stray "?" is
									// added.
									if (query != null && query.length() != 0) {
										qBuf.append("?" + query);
									}
									startWorker((byte) 5, true, tempIsSpecial,
											tempIsWhat, settings.compressed, null);
									loadUrl(qBuf.toString());
									this.worker.start();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Records start with a UTF string. A blank first string means the second string is used as the
	 * key. Comparison ignores case, so "apple" sorts before "Banana".
	 */
	public int compare(byte[] a, byte[] b) {
		DataInputStream da = new DataInputStream(new ByteArrayInputStream(a));
		DataInputStream db = new DataInputStream(new ByteArrayInputStream(b));
		String sa = null;
		String sb = null;

		try {
			sa = da.readUTF();
			sb = db.readUTF();
			if (sa == null || sa.trim().length() == 0) {
				sa = da.readUTF();
			}

			if (sb == null || sb.trim().length() == 0) {
				sb = db.readUTF();
			}

		} catch (IOException e) {
			// A record that fails to read is reported as FOLLOWS.
			return 1;
		}

		int answer = sa.toLowerCase().compareTo(sb.toLowerCase());
		// RecordComparator only accepts its three constants, so the raw compareTo difference is
		// mapped to 1, -1 or EQUIVALENT.
		if (answer > 0) {
			return 1;
		}
		if (answer < 0) {
			return -1;
		}
		return RecordComparator.EQUIVALENT;

	}

	/**
	 * Replaces every "%1" in s. A null or empty repl just removes the marker. For example, "Load
	 * %1 now" with "feed" gives "Load feed now". A null or empty s is returned unchanged.
	 */
	private static String fillPlaceholder(String s, String repl) {
		if (s != null && s.length() != 0) {
			int index;
			while ((index = s.indexOf("%1")) != -1) {
				StringBuffer output = new StringBuffer(s.substring(0, index));
				if (repl != null && repl.length() != 0) {
					output = output.append(repl);
				}
				output = output.append(s.substring(index + 2));
				s = output.toString();
			}
		}
		return s;
	}

	/**
	 * Parentheses become spaces before trimming, so "(abc)" gives "abc" and "a(b)c" gives "a b c".
	 */
	static String stripParens(PicoRSS s, String in) {
		String answer = in;
		if (in != null && answer.length() != 0) {
			answer = answer.replace('(', ' ');
			answer = answer.replace(')', ' ');
			answer = answer.trim();
		}
		return answer;
	}

	static boolean checkItem(PicoRSS rss, FeedEntry entry) {
		return rss.addFeed(entry);
	}

	/**
	 * Contacts are cleared before refreshing, so the refresh starts from an empty vector.
	 */
	static void resetHistory(PicoRSS s) {
		s.contacts.removeAllElements();
		refreshContacts(s, s.contacts);
	}

	static void showErrorAlert(PicoRSS s, byte what, byte level, String msg) {
		s.showAlert((byte) -89, (byte) 1, msg);
	}

	static byte[] loadResource(PicoRSS s, int sz) {
		return s.readBytes(65);
	}

	/**
	 * These static helpers let other classes read and set this MIDlet's private state. Each setter
	 * returns the value it stored.
	 */
	static String setCurrentUrl(PicoRSS s, String url) {
		return s.currentUrl = url;
	}

	static String describeState(PicoRSS s) {
		return s.readString();
	}

	static String setPendingTarget(PicoRSS s, String target) {
		return s.articleTitle = target;
	}

	static String getCurrentUrl(PicoRSS s) {
		return s.currentUrl;
	}

	static boolean setResumed(PicoRSS s, boolean parsing) {
		return s.debugMode = parsing;
	}

	static boolean checkReady(PicoRSS s) {
		return s.readBoolean();
	}

	static boolean setPageLoaded(PicoRSS s, boolean parsing) {
		return s.isSecure = parsing;
	}

	static byte setState(PicoRSS s, byte page) {
		return s.fontSize = page;
	}

	static boolean clearCancelled(PicoRSS s, boolean readFlag) {
		return s.cancelled = false;
	}

	static void handleState(PicoRSS s, byte state) {
		s.showContent(state);
	}

}
