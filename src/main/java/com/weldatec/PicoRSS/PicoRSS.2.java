package com.weldatec.PicoRSS;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PicoRSS extends MIDlet implements PageListener, CommandListener, ItemCommandListener, RecordComparator {
	private static final byte EVENT_TYPE_FETCH_RSS = 5;
	private static final byte EVENT_TYPE_INIT = 31;
	
	public static long bytesRead = 0;
	public static long lastFeedTime = 0;
	public static long lastSavedTime = 0;
	public static long bytesTotal = 0;
	
	private static final String RECORDSTORE_CONTACTS = "PicoRSSc";

	private static final String LABEL_AI_NAME = "Display name: ";
	private static final String LABEL_AI_EMAIL = "Email address: ";
	private static final String LABEL_AI_PHONE = "Phone number: ";
	private static final String LABEL_TO = "To";

	static Display display;

	private List attachmentList;
	private List attachmentBackupList;
	private Vector pageHistory;
	private List toList;
	private Vector toRecipients;
	private Vector selectedItems;
	private int fetchIndex;
	private int feedsIndex;
	private int addFeedIndex;
	private int savedIndex;
	private int contactsIndex;
	private int settingsIndex;
	private int helpIndex;
	private int shareIndex;

	private List mainMenu = null;
	private List contactsList = null;
	private Displayable resumeDisplay = null;
	private Displayable returnDisplay;
	private Displayable fallbackDisplay;
	private Vector contacts = new Vector();
	private Displayable formReturnDisplay;
	private List currentList;
	private Form contactForm = null;
	private Form confirmForm;
	private byte pendingAction;

	public static int itemCount = 0;
	private boolean listMultiSelect;
	private boolean sortDescending;

	private Form articleForm;

	private Image headerImage;
	private String articleUrl;
	public static TextBox inputBox = null;
	public static boolean refreshing;
	public static boolean articleHasImage;
	public static byte[] articleImage;
	private DataInputStream dataStream = null;
	private List popularList;
	private static Command mostPopularCommand = new Command("Most popular", Command.SCREEN, 13);
	private List recentList;
	private static Command mostRecentCommand = new Command("Most recent", Command.SCREEN, 12);
	private int pageIndex;
	private static Command backCommand;
	private static Command importCommand;
	private static Command deleteCommand;
	private static Command editCommand;
	private static Command newContactCommand;
	private static Command removeListCommand;
	private static Command shareCommand;
	private static Command removeAttachmentCommand;
	private static Command saveAttachmentsCommand;
	private static Command attachImageCommand;
	private static Command addAttachmentCommand;
	static final Command attachmentsCommand;
	private static Command confirmCommand;
	private static Command cancelCommand;
	static final Command cancelCommand3;
	private static Command backCommand2;
	private static Command cancelCommand2;
	private static Command selectCommand2;
	private static Command deleteCommand2;
	private static Command exitCommand;
	private static Command backCommand3;
	private static Command contactEditCommand;
	private RequestThread worker = null;
	private Object editedObject;
	private String currentUrl;
	private boolean isSecure;
	private byte fontSize;
	private boolean cancelled;
	private Command lastCommand;
	public static FeedSettings settings;
	public static String serverUrl;
	public static String appName;
	public static String dataPath;
	public static String localeName;
	public static String proxyUrl;
	public static String homeUrl;
	public static String baseTitle;
	private static Font boldFont;
	private boolean debugMode = false;

	// platform dependencies
	public static com.weldatec.parser.FeedParser contactsApi;
	public static com.weldatec.a.PlatformBridge fileSaver;
	public static com.weldatec.sms.SenderBase contactImporter;
	public static com.weldatec.mms.SenderBase deviceInfo;


	public static void saveSettings() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buf);

		boolean ok = true;

		// Field order here is the record layout; any reader of "PicoRSSs" must read the same types
		// in the same order, and new fields only append safely at the end.
		try {
			dos.writeByte(settings.formatVersion);
			dos.writeInt(settings.buildNumber);
			dos.writeLong(settings.installTime);
			dos.writeLong(settings.lastLaunchTime);
			dos.writeInt(settings.launchCount);
			dos.writeLong(settings.lastUpdateCheck);
			dos.writeUTF(settings.deviceId);
			dos.writeInt(settings.startupFlags);
			dos.writeInt(settings.deviceQuirks);
			dos.writeBoolean(settings.showImages);
			dos.writeBoolean(settings.showDescriptions);
			dos.writeBoolean(settings.autoRefresh);
			dos.writeInt(settings.maxArticles);
			dos.writeUTF(settings.accessPoint);
			dos.writeBoolean(settings.useProxy);
			dos.writeLong(bytesRead);
			dos.writeLong(lastFeedTime);
			dos.writeLong(lastSavedTime);
			dos.writeLong(bytesTotal);
			dos.writeBoolean(settings.compactLayout);
			dos.writeByte(settings.textSize);
			dos.writeBoolean(settings.requestLogging);
			dos.writeInt(settings.cacheLimit);
			dos.writeBoolean(settings.showAllRoots);
			dos.writeBoolean(settings.confirmExit);
			dos.writeInt(settings.connectTimeout);
			dos.writeBoolean(settings.showHiddenFiles);
			dos.writeBoolean(settings.playSounds);
			dos.writeInt(settings.retryCount);
			dos.writeBoolean(settings.vibrate);
			dos.writeBoolean(settings.backlight);
			dos.writeBoolean(settings.wrapText);
			dos.writeBoolean(settings.markAsRead);
			dos.writeUTF(settings.signature);
			dos.writeBoolean(settings.openSavedPages);
			dos.writeInt(settings.serverFlags);
			dos.writeBoolean(settings.registered);

			dos.flush();
		} catch (IOException ioe) {
			ok = false;
		}

		// A failed write leaves the stored settings untouched rather than saving a partial record.
		if (ok) {
			RecordStore rs = null;

			try {
				rs = RecordStore.openRecordStore("PicoRSSs", true);

				byte[] data = buf.toByteArray();

				try {
					// The settings always live in record 1. On an empty store setRecord throws
					// InvalidRecordIDException and addRecord creates the first record, which gets
					// id 1.
					rs.setRecord(1, data, 0, data.length);
				} catch (InvalidRecordIDException ignore) {
					rs.addRecord(data, 0, data.length);
				}
			} catch (RecordStoreException ignore) {
			} finally {
				closeStore(null, rs);
			}
		}

		releaseCaches();
	}

	private void showContactForm(Displayable returnDisplay, Displayable fallbackDisplay) {
		this.returnDisplay = returnDisplay;
		this.fallbackDisplay = fallbackDisplay;

		FeedEntry entry = (FeedEntry) editedObject;
		String title;

		if (lastCommand == contactEditCommand) {
			title = "Edit Contact";
		} else {
			title = "New Contact";
		}

		contactForm = createForm(title);

		String nameValue;

		if (lastCommand == contactEditCommand) {
			nameValue = entry.name;
		} else {
			nameValue = null;
		}

		contactForm.append(createTextField(LABEL_AI_NAME, nameValue, 128, TextField.ANY));

		String emailValue;

		if (lastCommand == contactEditCommand) {
			emailValue = entry.email;
		} else {
			emailValue = null;
		}

		contactForm.append(
				createTextField(LABEL_AI_EMAIL, emailValue, 128, TextField.EMAILADDR));

		String phoneValue;

		if (lastCommand == contactEditCommand) {
			phoneValue = entry.phone;
		} else {
			phoneValue = null;
		}

		contactForm.append(createTextField(LABEL_AI_PHONE, phoneValue, 128, TextField.PHONENUMBER));
		contactForm.addCommand(backCommand2);
		contactForm.addCommand(cancelCommand2);
		contactForm.setCommandListener(this);
		display.setCurrent(contactForm);
	}

	private void showSavedPages() {
		byte[] pages = null;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("PicoRSSl", false);
			pages = rs.getRecord(1);
		} catch (Exception ignore) {
		} finally {
			closeStore(null, rs);
		}

		SplashScreen splash = new SplashScreen(pages, mainMenu);
		display.setCurrent(splash);
	}


	public void startApp() {
		// pauseApp stores the current screen, so a resume shows it again instead of rebuilding the
		// menu.
		if (resumeDisplay != null) {
			Display.getDisplay(this).setCurrent(resumeDisplay);
		} else {
			// Bit 0x1 of startupFlags marks that this first-run probe has run, so it runs once per
			// install; saveSettings below persists the bit.
			if ((settings.startupFlags & 0x1) == 0) {
				settings.startupFlags |= 0x1;

				try {
					List logo = new List("", Choice.IMPLICIT);

					display.setCurrent(logo);

					logo.setFont(logo.append("", null), boldFont);
					logo.append("", null);
				} catch (IndexOutOfBoundsException e) {
					settings.deviceQuirks |= 0x1;
				}

				saveSettings();
			}


			mainMenu = new List("PicoRSS 3.0", Choice.IMPLICIT);
			fetchIndex = mainMenu.append("Latest Articles", null);
			feedsIndex = mainMenu.append("My Feeds", null);
			addFeedIndex = mainMenu.append("Add Feed", null);
			savedIndex = mainMenu.append("Saved Pages", null);

			// When both senders are null, the entry is not appended and its index is -1; the
			// indices appended later shift down by one.
			if ((contactImporter == null) && (deviceInfo == null)) {
				contactsIndex = -1;
			} else {
				contactsIndex = mainMenu.append("Contacts", null);
			}

			settingsIndex = mainMenu.append("Settings", null);

			if ((contactImporter == null) && (deviceInfo == null)) {
				shareIndex = -1;
			} else {
				shareIndex = mainMenu.append("Tell A Friend", null);
			}

			helpIndex = mainMenu.append("Help", null);

			mainMenu.addCommand(selectCommand2);
			mainMenu.addCommand(exitCommand);
			mainMenu.setCommandListener(this);

			if (settings.openSavedPages) {
				showSavedPages();
			} else {
				// The worker must exist before loadUrl, because loadUrl writes its request data
				// through the worker; start() comes last so that data is already queued.
				startWorker(EVENT_TYPE_INIT, true, true, (byte) 0, false, "Initializing...");
				loadUrl("<PicoRSS>");
				worker.start();
			}
		}
	}

	public void pauseApp() {
		resumeDisplay = Display.getDisplay(this).getCurrent();
	}

	public void destroyApp(boolean cond) {
		saveSettings();
	}

	private void startWorker(byte action, boolean success, boolean visible, byte len, boolean debug, String url) {
		isSecure = visible;
		fontSize = len;
		cancelled = debug;
		worker = new RequestThread(display, this, action, true, visible,
				len, debug, currentUrl, debugMode, url);
	}

	private void setWorkerStatus(String s) {
		worker.writeString(s);
	}

	private void setWorkerPaused(boolean paused) {
		worker.writeBoolean(false);
	}

	private void setWorkerProgress(int size) {
		worker.writeInt(size);
	}

	/**
	 * These readers take from dataStream when it is set and otherwise from the worker, and rethrow
	 * any failure unchecked.
	 */
	private String readString() {
		try {
			return (dataStream != null) ? dataStream.readUTF() : worker.readString();
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	private int readInt() {
		try {
			return (dataStream != null) ? dataStream.readInt() : worker.readInt();
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	private byte[] readBytes(int size) {
		try {
			if (dataStream != null) {
				byte[] b = new byte[size];
				dataStream.readFully(b, 0, size);
				return b;
			}

			return worker.readBytes(size);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	private boolean readBoolean() {
		try {
			return (dataStream != null) ? dataStream.readBoolean() : worker.readBoolean();
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Unlike the other readers, this one lets IOException reach the caller.
	 */
	private byte readByte() throws IOException {
		return (dataStream != null) ? dataStream.readByte() : worker.readByte();
	}

	private void stopWorker() {
		if (worker != null) {
			// Streams are closed before join so a worker blocked on I/O can finish; otherwise join
			// could wait forever.
			worker.closeStreams(true);

			try {
				worker.join();
			} catch (InterruptedException ignore) {
			}
		}
	}

	private void deleteContact() {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(RECORDSTORE_CONTACTS, false);

			// The record is deleted using the selected index before the vector is changed, since
			// both look up the same position.
			rs.deleteRecord(((FeedEntry) contacts.elementAt(contactsList.getSelectedIndex())).id);
		} catch (RecordStoreException ignore) {
		} finally {
			closeStore(null, rs);
			// Removing from the vector in finally keeps the in-memory list in step even when the
			// record store fails.
			contacts.removeElementAt(contactsList.getSelectedIndex());
		}

		showContactList();

		// With no contacts left the empty list is skipped and the main menu is shown.
		if (contacts.size() > 0) {
			display.setCurrent(contactsList);
		} else {
			display.setCurrent(mainMenu);
		}
	}

	private void removeArticleImage() {
		if (articleForm != null) {
			int size = articleForm.size();

			if (size >= 2) {
				// The article image is expected at index 1; nothing is removed unless that item is
				// an ImageItem.
				Item item = articleForm.get(1);

				if ((item != null) && (item instanceof ImageItem)) {
					articleForm.delete(1);
					articleImage = null;
					articleUrl = null;
					articleForm.removeCommand(attachImageCommand);
					articleHasImage = false;
				}
			}
		}

		display.setCurrent(articleForm);
	}

	private void showConfirm(byte countType, String title) {
		// The pending action is kept so the confirm command handler knows what to run.
		pendingAction = countType;
		display.getCurrent();
		confirmForm = createForm("Confirm Action");
		confirmForm.addCommand(confirmCommand);
		confirmForm.addCommand(cancelCommand);
		confirmForm.setCommandListener(this);
		confirmForm.append(title);
		display.setCurrent(confirmForm);
	}

	private void resetHistory() {
		pageHistory = new Vector();
		itemCount = 0;
	}

	private void loadUrl(String url) {
		currentUrl = url;
		setWorkerStatus(url);

		if (url.startsWith("event://")) {
			FormSection channelDetails = (FormSection) pageHistory.lastElement();

			if ((channelDetails != null) && (channelDetails.groups != null)) {
				int size = channelDetails.groups.size();
				setWorkerProgress(size);

				for (int i = 0; i < size; i++) {
					FeedGroup group = (FeedGroup) channelDetails.groups.elementAt(i);

					if ((group != null) && (group.title != null) &&
							(group.title.length() != 0)) {
						setWorkerStatus(group.title);
					} else {
						setWorkerStatus("");
					}

					String itemText = formatItem(group, null);

					if (itemText == null) {
						itemText = "";
					}

					setWorkerStatus(itemText);
				}
			} else {
				setWorkerProgress(0);
			}
		}
	}

	private void startFetch(String title, boolean user, byte flag, boolean p2) {
		resetHistory();
		System.gc();
		startWorker(EVENT_TYPE_FETCH_RSS, true, true, (byte) 0,
				settings.requestLogging, null);
		// Same order as at startup: create the worker, queue the request, then start it.
		loadUrl(title);
		worker.start();
	}

	private void showPopularList() {
		currentList = (List) display.getCurrent();

		int count = currentList.size();
		// Entries checked on the current list are carried over so populateList can preselect them
		// on the new list.
		Vector contacts = new Vector();

		if (count > 0) {
			boolean[] flags = new boolean[count];

			if (currentList.getSelectedFlags(flags) > 0) {
				for (int i = 0; i < count; i++) {
					if (flags[i]) {
						contacts.addElement(new FeedEntry(currentList.getString(i)));
					}
				}
			}
		}

		popularList = new List("Most Popular", listMultiSelect ? Choice.IMPLICIT : Choice.MULTIPLE);

		Vector popularArticles = new Vector();

		fillSorted((RecordComparator) new FeedEntry(), popularArticles);
		populateList(popularList, popularArticles, contacts, sortDescending);
		popularList.setCommandListener(this);
		popularList.addCommand(backCommand2);
		popularList.addCommand(cancelCommand3);
		display.setCurrent(popularList);
	}

	private void showRecentList() {
		currentList = (List) display.getCurrent();

		int count = currentList.size();
		Vector contacts = new Vector();

		if (count > 0) {
			boolean[] selectedFlags = new boolean[count];

			if (currentList.getSelectedFlags(selectedFlags) > 0) {
				for (int i = 0; i < count; i++) {
					if (selectedFlags[i]) {
						contacts.addElement(new FeedEntry(currentList.getString(i)));
					}
				}
			}
		}

		recentList = new List("Most Recent",
				listMultiSelect ? Choice.EXCLUSIVE : Choice.MULTIPLE);

		Vector recentArticles = new Vector();

		fillSorted(new DateComparator(), recentArticles);
		populateList(recentList, recentArticles, contacts, sortDescending);
		recentList.setCommandListener(this);
		recentList.addCommand(backCommand2);
		recentList.addCommand(cancelCommand3);
		display.setCurrent(recentList);
	}

	private static boolean matchesPrefix(String query, String s) {
		if (s != null) {
			// Only s is upper-cased and trimmed, so the caller must pass an upper-case query. A
			// null s never matches; an empty query matches any non-null s.
			s = s.toUpperCase().trim();

			if (s.startsWith(query)) {
				return true;
			}
		}

		return false;
	}

	private boolean matchesContact(String query, FeedEntry entry) {
		return matchesPrefix(query, entry.name) || matchesPrefix(query, entry.email);
	}

	private boolean anyContactMatches(String query) {
		int size = currentList.size();

		for (int i = 0; i < size; i++) {
			if (matchesContact(query, new FeedEntry(currentList.getString(i)))) {
				return true;
			}
		}

		return false;
	}

	private void applySelection(List list) {
		int size1 = list.size();
		int size2 = currentList.size();

		for (int i = 0; i < size1; i++) {
			boolean selected = list.isSelected(i);
			String value = list.getString(i);

			for (int ii = 0; ii < size2; ii++) {
				// Matching is by exact string, so every duplicate entry takes the same selection
				// state.
				if (currentList.getString(ii).equals(value)) {
					currentList.setSelectedIndex(ii, selected);
				}
			}
		}

		syncSelection(currentList);
	}

	private void backupAttachments() {
		if (attachmentList == null) {
			attachmentBackupList = null;
		} else {
			// The backup copies only the entry strings, not the commands or listener.
			attachmentBackupList = new List(attachmentList.getTitle(), Choice.IMPLICIT);

			int count3 = attachmentList.size();

			for (int i = 0; i < count3; i++) {
				attachmentBackupList.append(attachmentList.getString(i), null);
			}
		}
	}

	private void restoreAttachments() {
		// The live list is cleared before refilling; with no backup it ends up null.
		attachmentList.deleteAll();

		if (attachmentBackupList == null) {
			attachmentList = null;
		} else {
			int count = attachmentBackupList.size();

			for (int i = 0; i < count; i++) {
				attachmentList.append(attachmentBackupList.getString(i), null);
			}
		}
	}

	private void showArticle() {
		if (inputBox != null) {
			display.setCurrent(inputBox);
		} else {
			display.setCurrent(articleForm);
		}
	}

	private void handleAttachmentCommand(Command command) {
		if (command == cancelCommand3) {
			StringBuffer buf = new StringBuffer();
			int count = attachmentList.size();

			for (int i = 0; i < count; i++) {
				buf.append(attachmentList.getString(i) + "\n");
			}

			// attachmentsMode is true when there are no attachments: the Attachments item is then
			// removed instead of created or updated.
			boolean attachmentsMode = (buf.toString() == null) ||
					(buf.toString().length() == 0);
			int count2 = articleForm.size();
			boolean hasLabel = false;
			Item item = null;

			// Only the last form item counts as the attachment summary, and only when it is a
			// StringItem labelled "Attachments".
			if ((count2 > 0) && ((item = articleForm.get(count2 - 1)) != null) &&
					(item instanceof StringItem)) {
				String label = item.getLabel();

				if (label != null) {
					hasLabel = label.startsWith("Attachments");
				}
			}

			if (hasLabel) {
				if (attachmentsMode) {
					articleForm.delete(count2 - 1);
				} else {
					StringItem si = (StringItem) item;

					si.setText(buf.toString());
				}
			} else if (!attachmentsMode) {
				articleForm.append(new StringItem("Attachments: ", buf.toString()));
			}

			if (attachmentsMode) {
				// refreshing records whether saveAttachmentsCommand is on the form, so it is added
				// or removed only once.
				if (refreshing) {
					articleForm.removeCommand(saveAttachmentsCommand);
					refreshing = false;
				}

				showArticle();
			} else {
				if (!refreshing) {
					articleForm.addCommand(saveAttachmentsCommand);
					refreshing = true;
				}

				// Text edited in the full-screen box is copied back into the first form field
				// before the box is dropped.
				if (inputBox != null) {
					((TextField) articleForm.get(0)).setString(inputBox.getString());
					inputBox = null;
				}

				display.setCurrent(articleForm);
			}
		} else if (command == removeAttachmentCommand) {
			int ndx = attachmentList.getSelectedIndex();

			if (ndx != -1) {
				attachmentList.delete(ndx);
			}

			display.setCurrent(attachmentList);
		} else if (command == backCommand2) {
			restoreAttachments();
			showArticle();
		} else if (command == addAttachmentCommand) {
			fileSaver.showMenu(this, display, attachmentList, false,
					null, null, settings.showAllRoots, settings.showHiddenFiles);
		} else if (command == backCommand2) {
			display.setCurrent(articleForm);
		}
	}

	private void showContactList() {
		// The list is reused and refilled; re-adding commands has no effect in MIDP when the same
		// Command object is already present.
		if (contactsList == null) {
			contactsList = new List("Contacts", Choice.IMPLICIT);
		} else {
			contactsList.deleteAll();
		}

		for (int i = 0; i < contacts.size(); i++) {
			FeedEntry entry = (FeedEntry) contacts.elementAt(i);

			contactsList.append(entry.toSerialString(), null);
		}

		contactsList.addCommand(backCommand3);
		contactsList.addCommand(contactEditCommand);
		deleteCommand = editCommand;
		contactsList.addCommand(newContactCommand);

		if ((contactImporter != null) || (deviceInfo != null)) {
			contactsList.addCommand(shareCommand);
		}

		contactsList.addCommand(backCommand);
		contactsList.addCommand(deleteCommand);
		contactsList.addCommand(deleteCommand2);

		if (contactsApi != null) {
			contactsList.addCommand(importCommand);
		}

		contactsList.setCommandListener(this);
	}

	private void readSelection(List list) {
		selectedItems = null;

		if (list != null) {
			int count = list.size();

			if (count > 0) {
				boolean[] flags = new boolean[count];
				int numSelected = list.getSelectedFlags(flags);

				if (numSelected > 0) {
					selectedItems = new Vector();

					int added = 0;

					// The loop stops once all selected entries are collected; selectedItems stays
					// null for a null, empty or unselected list.
					for (int i = 0; (i < count) && (added < numSelected); i++) {
						if (flags[i]) {
							selectedItems.addElement(list.getString(i));
							added++;
						}
					}
				}
			}
		}
	}

	private List openList(List dst, Vector toRecipients, String lbl, boolean multiSelect, boolean sortDescending) {
		boolean isNewList = false;

		// Commands, listener and contents are set up only when a new list is created; an existing
		// list keeps its entries.
		if (dst == null) {
			isNewList = true;
			listMultiSelect = multiSelect;
			this.sortDescending = sortDescending;
			// A true multiSelect gives an IMPLICIT list and false a MULTIPLE one; the popular and
			// recent lists follow the same mapping through listMultiSelect.
			dst = new List(lbl, multiSelect ? Choice.IMPLICIT : Choice.MULTIPLE);
			dst.addCommand(editCommand);
			dst.addCommand(mostRecentCommand);
			dst.addCommand(mostPopularCommand);
			dst.addCommand(removeListCommand);
			dst.addCommand(backCommand2);
			dst.addCommand(cancelCommand3);
			dst.setCommandListener(this);
			populateList(dst, contacts, toRecipients, sortDescending);
		}

		readSelection(dst);

		if (lbl != null) {
			syncSelection(dst);
		}

		// A list created here is returned without being shown; only an existing list is put on
		// screen.
		if (!isNewList) {
			display.setCurrent(dst);
		}

		return dst;
	}

	private void refreshToList() {
		toList = openList(toList, toRecipients,
				LABEL_TO, false, false);
	}

	private void showAttachments(Form returnDisplay, boolean selectMode,
			FeedEntry toRecipient) {
		boolean multiSelect = selectMode;
		FeedEntry recipient = toRecipient;
		attachmentList = new List("Attached files", Choice.IMPLICIT);
		attachmentList.addCommand(addAttachmentCommand);
		attachmentList.addCommand(removeAttachmentCommand);
		attachmentList.addCommand(cancelCommand3);
		attachmentList.addCommand(backCommand2);
		attachmentList.setCommandListener(this);

		// Clearing toList makes openList build a fresh recipient list.
		toList = null;

		if (recipient == null) {
			// toRecipients holds the one given recipient, or is null when there is none.
			toRecipients = null;
		} else {
			toRecipients = new Vector();
			toRecipients.addElement(recipient);
		}

		boolean cond1 = multiSelect;
		boolean cond2 = (multiSelect || (deviceInfo == null));
		toList = openList(toList, toRecipients, LABEL_TO, cond1, cond2);
		formReturnDisplay = returnDisplay;
	}
}
