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
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.Gauge;
import java.util.Enumeration;



public class PicoRSS extends MIDlet implements ResultListener, CommandListener, ItemCommandListener, RecordComparator {

  /**
   * MULTIPLE list built from Settings -> Latest Articles; row i stands for feeds element i, and it
   * is set back to null once its command is handled.
   */
  private List activeFeedList;

  /**
   * Feed objects loaded from the "PicoRSSf" store in the order produced by compare; the rows of
   * myFeedList and activeFeedList are built in this same order, so a row index picks a feed
   * directly.
   */
  private Vector feeds;

  /**
   * headlineList is reused across Load More requests and grows page by page; setting it to null
   * makes showHeadlines build a fresh list on the next reply.
   */
  private List myFeedList, headlineList;

  /**
   * URL of the single feed whose headlines are shown, or null when the headlines come from all
   * active feeds; Load More sends a different request in each case.
   */
  private String currentFeedUrl;

  /**
   * Links in the same order as the rows of headlineList, so a selected row index picks its link;
   * the trailing "Load More..." row has no entry here.
   */
  private Vector headlineLinks;

  /**
   * Used as a set: each key is a link read within the last 30 days and each value is an empty
   * string.
   */
  private Hashtable visitedLinks;

  /**
   * Loaded from resources in the constructor; an IOException there leaves the icon that failed,
   * and every icon after it, null.
   */
  private Image readIcon, unreadIcon, subscribedIcon, feedIcon, loadMoreIcon;

  /**
   * pendingUrl is the headline link being opened, which showContent records as visited and then
   * clears; articleTitle is the headline text that becomes the article page title and is sent
   * again on Reload.
   */
  private String pendingUrl, articleTitle;

  /**
   * All four are saved by saveSettings; the two Count fields are zeroed when the calendar month
   * changes, and the two Total fields are zeroed by Reset on the Statistics form.
   */
  public static long smsSentTotal = 0, smsSentCount = 0, mmsSentTotal = 0, mmsSentCount = 0;

  static Display display;

  /**
   * attachmentBackup is a copy of the attachment rows taken before the user edits them, so Cancel
   * can put the old rows back.
   */
  private List attachmentList, attachmentBackup, languageMenu, addFeedMenu;

  private MediaPlayerForm mediaPlayer;

  // Canvas size and input abilities, sent to the server with every request
  static int canvasWidth, canvasHeight;

  /**
   * Read from a PicoRSSCanvas built in the constructor, alongside canvasWidth and canvasHeight.
   */
  static boolean hasPointerEvents, hasPointerMotionEvents, hasRepeatEvents;

  static byte deviceType = 0;

  // Pages held in memory; the server is told which ones the phone has
  static Object cachedFeeds, cachedCategories, cachedSearch, cachedFavorites, cachedHome;

  /**
   * Either a capture locator chosen by captureMedia or a media URL read from a page; it is sent
   * with the save request and is also the file name given to saveContent.
   */
  private String mediaUrl;

  private Form statisticsForm;

  /**
   * Stack of FormSection pages; the last element is the current page, and resetHistory replaces it
   * with an empty vector.
   */
  private Vector pageHistory;

  /**
   * The "To" list of contacts; openList builds it only while this is null and otherwise just shows
   * it again.
   */
  private List recipientList;

  /**
   * selectedItems holds the contacts to preselect when the recipient list is built; pendingItems
   * holds the text of the rows that readSelection found selected.
   */
  private Vector selectedItems, pendingItems;

  /**
   * Row positions returned by List.append, kept so that getSelectedIndex can be compared with them
   * even when optional rows are left out; contactsIndex and shareIndex are -1 when their rows are
   * absent.
   */
  private int fetchIndex, feedsIndex, addFeedIndex, savedIndex, contactsIndex, settingsIndex,
      helpIndex, shareIndex, headlinesIndex, activeFeedsIndex, touchscreenIndex, browsingIndex,
      smsIndex, twitterIndex;

  /**
   * The selected row of mainMenu also tells later handlers which main section the user came from,
   * through isSelectedIndex.
   */
  private List mainMenu = null, contactsMenu = null;

  private List helpList;

  private int statisticsIndex, usersGuideIndex, aboutIndex, supportIndex, privacyIndex;

  /**
   * Screen saved by pauseApp; when non-null, startApp shows it again instead of repeating
   * first-start work.
   */
  private Displayable resumeDisplay = null;

  /**
   * Screens used by the contact form: returnDisplay is where Cancel goes, and a non-null
   * fallbackDisplay makes Save add the new contact to the recipient list.
   */
  private Displayable returnDisplay, fallbackDisplay;

  /**
   * FeedEntry objects from the "PicoRSSc" store, in the same order as the rows of contactsMenu, so
   * the selected row index picks the contact.
   */
  private Vector contacts = new Vector();

  /**
   * Form that opened the recipient list; Done fills the To item when it is messageForm, or the
   * phone number when it is phoneForm.
   */
  private Displayable formReturnDisplay;

  /**
   * List that opened a popular, recent or letter picker; applySelection copies the picker's
   * choices back into it.
   */
  private List currentList;

  /**
   * Title read from the feed check reply; it titles the description form and becomes the title of
   * the feed that Add stores.
   */
  private String feedTitle = null;

  private Form feedDescriptionForm = null, contactForm = null;

  private List settingsList = null;

  private Form headlineSettingsForm = null, smsSettingsForm = null, touchscreenForm = null,
      browserSettingsForm = null, feedUrlForm = null, keywordSearchForm = null;

  private List feedResultList = null;

  /**
   * URL of each row of feedResultList, at the same index.
   */
  private Vector feedResultUrls = null;

  private Form editFeedForm = null;

  private Form alertForm;

  /**
   * Code set by showAlert, or directly before alertForm is built, that handleAlertCommand uses to
   * pick the screen to return to.
   */
  private byte alertType;

  /**
   * Screen that was current when showAlert ran, the return target for several alert codes.
   */
  private Displayable previousDisplayable;

  private Form confirmForm;

  /**
   * Code set by showConfirm that handleConfirmCommand switches on to act on the Yes or No answer.
   */
  private byte pendingAction;

  /**
   * Set back to 0 by resetHistory together with pageHistory.
   */
  public static int nextGroupId = 0;

  /**
   * browseList is the A-Z index of letters that have matching contacts; pickList lists the
   * contacts under one chosen letter.
   */
  private List browseList, pickList;

  /**
   * Saved when openList builds a list, so the popular, recent and letter pickers use the same
   * choice type and phone-only filter.
   */
  private boolean listSingleSelect, listPhoneOnly;

  private Form phoneForm;

  /**
   * Screen that was current before a message or phone form opened; Cancel returns to it and the
   * text senders receive it as their return screen.
   */
  private Displayable previousScreen;

  private static Form progressForm;

  /**
   * Item 0 is always the text field; an attached image sits at index 1, and the To and Attachments
   * string items come after it.
   */
  private Form messageForm;

  /**
   * Name or URL of the attached image; when set, its file extension decides the type reported to
   * the MMS sender.
   */
  private String imageLocation;

  /**
   * Null until Options is chosen for the current message; when present, its choices replace the
   * stored delivery settings for that send.
   */
  private Form deliveryOptionsForm;

  /**
   * Full-screen text editor used while no photo is attached; when it is null, the message text is
   * read from item 0 of messageForm.
   */
  public static TextBox inputBox = null;

  /**
   * removeAttachmentAdded records whether removeAttachmentCommand is on messageForm; photoAttached
   * records whether an image item was added.
   */
  public static boolean removeAttachmentAdded, photoAttached;

  public static byte[] photoData;

  // Pages saved to storage
  private Vector savedPages = new Vector();

  private List savedPagesList;

  /**
   * When non-null, every read method takes its data from this saved page instead of from the
   * worker; showContent closes it and sets it back to null when the page ends.
   */
  private DataInputStream dataStream = null;

  private Form findForm;

  private String lastSearchText = null;

  private List popularList;

  private static Command mostPopularCommand = new Command("Most popular", Command.SCREEN, 13);

  private List recentList;

  private static Command mostRecentCommand = new Command("Most recent", Command.SCREEN, 12);

  /**
   * Entry of the image whose Image Ops menu is open; its URL, data and payload are used by the
   * chosen option.
   */
  private CommandEntry imageEntry;

  /**
   * Screen that was current when the image menu opened; Cancel returns to it.
   */
  private Displayable currentDisplayable;

  private List imageMenu;

  /**
   * Row positions in imageMenu, each -1 when its option was left out.
   */
  private int saveIndex, fullsizeIndex, zoomIndex, ocrIndex;

  /**
   * Row positions in shareWhatList, each -1 when that row was not added.
   */
  private int pageIndex, currentLinkIndex, imageIndex, imageUrlIndex;

  /**
   * Row positions in shareUsingList, -1 when SMS or Twitter was left out.
   */
  private int shareSmsIndex, shareTwitterIndex;

  /**
   * Image to share, kept only while the Share What menu offers an Image row.
   */
  private byte[] imageBytes;

  private String imageName;

  /**
   * Screen that was current when the Share What menu opened; Back returns to it.
   */
  private Displayable backScreen;

  /**
   * Item that gets focus again when Back leaves the Share What menu.
   */
  private Item focusedItem;

  private List shareWhatList;

  private List shareUsingList;

  /**
   * Link shared by the Current link and Image URL rows.
   */
  private String shareLink;

  private Form twitterForm;

  /**
   * Screens the Twitter form shows after Done or Save, and after Cancel.
   */
  private Displayable twitterDoneScreen, twitterCancelScreen;

  private TextBox tweetBox;

  private static Command shareCommand, viewCommand, optionsCommand, importCommand, findCommand,
      findNextCommand, findFirstCommand, savePageCommand, extraCommand, newContactCommand,
      addCommand, phoneCommand, sortCommand, smsCommand, removeCommand, removeAttachmentCommand,
      removeImageCommand, attachFileCommand, snapPhotoCommand, sendCommand, reloadCommand,
      topCommand, bottomCommand, contactsCommand, resetCommand;

  /**
   * Final, so it can be assigned only once, in the static block below.
   */
  static final Command stopCommand;

  private static Command yesCommand, noCommand;

  static final Command okCommand;

  private static Command doneCommand;

  static Command acceptCommand, cancelCommand, saveCommand, selectCommand, deleteCommand,
      deleteAllCommand, exitCommand, backCommand, searchCommand, openCommand, addFeedCommand,
      editCommand, gotoCommand;

  /**
   * Request thread of the latest startWorker call; each call replaces it with a new thread that is
   * created but not yet started.
   */
  private RequestThread worker = null;

  /**
   * Contact being edited or shared; it is null for a new contact.
   */
  private Object editedObject;

  /**
   * URL most recently passed to loadUrl; it becomes the page title, the Reload target and the Page
   * URL row of the share menu.
   */
  private String currentUrl;

  /**
   * imagesOn, layoutStyle and recordReply are stored by startWorker so that showContent can copy
   * them into the new FormSection, where Reload reads them back.
   */
  private boolean imagesOn;

  private byte layoutStyle;

  private boolean recordReply;

  /**
   * Command that opened the contact form; editCommand means edit editedObject, anything else means
   * create a new contact.
   */
  private Command lastCommand;

  public static FeedSettings settings;

  // Device and MIDlet properties
  public static String platformName = null, profiles = null, configuration = null, locale = null,
      encoding = null, jarSize = null, snapshotEncodings = null;

  // Proxy server address from the MIDlet property PicoRSS-Server-URL; null means the default
  public static String serverUrl = null;

  // Width of a space character
  private static int spacerWidth = 4;

  // Fonts used to write text
  private static Font plainFont, boldFont, italicFont, boldItalicFont;

  /**
   * Page item that gets focus again when acceptCommand comes from a selection list opened from
   * that item.
   */
  private static Item focusItem = null;

  /**
   * Set by the image Zoom option; showContent gives the next page a zoom title and no Top or
   * Bottom commands, and clears the flag when that page ends.
   */
  private boolean zoomMode = false;

  /**
   * Name given to the full-size image canvas, taken from the image entry before the request
   * starts.
   */
  private String fullsizeImageName = null;

  private ImageCanvas imageCanvas = null;

  // Optional modules, loaded once each
  public static FeedParser contactReader = null;
  /**
   * Each Loaded flag makes sure the matching getInstance call runs at most once; a module whose
   * class is missing stays null, and callers test the field for null before offering its features.
   */
  private boolean contactReaderLoaded = false;
  public static PlatformBridge platformBridge = null;
  private boolean platformBridgeLoaded = false;
  public static ImageLoader imageLoader = null;
  private boolean imageLoaderLoaded = false;
  public static SenderBase smsSender = null;
  private boolean smsSenderLoaded = false;
  public static com.weldatec.mms.SenderBase mmsSender = null;
  private boolean mmsSenderLoaded = false;

  /**
   * Remembered by startContactImport so the alert shown after an import knows whether to go back
   * through the main menu.
   */
  private boolean importFromMainMenu;

