package com.weldatec.PicoRSS;

import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import com.weldatec.a.PlatformBridge;
import com.weldatec.imaging.ImageLoader;
import com.weldatec.parser.FeedParser;

/**
 * Main MIDlet. Besides the lifecycle, it is the command listener for every screen it builds and
 * the record comparator, so commands are told apart by identity and by which screen is current.
 */
public class PicoRSS extends MIDlet implements ResultListener, CommandListener, ItemCommandListener, RecordComparator
{
	private List activeFeedList;

	// feed arrays
	private Vector feeds;

	private List myFeedList;
	private List feedList;
	private String searchText;

	private Image icon;
	private Image feedIcon;

	public static long firstCounter = 0L;
	public static long secondCounter = 0L;

	static Display display;

	private List attachmentList;

	private List addFeedList;

	// mainMenu selected index
	private int fetchIndex;
	private int feedsIndex;
	private int addFeedIndex;
	private int savedIndex;
	private int contactsIndex;
	private int settingsIndex;
	private int helpIndex;
	private int shareIndex;

	// index in settingsList
	private int headlinesIndex;
	private int activeFeedsIndex;
	private int touchscreenIndex;
	private int browsingIndex;
	private int smsIndex;
	private int twitterIndex;

	// main screen lists
	private List mainMenu = null;
	private List contactsList = null;

	private List helpList;

	// index in helpList
	private int statisticsIndex;
	private int usersGuideIndex;
	private int aboutIndex;
	private int supportIndex;
	private int privacyIndex;

	// contact records
	private Vector contacts = new Vector();

	private List settingsList = null;

	// settings forms
	private Form headlineSettingsForm = null;
	private Form smsSettingsForm = null;
	private Form touchscreenForm = null;
	private Form browserSettingsForm = null;

	// action awaiting confirmation
	private byte pendingAction;

	public static int itemCount = 0;

	private Displayable previousScreen;

	// SMS/MMS message form
	private Form articleForm;
	private String articleUrl;

	private Form pendingForm;

	public static TextBox inputBox = null;

	public static boolean refreshing;
	public static boolean articleHasImage;

	public static byte[] articleImage;

	private Vector savedPages = new Vector();

	private List savedPagesList;

	private static Command sendCommand;
	private static Command editCommand;
	private static Command attachImageCommand;
	private static Command addAttachmentCommand;
	private static Command sendPageCommand;
	private static Command cancelMessageCommand;
	private static Command confirmCommand;
	private static Command cancelCommand;
	private static Command backCommand2;
	private static Command cancelCommand2;
	private static Command selectCommand2;
	private static Command deleteCommand2;
	private static Command openSavedCommand;
	private static Command exitCommand;
	private static Command backCommand3;
	private static Command viewSavedCommand;
	private static Command addFeedCommand;
	private static Command contactEditCommand;

	private RequestThread worker = null;

	public static FeedSettings settings;

	public static String serverUrl;
	public static String appName;
	public static String dataPath;

	public static FeedParser pageParser;
	public static PlatformBridge feedParser;
	public static ImageLoader imageLoader;
	public static com.weldatec.sms.SenderBase contactImporter;
	public static com.weldatec.mms.SenderBase deviceInfo;

	private boolean importing;

	/**
	 * The list is rebuilt on every call so it mirrors savedPages. Its positions equal the vector
	 * indices.
	 */
	private void showSavedPages2() {
		int index;
		StoredRecord record;

		savedPagesList = new List("Saved Pages", Choice.IMPLICIT);

		for (index = 0; index < savedPages.size(); index++) {
			record = (StoredRecord) savedPages.elementAt(index);

			savedPagesList.append(record.name, null);
		}

		// After the loop index equals savedPages.size(), so item commands appear only when at
		// least one page is listed.
		if (index > 0) {
			savedPagesList.addCommand(viewSavedCommand);
			savedPagesList.addCommand(deleteCommand2);
			savedPagesList.addCommand(openSavedCommand);
		}

		savedPagesList.addCommand(backCommand3);

		savedPagesList.setCommandListener(this);

		display.setCurrent(savedPagesList);
	}

