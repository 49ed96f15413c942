package com.weldatec.PicoRSS;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import com.weldatec.a.PlatformBridge;
import com.weldatec.mms.SenderBase;

public class PicoRSS extends MIDlet implements ResultListener,
                                               CommandListener,
                                               ItemCommandListener,
                                               RecordComparator {
	
	// ------------------------------
	//            Menus
	// ------------------------------
	
	// Main menu of the app
	private List mainMenu = null;
	
	// List of headlines for the selected feed
	private List feedList;

	// List of feeds; the selected one gives the headlines screen its title
	private List myFeedList;

	private List activeFeedList;
	
	// List of links that go with the headlines in feedList
	private Vector headlineLinks;
	
	// Keep track of which links have been visited already
	private Hashtable visitedLinks;
	
	
	// Title of the feed shown in the description form
	private String errorText = null;

	// Content of the feed description form
	private Form feedDescriptionForm = null;
	
	// Subscribed feeds
	private Vector feeds;
	
	// List of found feeds
	private List contactList = null;
	
	// Addresses that go with the entries in contactList
	private Vector recipients = null;

	
	// ------------------------------
	// Modal screens
	// ------------------------------
	
	// The form that shows the progress gauge
	private static Form progressForm;
	
	public static TextBox inputBox = null;
	
	
	public static boolean refreshing;

	public static boolean articleHasImage;
	
	
	// ------------------------------
	// Other variables
	// ------------------------------
	
	private String screenTitle;
	
	public static long bytesRead = 0;
	
	// Icons for the feed menus
	private Image headerImage;
	private Image headerImage2;
	private Image alternateIcon;
	private Image feedIcon;
	private Image loadMoreIcon;
	
	private Vector pageHistory;
	
	// Index of the option that shows the latest articles
	private int fetchIndex; 
	
	// State of the Share menu
	private int pageIndex;
	private int currentLinkIndex;
	private int imageIndex;
	private int imageUrlIndex;
	private byte[] imageBytes;
	private String imageName;
	private Displayable backScreen;
	private Item focusedItem;
	private List bookList;
	private String shareLink;
	
	// Buttons
	private static Command backCommand;
	private static Command addCmd;
	static final Command attachmentsCommand; 
	
	private static Command cancelCommand2;
	private static Command selectCommand2;
	private static Command backCommand3;
	
	private static Command viewSavedCommand;

	
	// Display driver global singleton
	static Display display;
	
	// Application settings
	public static FeedSettings settings;
	
	public static String appName;
	
	// Fonts for read and unread headlines
	private static Font bodyFont;
	private static Font boldFont;
	
	private String cacheKey = null;
	
	// Canvas that shows an image in full size
	private ImageCanvas fullSizeImage = null;
	
	// Bridge used to save images
	public static PlatformBridge fileSaver;
	
	public static SenderBase deviceInfo;
	
	
	// ------------------------------
	// Methods
	// ------------------------------
	
	// Show and/or update the Headlines menu
	private void showHeadlines() {
		
		// Set screen title
		String title = "Latest Articles";
		// The title is the selected feed's name, unless the latest-articles option is selected.
		if (!isSelectedIndex(fetchIndex)) {
			int feedIndex = myFeedList.getSelectedIndex();
			title = myFeedList.getString(feedIndex);
		}
		
		// True if a new list of headlines was created
		boolean activeListExists = false;

		// True once a pair of headline and link was read
		boolean updateFlag = false;
		
		// Create the list on first use, else reuse it
		if (feedList == null) {
			// This is true only when the list is new. The commands and listener are then
			// registered once, further down.
			activeListExists = true;
			feedList = new List(title, Choice.IMPLICIT);
			
			// Links in the same order as the headlines
			headlineLinks = new Vector();
		} else {
			activeListExists = false;
			feedList.setTicker(null);
			feedList.setTitle(title);
			
			// Remove the "Load More..." option
			int numItems = feedList.size();
			// The trailing "Load More..." has no entry in headlineLinks. Removing it before
			// appending keeps each headline's list index equal to its link's index in the vector.
			if (numItems > 0) {
				String item = feedList.getString(numItems - 1);
				if ("Load More...".equals(item)) {
					feedList.delete(numItems - 1);
				}
			}
		}
		
		String headlineText = null;
		String headlineLink = null;
		
		// Reading stops only when an exception ends the loop, usually when the input runs out.
		// Every exception is swallowed, so a read failure looks the same as a normal end of data.
		try {

			// Read until the input runs out
			while (true) { 
				headlineText = readString();
				headlineLink = readString();
				
				if (headlineText != null &&
					headlineText.length() != 0 &&
					headlineLink != null &&
					headlineLink.length() != 0) {
				
					// Does this link need to be highlighted as visited?
					Image flag = null;
					if (visitedLinks != null && visitedLinks.containsKey(headlineLink)) {
						flag = headerImage;
					} else {
						flag = headerImage2;
					}
					
					// Append headline text to list
					int index = feedList.append(headlineText, flag);
					
					// Set the font for the text unless disabled in the settings
					if ((settings.itemCount & 1) == 0) {
						if (flag == headerImage2) {
							feedList.setFont(index, boldFont);
						} else {
							feedList.setFont(index, bodyFont);
						}
					}
					
					// Save link for later
					headlineLinks.addElement(headlineLink);
					
					// Select the first new item
					if (updateFlag == false) {
						feedList.setSelectedIndex(index, true);
					}
				}
				
				// This is set after any pair is read, even one skipped as empty. So "No more
				// headlines" shows only when not even one pair could be read.
				updateFlag = true;
			}
		} catch (Exception e) { 
		}
		
		if (feedList.size() > 0) {
			
			// Add Load More... unless the page size is zero
			if ((activeListExists || updateFlag) && settings.pageRows != 0) {
				feedList.append("Load More...", loadMoreIcon);
			}
			
			// Register the new list of headlines
			if (activeListExists) {
				
				// Back for the list screen
				feedList.addCommand(backCommand3);
				
				// Add the View Saved command
				feedList.addCommand(viewSavedCommand);
				
				feedList.setCommandListener(this);

				// Show the list
				display.setCurrent(feedList);
			} else if (updateFlag) {
				
				// Refresh the list
				display.setCurrent(feedList);
			} else {
				// The "Load More..." removed above is not restored in this case.
				showAlert((byte) -77,
					      (byte) 1,
					      "No more headlines were found");
			}
		} else {
			showAlert((byte) -78,
				      (byte) 1,
				      "No headlines were found");
		}
	}
	
	
	// Is the given entry an existing feed?
	private boolean isSubscribed(String address) {

		// Entry is not in feeds' list
		boolean isSubscribed = false;
		
		// A null or empty address is never treated as subscribed. The match is an exact string
		// compare.
		if (feeds != null && address != null && address.length() != 0) {
			FeedEntry2 entry = null;
			String url = null;
			
			int numFeeds = feeds.size();
			for (int feed = 0; feed < numFeeds; feed++) {
				entry = (FeedEntry2) feeds.elementAt(feed);
				
				if (entry != null) {
					url = entry.url;
					
					if (url != null && address.equals(url)) {
						isSubscribed = true;
						break;
					}
				}
			}
		}
		
		return isSubscribed;
	}
	
	
	// Show a list of found feeds
	private void showSearchResults(String title) {
		
		contactList = new List(title, Choice.IMPLICIT);
		recipients = new Vector();
		
		String description = null;
		String url = null;
		
		Image flag = null;
		
		try {
			// Only an IOException ends this loop. Other exceptions propagate out of this method.
			while (true) {
				description = readString();
				url = readString();
				
				// Feeds that are already subscribed get a different icon
				if (isSubscribed(url)) {
					flag = alternateIcon;
				} else {
					flag = feedIcon;
				}
				
				contactList.append(description, flag);
				recipients.addElement(url);
			}
		} catch (IOException e) {
			
			// Results are shown only if at least one pair was read. If reading the url fails, the
			// description before it is not appended, so the list and recipients stay the same
			// size.
			if (contactList.size() > 0 && contactList.size() == recipients.size()) {
				
				// List of search results
				contactList.addCommand(backCommand3);
				contactList.addCommand(selectCommand2);
				contactList.setCommandListener(this);
				
				display.setCurrent(contactList);
			} else {
				showAlert((byte) -70,
					      (byte) 1,
					      "Your search found no results. Try entering different search terms and trying again.");
			}
		}
	}
	
	
	// Handle the result of a request
	public final void onResult(byte actionId) {
		
		switch (actionId) {
			case 5:
			case 10:
			case 18:
			case 30:
			case 32:
				showContent(actionId);
				break;
			case 17: {
				
				// Show the received image in full size
				boolean loaded;
				try {
					// loaded is reused for the result of load(). The alert below covers a false
					// flag, a failed load, and any throwable, including an empty pageHistory.
					if (loaded = readBoolean()) {
						HistoryPage page = (HistoryPage) pageHistory.lastElement();
						byte[] imageData = readBytes(readInt());
						fullSizeImage = new ImageCanvas(page.url, imageData, cacheKey);
						if (loaded = fullSizeImage.load()) {
							fullSizeImage.addCommand(backCommand3);
							if (fileSaver != null) {
								// The save command is offered only when a file saver exists.
								fullSizeImage.addCommand(cancelCommand2);
							}
							fullSizeImage.addCommand(backCommand);
							fullSizeImage.setCommandListener(this);
							display.setCurrent(fullSizeImage);
						}
					}
				} catch (Throwable e) {
					loaded = false;
				}
				if (!loaded) {
					showAlert((byte) -127, (byte) 3, "Failed to display image in fullsize mode");
				}
				break;
			}
			case 23: {
				
				// Hand the received data to the file saver
				byte[] imageData = null;
				boolean loaded;
				try {
					if (loaded = readBoolean()) {
						imageData = readBytes(readInt());
					}
				} catch (Throwable e) {
					loaded = false;
				}
				if (loaded) {
					HistoryPage page = (HistoryPage) pageHistory.lastElement();
					fileSaver.saveFile(this, imageData, screenTitle, display, page.url, settings.savePath, settings.saveOptions);
					// Breaking here skips the failure alert.
					break;
				}
				showAlert((byte) -112, (byte) 3, "Unable to load this URL");
				break;
			}
		    case 29:
		    case 33:
		    	showHeadlines();
		    	break;
		    // The fields are read in a fixed order: one ignored byte, then the skip flag; unless
		    // skipping, a redirect flag and length-prefixed bytes; in both cases, two strings
		    // last.
		    case 31:
		    	boolean skip = false;
		    	boolean redirect = false;
		    	byte data[] = null;
		    	try {
		    		readByte();
		    		skip = readBoolean();
		    		if (!skip) {
		    			redirect = readBoolean();
		    			data = readBytes(readInt());
		    			readString();
		    			readString();
		    		} else {
		    			redirect = false;
		    			data = null;
		    			readString();
		    			readString();
		    		}
		    	} catch (Exception e) {
		    		data = null;
		    	}
		    	
		    	// Store the received page
		    	if (!skip && !redirect && data != null && data.length > 0) {
		    		RecordStore rs = null;
		    		try {
		    			// The store is created if missing. loggedIn is set and saved only after
		    			// addRecord succeeds.
		    			rs = RecordStore.openRecordStore("PicoRSSl", true);
		    			rs.addRecord(data, 0, data.length);
		    			settings.loggedIn = true;
		    			PicoRSS.saveSettings();
		    		} catch (Exception e) {
		    		} finally {
		    			// rs is null here if opening the store failed.
		    			PicoRSS.releaseRecords(null, rs);
		    		}
		    	}
		    	
				showSavedPages();
		    	break;
			case 34:
				
				// Check whether feed is valid
				boolean success = false;
				try {
					success = readBoolean();
				} catch (Exception e) {
				}
				
				// Show an error if the feed could not be loaded
				if (success == false) {
					showAlert((byte) -73,
						      (byte) 3,
						      "RSS feed could not be loaded");
					break;
				}
				
				// Read the feed's description and title
				String description = null;
				errorText = null;
				try {
					description = readString();
					// The feed title goes into errorText and becomes the form title. If either
					// read fails, both values fall back to the defaults, even a description that
					// was already read.
					errorText = readString();
				} catch (Exception e) {
					description = "RSS Feed is valid.";
					errorText = "RSS Feed";
				}

				// Show feed data form
				feedDescriptionForm = createForm(errorText);

				// Feed Description title
				StringItem item = new StringItem(null, "Feed Description\n");
				// 16 is Font.SIZE_LARGE in MIDP.
				item.setFont(Font.getFont(bodyFont.getFace(),
						                  Font.STYLE_BOLD,
						                  16));
				item.setLayout(StringItem.LAYOUT_CENTER | StringItem.LAYOUT_NEWLINE_AFTER);
				feedDescriptionForm.append(item);
				
				// Description
				feedDescriptionForm.append(description);

				// Commands of the description form
				feedDescriptionForm.addCommand(backCommand3);
				feedDescriptionForm.addCommand(addCmd);
				feedDescriptionForm.setCommandListener(this);
				
				display.setCurrent(feedDescriptionForm);
				break;
			case 35: 
				showSearchResults("Search Results");
				break;
			case 36:
				showSearchResults("Top 10 Feeds");
				break;
			case 37:
				showSearchResults("10 Random Feeds");
				break;
			// Any unknown action id returns to the main menu.
			default:
				display.setCurrent(mainMenu);
				break;
		}
	}
	
	
	// Encode given string per URI standards
	private static String urlEncode(String input) {
		
		// null becomes "". Reserved characters are percent-encoded and space becomes "+". Other
		// characters, including non-ASCII, pass unchanged. For example, "a b&c" becomes "a+b%26c".
		// '%' is encoded too, so already-encoded input doubles: "%20" becomes "%2520".
		if (input == null) {
			return "";
		}
		
		char c;
	    StringBuffer buffer = new StringBuffer();
	    for(int i = 0; i < input.length(); i++) {
	    	
	        c = input.charAt(i);
	        
	        switch(c) {
	            case '!':
	            	buffer.append("%21");
	                break;
	            case '#':
	            	buffer.append("%23");
	                break;
	            case '$':
	            	buffer.append("%24");
	                break;
	            case '%':
	            	buffer.append("%25");
	                break;
	            case '&':
	            	buffer.append("%26");
	                break;
	            case '\'':
	            	buffer.append("%27");
	                break;
	            case '(':
	            	buffer.append("%28");
	                break;
	            case ')':
	            	buffer.append("%29");
	                break;
	            case '*':
	            	buffer.append("%2A");
	                break;
	            case '+':
	            	buffer.append("%2B");
	                break;
	            case ',':
	            	buffer.append("%2C");
	                break;
	            case '/':
	            	buffer.append("%2F");
	                break;
	            case ':':
	            	buffer.append("%3A");
	                break;
	            case ';':
	            	buffer.append("%3B");
	                break;
	            case '=':
	            	buffer.append("%3D");
	                break;
	            case '?':
	            	buffer.append("%3F");
	                break;
	            case '@':
	            	buffer.append("%40");
	                break;
	            case '[':
	            	buffer.append("%5B");
	                break;
	            case ']':
	            	buffer.append("%5D");
	                break;
	            case ' ':
	            	buffer.append("+");
	                break;      
	            default:
	            	buffer.append(c);
	        }
	    }
	    
	    return buffer.toString();
	}
	
	
	// Iterate over the choices of index and append selected items to buffer
	private int appendChoices(StringBuffer buffer, ScreenItem item, int count) {
		
		if (item != null) {
			
			List list = item.list;
			String title = null;
			String param = null;
			String choices[] = item.choices;
			String values[] = item.choiceValues;
			if (list != null) {
				int numChoices = list.size();
				boolean flags[] = new boolean[numChoices];
				if (list.getSelectedFlags(flags) > 0) {
					for (int index = 0; index < numChoices; index++) {
						if (flags[index]) {
							// A selected choice with no matching name or value, or with an empty
							// name, still uses up one count. This keeps the total in step with
							// countSelected.
							if (index >= choices.length || index >= values.length) {
								count--;
								continue;
							}
							
							title = choices[index];
							if (title != null && title.length() != 0) {
								
								// Encode value and text per URI standards
								param = urlEncode(values[index]);
								
								// The name is appended unencoded; only the value is encoded.
								buffer.append(new StringBuffer().append(title).append("=").append(param).toString());
								
								// Don't append a trailing &
								count--;
								if (count > 0) {
									buffer.append("&");
								}
							} else {
								count--;
							}
						}
					}
				}
			}
		}
		
		return count;
	}
	
	
	// Build the query string for the fields of the given screen
	private String buildQuery(FeedGroup screen, ScreenItem item) {
		
		// The buffer that holds the query
		StringBuffer buffer = new StringBuffer(); 
		
		// Values for single item and for the item key
		String param = null;
		String title = null;
		
		// Two passes: the first counts the fields that will be written, and the second appends
		// them. The count lets the second pass leave out the trailing "&". For example, q="rss
		// feed" and a chosen button with text "Go" and altText "go" give count 2 and
		// "q=rss+feed&go=Go".
		Vector items = screen.entries;
		if (items != null) {
			int itemSize = items.size();
			if (itemSize > 0) {
				ScreenItem temp = null;		
				int type = 0;		
				int count = 0;
				
				// Count the number of fields for processing later
				for (int index = 0; index < itemSize; index++) {
					temp = (ScreenItem) items.elementAt(index);
					
					// See what kind of item this is
					type = temp.type;
					
					if (type == 1 ||
						type == 2 ||
						type == 4) {
						count++;
					} else if (type == 5 ||
							   type == 6 ||
							   type == 7) {
						count += countSelected(temp.list);
					} else if (type == 3) {
						
						// This test must match the skip test in the second pass. Otherwise count
						// drifts, and a "&" is dropped or left trailing.
						if (item == null || item == temp) {

							// Check the title and param
							title = temp.text;
							param = temp.altText;
							if (title != null &&
								title.length() != 0 &&
								param != null &&
								param.length() != 0) {
								count++;
							}
						}
					}
				}
				
				// Append the fields to the query
				for (int index = 0; index < itemSize; index++) {
					temp = (ScreenItem) items.elementAt(index);
					
					// See what kind of item this is
					type = temp.type;

					if (type == 1 ||
						type == 2 ||
						type == 4 ||
						type == 3) {
						title = temp.text;
						if (type != 4 && type != 3) {
							// Types 1 and 2 must hold a TextField in formItem. Their keys (text)
							// are not encoded, only the values.
							param = urlEncode(((TextField) temp.formItem).getString());
						} else {
							// For type 4 a null altText encodes to "", so "key=" is still written,
							// as counted.
							param = urlEncode(temp.altText);
						}
						
						// A button sends its encoded alternate text as key and its encoded text as value
						if (type == 3) {
							if (item != null && item != temp ||
								title == null ||
								title.length() == 0 ||
								param == null ||
								param.length() == 0) {
								continue;
							}
							String key = urlEncode(new String(title));
							title = param;
							param = key;
						}
						
						buffer.append(new StringBuffer().append(title).append("=").append(param).toString());
						
						// Don't append a trailing &
						count--;
						if (count > 0) {
							buffer.append("&");
						}
					} else if (type == 5 ||
							   type == 6 ||
							   type == 7) {
						// count is shared across the whole query, and the remaining value is
						// carried on to the next item.
						count = appendChoices(buffer, temp, count);
					}
				}
			}
		}
		
		return buffer.toString();
	}
	
	
	// Put up a progress form with a gauge that spins
	public static void showProgress(String message) {
		// A new form is built on every call. The gauge is indefinite and keeps running until
		// another screen replaces the form.
		progressForm = new Form("Progress"); 
		progressForm.append(new Gauge(message, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		display.setCurrent(progressForm);
	}
	
	
 	// Does any of the given feeds have an address but no name?
	private static boolean hasUnnamedAddress(Vector feeds) {
		boolean unnamed = false;
		
		if (feeds != null && feeds.size() > 0) {
			int numFeeds = feeds.size();
			FeedEntry entry = null;
			for (int feedIndex = 0; feedIndex < numFeeds; feedIndex++) {
				entry = new FeedEntry((String) feeds.elementAt(feedIndex)); 
				// Each element is a string parsed by FeedEntry. The result is true at the first
				// entry with a non-empty address and a null or empty extra.
				if (entry.address == null ||
					entry.address.length() == 0 ||
					(entry.extra != null && entry.extra.length() != 0)) {
					continue;
				}
		
				unnamed = true;
				break;
			}
		}
		
		return unnamed;
	}
	
	
	// Extract the ScreenItem that goes with the given Command
	private static ScreenItem findItemForCommand(Command cmd, FeedGroup dummyForm) {
		ScreenItem item = null;
		
		if (dummyForm != null) {
			Vector entries = dummyForm.entries;
			if (entries != null) {
				int numItems = entries.size();
				if (numItems > 0) {
					for (int index = 0; index < numItems; index++) {
						item = (ScreenItem) entries.elementAt(index);
						// Commands are matched by identity, and the first match wins.
						if (cmd == item.command) {
							return item;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	
	// True for URLs and email links, false for all other links
	private static boolean isUrl(String link) {
		if (link == null || link.length() == 0) {
			return false;
		}

		// The prefixes are case-sensitive, so "HTTP:" is not treated as a URL.
		return (link.startsWith("http:") || link.startsWith("https:") || link.startsWith("mailto:"));
	}
	
	
	// Which of the given URLs does the user want to send?
	private void showShareMenu(Item focusedItemTemp, String imgLink, byte imgData[], String imgName, String link, boolean hasCurrentLink, boolean hasImageLink) {
		
		// Remove reference to any storage state
		this.imageBytes = null;
		this.imageName = null;
		this.focusedItem = focusedItemTemp;
		
		// The screen where the Share menu was launched from
		backScreen = display.getCurrent();
		
		bookList = new List("Share What", Choice.IMPLICIT);

		if (imgLink != null &&
		    imgLink.length() != 0 &&
			isUrl(imgLink)) {

			// First menu option is the page link
			pageIndex = bookList.append("Page URL", null);
			bookList.setSelectedIndex(pageIndex, true);
		} else {
			// -1 marks an option that was not added to the menu.
			pageIndex = -1;
		}
		
		if (imgData != null) {
			this.imageBytes = imgData;
			this.imageName = imgName;
			
			// Second option is the image
			imageIndex = bookList.append("Image", null);
		} else {
			imageIndex = -1;
		}
		
		if (link != null &&
			link.length() != 0 &&
			isUrl(link)) {

			shareLink = link;

			// Add the current link as a menu item
			if (hasCurrentLink) {
				currentLinkIndex = bookList.append("Current link", null);
				// Each later setSelectedIndex overrides the earlier one in this implicit list. The
				// last option added among page, current link and image URL ends up selected.
				bookList.setSelectedIndex(currentLinkIndex, true);
			} else {
				currentLinkIndex = -1;
			}

			// Add imageUrl if present
			if (hasImageLink) {
				imageUrlIndex = bookList.append("Image URL", null);
				bookList.setSelectedIndex(imageUrlIndex, true);
			} else {
				imageUrlIndex = -1;
			}
		}
		
		bookList.addCommand(PicoRSS.selectCommand2);
		bookList.addCommand(PicoRSS.backCommand3);
		bookList.setCommandListener(this);
		
		display.setCurrent(bookList);
	}
	
	
};
