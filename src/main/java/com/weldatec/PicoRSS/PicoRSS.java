package com.weldatec.PicoRSS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.weldatec.image.ImageLoader;
import com.weldatec.parser.FeedParser;
import com.weldatec.a.PlatformBridge;
import com.weldatec.sms.SenderBase;

/**
 * The MIDlet is its own command listener and also the comparator that orders records when stores
 * are enumerated.
 */
public class PicoRSS extends MIDlet implements PageListener, CommandListener, ItemCommandListener, RecordComparator {

  private List activeFeedList;

  private Vector feeds;

  private List myFeedList, feedList;

  private String searchText;

  private Vector headlineLinks;

  private Hashtable visitedLinks;

  private Image headerImage, headerImage2, alternateIcon, feedIcon, loadMoreIcon;

  private String pendingUrl, articleTitle;

  /**
   * These counters are persisted in the settings record alongside the FeedSettings fields.
   */
  public static long bytesRead = 0, lastFeedTime = 0, lastSavedTime = 0, bytesTotal = 0;

  static Display display;

  private List feedListMenu, articleMenu, pageMenu, optionsMenu;

  private PicoRSSCanvas parent;

  private String currentTitle;

  private Form formView;

  private Vector history2;

  private List searchResults;

  private Vector selectedItems, pendingItems;

  private int fetchIndex, feedsIndex, addFeedIndex, savedIndex, contactsIndex, settingsIndex,
      helpIndex, shareIndex, headlinesIndex, activeFeedsIndex, touchscreenIndex, browsingIndex,
      smsIndex, twitterIndex;

  private List mainMenu = null, moreMenu = null;

  private List helpList;

  private int statisticsIndex, usersGuideIndex, aboutIndex, supportIndex, privacyIndex;

  private Displayable resumeDisplay = null;

  private Displayable returnDisplay, fallbackDisplay;

  private Vector contacts = new Vector();

  private Displayable formReturnDisplay;

  private List currentList;

  private String errorText = null;

  private Form feedDescriptionForm = null, contactForm = null;

  private List settingsList = null;

  private Form headlineSettingsForm = null, smsSettingsForm = null, touchscreenForm = null,
      browserSettingsForm = null, searchForm = null, optionsForm = null;

  private List contactList = null;

  private Vector recipients = null;

  private Form shareForm = null;

  private Form alertForm;

  private byte alertType;

  private Displayable previousDisplayable;

  private Form confirmForm;

  private byte pendingAction;

  public static int selectedIndex = 0;

  private List browseList, pickList;

  private boolean listMultiSelect, leftList;

  private Form statusForm;

  private Displayable previousScreen;

  private static Form progressForm;

  private Form articleForm;

  private String articleUrl;

  private Form pendingForm;

  public static TextBox inputBox = null;

  public static boolean inputDone, inputChanged;

  public static byte[] inputData;

  // Pages saved to storage
  private Vector savedPages = new Vector();

  private List savedPagesList;

  private DataInputStream dataStream = null;

  private Form findForm;

  private String lastSearchText = null;

  private List popularList;

  private static Command mostPopularCommand = new Command("Most popular", Command.SCREEN, 13);

  private List recentList;

  private static Command mostRecentCommand = new Command("Most recent", Command.SCREEN, 12);

  private FeedData updater;

  private Displayable currentDisplayable;

  private List imageMenu;

  private int saveIndex, fullsizeIndex, zoomIndex, ocrIndex;

  private int pageIndex, currentLinkIndex, imageIndex, imageUrlIndex;

  private int paddingLeft, paddingTop;

  private byte[] imageBytes;

  private String imageName;

  private Displayable backScreen;

  private Item focusedItem;

  private List bookList;

  private List feedChoices;

  private String shareLink;

  private Form infoForm;

  private Displayable topScreen, bottomScreen;

  private TextBox urlBox;

  private static Command shareCommand, viewCommand, optionsCommand, importCommand, findCommand,
      findNextCommand, findFirstCommand, savePageCommand, extraCommand, newContactCommand,
      addCommand, phoneCommand, sortCommand, smsCommand, removeCommand, removeAttachmentCommand,
      removeImageCommand, attachFileCommand, snapPhotoCommand, sendCommand, reloadCommand,
      topCommand, bottomCommand, contactsCommand, resetCommand;