  static {
    new Command("Twitter", Command.SCREEN, 99);
    // The priority numbers order the commands within a menu, where a lower number is placed first.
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
    doneCommand = new Command("Done", Command.SCREEN, 3);
    new Command("SMS", Command.SCREEN, 3);
    resetCommand = new Command("Reset", Command.SCREEN, 2);
    // stopCommand is final, so it is assigned exactly once, here.
    stopCommand = new Command("Stop", Command.SCREEN, 1);
    yesCommand = new Command("Yes", Command.SCREEN, 1);
    noCommand = new Command("No", Command.SCREEN, 2);
    okCommand = new Command("Ok", Command.OK, 2);
    // Same label and type as okCommand, but a separate object: commandAction compares commands by
    // identity and treats acceptCommand apart from any screen.
    acceptCommand = new Command("Ok", Command.OK, 2);
    cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    saveCommand = new Command("Save", Command.SCREEN, 2);
    selectCommand = new Command("Select", Command.SCREEN, 2);
    deleteCommand = new Command("Delete", Command.SCREEN, 12);
    deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);
    // The second string is the long label, which a device may show where there is room.
    exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);
    backCommand = new Command("Back", Command.BACK, 98);
    searchCommand = new Command("Search", Command.SCREEN, 1);
    openCommand = new Command("Open", Command.SCREEN, 12);
    addFeedCommand = new Command("Add feed", Command.SCREEN, 10);
    editCommand = new Command("Edit", Command.SCREEN, 11);
    gotoCommand = new Command("Goto", Command.SCREEN, 8);
  }

  /**
   * Loads all persistent state before any screen exists, so startApp can build menus whose rows
   * depend on the loaded modules and settings.
   */
  public PicoRSS() {
    // Read application settings
    settings = new FeedSettings();

    RecordStore store = null;
    try {
      // Passing false means a missing store throws, and then every setting keeps its FeedSettings
      // default.
      store = RecordStore.openRecordStore("PicoRSSs", false);
      // The settings live in record 1, the id that saveSettings writes.
      byte[] array = store.getRecord(1);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(array));
      // Fields are read in exactly the order saveSettings writes them; any field added or moved
      // must change in both places. A short record stops at the first failed read, leaving the
      // later fields at their defaults.
      settings.portIndex = stream.readByte();
      settings.offset = stream.readInt();
      settings.bytesSinceReset = stream.readLong();
      settings.resetTime = stream.readLong();
      settings.counterMonth = stream.readInt();
      settings.bytesThisMonth = stream.readLong();
      settings.sessionId = stream.readUTF();
      settings.startupFlags = stream.readInt();
      settings.listFontFlags = stream.readInt();
      settings.identifyAsFirefox = stream.readBoolean();
      settings.cookiesEnabled = stream.readBoolean();
      settings.fullScreen = stream.readBoolean();
      settings.maxLength = stream.readInt();
      settings.smsEncoding = stream.readUTF();
      settings.captureAsImage = stream.readBoolean();
      smsSentTotal = stream.readLong();
      smsSentCount = stream.readLong();
      mmsSentTotal = stream.readLong();
      mmsSentCount = stream.readLong();
      settings.showImages = stream.readBoolean();
      settings.layoutStyle = stream.readByte();
      settings.savePagesEnabled = stream.readBoolean();
      settings.maxRecordedPages = stream.readInt();
      settings.touchscreen = stream.readBoolean();
      settings.saveFormData = stream.readBoolean();
      settings.fontSize = stream.readInt();
      settings.confirmDelete = stream.readBoolean();
      settings.darkMode = stream.readBoolean();
      settings.refreshMinutes = stream.readInt();
      settings.showAnimatedGifs = stream.readBoolean();
      settings.sendAnonymously = stream.readBoolean();
      settings.notifyWhenRead = stream.readBoolean();
      settings.javaScriptEnabled = stream.readBoolean();
      settings.twitterAccount = stream.readUTF();
      settings.logoStored = stream.readBoolean();
      settings.pageRows = stream.readInt();
      settings.topBottomControls = stream.readBoolean();
    }
    catch(Exception e) {}
    finally {
      // Inside finally, so detectContentTypes runs whether or not a settings record existed.
      closeQuietly(null, store);
      detectContentTypes();
    }

    // Reset monthly values when the month changes
    Date now = new Date();
    // Calendar.MONTH is zero-based. For example, a counterMonth of 2 saved in March and a current
    // month of 3 in April zeroes the monthly byte, SMS and MMS counts and saves the new month at
    // once.
    Calendar currentCalendar = Calendar.getInstance();
    currentCalendar.setTime(now);
    int currentMonth = currentCalendar.get(Calendar.MONTH);
    if(currentMonth != settings.counterMonth) {
      settings.counterMonth = currentMonth;
      settings.bytesThisMonth = 0;
      smsSentCount = 0;
      mmsSentCount = 0;
      saveSettings();
    }

    // Load saved pages
    loadSavedPages();
    // Passing this as the comparator sorts contacts through compare, by name, or by phone when the
    // name is blank.
    loadContacts(this, contacts);
    // Drops visited links older than 30 days while loading the rest.
    loadVisitedLinks();

    // Load list of RSS feeds
    loadFeeds();

    // Read MIDlet and device properties
    try {
      // Each property read is wrapped separately, so one failure leaves only that value null.
      jarSize = getAppProperty("MIDlet-Jar-Size");
    }
    catch(Exception e) {}
    try {
      serverUrl = getAppProperty("PicoRSS-Server-URL");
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
    // An encoding string that trims to nothing is treated as absent, the same as null.
    if(snapshotEncodings != null) {
      snapshotEncodings = snapshotEncodings.trim();
      if(snapshotEncodings == null || snapshotEncodings.length() == 0)
        snapshotEncodings = null;
    }
    // Missing properties become empty strings so later uses need not check for null.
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

    // The canvas is built only to measure the screen and read its input abilities.
    PicoRSSCanvas canvas = new PicoRSSCanvas();
    canvasWidth = canvas.getWidth();
    canvasHeight = canvas.getHeight();
    hasPointerEvents = canvas.hasPointerEvents();
    hasPointerMotionEvents = canvas.hasPointerMotionEvents();
    hasRepeatEvents = canvas.hasRepeatEvents();

    // Load optional modules; a missing module is left null
    if(!platformBridgeLoaded) {
      platformBridgeLoaded = true;
      try {
        platformBridge = PlatformBridge.getInstance();
      }
      catch(ClassNotFoundException e) {
        platformBridge = null;
      }
    }
    if(!contactReaderLoaded) {
      contactReaderLoaded = true;
      try {
        contactReader = FeedParser.getInstance();
      }
      catch(ClassNotFoundException e) {
        contactReader = null;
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
      // Resources are loaded in order, so an IOException on one icon skips the icons after it.
      unreadIcon = Image.createImage("/u.png");
      readIcon = Image.createImage("/r.png");
      feedIcon = Image.createImage("/ru.png");
      subscribedIcon = Image.createImage("/rr.png");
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
    // mb and kb stay 0 unless their part is reached, and the unit suffix at the end is chosen from
    // them.
    long mb = 0, kb = 0;
    // The tests are strict, so exactly 1024 bytes gives "1024 bytes". The part after the point is
    // the tenths of a MB. For example, 1,572,864 bytes gives mb=1 with 524,288 left, then kb=512,
    // so the result is "1.5 MB".
    if(size > 1024 * 1024) {
      mb = size / (1024 * 1024);
      result = "" + mb;
      size -= mb * (1024 * 1024);
    }
    if(size > 1024) {
      kb = size / 1024;
      if(result != null)
        result += "." + kb * 10 / 1024;
      else
        result = "" + kb;
      size -= kb << 10;
    }
    // result is still null only for sizes up to 1024 bytes. When the MB part exists but the
    // remainder is 1024 bytes or less, no tenths digit is added, so exactly 2,097,152 bytes gives
    // mb=2, size 0 and "2 MB".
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
      // whole form is shown instead. The form is shown first as well, since a host may do
      // nothing on setCurrentItem (MicroEmulator).
      display.setCurrent(form);
      // Called after setCurrent(form), so the item is scrolled to on a form that is already
      // showing.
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
    // Truncating the text first matters because the TextField constructor throws
    // IllegalArgumentException when the initial text is longer than the maximum size.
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
    return new Form(title);
  }

  /**
   * Detects content types
   */
  private static void detectContentTypes() {
    // Set content types that are supported
    settings.contentTypes = Manager.getSupportedContentTypes("http");
    // A null array from Manager means no types were reported, and the GIF and JPEG flags keep the
    // values they already had.
    if(settings.contentTypes == null)
      return;
    for(int i = 0; i < settings.contentTypes.length; i++) {
      if(settings.contentTypes[i] == null)
        continue;
      // Each entry is lowercased in place, so the prefix tests here and any later reader see
      // lowercase types; the loop only ever sets the flags to true.
      settings.contentTypes[i] = settings.contentTypes[i].toLowerCase();
      if(settings.contentTypes[i].startsWith("image/gif"))
        settings.gifSupported = true;
      else if(settings.contentTypes[i].startsWith("image/jpeg")
          || settings.contentTypes[i].startsWith("image/jpg"))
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
        // destroy releases the enumeration; any failure here or on closing the store is ignored so
        // callers can use this in finally blocks.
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
    // Each record holds the link as UTF followed by the visit time in milliseconds.
    RecordEnumeration enumeration = null;
    visitedLinks = new Hashtable();
    try {
      // Opened with create set to true, so the first run works with an empty store.
      store = RecordStore.openRecordStore("PicoRSSr", true);
      // Ordered by compare, which reads the first UTF string of each record, here the link.
      enumeration = store.enumerateRecords(null, this, false);
      Date now = new Date();
      while(enumeration.hasNextElement()) {
        // Get headline URL
        int i = enumeration.nextRecordId();
        byte[] array = store.getRecord(i);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(array));
        String link = stream.readUTF();
        long visitTime = stream.readLong();

        // Check if it was visited in the last 30 days
        long duration = now.getTime() - visitTime;
        // The L suffix keeps the product in long arithmetic: 30 days is 2,592,000,000 ms, more
        // than the largest int, 2,147,483,647.
        if(duration > 30L * 24 * 60 * 60 * 1000) {
          // Delete old records
          store.deleteRecord(i);
          continue;
        }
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
    // A recordId of -1 marks a feed not yet stored; the record holds the title (the URL when the
    // title is empty), then the URL, then the enabled flag, the same layout loadFeeds reads.
    int id = -1;
    try {
      // Open record store
      store = RecordStore.openRecordStore("PicoRSSf", true);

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
      // New feeds get a fresh record; existing ones overwrite their own record in place.
      if(item.recordId == -1)
        id = store.addRecord(array, 0, array.length);
      else
        store.setRecord(item.recordId, array, 0, array.length);
    }
    // Catch any exceptions that occur
    catch(Exception e) {
      // Returning false here skips the lines below, so a feed that failed to store is never added
      // to feeds.
      return false;
    }
    finally {
      closeQuietly(null, store);
    }
    // A new feed takes its record id and is appended to feeds only after the write succeeded,
    // which puts it at the bottom of myFeedList.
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
    // Replaces the whole list; when the store is missing, openRecordStore throws and feeds stays
    // empty.
    feeds = new Vector();
    try {
      store = RecordStore.openRecordStore("PicoRSSf", false);
      // Feeds come back ordered by compare, by title ignoring case.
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
      store = RecordStore.openRecordStore("PicoRSSp", false);
      enumeration = store.enumerateRecords(null, this, false);
      while(enumeration.hasNextElement()) {
        int id = enumeration.nextRecordId();
        byte[] array = store.getRecord(id);
        savedPages.addElement(new StoredRecord(id, array));
      }
    }
    catch(Exception e) {
    }
    finally {
      closeQuietly(enumeration, store);
    }
  }

  /**
   * Releases the pages held in memory
   */
  private static void releaseCaches() {
    // Drops every page held in memory, so later requests cannot rely on a cached copy.
    cachedFeeds = cachedCategories = cachedSearch = cachedFavorites = cachedHome = null;
  }

  /**
   * Sets fonts for drawing web pages
   */
  private static void initFonts() {
    // Set font sizes
    int size = 0;
    // Any fontSize other than 0, 1 or 2 leaves size at 0, which is Font.SIZE_MEDIUM.
    if(settings.fontSize == 0)
      size = Font.SIZE_SMALL;
    else if(settings.fontSize == 1)
      size = Font.SIZE_MEDIUM;
    else if(settings.fontSize == 2)
      size = Font.SIZE_LARGE;
    // Any fontSize other than 0, 1 or 2 leaves size at 0, which is Font.SIZE_MEDIUM.
    plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    // Spacers between text items use this width, so the gap matches one space in the plain font.
    spacerWidth = plainFont.charWidth(' ');

    // Set fonts to use
    boldFont = Font.getFont(plainFont.getFace(), Font.STYLE_BOLD, size);
    italicFont = Font.getFont(plainFont.getFace(), Font.STYLE_ITALIC, size);
    boldItalicFont = Font.getFont(plainFont.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, size);
  }



	/**
	 * Action code 5 is used for page fetches and is routed by onResult to showContent; code 31 is
	 * the first-start request whose reply may carry a logo.
	 */
	private static final byte EVENT_TYPE_FETCH_RSS = 5;
	private static final byte EVENT_TYPE_INIT = 31;
	
	private static final String RECORDSTORE_CONTACTS = "PicoRSSc";

	/**
	 * Labels of the three contact form fields, appended in this order and read back by index.
	 */
	private static final String LABEL_AI_NAME = "Display name: ";
	private static final String LABEL_AI_EMAIL = "Email address: ";
	private static final String LABEL_AI_PHONE = "Phone number: ";
	private static final String LABEL_TO = "To";



	/**
	 * Writes every setting and the four message counters into record 1 of "PicoRSSs", in the same
	 * order the constructor reads them.
	 */
	public static void saveSettings() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buf);

		boolean ok = true;

		try {
			dos.writeByte(settings.portIndex);
			dos.writeInt(settings.offset);
			dos.writeLong(settings.bytesSinceReset);
			dos.writeLong(settings.resetTime);
			dos.writeInt(settings.counterMonth);
			dos.writeLong(settings.bytesThisMonth);
			// writeUTF needs a non-null String; all three UTF fields must stay non-null for this
			// write to reach the store.
			dos.writeUTF(settings.sessionId);
			dos.writeInt(settings.startupFlags);
			dos.writeInt(settings.listFontFlags);
			dos.writeBoolean(settings.identifyAsFirefox);
			dos.writeBoolean(settings.cookiesEnabled);
			dos.writeBoolean(settings.fullScreen);
			dos.writeInt(settings.maxLength);
			dos.writeUTF(settings.smsEncoding);
			dos.writeBoolean(settings.captureAsImage);
			dos.writeLong(smsSentTotal);
			dos.writeLong(smsSentCount);
			dos.writeLong(mmsSentTotal);
			dos.writeLong(mmsSentCount);
			dos.writeBoolean(settings.showImages);
			dos.writeByte(settings.layoutStyle);
			dos.writeBoolean(settings.savePagesEnabled);
			dos.writeInt(settings.maxRecordedPages);
			dos.writeBoolean(settings.touchscreen);
			dos.writeBoolean(settings.saveFormData);
			dos.writeInt(settings.fontSize);
			dos.writeBoolean(settings.confirmDelete);
			dos.writeBoolean(settings.darkMode);
			dos.writeInt(settings.refreshMinutes);
			dos.writeBoolean(settings.showAnimatedGifs);
			dos.writeBoolean(settings.sendAnonymously);
			dos.writeBoolean(settings.notifyWhenRead);
			dos.writeBoolean(settings.javaScriptEnabled);
			dos.writeUTF(settings.twitterAccount);
			dos.writeBoolean(settings.logoStored);
			dos.writeInt(settings.pageRows);
			dos.writeBoolean(settings.topBottomControls);

			dos.flush();
		} catch (IOException ioe) {
			ok = false;
		}

		// The record is written only when every field was serialized, so a half-written record
		// never replaces a good one.
		if (ok) {
			RecordStore rs = null;

			try {
				rs = RecordStore.openRecordStore("PicoRSSs", true);

				byte[] data = buf.toByteArray();

				try {
					// In a new store record 1 does not exist yet, so setRecord throws
					// InvalidRecordIDException and addRecord creates it, which in a new store gets
					// id 1.
					rs.setRecord(1, data, 0, data.length);
				} catch (InvalidRecordIDException ignore) {
					rs.addRecord(data, 0, data.length);
				}
			} catch (RecordStoreException ignore) {
			} finally {
				closeQuietly(null, rs);
			}
		}

		// Every save also drops the pages held in memory.
		releaseCaches();
	}

	/**
	 * Builds a fresh contact form each time; when lastCommand is editCommand the fields are filled
	 * from editedObject, otherwise they start empty. The fields are appended as name, email,
	 * phone, the indexes handleContactFormCommand reads.
	 */
	private void showContactForm(Displayable returnDisplay, Displayable fallbackDisplay) {
		this.returnDisplay = returnDisplay;
		this.fallbackDisplay = fallbackDisplay;

		FeedEntry entry = (FeedEntry) editedObject;
		String title;

		if (lastCommand == editCommand) {
			title = "Edit Contact";
		} else {
			title = "New Contact";
		}

		contactForm = createForm(title);

		String nameValue;

		if (lastCommand == editCommand) {
			nameValue = entry.name;
		} else {
			nameValue = null;
		}

		contactForm.append(createTextField(LABEL_AI_NAME, nameValue, 128, TextField.ANY));

		String emailValue;

		if (lastCommand == editCommand) {
			emailValue = entry.email;
		} else {
			emailValue = null;
		}

		contactForm.append(
				createTextField(LABEL_AI_EMAIL, emailValue, 128, TextField.EMAILADDR));

		String phoneValue;

		if (lastCommand == editCommand) {
			phoneValue = entry.phone;
		} else {
			phoneValue = null;
		}

		contactForm.append(createTextField(LABEL_AI_PHONE, phoneValue, 128, TextField.PHONENUMBER));
		contactForm.addCommand(cancelCommand);
		contactForm.addCommand(saveCommand);
		contactForm.setCommandListener(this);
		display.setCurrent(contactForm);
	}

	/**
	 * Shows the splash screen with the logo stored in record 1 of "PicoRSSl", or with null when
	 * none is stored; mainMenu is passed along with it.
	 */
	private void showSplashScreen() {
		byte[] logo = null;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("PicoRSSl", false);
			logo = rs.getRecord(1);
		} catch (Exception ignore) {
		} finally {
			closeQuietly(null, rs);
		}

		display.setCurrent(new SplashScreen(logo, mainMenu));
	}


	/**
	 * Runs at first start and again after every pause; resumeDisplay tells the two apart.
	 */
	public void startApp() {
		if (resumeDisplay != null) {
			Display.getDisplay(this).setCurrent(resumeDisplay);
		} else {
			// Bit 0 of startupFlags marks that the one-time list font probe has already run.
			if ((settings.startupFlags & 0x1) == 0) {
				settings.startupFlags |= 0x1;

				// Probes whether List.setFont works on this device: if setting the font of a row
				// throws IndexOutOfBoundsException, bit 0 of listFontFlags is set, and code that
				// builds lists skips setFont while that bit is set.
				try {
					List probeList = new List("", Choice.IMPLICIT);

					display.setCurrent(probeList);

					probeList.setFont(probeList.append("", null), boldFont);
					probeList.append("", null);
				} catch (IndexOutOfBoundsException e) {
					settings.listFontFlags |= 0x1;
				}

				saveSettings();
			}


			// Rows are appended in a fixed order and their positions kept in the Index fields, so
			// later checks compare against those fields rather than fixed numbers.
			mainMenu = new List("PicoRSS 3.0", Choice.IMPLICIT);
			fetchIndex = mainMenu.append("Latest Articles", null);
			feedsIndex = mainMenu.append("My Feeds", null);
			addFeedIndex = mainMenu.append("Add Feed", null);
			savedIndex = mainMenu.append("Saved Pages", null);

			// The Contacts and Tell A Friend rows are added only when an SMS or MMS sender loaded;
			// otherwise their indexes are -1 and no row can match them.
			if ((smsSender == null) && (mmsSender == null)) {
				contactsIndex = -1;
			} else {
				contactsIndex = mainMenu.append("Contacts", null);
			}

			settingsIndex = mainMenu.append("Settings", null);

			if ((smsSender == null) && (mmsSender == null)) {
				shareIndex = -1;
			} else {
				shareIndex = mainMenu.append("Tell A Friend", null);
			}

			helpIndex = mainMenu.append("Help", null);

			mainMenu.addCommand(selectCommand);
			mainMenu.addCommand(exitCommand);
			mainMenu.setCommandListener(this);

			// Without a stored logo, a first-start request is sent; onResult stores any logo it
			// returns and then shows the splash screen.
			if (settings.logoStored) {
				showSplashScreen();
			} else {
				startWorker(EVENT_TYPE_INIT, true, true, (byte) 0, false, "Initializing...");
				// loadUrl writes the request before start, because the worker is created unstarted
				// and the request fields must be written first.
				loadUrl("<PicoRSS>");
				worker.start();
			}
		}
	}

	public void pauseApp() {
		// Saves the current screen so startApp can return to it.
		resumeDisplay = Display.getDisplay(this).getCurrent();
	}

	public void destroyApp(boolean unconditional) {
		saveSettings();
	}

	/**
	 * Records the page flags for showContent and creates an unstarted RequestThread; callers write
	 * the request fields and then call worker.start().
	 */
	private void startWorker(byte action, boolean success, boolean imagesOn, byte layoutStyle, boolean recordReply, String operationName) {
		this.imagesOn = imagesOn;
		this.layoutStyle = layoutStyle;
		this.recordReply = recordReply;
		worker = new RequestThread(display, this, action, true, imagesOn,
				layoutStyle, recordReply, currentUrl, zoomMode, operationName);
	}

	private void writeString(String s) {
		worker.writeString(s);
	}

	private void setWorkerPaused(boolean paused) {
		worker.writeBoolean(false);
	}

	private void writeInt(int value) {
		worker.writeInt(value);
	}

	/**
	 * The saved-page stream takes priority over the worker. Any exception, including IOException
	 * at the end of data, is rethrown unchecked, which is how read loops in showContent,
	 * showHeadlines and showSearchResults come to an end.
	 */
	private String readString() {
		try {
			return (dataStream != null) ? dataStream.readUTF() : worker.readString();
		} catch (Throwable t) {
			throw RequestThread.sneakyThrow(t);
		}
	}

	private int readInt() {
		try {
			return (dataStream != null) ? dataStream.readInt() : worker.readInt();
		} catch (Throwable t) {
			throw RequestThread.sneakyThrow(t);
		}
	}

	/**
	 * Reads exactly size bytes; readFully throws when the saved page holds fewer.
	 */
	private byte[] readBytes(int size) {
		try {
			if (dataStream != null) {
				byte[] b = new byte[size];
				dataStream.readFully(b, 0, size);
				return b;
			}

			return worker.readBytes(size);
		} catch (Throwable t) {
			throw RequestThread.sneakyThrow(t);
		}
	}

	private boolean readBoolean() {
		try {
			return (dataStream != null) ? dataStream.readBoolean() : worker.readBoolean();
		} catch (Throwable t) {
			throw RequestThread.sneakyThrow(t);
		}
	}

	/**
	 * Unlike the other readers, this one declares IOException instead of wrapping it.
	 */
	private byte readByte() throws IOException {
		return (dataStream != null) ? dataStream.readByte() : worker.readByte();
	}

	/**
	 * Closes the worker's streams and waits for its thread to finish, so no old reply can reach
	 * onResult after a new action starts.
	 */
	private void stopWorker() {
		if (worker != null) {
			worker.closeStreams(true);

			try {
				worker.join();
			} catch (InterruptedException ignore) {
			}
		}
	}

	/**
	 * Deletes the contact at the selected row from the store and from contacts, then rebuilds the
	 * menu.
	 */
	private void deleteContact() {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(RECORDSTORE_CONTACTS, false);

			rs.deleteRecord(((FeedEntry) contacts.elementAt(contactsMenu.getSelectedIndex())).id);
		} catch (RecordStoreException ignore) {
		} finally {
			closeQuietly(null, rs);
			// Inside finally, so contacts loses the row even when the store delete failed, which
			// keeps it aligned with the rebuilt menu.
			contacts.removeElementAt(contactsMenu.getSelectedIndex());
		}

		showContactList();

		// The contacts menu is shown again only when contacts remain; otherwise the main menu is
		// shown.
		if (contacts.size() > 0) {
			display.setCurrent(contactsMenu);
		} else {
			display.setCurrent(mainMenu);
		}
	}

	/**
	 * Removes the attached image and its commands from the message form, then shows the form.
	 */
	private void removeMessageImage() {
		if (messageForm != null) {
			int size = messageForm.size();

			if (size >= 2) {
				// The message image is expected at index 1; nothing is removed unless that item is
				// an ImageItem.
				Item item = messageForm.get(1);

				if ((item != null) && (item instanceof ImageItem)) {
					messageForm.delete(1);
					photoData = null;
					imageLocation = null;
					messageForm.removeCommand(removeImageCommand);
					photoAttached = false;
				}
			}
		}

		// The form is shown even when no image item was found to remove.
		display.setCurrent(messageForm);
	}

	/**
	 * Shows a Yes/No form; pendingAction stores the code that handleConfirmCommand uses to act on
	 * the answer.
	 */
	private void showConfirm(byte action, String message) {
		pendingAction = action;
		display.getCurrent();
		confirmForm = createForm("Confirm Action");
		confirmForm.addCommand(yesCommand);
		confirmForm.addCommand(noCommand);
		confirmForm.setCommandListener(this);
		confirmForm.append(message);
		display.setCurrent(confirmForm);
	}

	/**
	 * Empties the page stack and resets nextGroupId before a new browsing chain starts.
	 */
	private void resetHistory() {
		pageHistory = new Vector();
		nextGroupId = 0;
	}

	private void loadUrl(String url) {
		currentUrl = url;
		writeString(url);

		if (url.startsWith("event://")) {
			FormSection page = (FormSection) pageHistory.lastElement();

			if ((page != null) && (page.groups != null)) {
				int size = page.groups.size();
				writeInt(size);

				for (int i = 0; i < size; i++) {
					FeedGroup group = (FeedGroup) page.groups.elementAt(i);

					if ((group != null) && (group.action != null) &&
							(group.action.length() != 0)) {
						writeString(group.action);
					} else {
						writeString("");
					}

					String itemText = buildQuery(group, null);

					if (itemText == null) {
						itemText = "";
					}

					writeString(itemText);
				}
			} else {
				writeInt(0);
			}
		}
	}

	/**
	 * Starts a plain page fetch on an empty history; the last three parameters are not read here.
	 */
	private void startFetch(String url, boolean user, byte flag, boolean p2) {
		resetHistory();
		System.gc();
		startWorker(EVENT_TYPE_FETCH_RSS, true, true, (byte) 0,
				settings.savePagesEnabled, null);
		loadUrl(url);
		worker.start();
	}

	/**
	 * Opens the Most Popular picker for the list currently shown, carrying over which of its
	 * contacts are selected.
	 */
	private void showPopularList() {
		currentList = (List) display.getCurrent();

		int count = currentList.size();
		Vector checkedEntries = new Vector();

		if (count > 0) {
			boolean[] flags = new boolean[count];

			if (currentList.getSelectedFlags(flags) > 0) {
				for (int i = 0; i < count; i++) {
					if (flags[i]) {
						// Selected rows are parsed back into FeedEntry objects from their row
						// text, and populateList preselects the matching contacts.
						checkedEntries.addElement(new FeedEntry(currentList.getString(i)));
					}
				}
			}
		}

		// Single-select lists use IMPLICIT here, while showRecentList uses EXCLUSIVE for the same
		// case.
		popularList = new List("Most Popular", listSingleSelect ? Choice.IMPLICIT : Choice.MULTIPLE);

		Vector popularContacts = new Vector();

		// A new FeedEntry serves as the record comparator that sets the order of this list.
		loadContacts(new FeedEntry(), popularContacts);
		populateList(popularList, popularContacts, checkedEntries, listPhoneOnly);
		popularList.setCommandListener(this);
		popularList.addCommand(cancelCommand);
		popularList.addCommand(okCommand);
		display.setCurrent(popularList);
	}

	/**
	 * Opens the Most Recent picker, the same way as showPopularList but with contacts loaded
	 * through DateComparator.
	 */
	private void showRecentList() {
		currentList = (List) display.getCurrent();

		int count = currentList.size();
		Vector checkedEntries = new Vector();

		if (count > 0) {
			boolean[] selectedFlags = new boolean[count];

			if (currentList.getSelectedFlags(selectedFlags) > 0) {
				for (int i = 0; i < count; i++) {
					if (selectedFlags[i]) {
						checkedEntries.addElement(new FeedEntry(currentList.getString(i)));
					}
				}
			}
		}

		recentList = new List("Most Recent",
				listSingleSelect ? Choice.EXCLUSIVE : Choice.MULTIPLE);

		Vector recentContacts = new Vector();

		loadContacts(new DateComparator(), recentContacts);
		populateList(recentList, recentContacts, checkedEntries, listPhoneOnly);
		recentList.setCommandListener(this);
		recentList.addCommand(cancelCommand);
		recentList.addCommand(okCommand);
		display.setCurrent(recentList);
	}

	/**
	 * Uppercases and trims s before the test, so query must already be uppercase; for example, "
	 * bob@x" becomes "BOB@X" and matches "B".
	 */
	private static boolean matchesPrefix(String query, String s) {
		if (s != null) {
			s = s.toUpperCase().trim();

			if (s.startsWith(query)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A contact matches when its name or its email starts with the query.
	 */
	private boolean matchesContact(String query, FeedEntry entry) {
		return matchesPrefix(query, entry.name) || matchesPrefix(query, entry.email);
	}

	/**
	 * Tests each row of currentList as a contact, to decide whether a letter belongs in the A-Z
	 * index.
	 */
	private boolean anyContactMatches(String query) {
		int size = currentList.size();

		for (int i = 0; i < size; i++) {
			if (matchesContact(query, new FeedEntry(currentList.getString(i)))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies each row's selection from the picker onto every row of currentList with identical
	 * text, leaves rows missing from the picker unchanged, then moves the selected rows to the
	 * top.
	 */
	private void applySelection(List list) {
		int listSize = list.size();
		int currentSize = currentList.size();

		for (int i = 0; i < listSize; i++) {
			boolean selected = list.isSelected(i);
			String value = list.getString(i);

			for (int ii = 0; ii < currentSize; ii++) {
				if (currentList.getString(ii).equals(value)) {
					currentList.setSelectedIndex(ii, selected);
				}
			}
		}

		moveSelectedToTop(currentList);
	}

	/**
	 * Takes a row copy of attachmentList before editing, or records null when there is no list, so
	 * restoreAttachments can undo the change.
	 */
	private void backupAttachments() {
		if (attachmentList == null) {
			attachmentBackup = null;
		} else {
			attachmentBackup = new List(attachmentList.getTitle(), Choice.IMPLICIT);

			int count = attachmentList.size();

			for (int i = 0; i < count; i++) {
				attachmentBackup.append(attachmentList.getString(i), null);
			}
		}
	}

	/**
	 * Replaces the current rows with the backed-up ones; a null backup makes attachmentList null
	 * after it is cleared.
	 */
	private void restoreAttachments() {
		attachmentList.deleteAll();

		if (attachmentBackup == null) {
			attachmentList = null;
		} else {
			int count = attachmentBackup.size();

			for (int i = 0; i < count; i++) {
				attachmentList.append(attachmentBackup.getString(i), null);
			}
		}
	}

	/**
	 * The text box is the editor while it exists; otherwise the message form is.
	 */
	private void showMessageEditor() {
		if (inputBox != null) {
			display.setCurrent(inputBox);
		} else {
			display.setCurrent(messageForm);
		}
	}

	/**
	 * Handles the attachment list: OK writes the list into the message form, Remove deletes the
	 * selected row, Cancel restores the backup, and Attach file opens the platform file menu.
	 */
	private void handleAttachmentCommand(Command command) {
		if (command == okCommand) {
			StringBuffer buf = new StringBuffer();
			int count = attachmentList.size();

			for (int i = 0; i < count; i++) {
				// Each attachment name ends with a newline, so the string is empty only when there
				// are no attachments.
				buf.append(attachmentList.getString(i) + "\n");
			}

			// noAttachments is true when there are no attachments: the Attachments item is then
			// removed instead of created or updated.
			boolean noAttachments = (buf.toString() == null) ||
					(buf.toString().length() == 0);
			int formSize = messageForm.size();
			boolean hasAttachmentsItem = false;
			Item item = null;

			// Only the last form item is checked for an existing Attachments item, so that item
			// must stay last on the form.
			if ((formSize > 0) && ((item = messageForm.get(formSize - 1)) != null) &&
					(item instanceof StringItem)) {
				String label = item.getLabel();

				if (label != null) {
					hasAttachmentsItem = label.startsWith("Attachments");
				}
			}

			if (hasAttachmentsItem) {
				if (noAttachments) {
					messageForm.delete(formSize - 1);
				} else {
					// An existing Attachments item is updated in place rather than appended again.
					StringItem si = (StringItem) item;

					si.setText(buf.toString());
				}
			} else if (!noAttachments) {
				messageForm.append(new StringItem("Attachments: ", buf.toString()));
			}

			if (noAttachments) {
				// removeAttachmentAdded records whether removeAttachmentCommand is on the form, so it
				// is added or removed only once.
				if (removeAttachmentAdded) {
					messageForm.removeCommand(removeAttachmentCommand);
					removeAttachmentAdded = false;
				}

				showMessageEditor();
			} else {
				if (!removeAttachmentAdded) {
					messageForm.addCommand(removeAttachmentCommand);
					removeAttachmentAdded = true;
				}

				// Once attachments exist, editing moves to the form: the text box content is
				// copied into field 0 and the text box is dropped.
				if (inputBox != null) {
					((TextField) messageForm.get(0)).setString(inputBox.getString());
					inputBox = null;
				}

				display.setCurrent(messageForm);
			}
		} else if (command == removeAttachmentCommand) {
			// Nothing is deleted when no row is selected.
			int ndx = attachmentList.getSelectedIndex();

			if (ndx != -1) {
				attachmentList.delete(ndx);
			}

			display.setCurrent(attachmentList);
		} else if (command == cancelCommand) {
			// Cancel puts back the rows saved by backupAttachments before returning to the editor.
			restoreAttachments();
			showMessageEditor();
		} else if (command == attachFileCommand) {
			platformBridge.showMenu(this, display, attachmentList, false,
					null, null, settings.touchscreen, settings.confirmDelete);
		} else if (command == cancelCommand) {
			display.setCurrent(messageForm);
		}
	}

	/**
	 * Rebuilds the rows from contacts in order, so row indexes keep matching contacts.
	 */
	private void showContactList() {
		if (contactsMenu == null) {
			contactsMenu = new List("Contacts", Choice.IMPLICIT);
		} else {
			contactsMenu.deleteAll();
		}

		for (int i = 0; i < contacts.size(); i++) {
			FeedEntry entry = (FeedEntry) contacts.elementAt(i);

			contactsMenu.append(entry.toSerialString(), null);
		}

		// Commands are added on every rebuild; adding a command that is already on a screen has no
		// effect.
		contactsMenu.addCommand(backCommand);
		contactsMenu.addCommand(editCommand);
		contactsMenu.addCommand(phoneCommand);

		if ((smsSender != null) || (mmsSender != null)) {
			contactsMenu.addCommand(smsCommand);
		}

		contactsMenu.addCommand(shareCommand);
		contactsMenu.addCommand(newContactCommand);
		contactsMenu.addCommand(deleteCommand);

		// Import is offered only when the contact reader module loaded.
		if (contactReader != null) {
			contactsMenu.addCommand(importCommand);
		}

		contactsMenu.setCommandListener(this);
	}

	private void readSelection(List list) {
		pendingItems = null;

		if (list != null) {
			int count = list.size();

			if (count > 0) {
				boolean[] flags = new boolean[count];
				// getSelectedFlags fills flags and returns how many rows are selected.
				int numSelected = list.getSelectedFlags(flags);

				if (numSelected > 0) {
					pendingItems = new Vector();

					int added = 0;

					// The loop stops once all selected entries are collected; pendingItems stays
					// null for a null, empty or unselected list.
					for (int i = 0; (i < count) && (added < numSelected); i++) {
						if (flags[i]) {
							pendingItems.addElement(list.getString(i));
							added++;
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the recipient list only when dst is null and returns it. A list built here is not
	 * shown; a second call with the list already built shows it, which is how showMessageForm
	 * opens the list through refreshToList.
	 */
	private List openList(List dst, Vector toRecipients, String lbl, boolean singleSelect, boolean phoneOnly) {
		boolean isNewList = false;

		if (dst == null) {
			isNewList = true;
			listSingleSelect = singleSelect;
			this.listPhoneOnly = phoneOnly;
			// A true singleSelect gives an IMPLICIT list and false a MULTIPLE one; the popular and
			// recent lists follow the same mapping through listSingleSelect.
			dst = new List(lbl, singleSelect ? Choice.IMPLICIT : Choice.MULTIPLE);
			dst.addCommand(newContactCommand);
			dst.addCommand(mostRecentCommand);
			dst.addCommand(mostPopularCommand);
			dst.addCommand(sortCommand);
			dst.addCommand(cancelCommand);
			dst.addCommand(doneCommand);
			dst.setCommandListener(this);
			// Fills rows from contacts, preselecting those found in toRecipients.
			populateList(dst, contacts, toRecipients, phoneOnly);
		}

		// Collects the selected row texts into pendingItems.
		readSelection(dst);

		if (lbl != null) {
			moveSelectedToTop(dst);
		}

		// Only an existing list is shown; a new list is only returned.
		if (!isNewList) {
			display.setCurrent(dst);
		}

		return dst;
	}

	/**
	 * Shows the recipient list, building it first when it is null; the flags take effect only when
	 * a new list is built.
	 */
	private void refreshToList() {
		recipientList = openList(recipientList, selectedItems,
				LABEL_TO, false, false);
	}

	/**
	 * Builds a new attachment list and a new recipient list in one step, with recipient
	 * preselected when given, and remembers which form Done on the recipient list should return
	 * to.
	 */
	private void showAttachments(Form returnDisplay, boolean singleSelect,
			FeedEntry recipient) {
		attachmentList = new List("Attached files", Choice.IMPLICIT);
		attachmentList.addCommand(attachFileCommand);
		attachmentList.addCommand(removeAttachmentCommand);
		attachmentList.addCommand(okCommand);
		attachmentList.addCommand(cancelCommand);
		attachmentList.setCommandListener(this);

		// Clearing recipientList (the To list) makes openList build a fresh recipient list.
		recipientList = null;

		if (recipient == null) {
			// selectedItems holds the one given recipient, or is null when there is none.
			selectedItems = null;
		} else {
			selectedItems = new Vector();
			selectedItems.addElement(recipient);
		}

		recipientList = openList(recipientList, selectedItems, LABEL_TO, singleSelect,
				singleSelect || (mmsSender == null));
		formReturnDisplay = returnDisplay;
	}


	/**
	 * Rebuilds the list from savedPages; Open and the delete commands are added only when at least
	 * one page exists.
	 */
	private void showSavedPages() {
		int index;
		StoredRecord record;

		savedPagesList = new List("Saved Pages", Choice.IMPLICIT);

		for (index = 0; index < savedPages.size(); index++) {
			record = (StoredRecord) savedPages.elementAt(index);

			savedPagesList.append(record.name, null);
		}

		// After the loop, index equals the number of saved pages.
		if (index > 0) {
			savedPagesList.addCommand(openCommand);
			savedPagesList.addCommand(deleteCommand);
			savedPagesList.addCommand(deleteAllCommand);
		}

		savedPagesList.addCommand(backCommand);

		savedPagesList.setCommandListener(this);

		display.setCurrent(savedPagesList);
	}

	/**
	 * Prepares a new SMS/MMS message for entry, with an optional image given by location and data
	 * and a starting text in summary, then opens the recipient list first.
	 */
	private void showMessageForm(FeedEntry entry, String location, byte[] data, String summary) {
		boolean ok = true;
		TextField field = null;

		// Clearing the options form makes each message start from the stored delivery settings.
		deliveryOptionsForm = null;

		imageLocation = location;
		photoData = data;

		// Saved before any message screen is shown, so Cancel and the text senders return here.
		previousScreen = display.getCurrent();

		// TextBox and TextField throw IllegalArgumentException when summary is longer than
		// settings.maxLength; for example, a 200-character share text with a maximum of 140 ends
		// at alert -79, which returns to previousScreen.
		try {
			if (photoData == null)
				inputBox = new TextBox("SMS Message", summary, settings.maxLength, 0);
			else
				inputBox = null;

			messageForm = createForm("SMS/MMS Message");

			field = createTextField("Text: ", summary, settings.maxLength, 0);
		} catch (IllegalArgumentException iae) {
			ok = false;
		}

		if (!ok) {
			showAlert((byte) -79, ALERT_ERROR, fillPlaceholder("Message too large. Change " +
				"maximum message size at: %1 -> Settings -> SMS", "PicoRSS"));

			return;
		}

		// The text field is item 0, which other code reads with get(0).
		messageForm.append(field);

		// Attaching needs both mmsSender and platformBridge. Sending the page or an image needs
		// mmsSender, and sending the page also needs imageLoader.
		if (mmsSender != null && platformBridge != null) {
			removeAttachmentAdded = false;

			messageForm.addCommand(attachFileCommand);

			if (inputBox != null)
				inputBox.addCommand(attachFileCommand);
		}

		if (mmsSender != null) {
			if (imageLoader != null) {
				messageForm.addCommand(snapPhotoCommand);

				if (inputBox != null)
					inputBox.addCommand(snapPhotoCommand);
			}

			if (photoData == null)
				photoAttached = false;
			else {
				try {
					// A photo that fails to decode is dropped, and the form keeps no image.
					messageForm.append(new ImageItem("", Image.createImage(photoData, 0, photoData.length), Item.LAYOUT_DEFAULT, ""));

					messageForm.addCommand(removeImageCommand);

					photoAttached = true;
				} catch (Exception e) {
					photoData = null;
				}
			}
		}

		// Builds the attachment and recipient lists, with entry preselected as recipient.
		showAttachments(messageForm, false, entry);

		// Without both MMS and platform support, the attachment list is dropped so the send path
		// finds no attachments.
		if (mmsSender == null || platformBridge == null)
			attachmentList = null;

		if (mmsSender != null) {
			messageForm.addCommand(optionsCommand);

			if (inputBox != null) {
				inputBox.addCommand(optionsCommand);
			}
		}

		messageForm.addCommand(backCommand);

		messageForm.addCommand(sendCommand);
		messageForm.setCommandListener(this);

		if (inputBox != null) {
			inputBox.addCommand(backCommand);
			inputBox.addCommand(sendCommand);
			inputBox.setCommandListener(this);
		}

		// Shows the recipient list built just above, so choosing recipients comes before editing.
		refreshToList();
	}

	/**
	 * Rebuilds My Feeds from feeds in order; Select, Edit and Delete are added only when there is
	 * a row to act on. Passing false builds the list without showing it.
	 */
	private void showMyFeeds(boolean show) {
		int index;
		int size;
		Feed entry;

		myFeedList = new List("My Feeds", Choice.IMPLICIT);

		size = feeds.size();

		for (index = 0; index < size; index++) {
			entry = (Feed) feeds.elementAt(index);

			myFeedList.append(entry.title, feedIcon);
		}

		myFeedList.addCommand(backCommand);

		myFeedList.addCommand(addFeedCommand);

		if (myFeedList.size() > 0) {
			myFeedList.addCommand(selectCommand);
			myFeedList.addCommand(editCommand);
			myFeedList.addCommand(deleteCommand);
		}

		myFeedList.setCommandListener(this);

		if (show)
			display.setCurrent(myFeedList);
	}

	/**
	 * Counts enabled feeds with a non-empty URL; the requests for latest articles send this count
	 * and then the URLs chosen by the same test.
	 */
	private int countActiveFeeds() {
		int total = 0, count = feeds.size();

		for (int i = 0; i < count; i++) {
			Feed entry = (Feed) feeds.elementAt(i);

			if (entry == null)
				continue;

			if (entry.enabled) {
				if (entry.url != null && entry.url.length() != 0)
					total++;
			}
		}

		return total;
	}

	/**
	 * The row order of this menu is fixed: 0 is URL entry, 1 keyword search, 2 top feeds, 3 random
	 * feeds, and handlers elsewhere switch on these positions.
	 */
	private void showAddFeed() {
		addFeedMenu = new List("Add Feed", Choice.IMPLICIT);

		addFeedMenu.append("RSS URL", null);
		addFeedMenu.append("Search", null);
		addFeedMenu.append("Top 10 Feeds", null);
		addFeedMenu.append("10 Random Feeds", null);

		addFeedMenu.addCommand(backCommand);
		addFeedMenu.addCommand(selectCommand);
		addFeedMenu.setCommandListener(this);

		display.setCurrent(addFeedMenu);
	}

	/**
	 * Acts on the selected main menu row, or saves settings and ends the MIDlet on Exit.
	 */
	private void handleMainMenuCommand(Command c) {
		int index;

		// Parsed as selectCommand || (SELECT_COMMAND && !touchscreen). While settings.touchscreen, the
		// "Enable touchscreen interface" box, is on, the implicit list select is ignored and only
		// the explicit select command acts.
		if (c == selectCommand || c == List.SELECT_COMMAND && !settings.touchscreen) {
			index = mainMenu.getSelectedIndex();

			if (index == fetchIndex) {
				int count = countActiveFeeds();
				int feedCount = feeds.size();

				if (count == 0) {
					showAlert((byte) -75, ALERT_ERROR, "You currently have no feeds. Select " +
						"'Add feed' from the main menu to set up a new RSS feed");

					return;
				}

				// Clearing headlineList and currentFeedUrl makes the reply build a new list that
				// spans all active feeds.
				headlineList = null;

				currentFeedUrl = null;

				// Action 33 is sent as offset 0, the page size, the feed count, then one URL per
				// active feed; the count must match the number of URLs written.
				startWorker((byte) 33, true, false, (byte) 0, false, null);

				writeInt(0);
				writeInt(settings.pageRows);
				writeInt(count);

				for (int i = 0; i < feedCount; i++) {
					Feed entry = (Feed) feeds.elementAt(i);

					if (entry == null)
						continue;

					if (entry.enabled) {
						if (entry.url != null && entry.url.length() != 0)
							writeString(entry.url);
					}
				}

				// The worker starts only after all request fields are written.
				worker.start();
			} else if (index == feedsIndex) {
				showMyFeeds(true);
			} else if (index == addFeedIndex) {
				showAddFeed();
			} else if (index == savedIndex) {
				// An empty store gets an info alert instead of an empty list.
				if (savedPages.size() == 0) {
					showAlert((byte) -101, ALERT_INFO, "You have no saved web pages");

					return;
				}

				showSavedPages();
			} else if (index == contactsIndex) {
				showContactList();

				// With no contacts the user is taken straight to editing when contactReader is null.
				// Otherwise the import question is asked, and its answer is handled under
				// pendingAction 13.
				if (contacts.size() == 0) {
					if (contactReader == null) {
						commandAction(newContactCommand, contactsMenu);
					} else {
						showConfirm((byte) 13, "Import contacts from phone contact list into PicoRSS?");
					}

					return;
				}

				display.setCurrent(contactsMenu);
			} else if (index == settingsIndex) {
				// The settings list is rebuilt on each visit, and its row positions are kept for
				// handleSettingsCommand.
				settingsList = new List("Settings", Choice.IMPLICIT);

				headlinesIndex = settingsList.append("Headlines", null);
				activeFeedsIndex = settingsList.append("Latest Articles", null);
				touchscreenIndex = settingsList.append("Touchscreen", null);
				browsingIndex = settingsList.append("Browsing", null);
				smsIndex = settingsList.append("SMS", null);
				twitterIndex = settingsList.append("Twitter", null);

				settingsList.addCommand(backCommand);
				settingsList.addCommand(selectCommand);
				settingsList.setCommandListener(this);

				display.setCurrent(settingsList);
			} else if (index == helpIndex) {
				// The help list is rebuilt on each visit, and its row positions are kept for
				// handleHelpCommand.
				helpList = new List("Help", Choice.IMPLICIT);
				usersGuideIndex = helpList.append("Users Guide", null);
				aboutIndex = helpList.append("About", null);
				privacyIndex = helpList.append("Privacy", null);
				supportIndex = helpList.append(fillPlaceholder("Support %1", "PicoRSS"), null);
				statisticsIndex = helpList.append("Statistics", null);

				helpList.addCommand(selectCommand);
				helpList.addCommand(backCommand);
				helpList.setCommandListener(this);

				display.setCurrent(helpList);
			} else if (index == shareIndex) {
				showMessageForm(null, null, null, fillPlaceholder("Read breaking stories " +
					"from %1 on any Java phone using the %1 mobile app from ExampleWorks -- " +
					"http://www.exampleworks.example", "PicoRSS"));
			}
		} else if (c == exitCommand) {
			saveSettings();

			notifyDestroyed();
		}
	}

	/**
	 * Opens the settings screen for the selected row; each form is built fresh from the current
	 * settings, and its items are read back by index when saved.
	 */
	private void handleSettingsCommand(Command c) {
		int index;

		if (c == backCommand)
			display.setCurrent(mainMenu);
		else if (c == selectCommand || c == List.SELECT_COMMAND && !settings.touchscreen) {
			index = settingsList.getSelectedIndex();
			
			if (index == -1)
				return;

			if (index == headlinesIndex) {
				headlineSettingsForm = createForm("Headline Settings");
				// Numeric field of at most 3 digits, so a page size can be 0 to 999.
				headlineSettingsForm.append(createTextField("Headlines per listing: ", String.valueOf(settings.pageRows), 3, TextField.NUMERIC));

				headlineSettingsForm.setCommandListener(this);

				headlineSettingsForm.addCommand(cancelCommand);
				headlineSettingsForm.addCommand(saveCommand);

				display.setCurrent(headlineSettingsForm);
			} else if (index == browsingIndex) {
				ChoiceGroup choices;

				browserSettingsForm = createForm("Browser Settings");

				choices = new ChoiceGroup("Images: ", Choice.EXCLUSIVE, new String[] { "On", "Off" }, null);

				// Index 0 is "On", so showImages true selects it.
				choices.setSelectedIndex(settings.showImages ? 0 : 1, true);

				browserSettingsForm.append(choices);

				choices = new ChoiceGroup("Font size: ", Choice.EXCLUSIVE, new String[] { "Small", "Medium", "Large" }, null);

				// fontSize is used directly as the index and must be 0 to 2, or setSelectedIndex
				// throws IndexOutOfBoundsException.
				choices.setSelectedIndex(settings.fontSize, true);

				browserSettingsForm.append(choices);

				choices = new ChoiceGroup("Browsing options: ", Choice.MULTIPLE, new String[] { "Identify as firefox", "Cookies enabled", "Enable 'top','bottom' controls", "Save form data", "Show animated GIFs", "JavaScript enabled" }, null);

				choices.setSelectedIndex(0, settings.identifyAsFirefox);
				choices.setSelectedIndex(1, settings.cookiesEnabled);
				choices.setSelectedIndex(2, settings.topBottomControls);
				choices.setSelectedIndex(3, settings.saveFormData);
				choices.setSelectedIndex(4, settings.showAnimatedGifs);
				choices.setSelectedIndex(5, settings.javaScriptEnabled);

				browserSettingsForm.append(choices);

				choices = new ChoiceGroup("Connection port: ", Choice.EXCLUSIVE, new String[] { "80", "8080" }, null);

				// portIndex must be 0 (port 80) or 1 (port 8080).
				choices.setSelectedIndex(settings.portIndex, true);

				browserSettingsForm.append(choices);

				browserSettingsForm.addCommand(cancelCommand);
				browserSettingsForm.addCommand(saveCommand);
				browserSettingsForm.setCommandListener(this);

				display.setCurrent(browserSettingsForm);
			} else if (index == smsIndex) {
				smsSettingsForm = createForm("SMS Settings");
				// Numeric field of at most 4 digits.
				smsSettingsForm.append(createTextField("Max text msg length: ", String.valueOf(settings.maxLength), 4, TextField.NUMERIC));

				// The capture and delivery choices exist only with the MMS sender, and the save
				// handler reads items 1 and 2 under the same test.
				if (mmsSender != null) {
					ChoiceGroup choices = new ChoiceGroup("Capture photos as: ", Choice.EXCLUSIVE, new String[] { "video", "image" }, null);

					// Index 1 ("image") is selected when captureAsImage is true.
					choices.setSelectedIndex(settings.captureAsImage ? 1 : 0, true);
					smsSettingsForm.append(choices);

					choices = new ChoiceGroup("Delivery Options", Choice.MULTIPLE, new String[] { "Get notified when message is read", "Send anonymously" }, null);
					choices.setSelectedIndex(0, settings.notifyWhenRead);
					choices.setSelectedIndex(1, settings.sendAnonymously);

					smsSettingsForm.append(choices);
				}

				smsSettingsForm.addCommand(cancelCommand);
				smsSettingsForm.addCommand(saveCommand);

				smsSettingsForm.setCommandListener(this);

				display.setCurrent(smsSettingsForm);
			} else if (index == twitterIndex) {
				showTwitterForm(settingsList, settingsList, false);
			} else if (index == touchscreenIndex) {
				ChoiceGroup choice;

				touchscreenForm = createForm("Touchscreen Setting");

				choice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Enable touchscreen interface" }, null);
				choice.setSelectedIndex(0, settings.touchscreen);

				touchscreenForm.append(choice);

				touchscreenForm.addCommand(cancelCommand);
				touchscreenForm.addCommand(saveCommand);

				touchscreenForm.setCommandListener(this);

				display.setCurrent(touchscreenForm);
			} else if (index == activeFeedsIndex) {
				int count;
				Feed entry;
				String title;

				if (feeds == null || feeds.size() <= 0) {
					showAlert((byte) -75, ALERT_ERROR, "You currently have no feeds. Select " +
						"'Add feed' from the main menu to set up a new RSS feed");

					return;
				}

				// Rows follow feeds order and start selected when their feed is enabled, so Save
				// can compare them by index.
				activeFeedList = new List("Active Feeds", Choice.MULTIPLE);

				count = feeds.size();

				for (int i = 0; i < count; i++) {
					entry = (Feed) feeds.elementAt(i);
					title = entry.title;

					// The placeholder title is only shown in the list; the feed keeps its stored
					// title.
					if (title == null || title.length() == 0)
						title = "<Untitled Feed>";

					activeFeedList.setSelectedIndex(activeFeedList.append(title, null), entry.enabled);
				}

				activeFeedList.addCommand(saveCommand);
				activeFeedList.addCommand(cancelCommand);

				activeFeedList.setCommandListener(this);

				display.setCurrent(activeFeedList);
			}
		}
	}

	/**
	 * Shows a progress form and runs ContactImportTask on its own thread so the import does not
	 * block the user interface thread.
	 */
	private void startContactImport(boolean fromMainMenu) {
		showProgress("Importing contacts...");

		importFromMainMenu = fromMainMenu;

		new Thread(new ContactImportTask(this)).start();
	}

	/**
	 * Deletes the saved page at the selected row from its store and from savedPages, then rebuilds
	 * the list or returns to the main menu when none are left.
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
			closeQuietly(null, store);
		}

		// The entry is removed from memory even when the store delete failed.
		savedPages.removeElementAt(index);

		if (savedPages.size() == 0)
			display.setCurrent(mainMenu);
		else
			showSavedPages();
	}

	/**
	 * Deletes the whole "PicoRSSp" store at once and empties savedPages.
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
	 * Deletes the feed selected in myFeedList from its store and from feeds, then shows the
	 * rebuilt list.
	 */
	private void deleteFeed() {
		Feed entry = selectedFeed();
		int recordId;
		RecordStore store = null;

		if (entry != null) {
			recordId = entry.recordId;

			try {
				store = RecordStore.openRecordStore("PicoRSSf", false);

				store.deleteRecord(recordId);
			} catch (Exception re) {
			} finally {
				closeQuietly(null, store);
			}

			feeds.removeElement(entry);
		}

		showMyFeeds(true);
	}

	/**
	 * Acts on the Yes/No answer for the pending action code: 29 deletes a feed, 8 a saved page, 9
	 * all saved pages, 10 leaves the message (No goes back to the recipient list), 13 imports
	 * contacts, 24 removes the image, 2 deletes a contact and 11 replaces the photo.
	 */
	private void handleConfirmCommand(Command c) {
		switch (pendingAction) {
		case 29:
			if (c == yesCommand) {
				deleteFeed();
			} else if (c == noCommand) {
				display.setCurrent(myFeedList);
			}

			return;
		case 8:
			if (c == yesCommand) {
				deleteSavedPage();
			} else if (c == noCommand) {
				display.setCurrent(savedPagesList);
			}

			return;
		case 9:
			if (c == yesCommand) {
				clearSavedPages();
			} else if (c == noCommand) {
				display.setCurrent(savedPagesList);
			}

			return;
		case 10:
			if (c == noCommand) {
				refreshToList();
			} else if (c == yesCommand) {
				display.setCurrent(previousScreen);
			}

			return;
		case 13:
			if (c == yesCommand) {
				startContactImport(true);
			} else if (c == noCommand) {
				commandAction(newContactCommand, contactsMenu);
			}

			return;
		case 24:
			if (c == yesCommand) {
				removeMessageImage();
			} else if (c == noCommand) {
				display.setCurrent(messageForm);
			}

			return;
		case 2:
			if (c == noCommand) {
				// For code 2 any command other than No deletes the contact.
				display.setCurrent(contactsMenu);
			} else
				deleteContact();

			return;
		case 11:
			if (c == noCommand) {
				display.setCurrent(messageForm);
			} else
				captureMedia();

			return;
		default:
			break;
		}
	}



    /**
     * Handles the commands of the page on top of pageHistory.
     */
    private void handlePageCommand(Command command) {
        FormSection page = null;
        if (pageHistory != null && pageHistory.size() > 0) {
            page = (FormSection) pageHistory.lastElement();
        }
        if (command == backCommand) {
            stopWorker();
            // A zoomed image page is not part of the browsing chain, so Back goes straight
            // to the image menu.
            if (page != null && page.zoomMode) {
                pageHistory.removeElement(page);
                display.setCurrent(imageMenu);
                return;
            }
            // With one page or none left, the history is cleared and the screen to return to
            // follows the main menu selection: saved pages, help, the headline list for Latest
            // Articles or My Feeds, or the main menu.
            if (pageHistory.size() <= 1) {
                if (pageHistory.size() == 1) {
                    ((FormSection) pageHistory.lastElement()).releasePending();
                }
                resetHistory();
                if (isSelectedIndex(savedIndex)) {
                    display.setCurrent(savedPagesList);
                    return;
                }
                if (isSelectedIndex(helpIndex)) {
                    display.setCurrent(helpList);
                    return;
                }
                if (!isSelectedIndex(fetchIndex) && !isSelectedIndex(feedsIndex)) {
                    display.setCurrent(mainMenu);
                    return;
                }
                display.setCurrent(headlineList);
                return;
            }
            // With more pages on the stack, the top page is dropped, its pending work released,
            // and the page below shown again.
            pageHistory.removeElement(page);
            page.releasePending();
            FormSection previous = (FormSection) pageHistory.lastElement();
            display.setCurrent(previous.form);
            return;
        }
        if (command == stopCommand) {
            stopWorker();
            // Removing Stop and the ticker makes the page look idle once the request is stopped.
            page.form.removeCommand(stopCommand);
            page.form.setTicker(null);
            return;
        }
        if (command == savePageCommand) {
            FormSection savedPage = page;
            RecordStore store = null;
            boolean saved = true;
            try {
                store = RecordStore.openRecordStore("PicoRSSp", true);
                // Saving requires the page payload that showContent kept when it finished.
                Displayable screen = savedPage.form;
                String title = null;
                if (screen != null) {
                    title = screen.getTitle();
                }
                if (title == null) {
                    title = "<Untitled>";
                }
                // Titles are cut to 64 characters.
                if (title.length() > 64) {
                    title = title.substring(0, 64);
                }
                // Pad the title so that at least 64 bytes can be copied into the record header
                for (int length = title.length(); length <= 64; length++) {
                    title = title.concat(" ");
                }
                byte[] pageData = savedPage.payload;
                System.arraycopy(title.getBytes(), 0, pageData, 1, 64);
                int recordId = store.addRecord(pageData, 0, pageData.length);
                savedPages.addElement(new StoredRecord(recordId, pageData));
            } catch (Exception e1) {
                saved = false;
            } finally {
                closeQuietly(null, store);
            }
            if (!saved) {
                showAlert((byte) -104, ALERT_ERROR, "Unable to save this web page");
                return;
            }
            // Save is removed and the payload dropped after success, so a page cannot be stored
            // twice and its bytes are freed.
            savedPage.form.removeCommand(savePageCommand);
            savedPage.payload = null;
            showAlert((byte) -105, ALERT_INFO, fillPlaceholder("Web page has been successfully saved in '%1 -> Saved Pages'", "PicoRSS"));
        } else if (command == reloadCommand) {
            if (pageHistory != null && pageHistory.size() > 0) {
                FormSection current;
                // Reload repeats the request with the flags and kind stored on the page, after
                // removing the page that the reply will replace.
                if ((current = (FormSection) pageHistory.lastElement()) != null && current.url != null) {
                    pageHistory.removeElement(current);
                    current.releasePending();
                    startWorker(current.kind, true, current.imagesOn, current.layoutStyle, current.recordReply, null);
                    // Article requests send the headline title before the URL, the same order used
                    // when an article is first opened.
                    if (current.kind == 32) {
                        if (articleTitle == null) {
                            articleTitle = "<headline>";
                        }
                        writeString(articleTitle);
                    }
                    loadUrl(current.url);
                    worker.start();
                }
                return;
            }
        } else {
            if (command == findCommand) {
                findForm = createForm("Find");
                findForm.append(createTextField("Search for: ", lastSearchText, 128, 0));
                // Its single box starts from the stored exact-match setting.
                ChoiceGroup group = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Exact match"}, null);
                // Searching always starts from the stored exact-match setting.
                group.setSelectedIndex(0, settings.exactMatch);
                findForm.append(group);
                findForm.addCommand(cancelCommand);
                findForm.addCommand(findNextCommand);
                findForm.addCommand(findFirstCommand);
                findForm.setCommandListener(this);
                display.setCurrent(findForm);
                return;
            }
            Vector links;
            // Top jumps to the first page entry and Bottom to the last.
            if ((command == topCommand || command == bottomCommand) && page != null && (links = page.entries) != null && links.size() > 0) {
                CommandEntry link;
                if (command == topCommand) {
                    link = (CommandEntry) links.elementAt(0);
                } else {
                    link = (CommandEntry) links.elementAt(links.size() - 1);
                }
                if (link != null && link.item != null) {
                    showItemOrForm(link.item, page.form);
                }
            }
        }
    }

    /**
     * Returns the number of selected rows, or 0 for a null or empty list or when reading the flags
     * fails.
     */
    private static int selectedCount(List list) {
        if (list == null) {
            return 0;
        }
        int size;
        if ((size = list.size()) == 0) {
            return 0;
        }
        boolean[] flags = new boolean[size];
        try {
            return list.getSelectedFlags(flags);
        } catch (Exception e1) {
            return 0;
        }
    }

    // A contact can receive a message if it has an address usable by an available sender
    private static boolean hasMessageAddress(FeedEntry contact) {
        boolean reachable = false;
        // MMS can reach a phone number or an email address, while SMS needs a phone number; a
        // contact with only an email and only the SMS sender loaded is not reachable.
        if (mmsSender != null && (contact.phone != null && contact.phone.length() != 0 || contact.email != null && contact.email.length() != 0)) {
            reachable = true;
        }
        if (smsSender != null && contact.phone != null && contact.phone.length() != 0) {
            reachable = true;
        }
        return reachable;
    }

    /**
     * Appends one " name...\n" line per selected reachable contact, deselects the selected
     * contacts that cannot be reached, and returns false when any were deselected; the first
     * parameter is not read.
     */
    private boolean collectRecipients(String s1, List list, StringBuffer buffer) {
        boolean allAdded = true;
        int size;
        boolean[] flags = new boolean[size = list.size()];
        list.getSelectedFlags(flags);
        for (int i = 0; i < size; i++) {
            if (flags[i]) {
                FeedEntry contact;
                if (hasMessageAddress(contact = new FeedEntry(list.getString(i)))) {
                    buffer.append(new StringBuffer().append(" ").append(contact.toSerialString()).append("\n").toString());
                } else {
                    allAdded = false;
                    list.setSelectedIndex(i, false);
                }
            }
        }
        return allAdded;
    }

    /**
     * Handles the recipient list's commands: A-Z letter index, popular and recent pickers, Cancel
     * with confirmation, Done and New Contact.
     */
    private void handleToListCommand(Command command, Displayable displayable) {
        if (command == sortCommand) {
            StringBuffer letters = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            currentList = (List) display.getCurrent();
            browseList = new List("A-Z", Choice.IMPLICIT);
            browseList.setCommandListener(this);
            browseList.addCommand(backCommand);
            StringBuffer letter = new StringBuffer();
            int length = letters.length();
            for (int i = 0; i < length; i++) {
                letter.setLength(0);
                letter.append(letters.charAt(i));
                // Only letters that start at least one contact's name or email are listed.
                if (anyContactMatches(letter.toString())) {
                    browseList.append(letter.toString(), null);
                }
            }
            if (browseList.size() > 0) {
                browseList.addCommand(selectCommand);
            }
            display.setCurrent(browseList);
            return;
        }
        if (command == mostPopularCommand) {
            showPopularList();
            return;
        }
        if (command == mostRecentCommand) {
            showRecentList();
            return;
        }
        if (command == cancelCommand) {
            showConfirm((byte) 10, "Are you sure you want to cancel out of this SMS message?");
            return;
        }
        if (command == doneCommand) {
            // Done on a message fills or updates the To item and returns to the editor; Done from
            // the phone form copies the chosen contact's number.
            if (formReturnDisplay == messageForm) {
                StringBuffer buffer = new StringBuffer();
                boolean allAdded = collectRecipients(null, recipientList, buffer);
                if (buffer.length() == 0) {
                    showAlert((byte) -111, ALERT_ERROR,
                            "Select at least one contact to send to. If you currently have no contacts, select 'New Contact' to create a contact.");
                } else {
                    int size;
                    // A form holding only the text field gets the To item appended at the end.
                    if ((size = messageForm.size()) == 1) {
                        messageForm.append(new StringItem("To: ", buffer.toString()));
                    } else if (size >= 2) {
                        int i;
                        // Update an existing "To" item if the form already has one
                        for (i = 1; i < size; i++) {
                            Item item;
                            StringItem toItem;
                            String label;
                            if ((item = messageForm.get(i)) != null && item instanceof StringItem
                                    && (label = (toItem = (StringItem) item).getLabel()) != null
                                    && label.startsWith("To")) {
                                toItem.setText(buffer.toString());
                                break;
                            }
                        }
                        // With no To item yet, it goes right after the text, or after the image
                        // when item 1 is an image; for example a form of text and image gets the
                        // To item at index 2.
                        if (i == size) {
                            int position;
                            if (messageForm.get(1) instanceof ImageItem) {
                                position = 2;
                            } else {
                                position = 1;
                            }
                            messageForm.insert(position, new StringItem("To: ", buffer.toString()));
                        }
                    }
                    // When some contacts were dropped for lacking an address, a warning is shown
                    // before returning to the message.
                    if (allAdded) {
                        showMessageEditor();
                        return;
                    }
                    showAlert((byte) -92, ALERT_WARNING,
                            "Some contacts were not added as recipients as they did not have a phone number (SMS or MMS) or email address (MMS only)");
                }
            } else {
                if (formReturnDisplay != phoneForm) {
                    display.setCurrent(formReturnDisplay);
                    return;
                }
                boolean hasPhone = false;
                int selectedIndex;
                String string;
                FeedEntry contact;
                // The row text is parsed back into a contact to get its phone number.
                if ((selectedIndex = recipientList.getSelectedIndex()) != -1 && (string = recipientList.getString(selectedIndex)) != null
                        && string.length() != 0 && (contact = new FeedEntry(string)).phone != null && contact.phone.length() != 0) {
                    ((TextField) phoneForm.get(0)).setString(contact.phone);
                    hasPhone = true;
                }
                if (!hasPhone) {
                    showAlert((byte) -87, ALERT_ERROR, "This contact has no phone number");
                    return;
                }
                display.setCurrent(phoneForm);
            }
        } else if (command == newContactCommand) {
            editedObject = null;
            lastCommand = newContactCommand;
            // The recipient list is passed as the fallback, so after Save the new contact is
            // appended to it and selected.
            showContactForm(formReturnDisplay, displayable);
        }
    }

    private void handleLetterContactsCommand(Command command) {
        if (command == cancelCommand) {
            display.setCurrent(browseList);
            return;
        }
        if (command == doneCommand) {
            // Done writes the letter list's selection back through applySelection. Cancel
            // returns to the letters without applying it.
            applySelection(pickList);
            display.setCurrent(currentList);
        }
    }

    private void handleLetterIndexCommand(Command command) {
        if (command == backCommand) {
            display.setCurrent(currentList);
            return;
        }
        // SELECT opens a letter only when the touchscreen setting is off.
        if (command == selectCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
            // Each row of browseList is one uppercase letter, used as the prefix to match.
            String letter = browseList.getString(browseList.getSelectedIndex());
            // An EXCLUSIVE list for single selection, otherwise a MULTIPLE one.
            this.pickList = new List(letter, listSingleSelect ? Choice.EXCLUSIVE : Choice.MULTIPLE);
            int size = currentList.size();
            // Copy the contacts starting with the chosen letter, keeping their selection
            for (int i = 0; i < size; i++) {
                // Row texts are parsed into contacts so both name and email can be tested.
                FeedEntry contact = new FeedEntry(currentList.getString(i));
                if (matchesContact(letter, contact)) {
                    int appended = pickList.append(contact.toSerialString(), null);
                    if (currentList.isSelected(i)) {
                        pickList.setSelectedIndex(appended, true);
                    }
                }
            }
            pickList.setCommandListener(this);
            pickList.addCommand(cancelCommand);
            pickList.addCommand(doneCommand);
            display.setCurrent(pickList);
        }
    }

    // Returns to the screen that belongs to the alert that was dismissed
    private void handleAlertCommand(Command command) {
        // Each alert code maps to the screen its context needs; codes not listed go back to the
        // screen that was current when the alert was shown.
        switch (alertType) {
            case -127:
            case -112:
            case -105:
            case -104:
            case 117:
            case 119:
            case 122:
                {
                    // These codes come from actions on a page, so they return to the current page.
                    FormSection page = (FormSection) pageHistory.lastElement();
                    display.setCurrent(page.form);
                    return;
                }
            case -114:
            case -88:
                display.setCurrent(contactsMenu);
                return;
            case -113:
            case -111:
                display.setCurrent(previousDisplayable);
                return;
            case -106:
            case -99:
                showMessageEditor();
                return;
            case -101:
                display.setCurrent(mainMenu);
                return;
            case -92:
                display.setCurrent(messageForm);
                return;
            case -91:
                display.setCurrent(previousDisplayable);
                return;
            case -90:
                {
                    FormSection page = (FormSection) pageHistory.lastElement();
                    display.setCurrent(page.form);
                    return;
                }
            // Code -89 follows a contact import.
            case -89:
                // After an import started from the main menu, no contacts leads to the new-contact
                // form, and otherwise the contacts are opened again.
                if (importFromMainMenu) {
                    if (contacts.size() == 0) {
                        commandAction(newContactCommand, contactsMenu);
                        return;
                    }
                    // Re-dispatching a main menu select opens the Contacts row, which is still
                    // selected.
                    commandAction(selectCommand, mainMenu);
                    return;
                }
                showContactList();
                display.setCurrent(contactsMenu);
                return;
            case -87:
                display.setCurrent(phoneForm);
                return;
            case -84:
                display.setCurrent(previousDisplayable);
                return;
            case -83:
                display.setCurrent(shareUsingList);
                return;
            case -82:
                display.setCurrent(shareWhatList);
                return;
            case -81:
                display.setCurrent(shareUsingList);
                return;
            case -79:
                display.setCurrent(previousScreen);
                return;
            case -78:
                if (isSelectedIndex(fetchIndex)) {
                    display.setCurrent(mainMenu);
                    return;
                }
                display.setCurrent(myFeedList);
                return;
            case -77:
                display.setCurrent(headlineList);
                return;
            // Code -76 is the "feed added" form, which carries Back and View instead of OK.
            case -76:
                if (command == backCommand) {
                    Displayable screen = null;
                    // Back from this alert goes to the RSS URL form for entry 0, the found-feeds
                    // list for entries 1 to 3, and the main menu otherwise.
                    switch (addFeedMenu.getSelectedIndex()) {
                        case 0:
                            screen = feedUrlForm;
                            break;
                        case 1:
                        case 2:
                        case 3:
                            screen = feedResultList;
                            break;
                        default:
                            break;
                    }
                    if (screen == null) {
                        screen = mainMenu;
                    }
                    display.setCurrent(screen);
                    return;
                }
                if (command == viewCommand) {
                    // showMyFeeds has selected the newly added last row, so View opens that feed's
                    // headlines.
                    commandAction(selectCommand, myFeedList);
                    return;
                }
                break;
            case -75:
                if (isSelectedIndex(settingsIndex)) {
                    display.setCurrent(settingsList);
                    return;
                }
                display.setCurrent(mainMenu);
                return;
            case -74:
                {
                    int selectedIndex;
                    // Only the search, top and random options have a result list to return to.
                    if ((selectedIndex = addFeedMenu.getSelectedIndex()) != 1 && selectedIndex != 2 && selectedIndex != 3) {
                        display.setCurrent(mainMenu);
                        return;
                    }
                    display.setCurrent(feedResultList);
                    return;
                }
            case -73:
                switch (addFeedMenu.getSelectedIndex()) {
                    case 0:
                        display.setCurrent(feedUrlForm);
                        return;
                    case 1:
                    case 2:
                    case 3:
                        display.setCurrent(feedResultList);
                        break;
                    default:
                        break;
                }
                return;
            case -72:
                display.setCurrent(keywordSearchForm);
                return;
            case -71:
                display.setCurrent(feedUrlForm);
                return;
            case -70:
                display.setCurrent(keywordSearchForm);
                return;
            default:
                display.setCurrent(previousDisplayable);
                break;
        }
    }

    /**
     * Appends each stored contact to vector in the comparator's order; each record holds name,
     * phone, email, use count and time, and a missing store leaves vector unchanged.
     */
    private static void loadContacts(RecordComparator comparator, Vector vector) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            enumeration = (store = RecordStore.openRecordStore(RECORDSTORE_CONTACTS, false))
                    .enumerateRecords(null, comparator, false);
            while (enumeration.hasNextElement()) {
                int nextRecordId = enumeration.nextRecordId();
                byte[] record = store.getRecord(nextRecordId);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                FeedEntry contact = new FeedEntry();
                // The record id becomes the contact id, which saveContact and deleteContact use to
                // reach the record.
                contact.id = nextRecordId;
                contact.name = stream.readUTF();
                contact.phone = stream.readUTF();
                // Older records may end before these fields
                try {
                    contact.email = stream.readUTF();
                    contact.useCount = stream.readInt();
                    contact.timestamp = stream.readLong();
                } catch (Exception e1) {}
                vector.addElement(contact);
            }
        } catch (Exception e1) {
            return;
        } finally {
            closeQuietly(enumeration, store);
        }
    }

    /**
     * Writes name, phone, email, use count and timestamp, the order loadContacts reads.
     */
    private static void saveContact(FeedEntry contact) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        boolean written = true;
        try {
            // Null fields are written as empty strings because writeUTF cannot take null.
            if (contact.name == null) {
                output.writeUTF("");
            } else {
                output.writeUTF(contact.name);
            }
            if (contact.phone == null) {
                output.writeUTF("");
            } else {
                output.writeUTF(contact.phone);
            }
            if (contact.email == null) {
                output.writeUTF("");
            } else {
                output.writeUTF(contact.email);
            }
            output.writeInt(contact.useCount);
            output.writeLong(contact.timestamp);
        } catch (IOException e1) {
            written = false;
        }
        if (written) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(RECORDSTORE_CONTACTS, true);
                byte[] bytes = stream.toByteArray();
                // A contact with id -1 is new and gets the id of the record that is added; any
                // other id is overwritten in place.
                if (contact.id != -1) {
                    store.setRecord(contact.id, bytes, 0, bytes.length);
                } else {
                    contact.id = store.addRecord(bytes, 0, bytes.length);
                }
            } catch (Exception e1) {
                return;
            } finally {
                closeQuietly(null, store);
            }
            return;
        }
    }

    /**
     * Cancel returns to the caller's screen or to the contacts menu; Save validates the three
     * fields, stores the contact and returns to the contacts menu or the recipient list.
     */
    private void handleContactFormCommand(Command command) {
        if (command == cancelCommand) {
            if (returnDisplay == null) {
                if (contactsMenu.size() == 0) {
                    display.setCurrent(mainMenu);
                    return;
                }
                display.setCurrent(contactsMenu);
                return;
            }
            display.setCurrent(returnDisplay);
            return;
        }
        if (command == saveCommand) {
            FeedEntry contact;
            if (lastCommand == newContactCommand) {
                contact = new FeedEntry();
            } else {
                contact = (FeedEntry) editedObject;
            }
            // Fields are read by the index they were appended with: 0 name, 1 email, 2 phone.
            contact.name = ((TextField) contactForm.get(0)).getString();
            contact.email = ((TextField) contactForm.get(1)).getString();
            contact.phone = ((TextField) contactForm.get(2)).getString();
            // A contact needs an email or a phone; a name alone is rejected.
            if ((contact.email == null || contact.email.length() == 0) && (contact.phone == null || contact.phone.length() == 0)) {
                showAlert((byte) -91, ALERT_ERROR, "You must specify at least an email address or phone number for each contact");
                return;
            }
            saveContact(contact);
            if (lastCommand == newContactCommand) {
                // Only new contacts are appended; an edited contact is already in the vector and
                // was changed in place.
                contacts.addElement(contact);
            }
            showContactList();
            if (fallbackDisplay == null) {
                display.setCurrent(contactsMenu);
                return;
            }
            String label = contact.toSerialString();
            int index = -1;
            // When the form was opened from a recipient list, the new contact is appended there as
            // well.
            if (recipientList != null) {
                index = recipientList.append(label, null);
            }
            if (fallbackDisplay == recipientList) {
                recipientList.setSelectedIndex(index, true);
                refreshToList();
            }
        }
    }

    /**
     * Asks for the Twitter account name; offerDone shows Done as used from the share flow,
     * otherwise Save as used from Settings. The screens given are shown after Done or Save, and
     * after Cancel.
     */
    private void showTwitterForm(Displayable doneScreen, Displayable cancelScreen, boolean offerDone) {
        this.twitterDoneScreen = doneScreen;
        this.twitterCancelScreen = cancelScreen;
        twitterForm = createForm("Twitter");
        if (offerDone) {
            twitterForm.addCommand(doneCommand);
        } else {
            twitterForm.addCommand(saveCommand);
        }
        twitterForm.addCommand(cancelCommand);
        twitterForm.append(createTextField("Twitter username or email: ", settings.twitterAccount, 64, 0));
        twitterForm.setCommandListener(this);
        display.setCurrent(twitterForm);
    }

    private void callNumber(String number) {
        try {
            // The number is passed as a tel: request to the platform. A failure shows alert -113,
            // which returns to previousDisplayable.
            platformRequest(new StringBuffer().append("tel:").append(number).toString());
            return;
        } catch (Exception e1) {
            showAlert((byte) -113, ALERT_ERROR, "Unable to place this phone call");
            return;
        }
    }

    // Moves the selected entries to the top of the list, one at a time
    private void moveSelectedToTop(List list) {
        // The first loop skips the leading run of selected rows; the first selected row found
        // after it is moved to index 0 and the method calls itself, so each call moves one row.
        // For example flags [T,F,T] move row 2 to the top, giving two selected rows before the
        // unselected one, and the next call finds nothing to move.
        int size;
        if (list != null && (size = list.size()) > 0) {
            boolean[] flags = new boolean[size];
            int selected = -1;
            try {
                selected = list.getSelectedFlags(flags);
            } catch (Exception e1) {}
            if (selected > 0) {
                int i;
                for (i = 0; i < size && flags[i]; i++) {}
                for (; i < size; i++) {
                    if (flags[i]) {
                        String string = list.getString(i);
                        list.delete(i);
                        list.insert(0, string, null);
                        list.setSelectedIndex(0, true);
                        moveSelectedToTop(list);
                        return;
                    }
                }
            }
        }
    }



   private void handleContactsCommand(Command command)
   {
      // Outside touchscreen mode, the list's own select acts as edit. In touchscreen mode only the
      // explicit commands act.
      if ((command == List.SELECT_COMMAND) && (settings.touchscreen == false))
      {
         command = editCommand;
      }

      // Stored so showContactForm and the Save handler know whether this is an edit or a new
      // contact.
      this.lastCommand = command;
      editedObject = null;
      contactForm = null;

      System.gc();

      if (command == newContactCommand)
      {
         editedObject = null;
         showContactForm(null, null);
      }
      else if (command == editCommand)
      {
         // contactsMenu rows must stay in the same order as contacts, because the selected row
         // indexes the vector.
         editedObject = contacts.elementAt(contactsMenu.getSelectedIndex());
         showContactForm(null, null);
      }
      else if (command == deleteCommand)
      {
         // With confirmDelete set, deletion asks for confirmation first. Otherwise the contact is
         // deleted at once.
         if (settings.confirmDelete)
         {
            FeedEntry contact = (FeedEntry)contacts.elementAt(contactsMenu.getSelectedIndex());
            showConfirm((byte)2, fillPlaceholder("Are you sure you want to delete '%1'?", contact.toSerialString()));
         }
         else
         {
            deleteContact();
         }
      }
      else if (command == backCommand)
      {
         PicoRSS.display.setCurrent(mainMenu);
      }
      else if (command == phoneCommand)
      {
         FeedEntry contact = (FeedEntry)contacts.elementAt(contactsMenu.getSelectedIndex());

         if ((contact.phone != null) && (contact.phone.length() != 0))
         {
            // Cancel on the phone form returns to this screen.
            previousScreen = PicoRSS.display.getCurrent();
            phoneForm = createForm("Phone");

            String value = contact == null ? null : contact.phone;
            TextField phoneField =
               createTextField("Phone #: ", value,
                  32, TextField.PHONENUMBER);

            phoneForm.append(phoneField);
            // Builds a single-select, phone-only recipient list with this contact preselected,
            // with phoneForm as the form to return to, so Contacts then Done copies a number into
            // the field.
            showAttachments(phoneForm, true, contact);

            phoneForm.addCommand(contactsCommand);
            phoneForm.addCommand(phoneCommand);
            phoneForm.addCommand(cancelCommand);

            phoneForm.setCommandListener(this);

            PicoRSS.display.setCurrent(phoneForm);
         }
         else
         {
            showAlert((byte)-114, ALERT_ERROR, fillPlaceholder("Missing phone number for contact: '%1'", contact.toSerialString()));
         }
      }
      else if (command == smsCommand)
      {
         FeedEntry contact = (FeedEntry)contacts.elementAt(contactsMenu.getSelectedIndex());

         if (hasMessageAddress(contact))
         {
            showMessageForm(contact, null, null, null);
         }
         else
         {
            if (mmsSender == null)
            {
               if (smsSender != null)
               {
                  showAlert((byte)-114, ALERT_ERROR, fillPlaceholder("Missing phone number for contact: '%1'", contact.toSerialString()));
               }
            }
            else
            {
               showAlert((byte)-88, ALERT_ERROR, fillPlaceholder("To send message, a phone number or email address is required for contact: '%1'", contact.toSerialString()));
            }
         }
      }
      else if (command == importCommand)
      {
         startContactImport(false);
      }
      else if (command == shareCommand)
      {
         // Clearing shareWhatList makes showShareOptions skip its selection check and share the
         // contact held in editedObject.
         shareWhatList = null;
         editedObject = contacts.elementAt(contactsMenu.getSelectedIndex());

         resetHistory();
         showShareOptions();
      }
   }

   /**
    * Increments the use count and stamps the current time on the stored contact that matches
    * target, then saves it.
    */
   private void recordContactUse(FeedEntry target)
   {
      FeedEntry contact = findMatchingContact(target, contacts);

      if (contact != null)
      {
         contact.useCount++;
         contact.timestamp = new Date().getTime();

         saveContact(contact);
      }
   }

   /**
    * Opens the camera view for the message, taking a still image or a video frame as
    * settings.captureAsImage chooses.
    */
   private void captureMedia()
   {
      // captureAsImage chooses between the still-image and video capture locators.
      if (settings.captureAsImage)
      {
         this.mediaUrl = "capture://image";
      }
      else
      {
         this.mediaUrl = "capture://video";
      }

      // The attach-image command is offered only while the message has no image.
      mediaPlayer = new MediaPlayerForm(PicoRSS.display, mediaUrl, this.messageForm, false, imageLoader, photoAttached ? null : removeImageCommand);

      mediaPlayer.setCommandListener(this);
      PicoRSS.display.setCurrent(mediaPlayer);

      // takeSnapshot returns an error message, or null on success.
      String error = mediaPlayer.takeSnapshot();

      if (error != null)
      {
         showAlert((byte)-106, ALERT_ERROR, error);
      }
      else
      {
         PicoRSS.display.setCurrent(mediaPlayer);
      }
   }

   /**
    * Handles the message editor and form: Back to recipients, Send, attaching files, taking a
    * photo, removing an attachment or the image, and delivery options.
    */
   private void handleMessageCommand(Command command)
   {
      if (command == backCommand)
      {
         PicoRSS.display.setCurrent(recipientList);
      }
      else if (command == sendCommand)
      {
         Vector recipients = new Vector();
         int length = recipientList.size();
         boolean[] flags = new boolean[length];

         int checkedCount = recipientList.getSelectedFlags(flags);

         if (checkedCount > 0)
         {
            int index;

            for (index = 0; index < length; index++)
            {
               if (flags[index])
               {
                  boolean recordUsage = false;

                  // Each selected row is parsed back into a contact, whose phone is used first and
                  // whose email is used only when MMS is available.
                  FeedEntry contact = new FeedEntry(recipientList.getString(index));

                  if ((contact.phone != null) && (contact.phone.length() != 0))
                  {
                     recipients.addElement(new String(contact.phone));
                     recordUsage = true;
                  }
                  else if ((contact.email != null) && (contact.email.length() != 0))
                  {
                     if (mmsSender != null)
                     {
                        recipients.addElement(new String(contact.email));
                        recordUsage = true;
                     }
                  }

                  // Only contacts that became recipients have their use recorded.
                  if (recordUsage)
                  {
                     recordContactUse(contact);
                  }
               }
            }
         }

         if (recipients.size() == 0)
         {
            showAlert((byte)-111, ALERT_ERROR, "Missing recipient(s). Select 'Send to' and select recipient(s)");
         }
         else
         {
            // This matches the row order of the priority group built for optionsCommand: High is 0,
            // Normal 1, Low 2.
            final int MMS_PRIORITY_NORMAL = 1;

            int mmsPriority = MMS_PRIORITY_NORMAL;
            String content;

            if (inputBox != null)
            {
               // The text comes from the text box when it exists, otherwise from the form's text
               // field.
               content = inputBox.getString();
            }
            else
            {
               content = ((TextField)messageForm.get(0)).getString();
            }

            // Empty text is rejected only for the text box. Content taken from the message form
            // may be empty.
            if (((content != null) && (content.length() != 0)) || (inputBox == null))
            {
               boolean readReceipt = settings.notifyWhenRead;
               boolean hideSender = settings.sendAnonymously;

               // The options form, when opened, overrides the stored delivery settings for this
               // one message.
               if (deliveryOptionsForm != null)
               {
                  ChoiceGroup choiceGroup = (ChoiceGroup)deliveryOptionsForm.get(0);
                  readReceipt = choiceGroup.isSelected(0);
                  hideSender = choiceGroup.isSelected(1);

                  // The priority group is appended to deliveryOptionsForm only when the MMS sender exists,
                  // so get(1) is read under that same condition.
                  if (mmsSender != null)
                  {
                     choiceGroup = (ChoiceGroup)deliveryOptionsForm.get(1);
                     mmsPriority = choiceGroup.getSelectedIndex();

                     // No row selected in the priority group falls back to Normal.
                     if (mmsPriority == -1)
                     {
                        mmsPriority = MMS_PRIORITY_NORMAL;
                     }
                  }
               }

               List attachments = this.attachmentList;

               // The progress form stays on screen while the sender works.
               showProgress("Sending message...");

               boolean forceMms = hasEmailRecipient(recipients);

               // The MMS path is taken whenever the message needs more than plain text:
               // attachments, an image, an email recipient as reported by hasEmailRecipient, a
               // non-normal priority, or either delivery option. Otherwise plain text goes through
               // the MMS sender if present, else the SMS sender.
               if ((mmsSender != null) &&
                   (((attachments != null) && (attachments.size() > 0)) ||
                    (photoData != null) || forceMms || (mmsPriority != MMS_PRIORITY_NORMAL) ||
                    readReceipt || hideSender))
               {
                  String extension = null;

                  if (photoData != null)
                  {
                     if (imageLocation == null)
                     {
                        // The image type is worked out from, in order, the image URL, the device's
                        // first snapshot encoding, or the media player.
                        if (snapshotEncodings == null)
                        {
                           // With neither a URL nor snapshotEncodings, the extension comes from mediaPlayer,
                           // which captureMedia sets.
                           extension = mediaPlayer.getPhotoType();
                        }
                        else
                        {
                           String format;

                           // Trim out ' ' and beyond
                           int index = snapshotEncodings.indexOf(' ');

                           if (index == -1)
                           {
                              format = new String(snapshotEncodings).trim();
                           }
                           else
                           {
                              format = new String(snapshotEncodings.substring(0, index)).trim();
                           }

                           // Keep only what follows '=', if any
                           index = format.indexOf('=');

                           if (index != -1)
                           {
                              format = format.substring(index + 1).trim();
                           }

                           // Strip the 'image/' prefix, defaulting to 'jpg' if nothing follows it
                           if (format.startsWith("image/") || format.startsWith("IMAGE/"))
                           {
                              if (format.length() > 6)
                              {
                                 format = format.substring(6);
                              }
                              else
                              {
                                 format = "jpg";
                              }
                           }

                           extension = format;
                        }
                     }
                     else
                     {
                        String url = imageLocation;

                        if ((url == null) || (url.length() == 0))
                        {
                           extension = "jpg";
                        }
                        else
                        {
                           url = new String(url.toLowerCase());

                           int index = url.lastIndexOf('.');

                           if ((index == -1) || (index + 1 >= url.length()))
                           {
                              extension = "jpg";
                           }
                           else
                           {
                              extension = url.substring(index + 1);

                              index = extension.indexOf('(');

                              if (index != -1)
                              {
                                 extension = extension.substring(0, index).trim();
                              }
                           }
                        }
                     }
                  }

                  Displayable inputForm;
                  final Displayable returnScreen;

                  if (inputBox != null)
                  {
                     inputForm = inputBox;
                  }
                  else
                  {
                     inputForm = this.messageForm;
                  }

                  // After sending, messages started from Contacts or Tell A Friend return to the
                  // main menu; others return to the current page, or the main menu when there is
                  // none.
                  if ((mainMenu.getSelectedIndex() == contactsIndex) || (mainMenu.getSelectedIndex() == shareIndex))
                  {
                     returnScreen = mainMenu;
                  }
                  else
                  {
                     // Find History object, if any
                     FormSection state = null;

                     if ((pageHistory != null) && (pageHistory.size() > 0))
                     {
                        state = (FormSection)pageHistory.lastElement();
                     }

                     if (state == null)
                     {
                        returnScreen = mainMenu;
                     }
                     else
                     {
                        returnScreen = state.form;
                     }
                  }

                  mmsSender.send(PicoRSS.display, platformBridge,
                     recipients, forceMms, content, mmsPriority,
                     readReceipt, hideSender, settings.smsEncoding,
                     attachments, photoData,
                     extension, returnScreen, inputForm);
               }
               else if (mmsSender != null)
               {
                  Displayable inputForm;

                  if (inputBox != null)
                  {
                     inputForm = inputBox;
                  }
                  else
                  {
                     inputForm = this.messageForm;
                  }

                  // Plain text goes through the MMS module's text send when that module exists,
                  // and through the SMS module otherwise.
                  mmsSender.sendText(PicoRSS.display, recipients, content,
                     settings.smsEncoding, previousScreen, inputForm);
               }
               else if (smsSender != null)
               {
                  Displayable inputForm;

                  if (inputBox != null)
                  {
                     inputForm = inputBox;
                  }
                  else
                  {
                     inputForm = this.messageForm;
                  }

                  smsSender.send(PicoRSS.display, recipients, content, previousScreen, inputForm);
               }
            }
            else
            {
               showAlert((byte)-99, ALERT_ERROR, "This text message is empty");
            }
         }
      }
      else if (command == attachFileCommand)
      {
         PicoRSS.platformBridge.showMenu(this, PicoRSS.display, attachmentList, false,
                                         messageForm, removeAttachmentAdded ? null : removeAttachmentCommand,
                                         settings.touchscreen, settings.confirmDelete);
      }
      else if (command == snapPhotoCommand)
      {
         // An existing photo is replaced only after confirmation under code 11.
         if (photoData == null)
         {
            captureMedia();
         }
         else
         {
            showConfirm((byte)11, "This will replace the current image, proceed?");
         }
      }
      else if (command == removeAttachmentCommand)
      {
         // The backup is taken before the list is shown, so Cancel there can restore it.
         if (attachmentList != null)
         {
            backupAttachments();
            PicoRSS.display.setCurrent(attachmentList);
         }
      }
      else if (command == removeImageCommand)
      {
         // With confirmDelete set, removing the image asks for confirmation first.
         if (settings.confirmDelete)
         {
            showConfirm((byte)24, "Are you sure you want to remove this image?");
         }
         else
         {
            removeMessageImage();
         }
      }
      else if (command == optionsCommand)
      {
         // The options form is built once per message; showMessageForm clears it for the next one.
         if (deliveryOptionsForm == null)
         {
            ChoiceGroup choiceGroup;
            deliveryOptionsForm = createForm("Delivery Options");

            choiceGroup = new ChoiceGroup("Delivery Options",
               ChoiceGroup.MULTIPLE, new String[]{
                  "Get notified when message is read",
                  "Send anonymously"
                  }, null);

            choiceGroup.setSelectedIndex(0, settings.notifyWhenRead);
            choiceGroup.setSelectedIndex(1, settings.sendAnonymously);
            deliveryOptionsForm.append(choiceGroup);

            if (mmsSender != null)
            {
               choiceGroup = new ChoiceGroup("Message priority",
                  ChoiceGroup.EXCLUSIVE, new String[]{
                     "High", "Normal", "Low"
                     }, null);

               // Row 1, Normal, is the default priority.
               choiceGroup.setSelectedIndex(1, true);

               deliveryOptionsForm.append(choiceGroup);
            }

            deliveryOptionsForm.addCommand(okCommand);
            deliveryOptionsForm.setCommandListener(this);
         }

         PicoRSS.display.setCurrent(deliveryOptionsForm);
      }
   }

   /**
    * Searches the text items of the current page for lastSearchText, continuing after the previous
    * match unless Find first was chosen.
    */
   private void handleFindCommand(Command command)
   {
      // The page on top of pageHistory is the one searched.
      FormSection state = (FormSection)pageHistory.lastElement();
      Item item = null;

      if (command == cancelCommand)
      {
         PicoRSS.display.setCurrent(state.form);
      }
      else
      {
         if (command == findFirstCommand)
         {
            state.selectedItem = null;
         }

         lastSearchText = ((TextField)findForm.get(0)).getString();
         // Exact match keeps the case; otherwise both sides are lowercased. Either way the test is
         // a substring search.
         settings.exactMatch = ((ChoiceGroup)findForm.get(1)).isSelected(0);

         // Start just after the previous match, or at the top if there was none
         int index = -1;

         if ((state.entries != null) && (state.entries.size() > 0))
         {
            if (state.selectedItem != null)
            {
               int size = state.entries.size();

               for (int position = 0; position < size; position++)
               {
                  CommandEntry data = (CommandEntry)state.entries.elementAt(position);

                  if (data.item == state.selectedItem)
                  {
                     // Continuing starts one entry after the previous match, wrapping to 0 after
                     // the last entry.
                     index = (position + 1) % size;
                     break;
                  }
               }
            }
            else
            {
               index = 0;
            }
         }

         if (index != -1)
         {
            int first = index;
            int last;

            // The loop stops when index comes back to last. A fresh search from 0 with last 0
            // checks every entry once; continuing with 5 entries after a match at 2 starts at 3
            // with last 2, checking 3, 4, 0 and 1, and the previous match is not checked again.
            if (state.selectedItem == null)
            {
               last = 0;
            }
            else
            {
               last = (first + state.entries.size() - 1) % state.entries.size();
            }

            String text;

            if (settings.exactMatch)
            {
               text = this.lastSearchText;
            }
            else
            {
               text = this.lastSearchText.toLowerCase();
            }

            int count = state.entries.size();

            do
            {
               CommandEntry data = (CommandEntry)state.entries.elementAt(index);

               if ((data.item != null) && (data.item instanceof StringItem))
               {
                  String value = ((StringItem)data.item).getText();

                  if (value != null)
                  {
                     if (settings.exactMatch == false)
                     {
                        // Search case insensitive by converting everything to lower case
                        value = value.toLowerCase();
                     }

                     if (value.indexOf(text) != -1)
                     {
                        item = data.item;
                        break;
                     }
                  }
               }

               index = (index + 1) % count;
            }
            while (index != last);
         }

         // A failed search clears the match, so the next search starts from the top.
         state.selectedItem = item;

         if (state.selectedItem == null)
         {
            showAlert((byte)-90, ALERT_INFO, "Search string not found");
         }
         else
         {
            showItemOrForm(state.selectedItem, state.form);
         }
      }
   }

   /**
    * Returns the feed at the row selected in myFeedList, or null when either is missing or no row
    * is selected.
    */
   private Feed selectedFeed()
   {
      Feed feed = null;
      int index;

      if ((feeds != null) && (myFeedList != null))
      {
         index = myFeedList.getSelectedIndex();

         if (index != -1)
         {
            feed = (Feed)feeds.elementAt(index);
         }
      }

      return feed;
   }

   /**
    * OK copies the picker's selection into the list that opened it; Cancel discards it.
    */
   private void handlePopularCommand(Command command)
   {
      if (command == cancelCommand)
      {
         PicoRSS.display.setCurrent(currentList);
      }
      else if (command == okCommand)
      {
         applySelection(popularList);
         PicoRSS.display.setCurrent(currentList);
      }
   }

   /**
    * Works like handlePopularCommand for the Most Recent picker.
    */
   private void handleRecentCommand(Command command)
   {
      if (command == cancelCommand)
      {
         PicoRSS.display.setCurrent(currentList);
      }
      else if (command == okCommand)
      {
         applySelection(recentList);
         PicoRSS.display.setCurrent(currentList);
      }
   }

   /**
    * Opens help pages as fresh page fetches, or builds the Statistics form from the counters.
    */
   private void handleHelpCommand(Command command)
   {
      if (command == backCommand)
      {
         PicoRSS.display.setCurrent(mainMenu);
      }
      else if ((command == selectCommand) ||
               ((command == List.SELECT_COMMAND) && (settings.touchscreen == false)))
      {
         final int index = helpList.getSelectedIndex();

         if (index == usersGuideIndex)
         {
            startFetch("http://proxy.feedhost.example/reader/3.0/usersguide.html", true, (byte)0, true);
         }
         else if (index == aboutIndex)
         {
            startFetch("http://proxy.feedhost.example/reader/3.0/about.html", true, (byte)0, true);
         }
         else if (index == privacyIndex)
         {
            startFetch("http://proxy.feedhost.example/reader/3.0/privacy.html", true, (byte)0, true);
         }
         else if (index == supportIndex)
         {
            startFetch("http://support/", true, (byte)0, true);
         }
         else if (index == statisticsIndex)
         {
            statisticsForm = createForm("Statistics");
            String value = null;

            statisticsForm.addCommand(okCommand);
            statisticsForm.addCommand(resetCommand);

            // For example 1,572,864 bytes since reset gives "Since reset: 1.5 MB data".
            value = "Since reset: " + formatSize(settings.bytesSinceReset) + " " + "data";

            if ((smsSender != null) || (mmsSender != null))
            {
               value = value + ", " + smsSentTotal + " SMS";
            }

            if (mmsSender != null)
            {
               value = value + ", " + mmsSentTotal + " MMS";
            }

            if ((smsSender != null) || (mmsSender != null))
            {
               value = value + " messages";
            }

            value = value + "\n";
            statisticsForm.append(value);

            String suffix;

            // resetTime holds the reset time in milliseconds, and zero means it was never reset.
            if (settings.resetTime == 0L)
            {
               suffix = "Never";
            }
            else
            {
               // Shown as day/month/year; one is added to Calendar.MONTH because it counts from 0.
               Date date = new Date(settings.resetTime);
               Calendar calendar = Calendar.getInstance();

               calendar.setTime(date);
               suffix = "" + calendar.get(Calendar.DAY_OF_MONTH) + "/" +
                  (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
            }

            statisticsForm.append("Reset date: " + suffix + "\n");
            statisticsForm.append("Data this month: " + formatSize(settings.bytesThisMonth) + "\n");

            if ((smsSender != null) || (mmsSender != null))
            {
               statisticsForm.append("SMS this month: " + smsSentCount + "\n");
            }

            if (mmsSender != null)
            {
               statisticsForm.append("MMS this month: " + mmsSentCount + "\n");
            }

            statisticsForm.setCommandListener(this);
            PicoRSS.display.setCurrent(statisticsForm);
         }
      }
   }

   /**
    * Builds the Share Using menu of SMS and Twitter choices for the row picked in Share What, or
    * for a contact when no Share What list is involved.
    */
   private void showShareOptions()
   {
      // -2 marks that no Share What list is involved, so the menu is shown without a selection
      // check. -1 means nothing was selected: an alert is shown and no menu.
      int index = -2;

      if (shareWhatList != null)
      {
         index = shareWhatList.getSelectedIndex();

         if (index == -1)
         {
            showAlert((byte)-82, ALERT_ERROR, "Select an item to share");
         }
      }

      if (index != -1)
      {
         shareUsingList = new List("Share Using", List.IMPLICIT);

         if ((smsSender != null) || (mmsSender != null))
         {
            // SMS is offered unless the item is an image and MMS is unavailable.
            if ((index != imageIndex) || (mmsSender != null))
            {
               // shareSmsIndex and shareTwitterIndex hold the row positions of the SMS and Twitter choices,
               // or -1 when a choice is left out, so the later selection can be matched against
               // them.
               shareSmsIndex = shareUsingList.append("SMS", null);
            }
            else
            {
               shareSmsIndex = -1;
            }
         }
         else
         {
            shareSmsIndex = -1;
         }

         // Twitter is offered for everything except an image.
         if (index != imageIndex)
         {
            shareTwitterIndex = shareUsingList.append("Twitter", null);
         }
         else
         {
            shareTwitterIndex = -1;
         }

         shareUsingList.addCommand(selectCommand);
         shareUsingList.addCommand(backCommand);

         shareUsingList.setCommandListener(this);
         PicoRSS.display.setCurrent(shareUsingList);
      }
   }

   /**
    * Back returns to the screen the headlines came from; opening a row loads more headlines or the
    * article.
    */
   private void handleHeadlinesCommand(Command command)
   {
      if (command == backCommand)
      {
         if (isSelectedIndex(fetchIndex))
         {
            PicoRSS.display.setCurrent(mainMenu);
         }
         else
         {
            PicoRSS.display.setCurrent(myFeedList);
         }
         return;
      }

      int index;

      if (((command == openCommand) || ((command == List.SELECT_COMMAND) && (settings.touchscreen == false))) &&
          ((index = headlineList.getSelectedIndex()) >= 0))
      {
         String title = headlineList.getString(index);

         if ("Load More...".equals(title))
         {
            // Without a single feed's URL, more items are requested across feeds: offset, page size,
            // feed count, then one URL per feed. This loop's filter must select the same feeds
            // that countActiveFeeds counts, so the number sent matches the URLs that follow.
            if (currentFeedUrl == null)
            {
               startWorker((byte)33, true, false, (byte)0, false, "Load More...");
               // The offset is the number of headline rows, not counting the Load More row; for
               // example 10 headlines plus Load More give an offset of 10.
               writeInt(headlineList.size() - 1);
               writeInt(settings.pageRows);
               writeInt(countActiveFeeds());

               int size = feeds.size();

               for (int position = 0; position < size; position++)
               {
                  Feed feed = (Feed)feeds.elementAt(position);

                  if ((feed != null) && feed.enabled && (feed.url != null) && (feed.url.length() != 0))
                  {
                     writeString(feed.url);
                  }
               }

               worker.start();
               return;
            }

            // A single feed asks for its next page with action 29: the URL, the offset, then the
            // page size.
            startWorker((byte)29, true, false, (byte)0, false, "Load More...");
            writeString(currentFeedUrl);
            writeInt(headlineList.size() - 1);
            writeInt(settings.pageRows);
            worker.start();
            return;
         }

         // headlineLinks is indexed in step with the rows of headlineList.
         pendingUrl = (String)headlineLinks.elementAt(index);
         articleTitle = title;

         if ((pendingUrl != null) && (pendingUrl.length() != 0) && (title != null) && (title.length() != 0))
         {
            String link = pendingUrl;

            resetHistory();
            System.gc();
            // Articles use action 32 with the title before the URL, and the browser settings for
            // images, layout and page saving.
            startWorker((byte)32, true, settings.showImages, settings.layoutStyle, settings.savePagesEnabled, null);
            writeString(title);
            loadUrl(link);
            worker.start();
         }
      }
   }



	/**
	 * Dispatches on the command first and then on which screen sent it. Keep acceptCommand ahead
	 * of the screen checks, because it is handled the same way on any screen. Any screen not
	 * matched below falls through to the current menu section and its link menus.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		// A selection list opened from a page item sends acceptCommand; focus then goes back to
		// that item on the current page.
		if (command == acceptCommand)
		{
			if (pageHistory != null && pageHistory.size() > 0)
			{
				FormSection section = (FormSection)pageHistory.lastElement();
				
				showItemOrForm(focusItem, section.form);
			}
		}
		else if (displayable == activeFeedList)
		{
			// saveCommand acts as the accept command here, and any other command discards the
			// changes. Rows are matched to feeds by index, so the list must have been built in the
			// same order as feeds.
			if (command == saveCommand)
			{
				int size = feeds.size();
			
				for (int i = 0; i < size; i++)
				{
					Feed feed = (Feed)feeds.elementAt(i);
					
					// Only feeds whose enabled flag changed are written to the store.
					if (feed.enabled != activeFeedList.isSelected(i))
					{
						feed.enabled = activeFeedList.isSelected(i);
						saveFeed(feed);
					}
				}
			}

			display.setCurrent(settingsList);
			activeFeedList = null;
		}
		else if (displayable == editFeedForm) // Edit title and URL
		{
			if (command == cancelCommand)
			{
				display.setCurrent(myFeedList);
			}
			else if (command == saveCommand)
			{
				Feed feed;
				
				// The form edits whichever feed is selected in myFeedList.
				if ((feed = selectedFeed()) != null)
				{
					feed.title = ((TextField)editFeedForm.get(0)).getString();
					feed.url = ((TextField)editFeedForm.get(1)).getString();
					saveFeed(feed);
				}
				
				showMyFeeds(true);
			}
			
			editFeedForm = null;
		}
		else if (displayable == feedResultList)
		{
			if (command == backCommand)
			{
				switch (addFeedMenu.getSelectedIndex())
				{
					case 1:
					{
						display.setCurrent(keywordSearchForm);
					}
					break;
				
					case 2:
					case 3:
					{
						display.setCurrent(addFeedMenu);
					}
					break;
				}
			}		
			else if (command == selectCommand || command == List.SELECT_COMMAND && !settings.touchscreen)
			{
				int selInd = feedResultList.getSelectedIndex();
				
				if (selInd != -1)
				{
					// feedResultUrls holds the URL for each result row by index. Rows beyond its size
					// are ignored.
					if (feedResultUrls != null && selInd < feedResultUrls.size())
					{
						// Action 34 checks the chosen feed URL; its reply opens the feed
						// description form.
						startWorker((byte)34, true, false, (byte)0, false, null);
						writeString((String)feedResultUrls.elementAt(selInd));
						worker.start();
					}
				}
			}
		}
		else if (displayable == keywordSearchForm)
		{
			if (command == backCommand)
			{
				display.setCurrent(addFeedMenu);
			}
			else if (command == searchCommand)
			{
				String words;
				
				words = ((TextField)keywordSearchForm.get(0)).getString();
				
				if (words != null)
				{
					words = words.trim();
				}
				
				if (words == null || words.length() == 0)
				{
					showAlert((byte)-72, ALERT_ERROR,
						"Enter at least one search term");
				}
				else
				{
					// For example "tech news" is sent as "tech+news".
					String query = urlEncode(words);
				
					startWorker((byte)35, true, false, (byte)0, false, null);
					writeString(query);
					worker.start();
				}
			}
		}
		else if (displayable == myFeedList)
		{
			if (command == backCommand)
			{
				display.setCurrent(mainMenu);
			}
			else if (command == selectCommand || command == List.SELECT_COMMAND && !settings.touchscreen)
			{
				Feed feed;
				
				if ((feed = selectedFeed()) == null)
				{
					return;
				}
				
				headlineList = null;
				currentFeedUrl = feed.url;
			
				// Action 29 fetches the first page of one feed: the URL, offset 0, then the page
				// size.
				startWorker((byte)29, true, false, (byte)0, false, null);
				writeString(feed.url);
				writeInt(0);
				writeInt(settings.pageRows);
				worker.start();
			}
			else if (command == editCommand)
			{
				Feed feed;
				
				if ((feed = selectedFeed()) == null)
				{
					return;
				}
				
				editFeedForm = createForm("Edit Feed");
				editFeedForm.append(createTextField("Title: ", feed.title, 128, TextField.ANY));
				editFeedForm.append(createTextField("RSS URL: ", feed.url, 1024, TextField.ANY));
				editFeedForm.addCommand(cancelCommand);
				editFeedForm.addCommand(saveCommand);
				editFeedForm.setCommandListener(this);
				display.setCurrent(editFeedForm);
			}
			else if (command == deleteCommand)
			{
				Feed feed;
				
				if ((feed = selectedFeed()) == null)
				{
					return;
				}
			
				// With settings.confirmDelete set, deletion waits for confirmation code 29.
				// Otherwise the feed is deleted at once.
				if (!settings.confirmDelete)
				{
					deleteFeed();
				}
				else
				{
					showConfirm((byte)29, fillPlaceholder(
						"Are you sure you want to delete feed: '%1'?", feed.title));
				}
			}
			else if (command == addFeedCommand)
			{
				showAddFeed();
			}
		}
		else if (displayable == feedDescriptionForm)
		{
			if (command == addCommand)
			{
				String url = null;
				int selInd = -1;
				
				// The selected add-feed option says where the URL comes from. Option 0 is the
				// typed URL, and options 1 to 3 are the selected result row through feedResultUrls.
				// The title always comes from feedTitle.
				switch (addFeedMenu.getSelectedIndex())
				{
					case 0:
					{
						url = ((TextField)feedUrlForm.get(0)).getString();
					}
					break;
				
					case 1:
					case 2: // Top 10
					case 3: // 10 Random
					{
						selInd = feedResultList.getSelectedIndex();
						url = (String)feedResultUrls.elementAt(selInd);
					}
					break;
				}
			
				// A new feed starts enabled and gets a record id from saveFeed.
				if (saveFeed(new Feed(feedTitle, url, true, -1)) == true)
				{
					if (selInd != -1)
					{
						// Marks the result row with subscribedIcon to show its feed has been added.
						feedResultList.set(selInd, feedResultList.getString(selInd), subscribedIcon);
					}
				
					showMyFeeds(false);
					// The new feed is the last row, and selecting it lets View on the alert form
					// open it.
					myFeedList.setSelectedIndex(myFeedList.size() - 1, true);
				
					// This form is built directly instead of through showAlert, so it can carry
					// Back and View.
					alertType = -76;
					alertForm = createForm(feedTitle);
					alertForm.append("RSS feed has been added successfully");
					alertForm.addCommand(backCommand);
					alertForm.addCommand(viewCommand);
					alertForm.setCommandListener(this);
					display.setCurrent(alertForm);
				}
				else
				{
					showAlert((byte)-74, ALERT_ERROR,
						"Failed to add RSS feed");
				}
			}
			else if (command == backCommand)
			{
				switch (addFeedMenu.getSelectedIndex())
				{
					case 0:
					{
						display.setCurrent(feedUrlForm);
					}
					break;
				
					case 1:
					case 2: // Top 10
					case 3: // 10 Random
					{
						display.setCurrent(feedResultList);
					}
					break;
				}
			}
		}
		else if (displayable == feedUrlForm)
		{
			if (command == okCommand)
			{
				String text;
				
				text = ((TextField)feedUrlForm.get(0)).getString();

				if (text == null || text.length() == 0)
				{
					showAlert((byte)-71, ALERT_ERROR,
						"Enter the URL of the RSS feed");
				}
				else
				{
					startWorker((byte)34, true, false, (byte)0, false, null);
					writeString(text);
					worker.start();
				}
			}
			else if (command == backCommand)
			{
				display.setCurrent(addFeedMenu);
			}
		}
		else if (displayable == addFeedMenu)
		{
			if (command == backCommand)
			{
				// Back returns to the main menu when Add Feed was chosen there, otherwise to My
				// Feeds.
				if (isSelectedIndex(addFeedIndex) == true)
				{
					display.setCurrent(mainMenu);
				}
				else
				{
					display.setCurrent(myFeedList);
				}
			}
			else if (command == selectCommand || command == List.SELECT_COMMAND && !settings.touchscreen)
			{
				int selInd = addFeedMenu.getSelectedIndex();
				
				if (selInd < 0)
				{
					return;
				}
				
				if (selInd == 0)
				{
					feedUrlForm = createForm("Enter RSS URL");
					feedUrlForm.append(createTextField("URL: ", "http://", 1024, TextField.URL));
					feedUrlForm.addCommand(backCommand);
					feedUrlForm.addCommand(okCommand);
					feedUrlForm.setCommandListener(this);
					display.setCurrent(feedUrlForm);
				}
				else if (selInd == 1)
				{
					keywordSearchForm = createForm("Search Keyword");
					keywordSearchForm.append(createTextField("Search words: ", null, 1024, TextField.ANY));
					keywordSearchForm.addCommand(backCommand);
					keywordSearchForm.addCommand(searchCommand);
					keywordSearchForm.setCommandListener(this);
					display.setCurrent(keywordSearchForm);
				}
				else if (selInd == 2) // Top 10 Feeds
				{
					// Actions 36 and 37 send no fields, and their replies become the Top 10 and
					// Random result lists.
					startWorker((byte)36, true, false, (byte)0, false, null);
					worker.start();
				}
				else if (selInd == 3) // 10 Random Feeds
				{
					startWorker((byte)37, true, false, (byte)0, false, null);
					worker.start();
				}
			}
		}
		else if (displayable == browserSettingsForm)
		{
			if (command == saveCommand)
			{
				// Items are read by the index they were appended with in handleSettingsCommand.
				ChoiceGroup group = (ChoiceGroup)browserSettingsForm.get(0);

				settings.showImages = group.isSelected(0);

				group = (ChoiceGroup)browserSettingsForm.get(1);

				settings.fontSize = group.getSelectedIndex();

				group = (ChoiceGroup)browserSettingsForm.get(2);

				boolean[] flags = new boolean[6];
				
				group.getSelectedFlags(flags);
				
				settings.identifyAsFirefox = flags[0];
				settings.cookiesEnabled = flags[1];
				settings.topBottomControls = flags[2];
				settings.saveFormData = flags[3];
				settings.showAnimatedGifs = flags[4];
				settings.javaScriptEnabled = flags[5];
				
				group = (ChoiceGroup)browserSettingsForm.get(3);
				settings.portIndex = (byte)group.getSelectedIndex();

				saveSettings();
			}

			display.setCurrent(settingsList);
		}
		else if (displayable == headlineSettingsForm)
		{
			if (command == saveCommand)
			{
				try
				{
					settings.pageRows = Integer.parseInt(((TextField)headlineSettingsForm.get(0)).getString());
				}
				catch (NumberFormatException e)
				{
					// A value that does not parse, or is negative, becomes 10; 0 is kept and stops
					// the Load More row from being added.
					settings.pageRows = 10;
				}
				
				if (settings.pageRows < 0)
				{
					settings.pageRows = 10;
				}
				
				saveSettings();
			}
			
			headlineSettingsForm = null;
			display.setCurrent(settingsList);
		}
		else if (displayable == imageMenu)
		{
			if (command == cancelCommand)
			{
				display.setCurrent(currentDisplayable);
				return;
			}

			if (command != selectCommand && (command != List.SELECT_COMMAND || settings.touchscreen))
			{
				return;
			}

			int selInd = imageMenu.getSelectedIndex();

			if (selInd == -1)
			{
				return;
			}

			// The image options reuse the current page's image and layout settings.
			FormSection section = (FormSection)pageHistory.lastElement();
			boolean currentTextMode = section.imagesOn;
			byte layoutStyle = section.layoutStyle;

			// This worker is prepared but not started here. It starts only after a language is
			// picked in languageMenu, so backing out of that menu never runs it.
			if (selInd == ocrIndex)
			{
				// The OCR request is prepared and the image URL written, but the worker starts
				// only when a language is picked in languageMenu, so Back from that menu never
				// starts it.
				startWorker((byte)18, true, true, layoutStyle, settings.savePagesEnabled, null);
				setWorkerPaused(false);
				loadUrl(imageEntry.url);
							
				languageMenu = new List("Document language", List.EXCLUSIVE);
				
				final String[] languages = new String[] { "Bulgarian", "Chinese (Traditional)", "Chinese (Simplified)",
					"Czech", "Danish", "Dutch", "English", "Finnish", "French", "German", "Greek",
						"Hungarian", "Indonesian", "Italian", "Jaspanese", "Korean", "Latvian",
							"Norwegian", "Polish", "Portuguese", "Romanian", "Russian",
								"Slovakian", "Slovenian", "Spanish", "Swedish", "Turkish", "Ukranian",
									"Vietnamese" };
				
				for (int i = 0; i < languages.length; i++)		
				{
					languageMenu.append(languages[i], null);
				}
				
				languageMenu.addCommand(okCommand);
				languageMenu.addCommand(backCommand);
				languageMenu.setCommandListener(this);
				display.setCurrent(languageMenu);
			}
			else if (selInd == saveIndex) // Save the page's copy of the image to a file
			{
				// Saves the image bytes kept on the entry, using the payload as the file name.
				platformBridge.saveContent(this, imageEntry.data, (String)imageEntry.payload, display, null,
					settings.touchscreen, settings.confirmDelete);
			}
			else if (selInd == zoomIndex)
			{
				// Zoom loads the image URL as its own page, which showContent marks as a zoom
				// page.
				zoomMode = true;
				startWorker(EVENT_TYPE_FETCH_RSS, true, currentTextMode, layoutStyle, settings.savePagesEnabled, null);
				loadUrl(imageEntry.url);
				worker.start();
			}
			else if (selInd == fullsizeIndex)
			{
				// Full-size view uses action 17; its reply is shown on an ImageCanvas.
				startWorker((byte)17, true, true, layoutStyle, false, null);
				// The image name is taken from the pending action's target before the worker
				// starts.
				fullsizeImageName = (String)imageEntry.payload;
				setWorkerPaused(false);
				writeString(imageEntry.url);
				worker.start();
			}
		}
		else if (displayable == tweetBox) // Tweet text
		{
			if (command == cancelCommand)
			{
				display.setCurrent(shareUsingList);
			}
			else
			{
				// Any command other than Cancel sends the tweet with action 30: the account, then
				// the text.
				String text = tweetBox.getString();
				String account = settings.twitterAccount;
				
				if (text == null)
					text = "";
				
				if (account == null)
					account = "";
				
				startWorker((byte)30, true, settings.showImages, settings.layoutStyle, settings.savePagesEnabled, null);
				writeString(account);
				writeString(text);
				worker.start();
			}
		}
		else if (displayable == shareUsingList)
		{
			if (command == selectCommand || command == List.SELECT_COMMAND && !settings.touchscreen)
			{
				String link = null;
				int whatIndex = -1;
				
				if (shareWhatList != null)
				{
					whatIndex = shareWhatList.getSelectedIndex();
				}
				
				if (whatIndex == -1)
				{
					// Without a Share What choice, the shared text is the contact line when the
					// share came from Contacts.
					if (mainMenu.getSelectedIndex() == contactsIndex && editedObject instanceof FeedEntry)
					{
						link = ((FeedEntry)editedObject).toDisplayLine();
					}
				}
				else if (whatIndex == pageIndex)
				{
					link = currentUrl;
				}
				else if (whatIndex == currentLinkIndex || whatIndex == imageUrlIndex)
				{
					link = shareLink;
				}
				
				// Strip the full-size marker from image links
				if (link != null && link.startsWith("fullsize:") && link.length() > 9)
				{
					link = link.substring(9);
				}
				
				byte[] data = imageBytes;
				String name = imageName;
				int howIndex = shareUsingList.getSelectedIndex();
				
				if (howIndex == -1)
				{
					showAlert((byte)-81, ALERT_ERROR, "Select how to share");
				}
				else
				{
					// An image share sends its bytes and name; any other share sends only the
					// link.
					if (whatIndex != -1 && whatIndex == imageIndex)
					{
						link = null;
					}
					else
					{
						data = null;
						name = null;
					}
					
					if (howIndex == shareSmsIndex)
					{
						showMessageForm(null, name, data, link);
					}
					else if (howIndex == shareTwitterIndex)
					{
						try
						{
							// The TextBox constructor throws IllegalArgumentException when the
							// link is longer than 1164 characters, which ends at alert -83.
							tweetBox = new TextBox("Tweet", link, 1164, TextField.ANY);
						}
						catch (IllegalArgumentException e)
						{
							tweetBox = null;
						}
						
						if (tweetBox == null)
						{
							showAlert((byte)-83, ALERT_ERROR, "Link is too large to tweet");
						}
						else
						{
							tweetBox.addCommand(okCommand);
							tweetBox.addCommand(cancelCommand);
							tweetBox.setCommandListener(this);
							
							if (settings.twitterAccount != null && settings.twitterAccount.length() != 0)
							{
								display.setCurrent(tweetBox);
							}
							else
							{
								// Without a stored account, the Twitter form comes first, and its
								// Done shows the tweet box.
								showTwitterForm(tweetBox, shareUsingList, true);
							}
						}
					}
				}
			}
			else if (command == backCommand)
			{
				if (shareWhatList == null)
				{
					if (mainMenu.getSelectedIndex() == contactsIndex)
					{
						display.setCurrent(contactsMenu);
					}
				}
				else
				{
					display.setCurrent(shareWhatList);
				}
			}
		}
		else if (displayable == shareWhatList)
		{
			if (command == backCommand)
			{
				// Back returns focus to the item the share started from when the previous screen
				// is a form.
				if (focusedItem != null && backScreen instanceof Form)
				{
					showItemOrForm(focusedItem, (Form)backScreen);
				}
				else
				{
					display.setCurrent(backScreen);
				}
			}
			else if (command == selectCommand || command == List.SELECT_COMMAND && !settings.touchscreen)
			{
				showShareOptions();
			}
		}
		else if (displayable == twitterForm)
		{
			if (command == cancelCommand)
			{
				twitterForm = null;
				display.setCurrent(twitterCancelScreen);
			}
			else if (command == saveCommand || command == doneCommand)
			{
				// Store the account when asked to, or when none was set before
				boolean save = command == saveCommand || settings.twitterAccount == null
					|| settings.twitterAccount.length() == 0;
				
				settings.twitterAccount = ((TextField)twitterForm.get(0)).getString();
				
				if (save)
				{
					saveSettings();
				}
				
				display.setCurrent(twitterDoneScreen);
			}
		}
		else if (displayable == helpList)
		{
			handleHelpCommand(command);
		}
		else if (displayable == recentList)
		{
			handleRecentCommand(command);
		}
		else if (displayable == popularList)
		{
			handlePopularCommand(command);
		}
		else if (displayable == headlineList)
		{
			handleHeadlinesCommand(command);
		}
		else if (displayable == deliveryOptionsForm)
		{
			// Any command on the options form returns to the editor; the form keeps its choices
			// for Send.
			showMessageEditor();
		}
		else if (displayable == findForm)
		{
			handleFindCommand(command);
		}
		else if (displayable == pickList)
		{
			handleLetterContactsCommand(command);
		}
		else if (displayable == browseList)
		{
			handleLetterIndexCommand(command);
		}
		else if (displayable == recipientList)
		{
			handleToListCommand(command, displayable);
		}
		else if (displayable == savedPagesList)
		{
			if (command == backCommand)
			{
				display.setCurrent(mainMenu);
			}
			else if (command == openCommand || command == List.SELECT_COMMAND && !settings.touchscreen)
			{
				int index = savedPagesList.getSelectedIndex();
				
				if (index == -1)
				{
					return;
				}
			
				StoredRecord pageRec = (StoredRecord)savedPages.elementAt(index);
				
				resetHistory();
				System.gc();
				// load fills pageRec.data; byte 0 is the page type, and RefreshTask replays the
				// rest through dataStream on another thread.
				pageRec.load();
					
				if (pageRec.data != null)
				{
					showProgress("Loading content...");
					byte pageType = pageRec.data[0];
					dataStream = new DataInputStream(new ByteArrayInputStream(pageRec.data));
					new Thread(new RefreshTask(this, pageType)).start();
				}
				else
				{
					display.setCurrent(savedPagesList);
				}
			}
			else if (command == deleteCommand)
			{
				if (settings.confirmDelete)
				{
					showConfirm((byte)8, "Are you sure you want to delete this saved web page?");
				}
				else
				{
					deleteSavedPage();
				}
			}
			else if (command == deleteAllCommand)
			{
				if (settings.confirmDelete)
				{
					showConfirm((byte)9, "Are you sure you want to delete all saved web pages?");
				}
				else
				{
					clearSavedPages();
				}
			}
		}
		else if (displayable == contactForm)
		{
			handleContactFormCommand(command);
		}
		else if (displayable == contactsMenu)
		{
			handleContactsCommand(command);
		}
		else if (displayable == phoneForm)
		{
			if (command == cancelCommand)
			{
				display.setCurrent(previousScreen);
			}
			else if (command == contactsCommand)
			{
				refreshToList();
			}
			else if (command == phoneCommand)
			{
				String phone = ((TextField)phoneForm.get(0)).getString();
				
				if (phone == null || phone.length() == 0)
				{
					showAlert((byte)-111, ALERT_ERROR, "Missing phone number");
					return;
				}
				
				callNumber(phone);
			}
		}
		else if (displayable == messageForm || displayable == inputBox)
		{
			handleMessageCommand(command);
		}
		else if (displayable == smsSettingsForm)
		{
			if (command == saveCommand)
			{
				try
				{
					settings.maxLength = Integer.parseInt(((TextField)smsSettingsForm.get(0)).getString());
				}
				catch (NumberFormatException e)
				{
					// A value that does not parse, or is 0 or less, becomes 140.
					settings.maxLength = 140;
				}
				
				if (settings.maxLength <= 0)
				{
					settings.maxLength = 140;
				}
				
				if (mmsSender != null)
				{
					// These items exist only when the MMS sender loaded, matching how the form was
					// built.
					ChoiceGroup group = (ChoiceGroup)smsSettingsForm.get(1);
					
					settings.captureAsImage = group.getSelectedIndex() == 1;
					
					group = (ChoiceGroup)smsSettingsForm.get(2);
					
					settings.notifyWhenRead = group.isSelected(0);
					settings.sendAnonymously = group.isSelected(1);
				}
				
				saveSettings();
			}
			
			display.setCurrent(settingsList);
		}
		else if (displayable == touchscreenForm)
		{
			if (command == saveCommand)
			{
				ChoiceGroup group = (ChoiceGroup)touchscreenForm.get(0);

				settings.touchscreen = group.isSelected(0);

				saveSettings();
			}

			display.setCurrent(settingsList);
		}
		else if (displayable == imageCanvas)
		{
			if (command == backCommand)
			{
				display.setCurrent(imageMenu);
			}
			else if (command == saveCommand)
			{
				platformBridge.saveContent(this, imageCanvas.getImageData(), imageCanvas.getName(), display, null,
					settings.touchscreen, settings.confirmDelete);
			}
			else if (command == shareCommand)
			{
				showShareMenu(null, null, imageCanvas.getImageData(), imageCanvas.getName(),
					imageCanvas.getName(), false, true);
			}
		}
		else if (displayable == attachmentList)
		{
			handleAttachmentCommand(command);
		}
		else if (displayable == mediaPlayer)
		{
			if (command == saveCommand)
			{
				// The player is stopped before the save request, and the worker fetches mediaUrl
				// with action 23.
				mediaPlayer.stop(true);
				
				startWorker((byte)23, true, false, (byte)0, false, null);
				writeString(mediaUrl);
				worker.start();
			}
			else
			{
				// Other commands are left to the player itself.
				mediaPlayer.commandAction(command, displayable);
			}
		}
		else if (displayable == languageMenu) // Document language menu
		{
			if (command == okCommand)
			{
				int selInd = languageMenu.getSelectedIndex();
				
				if (selInd != -1)
				{
					// The language is the last request field of the OCR worker prepared from the
					// image menu.
					writeString(languageMenu.getString(selInd));
					worker.start();
				}
			}
			else if (command == backCommand) // Go back
			{
				display.setCurrent(imageMenu);
			}
		}
		else if (displayable == mainMenu)
		{
			handleMainMenuCommand(command);
		}
		else if (displayable == statisticsForm)
		{
			if (command == okCommand)
			{
				display.setCurrent(helpList);
			}
			else if (command == resetCommand) // Reset traffic counters
			{
				// Only the since-reset counters are cleared; the monthly ones keep counting.
				settings.bytesSinceReset = 0L;
				smsSentTotal = 0L;
				mmsSentTotal = 0L;
				
				settings.resetTime = new Date().getTime();
				saveSettings();
				// Re-dispatches as a select on the status list to redisplay the traffic figures.
				// selectCommand is used so the acceptCommand branch at the top is not taken.
				commandAction(selectCommand, helpList);
			}
		}
		else if (displayable == settingsList)
		{
			handleSettingsCommand(command);
		}
		else if (displayable == confirmForm)
		{
			handleConfirmCommand(command);
		}
		else if (displayable == alertForm)
		{
			handleAlertCommand(command);
		}
		else
		{
			boolean handled = false;
			
			// Commands from the current page itself go to handlePageCommand.
			if (pageHistory != null && pageHistory.size() > 0
				&& displayable == ((FormSection)pageHistory.lastElement()).form)
			{
				handled = true;
				handlePageCommand(command);
			}
			
			FormSection section;
			
			// Link menus opened from items of the current section
			if (!handled && pageHistory != null && (section = (FormSection)pageHistory.lastElement()).entries != null)
			{
				for (int i = 0; i < section.entries.size(); i++)
				{
					CommandEntry entry = (CommandEntry)section.entries.elementAt(i);
					
					// Entries of type 18 carry a ListSelection whose list is matched by identity
					// against the screen that sent the command.
					if (entry.type == 18 && entry.payload != null && ((ListSelection)entry.payload).list == displayable)
					{
						if (command == backCommand)
						{
							showItemOrForm(entry.item, section.form);
						}
						else if (command == gotoCommand || command == List.SELECT_COMMAND && !settings.touchscreen)
						{
							ListSelection menu = (ListSelection)entry.payload;
							List list = menu.list;
							String[] urls = menu.values;
							boolean[] ads = menu.external;
							int selInd = list.getSelectedIndex();
							
							if (selInd >= 0 && selInd < urls.length && urls[selInd] != null
								&& urls[selInd].length() != 0)
							{
								// Entries flagged in the external array open through
								// platformRequest; others load as a new page.
								if (ads[selInd])
								{
									releaseCaches();
									
									try
									{
										platformRequest(urls[selInd]);
									}
									catch (Exception e)
									{
										showAlert((byte)117, ALERT_INFO, "Opening this advertisement was cancelled");
									}
								}
								else
								{
									releaseCaches();
									startWorker(EVENT_TYPE_FETCH_RSS, true, section.imagesOn, section.layoutStyle, settings.savePagesEnabled, null);
									loadUrl(urls[selInd]);
									worker.start();
								}
							}
						}
					}
				}
			}
		}
	}



	private static final byte ALERT_INFO = 1;
	private static final byte ALERT_WARNING = 2;
	private static final byte ALERT_ERROR = 3;

	/**
	 * Shows a form titled by level with an OK command; type is kept in alertType so
	 * handleAlertCommand knows where OK returns.
	 */
	private void showAlert(byte type, byte level, String text) {
		String title;
		// Saved before the alert replaces it, so codes that return to the previous screen have a
		// target.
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
		alertForm.addCommand(okCommand);
		alertForm.setCommandListener(this);
		PicoRSS.display.setCurrent(alertForm);
	}

	/**
	 * True when the main menu's selected row equals selectedIndex, telling handlers which section
	 * the user came from.
	 */
	private boolean isSelectedIndex(int selectedIndex) {
		if (mainMenu.getSelectedIndex() == selectedIndex)
			return true;
		else
			return false;
	}

	/**
	 * Finds the candidate that matches source: by both email and phone when the source has both,
	 * by the one it has when it has only one, and by name only when it has neither; for example a
	 * source with email "a@b" and no phone matches any candidate with that email.
	 */
	private static FeedEntry findMatchingContact(FeedEntry source, Vector candidates) {
		if (source == null || candidates == null)
			return null;
		final boolean hasEmail = source.email != null && source.email.length() != 0;
		final boolean hasPhone = source.phone != null && source.phone.length() != 0;
		final boolean hasName = source.name != null && source.name.length() != 0;
		if (!hasEmail && !hasPhone && !hasName)
			return null;
		for (int i = 0, size = candidates.size(); i < size; i++) {
			FeedEntry candidate = (FeedEntry) candidates.elementAt(i);
			boolean emailMatches = hasEmail && source.email.equals(candidate.email);
			boolean phoneMatches = hasPhone && source.phone.equals(candidate.phone);
			boolean nameMatches = hasName && source.name.equals(candidate.name);
			if ((hasEmail && hasPhone && emailMatches && phoneMatches) || (hasEmail && emailMatches && !hasPhone) || (hasPhone && phoneMatches && !hasEmail) || (hasName && nameMatches && !hasPhone && !hasEmail))
				return candidate;
		}
		return null;
	}

	/**
	 * Appends each contact that has a phone or email, skipping those without a phone when
	 * phoneOnly is set, and preselects those matched in selected.
	 */
	private void populateList(List list, Vector items, Vector selected, boolean phoneOnly) {
		for (int i = 0; i < items.size(); i++) {
			FeedEntry item = (FeedEntry) items.elementAt(i);
			if (phoneOnly && (item.phone == null || item.phone.length() == 0))
				continue;
			if ((item.phone != null && item.phone.length() != 0) || (item.email != null && item.email.length() != 0)) {
				int index = list.append(item.toSerialString(), null);
				if (findMatchingContact(item, selected) != null)
					list.setSelectedIndex(index, true);
			}
		}
	}

	/**
	 * Adds and stores entry unless a matching contact already exists; returns true when it was
	 * added.
	 */
	private boolean addContact(FeedEntry entry) {
		if (entry == null)
			return false;
		boolean existing = findMatchingContact(entry, contacts) != null;
		if (!existing) {
			contacts.addElement(entry);
			saveContact(entry);
		}
		return !existing;
	}

	// Appends a spacer after a trailing text item that does not end in a space.
	private static void appendSpacerIfNeeded(FormSection formSection, boolean breakLine) {
		final int count = formSection.form.size();
		if (count > 0) {
			Item item = formSection.form.get(count - 1);
			if (item instanceof StringItem) {
				StringItem stringItem = (StringItem) item;
				String text = stringItem.getText();
				// The spacer is as wide as a space in the plain font, so adjacent text items get a
				// gap unless the text already ends in a space, a line break is pending or the item
				// already forces a new line.
				if (text != null && text.length() != 0 && text.charAt(text.length() - 1) != ' ' && !breakLine && ((item.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0))
					formSection.form.append(new Spacer(spacerWidth, 4));
			}
		}
	}

	/**
	 * Style 1 is bold, 2 italic, 3 bold italic and 0 plain; other values keep the item's font
	 * unchanged.
	 */
	private static void applyFontStyle(StringItem item, int style) {
		if (style == 1)
			item.setFont(boldFont);
		else if (style == 2)
			item.setFont(italicFont);
		else if (style == 3)
			item.setFont(boldItalicFont);
		else if (style == 0)
			item.setFont(plainFont);
	}

	/**
	 * Reads an animation from the data: the frame count, then for each frame a delay, a length and
	 * that many bytes.
	 */
	private ImageItem loadImageItem(FormSection formSection) {

		// Create new animator object, then find out how many images we have.
		ImageAnimator ia = new ImageAnimator();
		int frameCount = readInt();
		// A negative frame count is treated as 0.
		if (frameCount < 0)
			frameCount = 0;
		ia.frameCount = frameCount;
		ia.frameDelays = new int[ia.frameCount];
		ia.frames = new Vector();

		// Process each individual image.
		for (int i = 0; i < ia.frameCount; i++) {
			ia.frameDelays[i] = readInt();
			int imageLength = readInt();
			byte[] imageData;
			if (imageLength > 0)
				imageData = readBytes(imageLength);
			else
				imageData = null;
			Image image = null;
			try {
				// A frame of length 0 or with bytes that fail to decode is stored as null, so
				// frame positions still line up with the delays.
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
		// The animator goes onto the section's pending list, which releasePending is called on
		// when the page is left, and its thread starts even when there are no frames.
		formSection.pending.addElement(ia);
		ia.thread = new Thread(ia);
		ia.thread.setPriority(4);
		ia.stopped = false;
		ia.thread.start();
		return imageItem;
	}


    // builds a page from the items read off the data stream until it ends
    private void showContent(byte type) {
        // Builds a page of text, links, images and form fields from the records read until the
        // data ends, and adds Reload, Find and Save page when it finishes. The title is chosen
        // from the type and mode: zoom, page fetch, OCR, tweet or article, with "Msg Body" for the
        // rest.
        String title = null;
        if (zoomMode) {
            title = "Zoom Image";
        }
        else if (type == EVENT_TYPE_FETCH_RSS || type == 10) {
            // A fetched page is titled with its URL, except event URLs, which get an empty title.
            title = currentUrl == null || !currentUrl.startsWith("event://") ? currentUrl : "";
        }
        else if (type == 18) {
            title = "OCR Results";
        }
        else if (type == 30) {
            title = "Tweet Results";
        }
        else if (type == 32) {
            title = articleTitle != null ? articleTitle : "Article";
        }

        if (title == null) {
            title = "Msg Body";
        }

        FormSection state = new FormSection(title, currentUrl, type, imagesOn, layoutStyle, recordReply, zoomMode);

        // When live pages are being kept for saving, only maxRecordedPages of them keep a payload.
        // For example, with a limit of 3 and 3 pages already holding one, count becomes 1 and the
        // oldest payload is dropped along with its Save page command.
        if (dataStream == null && settings.savePagesEnabled && settings.maxRecordedPages > 0) {
            // release oldest payloads
            int count = 0;
            for (int i = 0, u = pageHistory.size(); i < u; i++) {
                FormSection s = (FormSection) pageHistory.elementAt(i);
                if (s != null && s.payload != null) {
                    count++;
                }
            }

            if (count >= settings.maxRecordedPages) {
                count = count - settings.maxRecordedPages + 1;
                for (int i = 0, u = pageHistory.size(); i < u && count > 0; i++) {
                    FormSection s = (FormSection) pageHistory.elementAt(i);
                    if (s == null || s.payload == null) {
                        continue;
                    }

                    count--;
                    s.payload = null;
                    s.form.removeCommand(savePageCommand);
                }
            }
        }

        // The page is pushed and shown before its content arrives, so Back and Stop already work
        // while it loads.
        pageHistory.addElement(state);
        state.form.setCommandListener(this);
        state.form.addCommand(backCommand);
        state.form.addCommand(stopCommand);

        if (settings.topBottomControls && !zoomMode) {
            state.form.addCommand(topCommand);
            state.form.addCommand(bottomCommand);
        }

        state.form.setTicker(new Ticker("Loading..."));

        display.setCurrent(state.form);

        // groups of form entries that are still open
        Vector groupStack = new Vector();

        // The headline being opened is stored as visited with the current time, and its row
        // switches to the read icon.
        if (pendingUrl != null && pendingUrl.length() != 0) {
            // mark the link as visited
            String url = pendingUrl;
            if (url != null && url.length() != 0 && visitedLinks != null
                && !visitedLinks.containsKey(url)) {
                RecordStore rs = null;
                try {

                    rs = RecordStore.openRecordStore("PicoRSSr", true);

                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeUTF(url);
    
                    dos.writeLong(new Date().getTime());

                    dos.flush();
    
                    final byte[] bytes = baos.toByteArray();
                    
                    rs.addRecord(bytes, 0, bytes.length);
                } catch (Exception ex) {
                }
                finally {
                    visitedLinks.put(url, "");
                    headlineList.set(headlineList.getSelectedIndex(), headlineList.getString(headlineList.getSelectedIndex()), readIcon);

                    closeQuietly(null, rs);
                        
                }
            }
            pendingUrl = null;
        }

        try {
            boolean breakLine = false;
            boolean breakLineNext = false;
            String baseTitle = null;
            // The loop ends only when a read throws, usually at the end of the data; the outer
            // catch then finishes the page.
            for (;;) {
                if (breakLineNext) {
                    breakLineNext = false;
                    breakLine = true;
                }

                try {

                    Item item = null;
                    Command defaultCommand = null;
                    boolean isAd = false;

                    // The first byte of each record selects its kind, and each case reads that
                    // kind's fields in a fixed order.
                    final byte code = readByte();
                    switch (code) {
                        case 1: {
                            // plain text
                            byte style = readByte();
                            String text = readString();

                            // Leading newlines set breakLine and leading spaces are dropped;
                            // trailing newlines set breakLineNext, which puts the next item on a
                            // new line. For example "\n Hello \n" becomes "Hello" on a new line,
                            // and the item after it also starts a new line.
                            while (text != null && text.length() != 0) {
                                if (text.charAt(0) == '\n') {
                                    // skip leading line break(s)
                                    breakLine = true;
                                    if (text.length() == 1) {
                                        text = null;
                                    }
                                    else {
                                        text = text.substring(1);
                                    }
                                }
                                else if (text.charAt(0) == ' ') {
                                    if (text.length() == 1) {
                                        text = null;
                                    }
                                    else {
                                        text = text.substring(1);
                                    }
                                }
                                else {
                                    break;
                                }
                            }

                            while (text != null && text.length() != 0) {
                                final int textCount = text.length();
                                if (text.charAt(textCount - 1) == '\n') {
                                    // skip trailing line break(s)
                                    breakLineNext = true;
                                    if (text.length() == 1) {
                                        text = null;
                                    }
                                    else {
                                        text = text.substring(0, textCount - 1);
                                    }
                                }
                                else if (text.charAt(textCount - 1) == ' ') {
                                    if (text.length() == 1) {
                                        text = null;
                                    }
                                    else {
                                        text = text.substring(0, textCount - 1);
                                    }
                                }
                                else {
                                    break;
                                }
                            }

                            if (text != null && text.length() != 0) {
                                appendSpacerIfNeeded(state, breakLine);
                                StringItem textItem = new StringItem(null, text);
                                state.entries.addElement(new CommandEntry(null, textItem, (byte) 11, null, (String) null));
                                applyFontStyle(textItem, style);
                                if (breakLine) {
                                    breakLine = false;
                                    textItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
                                }
                                state.form.append(textItem);
                            }
                            break;
                        }

                        case 3: {
                            // image
                            boolean lazyImage = readBoolean();
                            byte[] bytes;
                            String subTitle;
                            String link;
                            if (!lazyImage) {
                                isAd = readBoolean();
                                bytes = readBytes(readInt());
                                subTitle = readString();
                                link = readString();
                            }
                            else {
                                isAd = false;
                                bytes = null;
                                subTitle = readString();
                                link = readString();
                            }

                            if (lazyImage) {
                                item = loadImageItem(state);
                            }
                            else {
                                try {
                                    item = new ImageItem(null, Image.createImage(bytes, 0, bytes.length), 0, null);
                                } catch (Exception e) {

                                    item = null;
                                }
                            }

                            if (item != null) {
                                if (isAd) {
                                    item.setLayout(item.getLayout() | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
                                }

                                // An ad image gets only an Open command, stored as entry type 3.
                                if (isAd) {
                                    defaultCommand = new Command("Open", Command.ITEM, 1);
                                    state.entries.addElement(new CommandEntry(defaultCommand, item, (byte) 3, subTitle, subTitle));
                                    break;
                                }

                                // Image menu bits: 1 zoom, 2 full size, 4 OCR, 8 save. An ordinary
                                // image outside zoom mode gets 7, plus 8 when the platform module
                                // can save.
                                byte imageOps = 0;
                                if (!zoomMode && !lazyImage) {
                                    imageOps = 7;
                                }

                                if (platformBridge != null && !lazyImage) {
                                    // A zoomed image has no image menu, so Save is added to it
                                    // directly.
                                    if (zoomMode) {
                                        defaultCommand = new Command("Save", Command.ITEM, 4);
                                        item.addCommand(defaultCommand);
                                        state.entries.addElement(new CommandEntry(defaultCommand, item, (byte) 8, currentUrl, bytes));
                                    }
                                    else {
                                        imageOps |= 8;
                                    }
                                }

                                // Every non-ad image gets Share, stored as entry type 21 with its
                                // bytes.
                                defaultCommand = new Command("Share", Command.ITEM, 4);
                                item.addCommand(defaultCommand);
                                state.entries.addElement(new CommandEntry(defaultCommand, item, (byte) 21, subTitle, bytes));

                                if (imageOps != 0) {
                                    defaultCommand = new Command("Image", Command.ITEM, 2);
                                    item.addCommand(defaultCommand);
                                    CommandEntry ce = new CommandEntry(defaultCommand, item, (byte) 22, subTitle, subTitle);
                                    ce.data = bytes;
                                    ce.imageOps = imageOps;
                                    state.entries.addElement(ce);
                                }

                                if (link != null && link.length() != 0) {
                                    defaultCommand = new Command("Select link", Command.ITEM, 3);
                                    item.addCommand(defaultCommand);
                                    state.entries.addElement(new CommandEntry(defaultCommand, item, (byte) 2, subTitle, link));
                                }
                            }
                            break;
                        }

                        case 4: {
                            // hyperlink
                            isAd = readBoolean();
                            String text = readString();
                            String url = readString();
                            byte style = readByte();

                            while (text != null && text.length() != 0 && text.charAt(0) == '\n') {
                                // skip leading line break(s)
                                breakLine = true;
                                if (text.length() == 1) {
                                    text = null;
                                }
                                else {
                                    text = text.substring(1);
                                }
                            }

                            while (text != null && text.length() != 0) {
                                final int textCount = text.length();
                                if (text.charAt(textCount - 1) == '\n') {
                                    // skip trailing line break(s)
                                    breakLineNext = true;
                                    if (text.length() == 1) {
                                        text = null;
                                    }
                                    else {
                                        text = text.substring(0, textCount - 1);
                                    }
                                }
                                else if (text.charAt(textCount - 1) == ' ') {
                                    if (text.length() == 1) {
                                        text = null;
                                    }
                                    else {
                                        text = text.substring(0, textCount - 1);
                                    }
                                }
                                else {
                                    break;
                                }
                            }

                            // A link without text shows its URL; a record with neither is skipped.
                            if (text == null || text.length() == 0) {
                                text = url;
                                if (url == null || text.length() == 0) {
                                    break;
                                }
                            }

                            appendSpacerIfNeeded(state, breakLine);

                            boolean canSMS = false;
                            boolean canPhone = false;
                            boolean canEmail = false;
                            String toEmail = null;
                            if (!isAd && url.startsWith("mailto:")) {
                                toEmail = url;
                                toEmail = toEmail == null || toEmail.length() == 0 ? null : toEmail.length() < 9 ? null : toEmail.substring(7).trim();
                                canEmail = toEmail != null && toEmail.length() != 0;
                            }

                            // match address?
                            FeedEntry match;
                            // The link text is matched against stored contacts; a match adds SMS
                            // and Phone commands when the contact can take them.
                            if (canEmail && (smsSender != null || mmsSender != null) &&
                                (match = findMatchingContact(new FeedEntry(text), contacts)) != null) {
                                if (hasMessageAddress(match)) {
                                    canSMS = true;
                                }
                                if (match.phone != null && match.phone.length() != 0) {
                                    canPhone = true;
                                }
                            }

                            // An email link with no matching contact command is shown as plain
                            // text.
                            item = new StringItem(null, text, canEmail && !canSMS && !canPhone ? Item.PLAIN : Item.HYPERLINK);
                            if (isAd) {
                                item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
                            }

                            applyFontStyle((StringItem)item, style);

                            if (url != null) {
                                Command shareCommand = new Command("Share", Command.ITEM, 4);
                                item.addCommand(shareCommand);
                                state.entries.addElement(new CommandEntry(shareCommand, item, (byte) 21, url, url));
                            }

                            // Ordinary links get Select link as their default command: type 3 for
                            // ads, type 2 otherwise.
                            if (!canEmail) {
                                // simple hyperlink item
                                defaultCommand = new Command("Select link", Command.ITEM, 1);
                                state.entries.addElement(new CommandEntry(defaultCommand, item, isAd ? (byte) 3 : (byte) 2, url, url));
                            }

                            if (canSMS) {
                                // SMS contact
                                Command smsCommand = new Command(new StringBuffer().append("SMS '").append(text).append("'").toString(), Command.ITEM, 2);
                                item.addCommand(smsCommand);
                                state.entries.addElement(new CommandEntry(smsCommand, item, (byte) 12, toEmail, text));
                                if (defaultCommand == null) {
                                    defaultCommand = smsCommand;
                                }
                            }

                            if (canPhone) {
                                // phone contact
                                Command phoneCommand = new Command(new StringBuffer().append("Phone '").append(text).append("'").toString(), Command.ITEM, 2);
                                item.addCommand(phoneCommand);
                                state.entries.addElement(new CommandEntry(phoneCommand, item, (byte) 13, toEmail, text));
                            }
                            break;
                        }

                        case 5: {
                            baseTitle = readString();
                            state.form.setTitle(baseTitle);
                            break;
                        }

                        case 8: {
                            String msg = readString();
                            if (msg != null && msg.length() != 0) {
                                // A non-empty session id from the data replaces the stored one and
                                // is saved at once.
                                settings.sessionId = msg;
                                saveSettings();
                            }
                            break;
                        }

                        case 9: {
                            // launch external browser
                            String link = readString();
                            try {
                                platformRequest(link);
                            } catch (Exception ex) {
                                showAlert((byte) 122, ALERT_INFO, "Cannot display this URL");
                            }

                            break;
                        }

                        case 10: {
                            // open a new group
                            FeedGroup group = new FeedGroup();
                            // A group record holds the form action and whether it is sent by POST;
                            // the inputs that follow join it until a close record ends it.
                            group.action = readString();
                            group.usePost = readBoolean();
                            groupStack.addElement(group);
                            breakLine = true;
                            break;
                        }

                        case 11: {
                            // form input entry
                            byte what = readByte();
                            String text = null;
                            ScreenItem entry = null;

                            // A button record may carry image data and its text first.
                            if (what == 3 && readBoolean()) {
                                byte[] data = readBytes(readInt());
                                entry = new ScreenItem(what, data, readString());
                            }

                            int choice = 0;
                            String value = null;
                            String label = null;
                            boolean isSelected = true;

                            if (entry == null) {
                                // List inputs, kinds 5 and 7, have no text field; kind 4 reads a
                                // string value and every other kind reads an integer.
                                if (what != 5 && what != 7) {
                                    text = readString();
                                }

                                if (what == 4) {
                                    value = readString();
                                }
                                else {
                                    choice = readInt();
                                }

                                if (what == 4) {
                                    entry = new ScreenItem(what, text, value);
                                }
                                else if (what != 5 && what != 7) {
                                    entry = new ScreenItem(what, text, choice);
                                }
                                else {
                                    // a selection
                                    int listType;
                                    if (what == 5) {
                                        listType = List.EXCLUSIVE;
                                    }
                                    else {
                                        listType = List.MULTIPLE;
                                    }

                                    List oneOf = new List("View list", listType);
                                    String[] urls = null;
                                    String[] texts = null;
                                    // The integer is the number of list rows, each read as URL,
                                    // text, name and selected flag.
                                    if (choice > 0) {
                                        urls = new String[choice];
                                        texts = new String[choice];
                                    }

                                    for (int i = 0; i < choice; i++) {
                                        urls[i] = readString();
                                        texts[i] = readString();

                                        String name = readString(); // item title
                                        int x = oneOf.append(name, null);

                                        // setFont is skipped when the startup probe found list
                                        // fonts unsupported.
                                        if ((settings.listFontFlags & 1) == 0) {
                                            oneOf.setFont(x, plainFont);
                                        }
                                        if (readBoolean()) {
                                            oneOf.setSelectedIndex(x, true);
                                        }
                                    }

                                    entry = new ScreenItem(what, oneOf, urls, texts, acceptCommand, this);
                                }

                                // A label is read for every kind; buttons then read their
                                // alternate text and URL, and kind 1 reads whether to show the
                                // field.
                                label = readString();
                                if (label == null || label.length() == 0) {
                                    label = null;
                                }
                                if (what == 3) {
                                    entry.altText = readString();
                                    entry.url = readString();
                                }
                                else if (what == 1) {
                                    isSelected = readBoolean();
                                }
                            }

                            boolean top = false;
                            // An input outside any group gets a group of its own, which is
                            // committed to the page right after.
                            if (groupStack.size() == 0) {
                                top = true;
                                groupStack.addElement(new FeedGroup());
                            }
                            FeedGroup group = (FeedGroup)groupStack.lastElement();
                            group.entries.addElement(entry);

                            switch (entry.type) {
                                case 1:
                                case 2: {
                                    // The value read as the label becomes the field's initial
                                    // text; kind 2 is a password field.
                                    entry.item = createTextField(null, label, entry.maxSize, entry.type == 2 ? TextField.PASSWORD : TextField.ANY);

                                    if (isSelected) {
                                        state.form.append(entry.item);
                                    }

                                    state.entries.addElement(new CommandEntry(null, entry.item, entry.type == 1 ? (byte) 19 : (byte) 20, entry));

                                    break;
                                }

                                case 3: {
                                    // submit button
                                    if (entry.data == null) {
                                        // text only
                                        item = new StringItem(null, entry.text, Item.BUTTON);
                                        ((StringItem)item).setFont(plainFont);
                                    }
                                    else {
                                        try {
                                            item = new ImageItem(null, Image.createImage(entry.data, 0, entry.data.length), 0, "Submit");
                                        } catch (Exception e) {

                                            item = null;
                                        }
                                    }

                                    // The Submit command is kept on the entry, so
                                    // findItemForCommand can tell which button was used.
                                    defaultCommand = new Command("Submit", Command.ITEM, 1);
                                    entry.command = defaultCommand;

                                    // The group id is stored as a string, which the item command
                                    // handler compares to find the group.
                                    state.entries.addElement(new CommandEntry(defaultCommand, item, (byte) 4, null, new StringBuffer().append("").append(group.id).toString()));

                                    break;
                                }

                                case 5:
                                case 7: {
                                    // selection items
                                    entry.item = new StringItem(null, "View list", Item.BUTTON);
                                    item = entry.item;
                                    ((StringItem)item).setFont(plainFont);
                                    // List inputs show a "View list" button that opens the list.
                                    defaultCommand = new Command("Select", Command.ITEM, 1);

                                    state.entries.addElement(new CommandEntry(defaultCommand, item, entry.type == 5 ? (byte) 14 : (byte) 16, entry));

                                    break;
                                }

                                default:
                                    break;
                            }

                            if (top) {
                                FeedGroup prev = (FeedGroup)groupStack.lastElement();
                                groupStack.removeElement(prev);
                                state.groups.addElement(prev);
                            }
                            break;
                        }

                        case 12: {
                            // close the current group
                            if (groupStack.size() > 0) {
                                FeedGroup group = (FeedGroup)groupStack.lastElement();
                                groupStack.removeElement(group);
                                state.groups.addElement(group);
                            }
                            break;
                        }

                        case 13: {
                            String text = readString();
                            String phoneNumber = readString();
                            // A phone record holds the shown text and the number, which its
                            // command passes to platformRequest.
                            item = new StringItem(null, text, Item.HYPERLINK);
                            ((StringItem)item).setFont(plainFont);
                            defaultCommand = new Command("Phone", Command.ITEM, 1);
                            state.entries.addElement(new CommandEntry(defaultCommand, item, (byte) 6, phoneNumber, phoneNumber));
                            break;
                        }

                        case 14: {
                            mediaUrl = readString();

                            state.form.setTitle(mediaUrl);
                            mediaPlayer = new MediaPlayerForm(display, mediaUrl, state.form, true, imageLoader, null);

                            mediaPlayer.setCommandListener(this);
                            display.setCurrent(mediaPlayer);

                            // Playback that fails to start stops the player; Save is offered only
                            // when the platform module can save.
                            if (!mediaPlayer.startPlayback()) {
                                mediaPlayer.stop(false);
                                break;
                            }
                            if (platformBridge != null) {
                                mediaPlayer.addCommand(saveCommand);
                            }
                            break;
                        }

                        case 15: {
                            // The string of this record is read and ignored.
                            readString();
                            break;
                        }

                        case 16: {
                            int choice = readInt();
                            if (choice > 0) {
                                // a selection
                                boolean multiple = readBoolean();
                                String listTitle = "View list";
                                // All rows of this list share one path, and each row has a name, a
                                // text and a selected flag.
                                String path = readString();
                                List oneOf = new List(listTitle, multiple ? List.MULTIPLE : List.EXCLUSIVE);
                                String[] urls = new String[choice];
                                String[] texts = new String[choice];

                                for (int i = 0; i < choice; i++) {
                                    urls[i] = path;
                                    String name = readString(); // item title
                                    int x = oneOf.append(name, null);
                                    if ((settings.listFontFlags & 1) == 0) {
                                        oneOf.setFont(x, plainFont);
                                    }

                                    texts[i] = readString();
                                    if (readBoolean()) {
                                        oneOf.setSelectedIndex(x, true);
                                    }
                                }
                                ScreenItem entry = new ScreenItem((byte) 6, oneOf, urls, texts, acceptCommand, this);

                                boolean top = false;
                                if (groupStack.size() == 0) {
                                    top = true;
                                    groupStack.addElement(new FeedGroup());
                                }
                                FeedGroup group = (FeedGroup)groupStack.lastElement();
                                group.entries.addElement(entry);
                                item = new StringItem(null, listTitle, Item.BUTTON);
                                ((StringItem)item).setFont(plainFont);
                                entry.item = item;
                                defaultCommand = new Command("Select", Command.ITEM, 1);
                                state.entries.addElement(new CommandEntry(defaultCommand, item, (byte) 15, entry));

                                if (top) {
                                    FeedGroup prev = (FeedGroup)groupStack.lastElement();
                                    groupStack.removeElement(prev);
                                    state.groups.addElement(prev);
                                }
                            }
                            break;
                        }

                        case 17: {
                            readString();
                            break;
                        }

                        case 18: {
                            // list of links
                            int choice = readInt();
                            if (choice > 0) {
                                String listTitle = fillPlaceholder("(%1) links", new StringBuffer().append("").append(choice).toString());
                                List links = new List(listTitle, List.IMPLICIT);
                                links.addCommand(backCommand);
                                links.addCommand(gotoCommand);
                                links.setCommandListener(this);
                                String[] urls = new String[choice];
                                boolean[] flags = new boolean[choice];

                                for (int i = 0; i < choice; i++) {
                                    flags[i] = readBoolean();

                                    String name = readString();
                                    if (name == null || name.length() == 0) {
                                        name = "link";
                                    }
                                    urls[i] = readString();
                                    readByte();

                                    links.append(name, null);
                                }

                                item = new StringItem(null, listTitle, Item.BUTTON);
                                ((StringItem)item).setFont(plainFont);
                                defaultCommand = new Command("Select", Command.ITEM, 1);

                                state.entries.addElement(new CommandEntry(defaultCommand, item, (byte) 18, new ListSelection(links, urls, flags)));
                            }
                            break;
                        }

                        case 20: {
                            int titleFlag = readInt(); // 0=no title, otherwise a title follows
                            String value = readString();

                            // Text for an alert already on screen is appended to it; a title
                            // string, when flagged, is still read to keep the stream in step.
                            if (display.getCurrent() instanceof Alert) {
                                // append to the alert already shown
                                Alert current = (Alert) display.getCurrent();
                                if (titleFlag != 0) {
                                    readString();
                                }
                                current.setString(new StringBuffer().append(current.getString()).append(new StringBuffer().append("\n").append(value).toString()).toString());
                                break;
                            }

                            Alert alert;
                            switch (titleFlag) {
                                case 0: {
                                    alert = new Alert("Alert", value, null, AlertType.INFO);
                                    break;
                                }
                                default: {
                                    alert = new Alert(readString(), value, null, AlertType.INFO);
                                    break;
                                }
                            }
                            alert.setTimeout(Alert.FOREVER);
                            display.setCurrent(alert, state.form);

                            // setCurrent takes effect later, so this waits until the alert is
                            // actually current before reading the next record.
                            while (display.getCurrent() != alert) {
                                Thread.yield();
                                try {
                                    Thread.sleep(1L);
                                }
                                catch (Exception e) {
                                }
                            }

                            break;
                        }

                        case 21: {
                            // title suffix
                            String suffix = readString();
                            // The suffix is added only after a base title record.
                            if (baseTitle != null) {
                                state.form.setTitle(new StringBuffer().append(baseTitle).append(suffix).toString());
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    // Items with a default command get this object as listener, which routes their
                    // commands to the item commandAction.
                    if (item != null && defaultCommand != null) {
                        item.setDefaultCommand(defaultCommand);
                        item.setItemCommandListener(this);
                    }

                    if (item != null) {
                        if (breakLine) {
                            breakLine = false;
                            item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
                        }
                        state.form.append(item);
                    }

                    if (isAd) {
                        // content line break
                        Spacer spacer = new Spacer(1, 8);
                        spacer.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
                        state.form.append(spacer);
                    }

                } catch (IllegalArgumentException e) {
                }
            }
        } catch (Throwable e) {

            if (e instanceof OutOfMemoryError) {
                System.gc();
            }

            // free the uncommited groups
            while (groupStack.size() > 0) {
                FeedGroup prev = (FeedGroup)groupStack.lastElement();
                groupStack.removeElement(prev);
                state.groups.addElement(prev);
            }

            state.form.removeCommand(stopCommand);

            // Reload is added only to live page and article requests outside zoom mode, since a
            // saved page cannot be fetched again.
            if (type == EVENT_TYPE_FETCH_RSS || type == 32) {
                if (dataStream == null && !zoomMode) {
                    // add retry
                    state.form.addCommand(reloadCommand);
                }
            }

            if (state.entries != null) {
                int position = 0;

                // Find is added only when some entry is a text item; position stops at the first
                // one.
                for (int i = 0, u = state.entries.size(); i < u; i++) {
                    CommandEntry entry = (CommandEntry)state.entries.elementAt(i);
                    if (entry.item instanceof StringItem) {
                        break;
                    }
                    position++;
                }

                if (position < state.entries.size()) {
                    state.form.addCommand(findCommand);
                }
            }

            if (dataStream == null && settings.savePagesEnabled) {
                state.form.addCommand(savePageCommand);
            }

            state.form.setTicker(null);

            // The request bytes are kept as the payload that Save page stores.
            if (dataStream == null && settings.savePagesEnabled) {
                state.payload = worker.getRequestBytes();
            }

            // be sure to recover memory
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Exception ex) {

                }
                dataStream = null;
            }

            // Zoom mode covers only the page just built.
            zoomMode = false; // reset zoom mode
        }
    }


	
	// ------------------------------
	// Methods
	// ------------------------------
	
	// Show and/or update the Headlines menu
	private void showHeadlines() {
		
		// Set screen title
		String title = "Latest Articles";
		// Single-feed lists are titled with the feed's row in myFeedList.
		if (!isSelectedIndex(fetchIndex)) {
			int feedIndex = myFeedList.getSelectedIndex();
			title = myFeedList.getString(feedIndex);
		}
		
		// True if a new list of headlines was created
		boolean listCreated = false;

		// True once a pair of headline and link was read
		boolean pairRead = false;
		
		// Create the list on first use, else reuse it
		if (headlineList == null) {
			// A new list also gets a new headlineLinks vector, keeping rows and links aligned.
			listCreated = true;
			headlineList = new List(title, Choice.IMPLICIT);
			
			// Links in the same order as the headlines
			headlineLinks = new Vector();
		} else {
			listCreated = false;
			headlineList.setTicker(null);
			headlineList.setTitle(title);
			
			// Remove the "Load More..." option
			int numItems = headlineList.size();
			// The old Load More row is removed so new headlines are appended after the last real
			// one.
			if (numItems > 0) {
				String item = headlineList.getString(numItems - 1);
				if ("Load More...".equals(item)) {
					headlineList.delete(numItems - 1);
				}
			}
		}
		
		String headlineText = null;
		String headlineLink = null;
		
		try {

			// Read until the input runs out
			while (true) { 
				// Headline text and link arrive as pairs until a read throws; pairs with an empty
				// part are skipped.
				headlineText = readString();
				headlineLink = readString();
				
				if (headlineText != null &&
					headlineText.length() != 0 &&
					headlineLink != null &&
					headlineLink.length() != 0) {
				
					// Does this link need to be highlighted as visited?
					Image icon = null;
					if (visitedLinks != null && visitedLinks.containsKey(headlineLink)) {
						icon = readIcon;
					} else {
						icon = unreadIcon;
					}
					
					// Append headline text to list
					int index = headlineList.append(headlineText, icon);
					
					// Set the font for the text unless disabled in the settings
					if ((settings.listFontFlags & 1) == 0) {
						// Unread headlines are bold and read ones plain, unless list fonts are
						// turned off.
						if (icon == unreadIcon) {
							headlineList.setFont(index, boldFont);
						} else {
							headlineList.setFont(index, plainFont);
						}
					}
					
					// Save link for later
					headlineLinks.addElement(headlineLink);
					
					// Select the first new item
					if (pairRead == false) {
						// Only the first pair of this reply can select its row, so the first new
						// headline gets the focus.
						headlineList.setSelectedIndex(index, true);
					}
				}
				
				// Set after any pair is read, even an empty one.
				pairRead = true;
			}
		} catch (Exception e) { 
		}
		
		if (headlineList.size() > 0) {
			
			// Add Load More... unless the page size is zero
			if ((listCreated || pairRead) && settings.pageRows != 0) {
				headlineList.append("Load More...", loadMoreIcon);
			}
			
			// Register the new list of headlines
			if (listCreated) {
				
				// Back for the list screen
				headlineList.addCommand(backCommand);
				
				// Add the View Saved command
				headlineList.addCommand(openCommand);
				
				headlineList.setCommandListener(this);

				// Show the list
				display.setCurrent(headlineList);
			} else if (pairRead) {
				
				// Refresh the list
				display.setCurrent(headlineList);
			} else {
				// A reused list that got nothing new shows "No more headlines" over the existing
				// list.
				showAlert((byte) -77,
					      ALERT_INFO,
					      "No more headlines were found");
			}
		} else {
			showAlert((byte) -78,
				      ALERT_INFO,
				      "No headlines were found");
		}
	}
	
	
	// Is the given entry an existing feed?
	private boolean isSubscribed(String address) {

		// Entry is not in feeds' list
		boolean isSubscribed = false;
		
		// Returns true when some feed's URL equals address exactly.
		if (feeds != null && address != null && address.length() != 0) {
			Feed entry = null;
			String url = null;
			
			int numFeeds = feeds.size();
			for (int feed = 0; feed < numFeeds; feed++) {
				entry = (Feed) feeds.elementAt(feed);
				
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
		
		// Builds a list of found feeds from description and URL pairs read until the data ends,
		// keeping the URLs at the same indexes as the rows.
		feedResultList = new List(title, Choice.IMPLICIT);
		feedResultUrls = new Vector();
		
		String description = null;
		String url = null;
		
		Image icon = null;
		
		try {
			while (true) {
				description = readString();
				url = readString();
				
				// Feeds that are already subscribed get a different icon
				if (isSubscribed(url)) {
					icon = subscribedIcon;
				} else {
					icon = feedIcon;
				}
				
				feedResultList.append(description, icon);
				feedResultUrls.addElement(url);
			}
		} catch (Exception e) {
			// readString rethrows unchecked, so the IOException is told apart here
			if (!(e instanceof IOException))
				throw RequestThread.sneakyThrow(e);
			
			// Results are shown only if at least one pair was read. If reading the url fails, the
			// description before it is not appended, so the list and feedResultUrls stay the same
			// size.
			if (feedResultList.size() > 0 && feedResultList.size() == feedResultUrls.size()) {
				
				// List of search results
				feedResultList.addCommand(backCommand);
				feedResultList.addCommand(selectCommand);
				feedResultList.setCommandListener(this);
				
				display.setCurrent(feedResultList);
			} else {
				showAlert((byte) -70,
					      ALERT_INFO,
					      "Your search found no results. Try entering different search terms and trying again.");
			}
		}
	}
	
	
	// Handle the result of a request
	public final void onResult(byte actionId) {
		
		// Called by the worker with the action code; each case reads that action's reply in its
		// own format.
		switch (actionId) {
			case EVENT_TYPE_FETCH_RSS:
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
					if (loaded = readBoolean()) {
						// A full-size reply is a loaded flag, then a length and the image bytes,
						// shown on a canvas over the current page.
						FormSection page = (FormSection) pageHistory.lastElement();
						byte[] imageData = readBytes(readInt());
						imageCanvas = new ImageCanvas(page.form, imageData, fullsizeImageName);
						if (loaded = imageCanvas.isLoaded()) {
							imageCanvas.addCommand(backCommand);
							if (platformBridge != null) {
								imageCanvas.addCommand(saveCommand);
							}
							imageCanvas.addCommand(shareCommand);
							imageCanvas.setCommandListener(this);
							display.setCurrent(imageCanvas);
						}
					}
				} catch (Throwable e) {
					loaded = false;
				}
				// Any failure, or an image the canvas could not decode, ends at alert -127, which
				// returns to the current page.
				if (!loaded) {
					showAlert((byte) -127, ALERT_ERROR, "Failed to display image in fullsize mode");
				}
				break;
			}
			case 23: {
				
				// Hand the received data to the file saver
				byte[] imageData = null;
				boolean loaded;
				try {
					// A media save reply is a loaded flag, then a length and the bytes, passed to
					// the platform module with mediaUrl as the name.
					if (loaded = readBoolean()) {
						imageData = readBytes(readInt());
					}
				} catch (Throwable e) {
					loaded = false;
				}
				if (loaded) {
					FormSection page = (FormSection) pageHistory.lastElement();
					platformBridge.saveContent(this, imageData, mediaUrl, display, page.form, settings.touchscreen, settings.confirmDelete);
					break;
				}
				showAlert((byte) -112, ALERT_ERROR, "Unable to load this URL");
				break;
			}
		    case 29:
		    case 33:
		    	showHeadlines();
		    	break;
		    case EVENT_TYPE_INIT:
		    	boolean skip = false;
		    	boolean redirect = false;
		    	byte data[] = null;
		    	try {
		    		// The first-start reply starts with one ignored byte and a skip flag; without
		    		// skip it holds a redirect flag, the logo bytes and two strings, otherwise
		    		// just two strings.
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
		    			// The store is created if missing. logoStored is set and saved only after
		    			// addRecord succeeds.
		    			rs = RecordStore.openRecordStore("PicoRSSl", true);
		    			rs.addRecord(data, 0, data.length);
		    			settings.logoStored = true;
		    			PicoRSS.saveSettings();
		    		} catch (Exception e) {
		    		} finally {
		    			PicoRSS.closeQuietly(null, rs);
		    		}
		    	}
		    	
				// The splash screen is shown whether or not a logo arrived.
				showSplashScreen();
		    	break;
			case 34:
				
				// Check whether feed is valid
				boolean success = false;
				try {
					// The feed check reply starts with a success flag; a missing or false flag
					// ends at alert -73.
					success = readBoolean();
				} catch (Exception e) {
				}
				
				// Show an error if the feed could not be loaded
				if (success == false) {
					showAlert((byte) -73,
						      ALERT_ERROR,
						      "RSS feed could not be loaded");
					break;
				}
				
				// Read the feed's description and title
				String description = null;
				feedTitle = null;
				try {
					description = readString();
					// The feed title goes into feedTitle and becomes the form title. If either
					// read fails, both values fall back to the defaults, even a description that
					// was already read.
					feedTitle = readString();
				} catch (Exception e) {
					description = "RSS Feed is valid.";
					feedTitle = "RSS Feed";
				}

				// Show feed data form
				feedDescriptionForm = createForm(feedTitle);

				// Feed Description title
				StringItem item = new StringItem(null, "Feed Description\n");
				// The heading uses a large bold font in the plain font's face.
				item.setFont(Font.getFont(plainFont.getFace(),
						                  Font.STYLE_BOLD,
						                  Font.SIZE_LARGE));
				item.setLayout(StringItem.LAYOUT_CENTER | StringItem.LAYOUT_NEWLINE_AFTER);
				feedDescriptionForm.append(item);
				
				// Description
				feedDescriptionForm.append(description);

				// Commands of the description form
				feedDescriptionForm.addCommand(backCommand);
				feedDescriptionForm.addCommand(addCommand);
				feedDescriptionForm.setCommandListener(this);
				
				display.setCurrent(feedDescriptionForm);
				break;
			// Search, top and random replies share one format and differ only in title.
			case 35: 
				showSearchResults("Search Results");
				break;
			case 36:
				showSearchResults("Top 10 Feeds");
				break;
			case 37:
				showSearchResults("10 Random Feeds");
				break;
			default:
				// Unknown action codes return to the main menu.
				display.setCurrent(mainMenu);
				break;
		}
	}
	
	
	// Encode given string per URI standards
	private static String urlEncode(String input) {
		
		// Percent-encodes the reserved characters listed below and turns spaces into '+'; every
		// other character, including non-ASCII ones, is copied unchanged. For example "a b&c"
		// becomes "a+b%26c"; a null input gives an empty string.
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
		
		// Appends "name=value" for each selected row of the item's list, using choices for names
		// and encoded choiceValues for values, and returns count minus the rows used.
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
							// selectedCount.
							if (index >= choices.length || index >= values.length) {
								count--;
								continue;
							}
							
							title = choices[index];
							if (title != null && title.length() != 0) {
								
								// Encode value and text per URI standards
								param = urlEncode(values[index]);
								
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
	
	
	// Build the query string for the fields of the given group
	private String buildQuery(FeedGroup group, ScreenItem item) {
		
		// The buffer that holds the query
		StringBuffer buffer = new StringBuffer(); 
		
		// Values for single item and for the item key
		String param = null;
		// Builds "key=value" pairs joined by '&' for a group's fields in two passes: the first
		// counts the fields that will be written, and the second writes them and places a '&' only
		// while fields remain.
		String title = null;
		
		Vector items = group.entries;
		if (items != null) {
			int itemSize = items.size();
			if (itemSize > 0) {
				ScreenItem field = null;		
				int type = 0;		
				int count = 0;
				
				// Count the number of fields for processing later
				for (int index = 0; index < itemSize; index++) {
					field = (ScreenItem) items.elementAt(index);
					
					// See what kind of item this is
					type = field.type;
					
					if (type == 1 ||
						type == 2 ||
						type == 4) {
						count++;
					} else if (type == 5 ||
							   type == 6 ||
							   type == 7) {
						// Lists count their selected rows, and text fields count one each.
						count += selectedCount(field.list);
					} else if (type == 3) {
						
						// A button counts only when it is the chosen item, or every button counts
						// when item is null, and only when it has both text and alternate text.
						if (item == null || item == field) {

							// Check the title and param
							title = field.text;
							param = field.altText;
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
					field = (ScreenItem) items.elementAt(index);
					
					// See what kind of item this is
					type = field.type;

					if (type == 1 ||
						type == 2 ||
						type == 4 ||
						type == 3) {
						title = field.text;
						if (type != 4 && type != 3) {
							// Types 1 and 2 must hold a TextField in item. Their keys (text)
							// are not encoded, only the values.
							param = urlEncode(((TextField) field.item).getString());
						} else {
							param = urlEncode(field.altText);
						}
						
						// A button sends its encoded alternate text as key and its encoded text as value
						if (type == 3) {
							// A button sends its alternate text as key and its text as value; for
							// example a field q holding "a b" and a button with text "Go" and
							// alternate text "search" give "q=a+b&search=Go".
							if (item != null && item != field ||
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
						count = appendChoices(buffer, field, count);
					}
				}
			}
		}
		
		return buffer.toString();
	}
	
	
	// Put up a progress form with a gauge that spins
	public static void showProgress(String message) {
		// Shows a spinning gauge on a new form; it stays until another screen is set.
		progressForm = new Form("Progress"); 
		progressForm.append(new Gauge(message, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		display.setCurrent(progressForm);
	}
	
	
 	// Does any of the given recipients have an email address but no phone number?
	private static boolean hasEmailRecipient(Vector recipients) {
		// Each element is parsed with FeedEntry(String), and the result is true at the first entry
		// with a non-empty email and no phone.
		boolean hasEmail = false;
		
		if (recipients != null && recipients.size() > 0) {
			int count = recipients.size();
			FeedEntry entry = null;
			for (int index = 0; index < count; index++) {
				entry = new FeedEntry((String) recipients.elementAt(index)); 
				// Each element is a string parsed by FeedEntry. The result is true at the first
				// entry with a non-empty email and a null or empty phone.
				if (entry.email == null ||
					entry.email.length() == 0 ||
					(entry.phone != null && entry.phone.length() != 0)) {
					continue;
				}
		
				hasEmail = true;
				break;
			}
		}
		
		return hasEmail;
	}
	
	
	// Extract the ScreenItem that goes with the given Command
	private static ScreenItem findItemForCommand(Command cmd, FeedGroup group) {
		// Returns the group entry whose command is cmd, compared by identity, or null.
		ScreenItem item = null;
		
		if (group != null) {
			Vector entries = group.entries;
			if (entries != null) {
				int numItems = entries.size();
				if (numItems > 0) {
					for (int index = 0; index < numItems; index++) {
						item = (ScreenItem) entries.elementAt(index);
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
		// Used to decide which links the share menu offers.
		if (link == null || link.length() == 0) {
			return false;
		}

		return (link.startsWith("http:") || link.startsWith("https:") || link.startsWith("mailto:"));
	}
	
	
	// Which of the given URLs does the user want to send?
	private void showShareMenu(Item focusedItem, String pageUrl, byte imgData[], String imgName, String link, boolean hasCurrentLink, boolean hasImageLink) {
		
		// Remove reference to any storage state
		this.imageBytes = null;
		// Builds the Share What menu from the page URL, the image bytes and the link, adding each
		// row only when its value is usable; indexes of absent rows are -1.
		this.imageName = null;
		this.focusedItem = focusedItem;
		
		// The screen where the Share menu was launched from
		backScreen = display.getCurrent();
		
		shareWhatList = new List("Share What", Choice.IMPLICIT);

		if (pageUrl != null &&
		    pageUrl.length() != 0 &&
			isUrl(pageUrl)) {

			// First menu option is the page link
			pageIndex = shareWhatList.append("Page URL", null);
			// In an IMPLICIT list each selection replaces the last, so the default row ends up as
			// the last row added among page URL, current link and image URL.
			shareWhatList.setSelectedIndex(pageIndex, true);
		} else {
			pageIndex = -1;
		}
		
		if (imgData != null) {
			this.imageBytes = imgData;
			this.imageName = imgName;
			
			// Second option is the image
			imageIndex = shareWhatList.append("Image", null);
		} else {
			imageIndex = -1;
		}
		
		if (link != null &&
			link.length() != 0 &&
			isUrl(link)) {

			shareLink = link;

			// Add the current link as a menu item
			if (hasCurrentLink) {
				currentLinkIndex = shareWhatList.append("Current link", null);
				shareWhatList.setSelectedIndex(currentLinkIndex, true);
			} else {
				currentLinkIndex = -1;
			}

			// Add imageUrl if present
			if (hasImageLink) {
				imageUrlIndex = shareWhatList.append("Image URL", null);
				shareWhatList.setSelectedIndex(imageUrlIndex, true);
			} else {
				imageUrlIndex = -1;
			}
		}
		
		shareWhatList.addCommand(PicoRSS.selectCommand);
		shareWhatList.addCommand(PicoRSS.backCommand);
		shareWhatList.setCommandListener(this);
		
		display.setCurrent(shareWhatList);
	}
	
	



	private Form mainForm;

	/**
	 * Handles commands on page items: the command is looked up by identity in the current page's
	 * entries, and the entry type decides the action.
	 */
	public void commandAction(Command cmd, Item item) {
		FormSection page = (FormSection) this.pageHistory
				.lastElement();
		if (page.entries != null) {
			boolean commandHandled = false;
			for (int i = 0; i < page.entries.size() && !commandHandled; i++) {
				CommandEntry entry = (CommandEntry) page.entries
						.elementAt(i);
				if (cmd == entry.command) {
					commandHandled = true;
					// List-opening entries do not start a request, so only other entry types stop
					// the running worker.
					if (entry.type != 18 && entry.type != 14
							&& entry.type != 15 && entry.type != 16) {
						stopWorker();
					}
					boolean currentTextMode = page.imagesOn;
					byte layoutStyle = page.layoutStyle;
					if (entry.type == 22) {
						this.imageEntry = entry;
						// Image options menu, built from the item's flag bits
						byte flags = this.imageEntry.imageOps;
						if (flags != 0) {
							this.currentDisplayable = PicoRSS.display
									.getCurrent();
							this.imageMenu = new List("Image Ops",
									Choice.IMPLICIT);
							if ((flags & 2) != 0) {
								this.fullsizeIndex = this.imageMenu.append(
										"Fullsize", null);
							} else {
								this.fullsizeIndex = -1;
							}
							if ((flags & 1) != 0) {
								this.zoomIndex = this.imageMenu.append("Zoom",
										null);
							} else {
								this.zoomIndex = -1;
							}
							if ((flags & 8) != 0) {
								this.saveIndex = this.imageMenu.append("Save",
										null);
							} else {
								this.saveIndex = -1;
							}
							if ((flags & 4) != 0) {
								this.ocrIndex = this.imageMenu.append("OCR",
										null);
							} else {
								this.ocrIndex = -1;
							}
							this.imageMenu.addCommand(selectCommand);
							this.imageMenu.addCommand(cancelCommand);
							this.imageMenu.setCommandListener(this);
							PicoRSS.display.setCurrent(this.imageMenu);
						}
					} else if (entry.type == 18) {
						ListSelection selection = (ListSelection) entry.payload;
						PicoRSS.display.setCurrent(selection.list);
					} else if (entry.type == 14 || entry.type == 15
							|| entry.type == 16) {
						ScreenItem listItem = (ScreenItem) entry.payload;
						if (listItem != null && listItem.list != null) {
							// focusItem lets acceptCommand from the list return focus to this
							// button.
							focusItem = listItem.item;
							PicoRSS.display.setCurrent(listItem.list);
						}
					} else if (entry.type == 21) {
						// The payload is both the image name and the link; the Current link row is
						// offered for text items and Image URL for images.
						showShareMenu(entry.item, this.currentUrl, entry.data,
								(String) entry.payload,
								(String) entry.payload,
								entry.item instanceof StringItem,
								entry.item instanceof ImageItem);
					} else if (entry.type == 2) {
						startWorker(EVENT_TYPE_FETCH_RSS, true, currentTextMode, layoutStyle,
								settings.savePagesEnabled, null);
						loadUrl(entry.url);
						worker.start();
					} else if (entry.type == 8) {
						platformBridge.saveContent(this, entry.data,
								(String) entry.payload, PicoRSS.display, null,
								settings.touchscreen, settings.confirmDelete);
					} else if (entry.type == 13) {
						// The stored address is matched against contacts to find the phone number
						// to call.
						FeedEntry fakeEntry = new FeedEntry(entry.url);
						FeedEntry found = findMatchingContact(fakeEntry, contacts);
						callNumber(found.phone);
					} else if (entry.type == 12) {
						// An entry carrying both a link text and an address opens a message to the
						// matching contact; otherwise it shares the entry's image.
						if ((entry.payload != null)
								&& (entry.url != null)) {
							FeedEntry fakeEntry = new FeedEntry(entry.url);
							FeedEntry found = findMatchingContact(fakeEntry,
									contacts);
							showMessageForm(found, null, null, null);
						} else {
							showMessageForm(null, (String) entry.payload,
									entry.data, null);
						}
					} else if (entry.type == 3) {
						try {
							platformRequest(entry.url);
						} catch (Exception e) {
							showAlert(
									(byte) 117,
									ALERT_INFO,
									"Opening this advertisement was cancelled");
						}
					} else if (entry.type == 6) {
						try {
							platformRequest(entry.url);
						} catch (Exception e) {
							showAlert((byte) 119, ALERT_ERROR,
									"Unable to place this phone call");
						}
					} else if (entry.type == 4) {
						FeedGroup foundHeader = null;
						Enumeration en = page.groups.elements();
						while (en.hasMoreElements()) {
							FeedGroup hd = (FeedGroup) en.nextElement();
							// The button's group is found by comparing its stored id string with
							// each group's id.
							if (entry.url.equals(""+ hd.id)) {
								foundHeader = hd;
								break;
							}
						}
						if (foundHeader != null) {
							ScreenItem childItem = findItemForCommand(cmd,
									foundHeader);
							// A non-empty url on the chosen control is loaded as the URL, and the
							// form query is skipped.
							if (childItem != null && childItem.url != null
									&& childItem.url.length() != 0) {
								startWorker(EVENT_TYPE_FETCH_RSS, true, currentTextMode,
										layoutStyle, settings.savePagesEnabled, null);
								loadUrl(childItem.url);
								worker.start();
							} else {
								String query = this
										.buildQuery(foundHeader, childItem);
								// Groups sent by POST use worker mode 10, with the action and then the
								// query passed as status. A null query is sent as an empty string.
								if (foundHeader.usePost) {
									startWorker((byte) 10, true,
											currentTextMode, layoutStyle,
											settings.savePagesEnabled, null);
									writeString(foundHeader.action);
									if (query == null) {
										query = "";
									}
									this.currentUrl = foundHeader.action;
									writeString(query);
									worker.start();
								} else {
									StringBuffer qBuf = new StringBuffer(
											foundHeader.action);
									// GET requests append the query after '?' only when it is
									// non-empty.
									if (query != null && query.length() != 0) {
										qBuf.append("?" + query);
									}
									startWorker(EVENT_TYPE_FETCH_RSS, true, currentTextMode,
											layoutStyle, settings.savePagesEnabled, null);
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
	 * Orders records by their first UTF string ignoring case, or by the second one when the first
	 * is blank; for contacts that is name, then phone. A record that cannot be read sorts after
	 * the other.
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
			return 1;
		}

		int answer = sa.toLowerCase().compareTo(sb.toLowerCase());
		if (answer > 0) {
			return 1;
		}
		if (answer < 0) {
			return -1;
		}
		return RecordComparator.EQUIVALENT;

	}

	/**
	 * Replaces every "%1" in s with repl, or removes it when repl is null or empty; for example
	 * "Support %1" with "PicoRSS" gives "Support PicoRSS".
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
	 * Turns parentheses into spaces and trims the ends; for example "(555) 123" gives "555  123".
	 * The first parameter is not read.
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

	/**
	 * Static accessors that give code outside this instance access to its private state and
	 * readers.
	 */
	static boolean addContact(PicoRSS rss, FeedEntry entry) {
		return rss.addContact(entry);
	}

	/**
	 * Contacts are cleared before loadContacts, so the refresh starts from an empty vector.
	 */
	static void reloadContacts(PicoRSS s) {
		s.contacts.removeAllElements();
		// s serves as the comparator, so contacts come back ordered by name, or by phone when the
		// name is blank.
		loadContacts(s, s.contacts);
	}

	static void showAlert(PicoRSS s, byte what, byte level, String msg) {
		s.showAlert(what, level, msg);
	}

	static byte[] readBytes(PicoRSS s, int sz) {
		return s.readBytes(sz);
	}

	static String setCurrentUrl(PicoRSS s, String url) {
		return s.currentUrl = url;
	}

	static String readString(PicoRSS s) {
		return s.readString();
	}

	static String setArticleTitle(PicoRSS s, String title) {
		return s.articleTitle = title;
	}

	static String getCurrentUrl(PicoRSS s) {
		return s.currentUrl;
	}

	static boolean setZoomMode(PicoRSS s, boolean zoomMode) {
		return s.zoomMode = zoomMode;
	}

	static boolean readBoolean(PicoRSS s) {
		return s.readBoolean();
	}

	static boolean setImagesOn(PicoRSS s, boolean imagesOn) {
		return s.imagesOn = imagesOn;
	}

	static byte setLayoutStyle(PicoRSS s, byte layoutStyle) {
		return s.layoutStyle = layoutStyle;
	}

	static boolean clearRecordReply(PicoRSS s, boolean readFlag) {
		// Sets recordReply to false and returns it.
		return s.recordReply = false;
	}

	static void showContent(PicoRSS s, byte type) {
		s.showContent(type);
	}

}