	/**
	 * entry, location and data may all be null, as the share action passes only the summary text.
	 */
	private void showMessageForm(FeedEntry entry, String location, byte[] data, String summary) {
		boolean ok = true;
		TextField field = null;

		pendingForm = null;

		articleUrl = location;
		articleImage = data;

		previousScreen = display.getCurrent();

		// MIDP TextBox and TextField throw IllegalArgumentException when maxLength is not positive
		// or the summary is longer than it. For example, maxLength 100 with a 120-character share
		// text ends here and shows the size alert.
		try {
			// The standalone TextBox is only offered when there is no image; with an image the
			// form is the only editor.
			if (articleImage == null)
				inputBox = new TextBox("SMS Message", summary, settings.maxLength, 0);
			else
				inputBox = null;

			articleForm = createForm("SMS/MMS Message");

			field = createTextField("Text: ", summary, settings.maxLength, 0);
		} catch (IllegalArgumentException iae) {
			ok = false;
		}

		if (!ok) {
			showAlert((byte) -79, (byte) 3, fillPlaceholder("Message too large. Change " +
				"maximum message size at: %1 -> Settings -> SMS", "PicoRSS"));

			return;
		}

		articleForm.append(field);

		// Attaching needs both deviceInfo and feedParser. Sending the page or an image needs
		// deviceInfo, and sending the page also needs imageLoader.
		if (deviceInfo != null && feedParser != null) {
			refreshing = false;

			articleForm.addCommand(addAttachmentCommand);

			if (inputBox != null)
				inputBox.addCommand(addAttachmentCommand);
		}

		if (deviceInfo != null) {
			if (imageLoader != null) {
				articleForm.addCommand(sendPageCommand);

				if (inputBox != null)
					inputBox.addCommand(sendPageCommand);
			}

			if (articleImage == null)
				articleHasImage = false;
			else {
				// Image.createImage throws on bytes it cannot decode. The data is then dropped, so
				// no undisplayable image is kept as the attachment.
				try {
					articleForm.append(new ImageItem("", Image.createImage(articleImage, 0, articleImage.length), Item.LAYOUT_DEFAULT, ""));

					articleForm.addCommand(attachImageCommand);

					articleHasImage = true;
				} catch (Exception e) {
					articleImage = null;
				}
			}
		}

		showAttachments(articleForm, false, entry);

		// Without both helpers no attachment list is kept for this message.
		if (deviceInfo == null || feedParser == null)
			attachmentList = null;

		if (deviceInfo != null) {
			articleForm.addCommand(sendCommand);

			if (inputBox != null) {
				inputBox.addCommand(sendCommand);
			}
		}

		articleForm.addCommand(backCommand3);

		articleForm.addCommand(cancelMessageCommand);
		articleForm.setCommandListener(this);

		if (inputBox != null) {
			inputBox.addCommand(backCommand3);
			inputBox.addCommand(cancelMessageCommand);
			inputBox.setCommandListener(this);
		}

		refreshToList();
	}

	private void showMyFeeds(boolean show) {
		int index;
		int size;
		FeedEntry2 entry;

		// Rebuilt on every call. Select, edit and delete appear only when there is at least one
		// feed.
		myFeedList = new List("My Feeds", Choice.IMPLICIT);

		size = feeds.size();

		for (index = 0; index < size; index++) {
			entry = (FeedEntry2) feeds.elementAt(index);

			myFeedList.append(entry.title, feedIcon);
		}

		myFeedList.addCommand(backCommand3);

		myFeedList.addCommand(addFeedCommand);

		if (myFeedList.size() > 0) {
			myFeedList.addCommand(selectCommand2);
			myFeedList.addCommand(contactEditCommand);
			myFeedList.addCommand(deleteCommand2);
		}

		myFeedList.setCommandListener(this);

		if (show)
			display.setCurrent(myFeedList);
	}

	/**
	 * Counts feeds that are enabled and have a non-empty URL. Null entries are skipped.
	 */
	private int countActiveFeeds() {
		int total = 0, count = feeds.size();
		boolean enabled;

		for (int i = 0; i < count; i++) {
			FeedEntry2 entry = (FeedEntry2) feeds.elementAt(i);

			if (entry == null)
				continue;

			enabled = entry.enabled;

			if (enabled) {
				if (entry.url != null && entry.url.length() != 0)
					total++;
			}
		}

		return total;
	}

	private void showAddFeed() {
		addFeedList = new List("Add Feed", Choice.IMPLICIT);

		addFeedList.append("RSS URL", null);
		addFeedList.append("Search", null);
		addFeedList.append("Top 10 Feeds", null);
		addFeedList.append("10 Random Feeds", null);

		addFeedList.addCommand(backCommand3);
		addFeedList.addCommand(selectCommand2);
		addFeedList.setCommandListener(this);

		display.setCurrent(addFeedList);
	}

