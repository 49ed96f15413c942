package com.weldatec.PicoRSS;

import java.util.Vector;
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
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class PicoRSS extends MIDlet implements ResultListener, CommandListener, ItemCommandListener, RecordComparator {

	private static final byte ALERT_INFO = 1;
	private static final byte ALERT_WARNING = 2;
	private static final byte ALERT_ERROR = 3;

	public static long bytesRead = 0;
	public static long bytesTotal = 0;

	static Display display;

	private List mainMenu = null;

	// Known FeedEntry structures
	private Vector contacts = new Vector();

	// Simple alert form
	private Form alertForm;

	// Current alert type and previous screen.
	private byte alertType;
	private Displayable previousDisplayable;

	public static boolean refreshing = false;

	public static boolean articleHasImage = false;

	private int pageIndex = 0;

	final static Command cancelCommand3;

	public static String appName;

	public static String proxyUrl;

	// Spacer width.
	private static int spacerWidth;

	// Fonts for the text styles
	private static Font bodyFont;
	private static Font boldFont;
	private static Font italicFont;
	private static Font headingFont;

	private void showAlert(byte type, byte level, String text) {
		String title;
		previousDisplayable = PicoRSS.display.getCurrent();
		alertType = type;
		if (level == ALERT_INFO)
			title = "Info";
		else if (level == ALERT_WARNING)
			title = "Warning";
		else if (level == ALERT_ERROR)
			title = "Error";
		else
			title = "Alert";
		alertForm = createForm(title);
		alertForm.append(text);
		alertForm.addCommand(cancelCommand3);
		alertForm.setCommandListener(this);
		PicoRSS.display.setCurrent(alertForm);
	}

	private boolean isSelectedIndex(int selectedIndex) {
		if (mainMenu.getSelectedIndex() == selectedIndex)
			return true;
		else
			return false;
	}

	private static FeedEntry findMatchingFeed(FeedEntry source, Vector candidates) {
		if (source == null || candidates == null)
			return null;
		final boolean hasAddress = source.address != null && source.address.length() != 0;
		final boolean hasExtra = source.extra != null && source.extra.length() != 0;
		final boolean hasLabel = source.label != null && source.label.length() != 0;
		if (!hasAddress && !hasExtra && !hasLabel)
			return null;
		for (int i = 0, size = candidates.size(); i < size; i++) {
			FeedEntry candidate = (FeedEntry) candidates.elementAt(i);
			boolean addressMatches = hasAddress && source.address.equals(candidate.address);
			boolean extraMatches = hasExtra && source.extra.equals(candidate.extra);
			boolean labelMatches = hasLabel && source.label.equals(candidate.label);
			if ((hasAddress && hasExtra && addressMatches && extraMatches) || (hasAddress && addressMatches && !hasExtra) || (hasExtra && extraMatches && !hasAddress) || (hasLabel && labelMatches && !hasExtra && !hasAddress))
				return candidate;
		}
		return null;
	}

	private void populateList(List list, Vector items, Vector selected, boolean extraOnly) {
		for (int i = 0; i < items.size(); i++) {
			FeedEntry item = (FeedEntry) items.elementAt(i);
			if (extraOnly && (item.extra == null || item.extra.length() == 0))
				continue;
			if ((item.extra != null && item.extra.length() != 0) || (item.address != null && item.address.length() != 0)) {
				int index = list.append(item.toSerialString(), null);
				if (findMatchingFeed(item, selected) != null)
					list.setSelectedIndex(index, true);
			}
		}
	}

	private boolean addFeed(FeedEntry entry) {
		if (entry == null)
			return false;
		boolean existing = findMatchingFeed(entry, contacts) != null;
		if (!existing) {
			contacts.addElement(entry);
			storeFeedEntry(entry);
		}
		return existing ? false : true;
	}

	// Appends a spacer after a trailing text item that does not end in a space.
	private static void appendSpacerIfNeeded(FormSection formSection, boolean suppressLabel) {
		final int count = formSection.form.size();
		if (count > 0) {
			Item item = formSection.form.get(count - 1);
			if (item instanceof StringItem) {
				StringItem stringItem = (StringItem) item;
				String text = stringItem.getText();
				if (text != null && text.length() != 0 && text.charAt(text.length() - 1) != ' ' && !suppressLabel && ((item.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0))
					formSection.form.append(new Spacer(spacerWidth, 4));
			}
		}
	}

	private static void applyFontStyle(StringItem item, int style) {
		if (style == 1)
			item.setFont(boldFont);
		else if (style == 2)
			item.setFont(italicFont);
		else if (style == 3)
			item.setFont(headingFont);
		else if (style == 0)
			item.setFont(bodyFont);
	}

	private ImageItem loadImageItem(FormSection formSection) {

		// Create new animator object, then find out how many images we have.
		ImageAnimator ia = new ImageAnimator();
		int frameCount = readInt();
		if (frameCount < 0)
			frameCount = 0;
		ia.currentFrame = frameCount;
		ia.frameDelays = new int[ia.currentFrame];
		ia.frames = new Vector();

		// Process each individual image.
		for (int i = 0; i < ia.currentFrame; i++) {
			ia.frameDelays[i] = readInt();
			int imageLength = readInt();
			byte[] imageData;
			if (imageLength > 0)
				imageData = readBytes(imageLength);
			else
				imageData = null;
			Image image = null;
			try {
				image = Image.createImage(imageData, 0, imageLength);
			} catch (Exception e1) {
				image = null;
			}
			ia.frames.addElement(image);
		}

		// Return an image item for animation, and start animating.
		ImageItem imageItem = null;
		if (ia.frames != null && ia.frames.size() != 0) {
			final Image firstImage = (Image) ia.frames.elementAt(0);
			ia.imageItem = new ImageItem(null, firstImage, Item.LAYOUT_DEFAULT, null);
			imageItem = ia.imageItem;
		} else {
			imageItem = null;
		}
		formSection.pending.addElement(ia);
		ia.thread = new Thread(ia);
		ia.thread.setPriority(4);
		ia.stopped = false;
		ia.thread.start();
		return imageItem;
	}
}