  static final Command stopCommand;

  private static Command yesCommand, noCommand;

  static final Command okCommand;

  private static Command acceptCommand, cancelCommand, saveCommand, selectCommand, deleteCommand,
      deleteAllCommand, exitCommand, backCommand, searchCommand, openCommand, addFeedCommand,
      editCommand, gotoCommand;

  private FeedLoader worker = null;

  private Object editedObject;

  private String currentUrl;

  private boolean isSecure;

  private byte fontSize;

  private boolean refreshPending;

  private Command lastCommand;

  public static FeedSettings settings;

  // Device and MIDlet properties
  public static String platformName = null, profiles = null, configuration = null, locale = null,
      encoding = null, jarSize = null, snapshotEncodings = null;

  // Width of a space character
  private static int spacerWidth = 4;

  // Fonts used to write text
  private static Font plainFont, boldFont, italicFont, boldItalicFont;

  private static Item focusItem = null;

  private boolean debugMode = false;

  private String cacheKey = null;

  private PageCache pageCache = null;

  // Optional modules, loaded once each
  public static FeedParser feedParser = null;
  private boolean feedParserLoaded = false;
  public static PlatformBridge platformBridge = null;
  private boolean platformBridgeLoaded = false;
  public static ImageLoader imageLoader = null;
  private boolean imageLoaderLoaded = false;
  public static SenderBase smsSender = null;
  private boolean smsSenderLoaded = false;
  public static com.weldatec.mms.SenderBase mmsSender = null;
  private boolean mmsSenderLoaded = false;

  private boolean active;