	private void handleMainMenuCommand(Command c) {
		int index;

		// Parsed as selectCommand2 || (SELECT_COMMAND && !secure). While settings.secure, the
		// "Enable touchscreen interface" box, is on, the implicit list select is ignored and only
		// the explicit select command acts.
		if (c == selectCommand2 || c == List.SELECT_COMMAND && !settings.secure) {
			index = mainMenu.getSelectedIndex();

			if (index == fetchIndex) {
				int count = countActiveFeeds();
				int feedCount = feeds.size();

				// Zero also when feeds exist but all are disabled or have no URL, even though the
				// alert says there are no feeds.
				if (count == 0) {
					showAlert((byte) -75, (byte) 3, "You currently have no feeds. Select " +
						"'Add feed' from the main menu to set up a new RSS feed");

					return;
				}

				feedList = null;

				searchText = null;

				// The worker is created first, then given its progress values and the feed URLs,
				// and only then started. Anything passed after worker.start() could race the
				// running thread.
				startWorker((byte) 33, true, false, (byte) 0, false, null);

				setWorkerProgress(0);
				setWorkerProgress(settings.pageRows);
				setWorkerProgress(count);

				// Same filter as countActiveFeeds (non-null, enabled, non-empty url), so the
				// number of URLs passed equals the count given just above.
				for (int i = 0; i < feedCount; i++) {
					FeedEntry2 entry = (FeedEntry2) feeds.elementAt(i);

					if (entry == null)
						continue;

					if (entry.enabled) {
						if (entry.url != null && entry.url.length() != 0)
							setWorkerStatus(entry.url);
					}
				}

				worker.start();
			} else if (index == feedsIndex) {
				showMyFeeds(true);
			} else if (index == addFeedIndex) {
				showAddFeed();
			} else if (index == savedIndex) {
				if (savedPages.size() == 0) {
					showAlert((byte) -101, (byte) 1, "You have no saved web pages");

					return;
				}

				showSavedPages2();
			} else if (index == contactsIndex) {
				showContactList();

				// With no contacts the user is taken straight to editing when pageParser is null.
				// Otherwise the import question is asked, and its answer is handled under
				// pendingAction 13.
				if (contacts.size() == 0) {
					if (pageParser == null) {
						commandAction(editCommand, contactsList);
					} else {
						showConfirm((byte) 13, "Import contacts from phone contact list into PicoRSS?");
					}

					return;
				}

				display.setCurrent(contactsList);
			} else if (index == settingsIndex) {
				settingsList = new List("Settings", Choice.IMPLICIT);

				// Positions are taken from append, so the index checks below follow the order of
				// these appends and not fixed numbers.
				headlinesIndex = settingsList.append("Headlines", null);
				activeFeedsIndex = settingsList.append("Latest Articles", null);
				touchscreenIndex = settingsList.append("Touchscreen", null);
				browsingIndex = settingsList.append("Browsing", null);
				smsIndex = settingsList.append("SMS", null);
				twitterIndex = settingsList.append("Twitter", null);

				settingsList.addCommand(backCommand3);
				settingsList.addCommand(selectCommand2);
				settingsList.setCommandListener(this);

				display.setCurrent(settingsList);
			} else if (index == helpIndex) {
				helpList = new List("Help", Choice.IMPLICIT);
				usersGuideIndex = helpList.append("Users Guide", null);
				aboutIndex = helpList.append("About", null);
				privacyIndex = helpList.append("Privacy", null);
				supportIndex = helpList.append(fillPlaceholder("Support %1", "PicoRSS"), null);
				statisticsIndex = helpList.append("Statistics", null);

				helpList.addCommand(selectCommand2);
				helpList.addCommand(backCommand3);
				helpList.setCommandListener(this);

				display.setCurrent(helpList);
			} else if (index == shareIndex) {
				showMessageForm(null, null, null, fillPlaceholder("Read breaking stories " +
					"from %1 on any Java phone using the %1 mobile app from ExampleWorks -- " +
					"http://www.exampleworks.example", "PicoRSS"));
			}
		} else if (c == exitCommand) {
			// notifyDestroyed does not call destroyApp, so settings must be saved here or they are
			// lost.
			saveSettings();

			notifyDestroyed();
		}
	}

	private void handleSettingsCommand(Command c) {
		int index;

		if (c == backCommand3)
			display.setCurrent(mainMenu);
		else if (c == selectCommand2 || c == List.SELECT_COMMAND && !settings.secure) {
			index = settingsList.getSelectedIndex();
			
			// getSelectedIndex returns -1 when nothing is selected.
			if (index == -1)
				return;

			if (index == headlinesIndex) {
				headlineSettingsForm = createForm("Headline Settings");
				// Three numeric digits limit headlines per listing to 0 to 999.
				headlineSettingsForm.append(createTextField("Headlines per listing: ", String.valueOf(settings.pageRows), 3, TextField.NUMERIC));

				headlineSettingsForm.setCommandListener(this);

				headlineSettingsForm.addCommand(backCommand2);
				headlineSettingsForm.addCommand(cancelCommand2);

				display.setCurrent(headlineSettingsForm);
			} else if (index == browsingIndex) {
				ChoiceGroup choices;

				browserSettingsForm = createForm("Browser Settings");

				choices = new ChoiceGroup("Images: ", Choice.EXCLUSIVE, new String[] { "On", "Off" }, null);

				// Index 0 is "On", so useCache true selects it.
				choices.setSelectedIndex(settings.useCache ? 0 : 1, true);

				browserSettingsForm.append(choices);

				choices = new ChoiceGroup("Font size: ", Choice.EXCLUSIVE, new String[] { "Small", "Medium", "Large" }, null);

				// pageNumber is used directly as the index and must be 0 to 2, or setSelectedIndex
				// throws IndexOutOfBoundsException.
				choices.setSelectedIndex(settings.pageNumber, true);

				browserSettingsForm.append(choices);

				choices = new ChoiceGroup("Browsing options: ", Choice.MULTIPLE, new String[] { "Identify as firefox", "Cookies enabled", "Enable 'top','bottom' controls", "Save form data", "Show animated GIFs", "JavaScript enabled" }, null);

				// Checkbox positions 0 to 5 map to these setting fields in this order. Reading the
				// form back must use the same positions.
				choices.setSelectedIndex(0, settings.notifications);
				choices.setSelectedIndex(1, settings.autoRefresh);
				choices.setSelectedIndex(2, settings.ready);
				choices.setSelectedIndex(3, settings.soundEnabled);
				choices.setSelectedIndex(4, settings.wrapText);
				choices.setSelectedIndex(5, settings.confirmExit);

				browserSettingsForm.append(choices);

				choices = new ChoiceGroup("Connection port: ", Choice.EXCLUSIVE, new String[] { "80", "8080" }, null);

				// mode must be 0 (port 80) or 1 (port 8080).
				choices.setSelectedIndex(settings.mode, true);

				browserSettingsForm.append(choices);

				browserSettingsForm.addCommand(backCommand2);
				browserSettingsForm.addCommand(cancelCommand2);
				browserSettingsForm.setCommandListener(this);

				display.setCurrent(browserSettingsForm);
			} else if (index == smsIndex) {
				smsSettingsForm = createForm("SMS Settings");
				// Four numeric digits allow lengths up to 9999. This value is the maxLength used
				// when building the message editors.
				smsSettingsForm.append(createTextField("Max text msg length: ", String.valueOf(settings.maxLength), 4, TextField.NUMERIC));

				if (deviceInfo != null) {
					ChoiceGroup choices = new ChoiceGroup("Capture photos as: ", Choice.EXCLUSIVE, new String[] { "video", "image" }, null);

					// Index 1 ("image") is selected when sortAscending is true.
					choices.setSelectedIndex(settings.sortAscending ? 1 : 0, true);
					smsSettingsForm.append(choices);

					choices = new ChoiceGroup("Delivery Options", Choice.MULTIPLE, new String[] { "Get notified when message is read", "Send anonymously" }, null);
					choices.setSelectedIndex(0, settings.debug);
					choices.setSelectedIndex(1, settings.hideRead);

					smsSettingsForm.append(choices);
				}

				smsSettingsForm.addCommand(backCommand2);
				smsSettingsForm.addCommand(cancelCommand2);

				smsSettingsForm.setCommandListener(this);

				display.setCurrent(smsSettingsForm);
			} else if (index == twitterIndex) {
				openSettingsList(settingsList, settingsList, false);
			} else if (index == touchscreenIndex) {
				ChoiceGroup choice;

				touchscreenForm = createForm("Touchscreen Setting");

				choice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Enable touchscreen interface" }, null);
				choice.setSelectedIndex(0, settings.secure);

				touchscreenForm.append(choice);

				touchscreenForm.addCommand(backCommand2);
				touchscreenForm.addCommand(cancelCommand2);

				touchscreenForm.setCommandListener(this);

				display.setCurrent(touchscreenForm);
			} else if (index == activeFeedsIndex) {
				int count;
				FeedEntry2 entry;
				String title;

				if (feeds == null || feeds.size() <= 0) {
					showAlert((byte) -75, (byte) 3, "You currently have no feeds. Select " +
						"'Add feed' from the main menu to set up a new RSS feed");

					return;
				}

				activeFeedList = new List("Active Feeds", Choice.MULTIPLE);

				count = feeds.size();

				for (int i = 0; i < count; i++) {
					entry = (FeedEntry2) feeds.elementAt(i);
					title = entry.title;

					// Empty titles get a placeholder so the row is still visible.
					if (title == null || title.length() == 0)
						title = "<Untitled Feed>";

					// append returns the new position, which equals the feed's index in feeds, so
					// selections map back to feeds by index.
					activeFeedList.setSelectedIndex(activeFeedList.append(title, null), entry.enabled);
				}

				activeFeedList.addCommand(cancelCommand2);
				activeFeedList.addCommand(backCommand2);

				activeFeedList.setCommandListener(this);

				display.setCurrent(activeFeedList);
			}
		}
	}