  static {
    new Command("Twitter", Command.SCREEN, 99);
    shareCommand = new Command("Share", Command.SCREEN, 100);
    viewCommand = new Command("View", Command.SCREEN, 1);
    optionsCommand = new Command("Options", Command.SCREEN, 4);
    importCommand = new Command("Import", Command.SCREEN, 99);
    findCommand = new Command("Find", Command.SCREEN, 101);
    findNextCommand = new Command("Find next", Command.SCREEN, 2);
    findFirstCommand = new Command("Find first", Command.SCREEN, 1);
    savePageCommand = new Command("Save page", Command.SCREEN, 99);
    newContactCommand = new Command("New Contact", Command.SCREEN, 8);
    addCommand = new Command("Add", Command.SCREEN, 1);
    phoneCommand = new Command("Phone", Command.SCREEN, 10);
    sortCommand = new Command("A-Z", Command.SCREEN, 14);
    smsCommand = new Command("SMS", Command.SCREEN, 9);
    removeCommand = new Command("Remove", Command.SCREEN, 2);
    removeAttachmentCommand = new Command("Remove attachment", Command.SCREEN, 2);
    removeImageCommand = new Command("Remove image", Command.SCREEN, 5);
    attachFileCommand = new Command("Attach file", Command.SCREEN, 2);
    snapPhotoCommand = new Command("Snap photo", Command.SCREEN, 3);
    sendCommand = new Command("Send", Command.SCREEN, 1);
    reloadCommand = new Command("Reload", Command.SCREEN, 100);
    topCommand = new Command("Top", Command.SCREEN, 5);
    bottomCommand = new Command("Bottom", Command.SCREEN, 6);
    contactsCommand = new Command("Contacts", Command.SCREEN, 2);
    new Command("Done", Command.SCREEN, 3);
    new Command("SMS", Command.SCREEN, 3);
    resetCommand = new Command("Reset", Command.SCREEN, 2);
    stopCommand = new Command("Stop", Command.SCREEN, 1);
    yesCommand = new Command("Yes", Command.SCREEN, 1);
    noCommand = new Command("No", Command.SCREEN, 2);
    okCommand = new Command("Ok", Command.OK, 2);
    // This is a separate object from okCommand, even though the label and type are the same.
    acceptCommand = new Command("Ok", Command.OK, 2);
    cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    saveCommand = new Command("Save", Command.SCREEN, 2);
    selectCommand = new Command("Select", Command.SCREEN, 2);
    deleteCommand = new Command("Delete", Command.SCREEN, 12);
    deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);
    // The long label "Quit" may be shown when space allows. Priority 99 places Exit after most
    // screen commands.
    exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);
    backCommand = new Command("Back", Command.BACK, 98);
    searchCommand = new Command("Search", Command.SCREEN, 1);
    openCommand = new Command("Open", Command.SCREEN, 12);
    addFeedCommand = new Command("Add feed", Command.SCREEN, 10);
    editCommand = new Command("Edit", Command.SCREEN, 11);
    gotoCommand = new Command("Goto", Command.SCREEN, 8);
  }

  public PicoRSS() {
    // Read application settings
    settings = new FeedSettings();

    RecordStore store = null;
    try {
      String storeName = "PicoRSSs";
      store = RecordStore.openRecordStore(storeName, false);
      // Record 1 of "PicoRSSs" holds every setting in one fixed sequence. Changing the order or
      // type of any read shifts every field after it. If the record is shorter than this list, the
      // EOFException is swallowed: fields already read keep their stored values and the rest keep
      // the FeedSettings defaults.
      byte[] array = store.getRecord(1);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(array));
      settings.mode = stream.readByte();
      settings.offset = stream.readInt();
      settings.bytesIn = stream.readLong();
      settings.bytesOut = stream.readLong();
      settings.month = stream.readInt();
      settings.lastUpdate = stream.readLong();
      settings.searchText = stream.readUTF();
      settings.unreadCount = stream.readInt();
      settings.itemCount = stream.readInt();
      settings.notifications = stream.readBoolean();
      settings.autoRefresh = stream.readBoolean();
      settings.fullScreen = stream.readBoolean();
      settings.maxLength = stream.readInt();
      settings.signature = stream.readUTF();
      settings.sortAscending = stream.readBoolean();
      bytesRead = stream.readLong();
      lastFeedTime = stream.readLong();
      lastSavedTime = stream.readLong();
      bytesTotal = stream.readLong();
      settings.useCache = stream.readBoolean();
      settings.layoutStyle = stream.readByte();
      settings.compressed = stream.readBoolean();
      settings.fontSize = stream.readInt();
      settings.secure = stream.readBoolean();
      settings.soundEnabled = stream.readBoolean();
      settings.textSize = stream.readInt();
      settings.showHeaders = stream.readBoolean();
      settings.darkMode = stream.readBoolean();
      settings.refreshMinutes = stream.readInt();
      settings.wrapText = stream.readBoolean();
      settings.hideRead = stream.readBoolean();
      settings.debug = stream.readBoolean();
      settings.confirmExit = stream.readBoolean();
      settings.homeUrl = stream.readUTF();
      settings.loggedIn = stream.readBoolean();
      settings.pageRows = stream.readInt();
      settings.ready = stream.readBoolean();
    }
    catch(Exception e) {}
    finally {
      // This runs in finally so supported content types are still detected on first run, when the
      // store does not exist. It relies on settings having been created before the try.
      closeQuietly(null, store);
      detectContentTypes();
    }

    // Reset monthly values when the month changes
    Date now = new Date();
    Calendar currentCalendar = Calendar.getInstance();
    currentCalendar.setTime(now);
    int currentMonth = currentCalendar.get(Calendar.MONTH);
    // Only the month number (0-11) is compared. When it changes, the counters are reset and saved
    // at once, so the reset happens only once.
    if(currentMonth != settings.month) {
      settings.month = currentMonth;
      settings.lastUpdate = 0;
      lastFeedTime = 0;
      bytesTotal = 0;
      saveSettings();
    }

    // Load saved pages
    loadSavedPages();
    loadContacts(this, contacts);
    loadVisitedLinks();

    // Load list of RSS feeds
    loadFeeds();

    // Read MIDlet and device properties
    try {
      jarSize = getAppProperty("MIDlet-Jar-Size");
    }
    catch(Exception e) {}
    try {
      platformName = System.getProperty("microedition.platform");
    }
    catch(Exception e) {}
    try {
      profiles = System.getProperty("microedition.profiles");
    }
    catch(Exception e) {}
    try {
      configuration = System.getProperty("microedition.configuration");
    }
    catch(Exception e) {}
    try {
      locale = System.getProperty("microedition.locale");
    }
    catch(Exception e) {}
    try {
      encoding = System.getProperty("microedition.encoding");
    }
    catch(Exception e) {}
    try {
      snapshotEncodings = System.getProperty("video.snapshot.encodings");
    }
    catch(Exception e) {}
    if(snapshotEncodings != null) {
      // A value that is blank after trimming is treated as absent, so callers only need to test
      // for null.
      snapshotEncodings = snapshotEncodings.trim();
      if(snapshotEncodings == null || snapshotEncodings.length() == 0)
        snapshotEncodings = null;
    }
    // Empty strings replace missing properties so that later code can use them without null
    // checks. jarSize and snapshotEncodings may still be null.
    if(platformName == null)
      platformName = "";
    if(profiles == null)
      profiles = "";
    if(locale == null)
      locale = "";
    if(encoding == null)
      encoding = "";
    if(configuration == null)
      configuration = "";

    // Store display in static variable
    display = Display.getDisplay(this);

    // Store fonts in static variables
    initFonts();

    // Load optional modules; a missing module is left null
    if(!platformBridgeLoaded) {
      // Each flag is set before the attempt, so a module that is absent is not tried again.
      // getInstance declares ClassNotFoundException, and that is the only failure caught here.
      platformBridgeLoaded = true;
      try {
        platformBridge = PlatformBridge.getInstance();
      }
      catch(ClassNotFoundException e) {
        platformBridge = null;
      }
    }
    if(!feedParserLoaded) {
      feedParserLoaded = true;
      try {
        feedParser = FeedParser.getInstance();
      }
      catch(ClassNotFoundException e) {
        feedParser = null;
      }
    }
    if(!imageLoaderLoaded) {
      imageLoaderLoaded = true;
      try {
        imageLoader = ImageLoader.getInstance();
      }
      catch(ClassNotFoundException e) {
        imageLoader = null;
      }
    }
    if(!smsSenderLoaded) {
      smsSenderLoaded = true;
      try {
        smsSender = SenderBase.getInstance();
      }
      catch(ClassNotFoundException e) {
        smsSender = null;
      }
    }
    if(!mmsSenderLoaded) {
      mmsSenderLoaded = true;
      try {
        mmsSender = com.weldatec.mms.SenderBase.getInstance();
      }
      catch(ClassNotFoundException e) {
        mmsSender = null;
      }
    }

    try {
      // All five images share one try. If one fails to load, it and every image after it stay
      // null.
      headerImage2 = Image.createImage("/u.png");
      headerImage = Image.createImage("/r.png");
      feedIcon = Image.createImage("/ru.png");
      alternateIcon = Image.createImage("/rr.png");
      loadMoreIcon = Image.createImage("/m.png");
    }
    catch(IOException e) {}
  }

  /**
   * Formats data size
   * 
   * @param size
   *          size in bytes
   * @return formatted data size
   */
  private static String formatSize(long size) {
    // Format sizes
    String result = null;
    long mb = 0, kb = 0;
    // The tests are strict, so exactly 1024 bytes gives "1024 bytes". The part after the point is
    // a whole KB count, not a decimal fraction. For example, 1,572,864 bytes gives mb=1 with
    // 524,288 left, then kb=512, so the result is "1.512 MB".
    if(size > 1024 * 1024) {
      mb = size / (1024 * 1024);
      result = "" + mb;
      size -= mb * (1024 * 1024);
    }
    if(size > 1024) {
      kb = size / 1024;
      if(result != null)
        result += "." + kb;
      else
        result = "" + kb;
      // Shifting left by 10 is the same as multiplying by 1024. It removes the whole kilobytes
      // already counted.
      size -= kb << 10;
    }
    if(result == null)
      result = size + " " + "bytes";
    else if(mb > 0)
      result += " MB";
    else if(kb > 0)
      result += " KB";
    return result;
  }

  /**
   * Sets current item or form
   * 
   * @param item
   *          item to set
   * @param form
   *          form to set as fallback
   */
  private static void showItemOrForm(Item item, Form form) {
    // Try to show item or its enclosing form
    try {
      // setCurrentItem throws when the item is not inside a shown container. In that case the
      // whole form is shown instead.
      display.setCurrentItem(item);
    }
    catch(Exception e) {
      display.setCurrent(form);
    }
  }

  /**
   * Creates text field for typing text
   * 
   * @param label
   *          field label
   * @param text
   *          default text
   * @param size
   *          maximum text length
   * @param constraints
   *          field constraints
   * @return created field
   */
  public static TextField createTextField(String label, String text, int size, int constraints) {
    // Make sure String isn't too long
    if(text != null && text.length() > size)
      text = new String(text).substring(0, size);
    // Create field for entering text
    TextField item = new TextField(label, text, size, constraints);
    // Stretch field across its own row
    item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE
        | Item.LAYOUT_NEWLINE_AFTER);
    return item;
  }

  /**
   * Creates form
   * 
   * @param title
   *          form title
   * @return created form
   */
  public static Form createForm(String title) {
    // Create item
    Form item = new Form(title);
    return item;
  }

  /**
   * Detects content types
   */
  private static void detectContentTypes() {
    // Set content types that are supported
    settings.supportedTypes = Manager.getSupportedContentTypes("http");
    // When the platform reports no HTTP types, both image flags keep their defaults.
    if(settings.supportedTypes == null)
      return;
    // Types are lowercased in place and matched by prefix, so entries that carry parameters still
    // count. Null entries are skipped. The flags are only ever set, never cleared.
    for(int i = 0; i < settings.supportedTypes.length; i++) {
      if(settings.supportedTypes[i] == null)
        continue;
      settings.supportedTypes[i] = settings.supportedTypes[i].toLowerCase();
      if(settings.supportedTypes[i].startsWith("image/gif"))
        settings.gifSupported = true;
      else if(settings.supportedTypes[i].startsWith("image/jpeg")
          || settings.supportedTypes[i].startsWith("image/jpg"))
        settings.jpegSupported = true;
    }

  }


  /**
   * Closes objects without throwing exceptions
   * 
   * @param enumeration
   *          enumeration to close
   * @param store
   *          data store to close
   */
  private static void closeQuietly(RecordEnumeration enumeration, RecordStore store) {
    // Close enumeration
    if(enumeration != null)
      try {
        // The enumeration is released before its store is closed. Failures are ignored so that
        // cleanup never masks the original outcome.
        enumeration.destroy();
      }
      catch(Exception e) {}

    // Close store
    if(store != null)
      try {
        store.closeRecordStore();
      }
      catch(Exception e) {}
  }

  /**
   * Loads links visited recently so that newly-fetched headlines can be classified as unread
   */
  private void loadVisitedLinks() {
    // Check for newly read posts
    RecordStore store = null;
    RecordEnumeration enumeration = null;
    // The table is rebuilt on each call. A storage error leaves the links read so far in place.
    visitedLinks = new Hashtable();
    try {
      store = RecordStore.openRecordStore("PicoRSSr", true);
      // The enumeration is not kept updated, so deleting an expired record inside the loop does
      // not disturb the iteration.
      enumeration = store.enumerateRecords(null, this, false);
      Date now = new Date();
      while(enumeration.hasNextElement()) {
        // Get headline URL
        int i = enumeration.nextRecordId();
        byte[] array = store.getRecord(i);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(array));
        String link = stream.readUTF();
        // Each record holds the link as UTF text followed by the time it was visited, in
        // milliseconds.
        long value = stream.readLong();

        // Check if it was visited in the last 30 days
        long duration = now.getTime() - value;
        // The 30L forces long arithmetic. The product is 2,592,000,000 ms, which would overflow
        // int (max 2,147,483,647). A timestamp later than now gives a negative duration, so that
        // link is kept.
        if(duration > 30L * 24 * 60 * 60 * 1000) {
          // Delete old records
          store.deleteRecord(i);
          continue;
        }
        // Only the keys matter; the empty-string value makes the table act as a set of links.
        visitedLinks.put(new String(link), "");
      }
    }
    catch(Exception e) {}
    finally {
      closeQuietly(enumeration, store);
    }
  }

  /**
   * Saves RSS/Atom feed to storage
   * 
   * @param item
   *          feed to save
   * @return true if the feed was saved
   */
  private boolean saveFeed(Feed item) {
    // Cancel work if pointless
    if(item == null || item.url == null || item.url.length() == 0)
      return false;

    // Save feed details to storage
    RecordStore store = null;
    int id = -1;
    try {
      // Open record store
      String storeName = "PicoRSSf";
      store = RecordStore.openRecordStore(storeName, true);

      // Save feed key
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(byteStream);
      if(item.title == null || item.title.length() == 0)
        stream.writeUTF(item.url);
      else
        stream.writeUTF(item.title);
      stream.writeUTF(item.url);
      stream.writeBoolean(item.enabled);
      stream.flush();
      byte[] array = byteStream.toByteArray();
      // A recordId of -1 marks a feed not yet stored. Any other value overwrites that record in
      // place.
      if(item.recordId == -1)
        id = store.addRecord(array, 0, array.length);
      else
        store.setRecord(item.recordId, array, 0, array.length);
    }
    // Catch any exceptions that occur
    catch(Exception e) {
      return false;
    }
    finally {
      closeQuietly(null, store);
    }
    // The feed is added to the feeds vector only after a successful write to a new record. A
    // failed save leaves both the vector and recordId unchanged.
    if(item.recordId == -1) {
      item.recordId = id;
      feeds.addElement(item);
    }
    return true;
  }

  /**
   * Loads list of available feeds from storage
   */
  private void loadFeeds() {
    // Load feeds from storage
    RecordStore store = null;
    RecordEnumeration enumeration = null;
    // saveFeed appends to this vector, so this must run before any feed is saved.
    feeds = new Vector();
    try {
      String storeName = "PicoRSSf";
      // Opening without create fails when no feeds were ever saved, which leaves feeds empty. A
      // malformed record stops loading but keeps the feeds read before it.
      store = RecordStore.openRecordStore(storeName, false);
      enumeration = store.enumerateRecords(null, this, false);
      while(enumeration.hasNextElement()) {
        int id = enumeration.nextRecordId();
        byte[] array = store.getRecord(id);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(array));
        String title = stream.readUTF();
        String link = stream.readUTF();
        boolean enabled = stream.readBoolean();
        feeds.addElement(new Feed(title, link, enabled, id));
      }
    }
    catch(Exception e) {}
    finally {
      closeQuietly(enumeration, store);
    }
  }

  /**
   * Loads pages saved to storage
   */
  private void loadSavedPages() {
    RecordStore store = null;
    RecordEnumeration enumeration = null;
    try {
      // Get list of saved pages
      String storeName = "PicoRSSp";
      store = RecordStore.openRecordStore(storeName, false);
      // Pages are appended in the order given by this class's comparator. A read failure keeps the
      // pages already added.
      enumeration = store.enumerateRecords(null, this, false);
      while(enumeration.hasNextElement()) {
        int id = enumeration.nextRecordId();
        byte[] array = store.getRecord(id);
        SavedPage cachedPage = new SavedPage(id, array);
        savedPages.addElement(cachedPage);
      }
    }
    catch(Exception e) {
    }
    finally {
      closeQuietly(enumeration, store);
    }
  }

  /**
   * Sets fonts for drawing web pages
   */
  private static void initFonts() {
    // Set font sizes
    int size = 0;
    // Any textSize other than 0, 1 or 2 leaves size at 0, which is Font.SIZE_MEDIUM.
    if(settings.textSize == 0)
      size = Font.SIZE_SMALL;
    else if(settings.textSize == 1)
      size = Font.SIZE_MEDIUM;
    else if(settings.textSize == 2)
      size = Font.SIZE_LARGE;
    plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    // Spaces are measured once from the plain font. The bold and italic variants reuse its face so
    // that widths stay consistent.
    spacerWidth = plainFont.charWidth(' ');

    // Set fonts to use
    boldFont = Font.getFont(plainFont.getFace(), Font.STYLE_BOLD, size);
    italicFont = Font.getFont(plainFont.getFace(), Font.STYLE_ITALIC, size);
    boldItalicFont = Font.getFont(plainFont.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, size);
  }

}