	private void startContactImport(boolean list) {
		showStatus("Importing contacts...");

		// Set before the thread starts so the import task sees the value.
		importing = list;

		new Thread(new ContactImportTask(this)).start();
	}

	/**
	 * Expects a selected row, and list positions must match savedPages indices. A failed record
	 * delete is ignored, but the page is still removed from memory.
	 */
	private void deleteSavedPage() {
		int index = savedPagesList.getSelectedIndex();

		StoredRecord record = (StoredRecord) savedPages.elementAt(index);
		int recordId = record.recordId;

		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("PicoRSSp", false);

			store.deleteRecord(recordId);
		} catch (Exception re) {
		} finally {
			closeStore(null, store);
		}

		savedPages.removeElementAt(index);

		// The list is rebuilt, or the user leaves it once it is empty.
		if (savedPages.size() == 0)
			display.setCurrent(mainMenu);
		else
			showSavedPages2();
	}

	/**
	 * Drops the whole saved-pages store. A missing store throws and is ignored, and the in-memory
	 * list is reset either way.
	 */
	private void clearSavedPages() {
		try {
			RecordStore.deleteRecordStore("PicoRSSp");
		} catch (Exception re) {
		}

		savedPages = new Vector();

		display.setCurrent(mainMenu);
	}

	/**
	 * selectedFeed may return null. The list is redrawn in both cases.
	 */
	private void deleteFeed() {
		FeedEntry2 entry = selectedFeed();
		int recordId;
		RecordStore store = null;

		if (entry != null) {
			recordId = entry.recordId;

			try {
				store = RecordStore.openRecordStore("PicoRSSf", false);

				store.deleteRecord(recordId);
			} catch (Exception re) {
			} finally {
				closeStore(null, store);
			}

			// Removed by identity, so positions of later feeds shift down by one.
			feeds.removeElement(entry);
		}

		showMyFeeds(true);
	}

	/**
	 * pendingAction names the question being answered: 29 delete feed, 8 delete saved page, 9
	 * clear saved pages, 13 import contacts, 24 remove image, 2 delete contact, 11 the queued
	 * action.
	 */
	private void handleScreenCommand(Command c) {
		switch (pendingAction) {
		case 29:
			if (c == confirmCommand) {
				deleteFeed();
			} else if (c == cancelCommand) {
				display.setCurrent(myFeedList);
			}

			return;
		case 8:
			if (c == confirmCommand) {
				deleteSavedPage();
			} else if (c == cancelCommand) {
				display.setCurrent(savedPagesList);
			}

			return;
		case 9:
			if (c == confirmCommand) {
				clearSavedPages();
			} else if (c == cancelCommand) {
				display.setCurrent(savedPagesList);
			}

			return;
		// Confirm returns to previousScreen and cancel calls refreshToList.
		case 10:
			if (c == cancelCommand) {
				refreshToList();
			} else if (c == confirmCommand) {
				display.setCurrent(previousScreen);
			}

			return;
		case 13:
			if (c == confirmCommand) {
				startContactImport(true);
			} else if (c == cancelCommand) {
				commandAction(editCommand, contactsList);
			}

			return;
		case 24:
			if (c == confirmCommand) {
				removeArticleImage();
			} else if (c == cancelCommand) {
				display.setCurrent(articleForm);
			}

			return;
		// Any command other than cancel deletes the contact.
		case 2:
			if (c == cancelCommand) {
				display.setCurrent(contactsList);
			} else
				deleteContact();

			return;
		// Any command other than cancel runs the pending action.
		case 11:
			if (c == cancelCommand) {
				display.setCurrent(articleForm);
			} else
				runPendingAction();

			return;
		default:
			break;
		}
	}
}
