package com.weldatec.PicoRSS;

import com.weldatec.image.ImageLoader;
import com.weldatec.a.PlatformBridge;
import com.weldatec.sms.SenderBase;
import com.weldatec.social.SocialClient;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

/**
 * A single MIDlet that is the command listener for every screen it builds. It tells screens apart
 * by object identity, so each screen field must keep pointing at the instance currently shown.
 */
public class PicoRSS extends MIDlet implements ResultListener, CommandListener, ItemCommandListener, RecordComparator
{
	private List activeFeedList;
	private Vector feeds;
	private List myFeedList;
	private List feedList;
	private String searchText;
	private Vector entries;
	private Hashtable lookupTable;
	private Image defaultIcon;
	private Image alternateIcon;
	public static long bytesSent = 0L;
	public static long bytesReceived = 0L;
	public static long sessionBytes = 0L;
	static Display display;
	private List toolsList;
	private List pageMenu;
	private List addFeedList;
	private MediaPlayer mediaPlayerForm;
	private String formTitle;
	private Form trafficForm;
	private Vector menuStack;
	private List linkList;
	private int paddingRight;
	private int itemMenuIndex;
	private List mainMenu = null;
	private List itemList = null;
	private List statusList;
	private String errorText = null;
	private Form feedDescriptionForm = null;
	private Form detailsForm = null;
	private List settingsList = null;
	private Form pageRowsForm = null;
	private Form tweetSettingsForm = null;
	private Form touchscreenForm = null;
	private Form browserSettingsForm = null;
	private Form searchForm = null;
	private Form optionsForm = null;
	private List searchResults = null;
	private Vector recipients = null;
	private Form shareForm = null;
	private Form alertForm;
	private byte alertType;
	private Form confirmForm;
	public static int newCount = 0;
	private List browseItemList;
	private List browseList;
	private Form phoneForm;
	private Displayable phoneReturnScreen;
	private Form messageForm;
	private Form infoForm;
	public static TextBox messageBox = null;
	public static boolean paused;
	public static boolean exiting;
	private Vector savedPages = new Vector();
	private List savedPagesList;
	private DataInputStream dataStream = null;
	private Form accountForm;
	private List recentList;
	private List popularList;
	private CommandEntry pendingAction2;
	private Displayable backScreen;
	private List imageOpsList;
	private int fullsizeIndex;
	private int ocrIndex;
	private int zoomIndex;
	private int saveIndex;
	private int shareLinkIndex;
	private int shareImageLinkIndex;
	private int shareImageIndex;
	private int shareFullImageIndex;
	private int shareMessageIndex;
	private int shareTweetIndex;
	private byte[] imageData;
	private String imageName;
	private Displayable shareReturnScreen;
	private Item shareReturnItem;
	private List shareWhatList;
	private List shareHowList;
	private String imageLink;
	private Form twitterAccountForm;
	private Displayable twitterNextScreen;
	private Displayable twitterBackScreen;
	private TextBox inputBox;
	private static Command openImageCommand;
	private static Command viewCommand;
	private static Command addCommand;
	private static Command sendCommand;
	private static Command addressBookCommand;
	private static Command resetCommand;
	static final Command menuCommand;
	static final Command cancelCommand3;
	private static Command selectCommand;
	private static Command cancelCommand;
	private static Command cancelCommand2;
	private static Command selectCommand2;
	private static Command deleteCommand2;
	private static Command savePageCommand;
	private static Command backCommand2;
	private static Command searchCommand;
	private static Command viewedCommand;
	private static Command addFeedCommand;
	private static Command contactEditCommand;
	private static Command openLinkCommand;
	private WorkerThread worker = null;
	private Object articleObject;
	private String shareLink;
	public static Settings settings;
	public static String platformName;
	public static String deviceModel;
	public static String userAgent;
	public static String clientVersion;
	public static String serverAddress;
	public static String carrierName;
	public static String localeName;
	private static Item focusedItem;
	private boolean debugMode = false;
	private String cacheKey = null;
	private ImageCanvas fullSizeImage = null;
	public static PlatformBridge platformBridge;
	public static ImageLoader imageLoader;
	public static SenderBase smsSender;
	public static SocialClient socialClient;

	/**
	 * Dispatches on the command first and then on which screen sent it. Keep selectCommand ahead
	 * of the screen checks, because it is handled the same way on any screen. Any screen not
	 * matched below falls through to the current menu section and its link menus.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		// Reopens the focused item on the form of the top menu section, whatever screen issued the
		// command.
		if (command == selectCommand)
		{
			if (menuStack != null && menuStack.size() > 0)
			{
				FormSection section = (FormSection)menuStack.lastElement();
				
				showItemOnForm(focusedItem, section.list);
			}
		}
		else if (displayable == activeFeedList)
		{
			// cancelCommand2 acts as the accept command here, and any other command discards the
			// changes. Rows are matched to feeds by index, so the list must have been built in the
			// same order as feeds.
			if (command == cancelCommand2)
			{
				int size = feeds.size();
			
				for (int i = 0; i < size; i++)
				{
					FeedEntry2 feed = (FeedEntry2)feeds.elementAt(i);
					
					// Only feeds whose selection actually changed are written back, which avoids a
					// store write per feed.
					if (feed.selected != activeFeedList.isSelected(i))
					{
						feed.selected = activeFeedList.isSelected(i);
						saveFeed(feed);
					}
				}
			}

			display.setCurrent(settingsList);
			// Dropped so the list is rebuilt from the current feeds the next time it is opened.
			activeFeedList = null;
		}
		else if (displayable == shareForm) // Edit title and URL
		{
			if (command == cancelCommand)
			{
				display.setCurrent(myFeedList);
			}
			else if (command == cancelCommand2)
			{
				FeedEntry2 feed;
				
				if ((feed = selectedFeed()) != null)
				{
					feed.title = ((TextField)shareForm.get(0)).getString();
					feed.url = ((TextField)shareForm.get(1)).getString();
					saveFeed(feed);
				}
				
				showMyFeeds(true);
			}
			
			// Cleared after either command, so the next edit builds a fresh form from the selected
			// feed.
			shareForm = null;
		}
		else if (displayable == searchResults)
		{
			if (command == backCommand2)
			{
				// The back target depends on which add-feed option produced these results. Keyword
				// search (1) returns to its form, and popular (2) or recent (3) return to the add
				// menu. Other indices do nothing.
				switch (addFeedList.getSelectedIndex())
				{
					case 1:
					{
						display.setCurrent(optionsForm);
					}
					break;
				
					case 2:
					case 3:
					{
						display.setCurrent(addFeedList);
					}
					break;
				}
			}		
			else if (command == selectCommand2 || command == List.SELECT_COMMAND && !settings.secure)
			{
				int selInd = searchResults.getSelectedIndex();
				
				if (selInd != -1)
				{
					// recipients holds the URL for each result row by index. Rows beyond its size
					// are ignored.
					if (recipients != null && selInd < recipients.size())
					{
						// The worker must be created before its status is set, and it is started
						// last so the thread sees the URL.
						startWorker((byte)34, true, false, (byte)0, false, null);
						setWorkerStatus((String)recipients.elementAt(selInd));
						worker.start();
					}
				}
			}
		}
		else if (displayable == optionsForm)
		{
			if (command == backCommand2)
			{
				display.setCurrent(addFeedList);
			}
			else if (command == searchCommand)
			{
				String words;
				
				words = ((TextField)optionsForm.get(0)).getString();
				
				if (words != null)
				{
					words = words.trim();
				}
				
				// A query that is empty after trimming is rejected before any request is made.
				if (words == null || words.length() == 0)
				{
					showAlert((byte)-72, (byte)3,
						"Enter at least one search term");
				}
				else
				{
					String query = encodeSearchQuery(words);
				
					startWorker((byte)35, true, false, (byte)0, false, null);
					setWorkerStatus(query);
					worker.start();
				}
			}
		}
		else if (displayable == myFeedList)
		{
			if (command == backCommand2)
			{
				display.setCurrent(mainMenu);
			}
			else if (command == selectCommand2 || command == List.SELECT_COMMAND && !settings.secure)
			{
				FeedEntry2 feed;
				
				if ((feed = selectedFeed()) == null)
				{
					return;
				}
				
				// Cleared so that loading this feed builds a new list instead of reusing the
				// previous feed's list.
				feedList = null;
				searchText = feed.url;
			
				startWorker((byte)29, true, false, (byte)0, false, null);
				setWorkerStatus(feed.url);
				// The worker receives 0 and then the page-row setting, in that order, before it
				// starts.
				setWorkerProgress(0);
				setWorkerProgress(settings.pageRows);
				worker.start();
			}
			else if (command == contactEditCommand)
			{
				FeedEntry2 feed;
				
				if ((feed = selectedFeed()) == null)
				{
					return;
				}
				
				shareForm = createForm("Edit Feed");
				shareForm.append(createTextField("Title: ", feed.title, 128, TextField.ANY));
				shareForm.append(createTextField("RSS URL: ", feed.url, 1024, TextField.ANY));
				shareForm.addCommand(cancelCommand);
				shareForm.addCommand(cancelCommand2);
				shareForm.setCommandListener(this);
				display.setCurrent(shareForm);
			}
			else if (command == deleteCommand2)
			{
				FeedEntry2 feed;
				
				if ((feed = selectedFeed()) == null)
				{
					return;
				}
			
				// With settings.showHeaders set, deletion waits for confirmation code 29.
				// Otherwise the feed is deleted at once.
				if (!settings.showHeaders)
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
				// typed URL, and options 1 to 3 are the selected result row through recipients.
				// The title always comes from errorText.
				switch (addFeedList.getSelectedIndex())
				{
					case 0:
					{
						url = ((TextField)searchForm.get(0)).getString();
					}
					break;
				
					case 1:
					case 2: // Popular
					case 3: // Recent
					{
						selInd = searchResults.getSelectedIndex();
						url = (String)recipients.elementAt(selInd);
					}
					break;
				}
			
				if (saveFeed(new FeedEntry2(errorText, url, true, -1)) == true)
				{
					if (selInd != -1)
					{
						// Marks the result row with alternateIcon to show its feed has been added.
						searchResults.set(selInd, searchResults.getString(selInd), alternateIcon);
					}
				
					showMyFeeds(false);
					// Selects the last row of the rebuilt list.
					myFeedList.setSelectedIndex(myFeedList.size() - 1, true);
				
					// alertType -76 tells handleAlertCommand which alert is open when back or view
					// is chosen.
					alertType = -76;
					alertForm = createForm(errorText);
					alertForm.append("RSS feed has been added successfully");
					alertForm.addCommand(backCommand2);
					alertForm.addCommand(viewCommand);
					alertForm.setCommandListener(this);
					display.setCurrent(alertForm);
				}
				else
				{
					showAlert((byte)-74, (byte)3,
						"Failed to add RSS feed");
				}
			}
			else if (command == backCommand2)
			{
				switch (addFeedList.getSelectedIndex())
				{
					case 0:
					{
						display.setCurrent(searchForm);
					}
					break;
				
					case 1:
					case 2: // Popular
					case 3: // Recent
					{
						display.setCurrent(searchResults);
					}
					break;
				}
			}
		}
		else if (displayable == searchForm)
		{
			if (command == cancelCommand3)
			{
				String text;
				
				text = ((TextField)searchForm.get(0)).getString();

				if (text == null || text.length() == 0)
				{
					showAlert((byte)-71, (byte)3,
						"Enter the URL of the RSS feed");
				}
				else
				{
					startWorker((byte)34, true, false, (byte)0, false, null);
					setWorkerStatus(text);
					worker.start();
				}
			}
			else if (command == backCommand2)
			{
				display.setCurrent(addFeedList);
			}
		}
		else if (displayable == addFeedList)
		{
			if (command == backCommand2)
			{
				if (isSelectedIndex(paddingRight) == true)
				{
					display.setCurrent(mainMenu);
				}
				else
				{
					display.setCurrent(myFeedList);
				}
			}
			else if (command == selectCommand2 || command == List.SELECT_COMMAND && !settings.secure)
			{
				int selInd = addFeedList.getSelectedIndex();
				
				if (selInd < 0)
				{
					return;
				}
				
				if (selInd == 0)
				{
					searchForm = createForm("Enter RSS URL");
					searchForm.append(createTextField("URL: ", "http://", 1024, TextField.URL));
					searchForm.addCommand(backCommand2);
					searchForm.addCommand(cancelCommand3);
					searchForm.setCommandListener(this);
					display.setCurrent(searchForm);
				}
				else if (selInd == 1)
				{
					optionsForm = createForm("Search Keyword");
					optionsForm.append(createTextField("Search words: ", null, 1024, TextField.ANY));
					optionsForm.addCommand(backCommand2);
					optionsForm.addCommand(searchCommand);
					optionsForm.setCommandListener(this);
					display.setCurrent(optionsForm);
				}
				else if (selInd == 2) // Show popular feeds
				{
					startWorker((byte)36, true, false, (byte)0, false, null);
					worker.start();
				}
				else if (selInd == 3) // Show recent feeds
				{
					startWorker((byte)37, true, false, (byte)0, false, null);
					worker.start();
				}
			}
		}
		else if (displayable == browserSettingsForm)
		{
			if (command == cancelCommand2)
			{
				ChoiceGroup group = (ChoiceGroup)browserSettingsForm.get(0);

				settings.useCache = group.isSelected(0);

				group = (ChoiceGroup)browserSettingsForm.get(1);

				settings.pageNumber = group.getSelectedIndex();

				group = (ChoiceGroup)browserSettingsForm.get(2);

				// The six flags map in order to the six entries of the third group.
				// getSelectedFlags throws IllegalArgumentException if the array is shorter than
				// the group.
				boolean[] flags = new boolean[6];
				
				group.getSelectedFlags(flags);
				
				settings.notifications = flags[0];
				settings.autoRefresh = flags[1];
				settings.ready = flags[2];
				settings.soundEnabled = flags[3];
				settings.wrapText = flags[4];
				settings.confirmExit = flags[5];
				
				group = (ChoiceGroup)browserSettingsForm.get(3);
				settings.mode = (byte)group.getSelectedIndex();

				saveSettings();
			}

			display.setCurrent(settingsList);
		}
		else if (displayable == pageRowsForm)
		{
			if (command == cancelCommand2)
			{
				try
				{
					// A non-numeric or negative entry falls back to 10. Zero is kept as entered.
					settings.pageRows = Integer.parseInt(((TextField)pageRowsForm.get(0)).getString());
				}
				catch (NumberFormatException e)
				{
					settings.pageRows = 10;
				}
				
				if (settings.pageRows < 0)
				{
					settings.pageRows = 10;
				}
				
				saveSettings();
			}
			
			// Dropped so the form is rebuilt from the saved value next time.
			pageRowsForm = null;
			display.setCurrent(settingsList);
		}
		else if (displayable == imageOpsList)
		{
			if (command == cancelCommand)
			{
				display.setCurrent(backScreen);
				return;
			}

			if (command != selectCommand2 && (command != List.SELECT_COMMAND || settings.secure))
			{
				return;
			}

			int selInd = imageOpsList.getSelectedIndex();

			if (selInd == -1)
			{
				return;
			}

			// The top menu section supplies the text mode and layout used for whatever the image
			// operation loads.
			FormSection section = (FormSection)menuStack.lastElement();
			boolean currentTextMode = section.visible;
			byte layoutStyle = section.level;

			// This worker is prepared but not started here. It starts only after a language is
			// picked in pageMenu, so backing out of that menu never runs it.
			if (selInd == saveIndex)
			{
				startWorker((byte)18, true, true, layoutStyle, settings.compressed, null);
				setWorkerPaused(false);
				loadUrl(pendingAction2.text);
							
				pageMenu = new List("Document language", List.EXCLUSIVE);
				
				// The chosen name is passed to the worker verbatim, so entries are sent exactly as
				// spelled here.
				final String[] languages = new String[] { "Bulgarian", "Chinese (Traditional)", "Chinese (Simplified)",
					"Czech", "Danish", "Dutch", "English", "Finnish", "French", "German", "Greek",
						"Hungarian", "Indonesian", "Italian", "Jaspanese", "Korean", "Latvian",
							"Norwegian", "Polish", "Portuguese", "Romanian", "Russian",
								"Slovakian", "Slovenian", "Spanish", "Swedish", "Turkish", "Ukranian",
									"Vietnamese" };
				
				for (int i = 0; i < languages.length; i++)		
				{
					pageMenu.append(languages[i], null);
				}
				
				pageMenu.addCommand(cancelCommand3);
				pageMenu.addCommand(backCommand2);
				pageMenu.setCommandListener(this);
				display.setCurrent(pageMenu);
			}
			else if (selInd == fullsizeIndex) // Open at full size
			{
				platformBridge.open(this, pendingAction2.payload, (String)pendingAction2.target, display, null,
					settings.secure, settings.showHeaders);
			}
			else if (selInd == zoomIndex)
			{
				debugMode = true;
				startWorker((byte)5, true, currentTextMode, layoutStyle, settings.compressed, null);
				loadUrl(pendingAction2.text);
				worker.start();
			}
			else if (selInd == ocrIndex)
			{
				startWorker((byte)17, true, true, layoutStyle, false, null);
				// The cache key is taken from the pending action's target before the worker
				// starts.
				cacheKey = (String)pendingAction2.target;
				setWorkerPaused(false);
				setWorkerStatus(pendingAction2.text);
				worker.start();
			}
		}
		else if (displayable == inputBox) // Tweet text
		{
			if (command == cancelCommand)
			{
				display.setCurrent(shareHowList);
			}
			else
			{
				String text = inputBox.getString();
				String account = settings.twitterAccount;
				
				// Null text or account becomes an empty string, so the worker always gets two
				// strings: the account first, then the text.
				if (text == null)
					text = "";
				
				if (account == null)
					account = "";
				
				startWorker((byte)30, true, settings.useCache, settings.textLayout, settings.compressed, null);
				setWorkerStatus(account);
				setWorkerStatus(text);
				worker.start();
			}
		}
		else if (displayable == shareHowList)
		{
			if (command == selectCommand2 || command == List.SELECT_COMMAND && !settings.secure)
			{
				String link = null;
				int whatIndex = -1;
				
				if (shareWhatList != null)
				{
					whatIndex = shareWhatList.getSelectedIndex();
				}
				
				// With no "share what" list, the request came from the item menu, and only a
				// LinkedImage article supplies a link.
				if (whatIndex == -1)
				{
					if (mainMenu.getSelectedIndex() == itemMenuIndex && articleObject instanceof LinkedImage)
					{
						link = ((LinkedImage)articleObject).getUrl();
					}
				}
				else if (whatIndex == shareLinkIndex)
				{
					link = shareLink;
				}
				else if (whatIndex == shareImageLinkIndex || whatIndex == shareFullImageIndex)
				{
					link = imageLink;
				}
				
				// Strip the full-size marker from image links
				if (link != null && link.startsWith("fullsize:") && link.length() > 9)
				{
					link = link.substring(9);
				}
				
				byte[] data = imageData;
				String name = imageName;
				int howIndex = shareHowList.getSelectedIndex();
				
				if (howIndex == -1)
				{
					showAlert((byte)-81, (byte)3, "Select how to share");
				}
				else
				{
					// Only the share-image choice sends the image bytes. Every other choice sends
					// just the link.
					if (whatIndex == shareImageIndex)
					{
						link = null;
					}
					else
					{
						data = null;
						name = null;
					}
					
					if (howIndex == shareMessageIndex)
					{
						shareByMessage(null, name, data, link);
					}
					else if (howIndex == shareTweetIndex)
					{
						try
						{
							// TextBox throws IllegalArgumentException when the initial text is
							// longer than the 1164-character limit, and that case is reported as a
							// link too large to tweet. A null link gives an empty box.
							inputBox = new TextBox("Tweet", link, 1164, 0);
						}
						catch (IllegalArgumentException e)
						{
							inputBox = null;
						}
						
						if (inputBox == null)
						{
							showAlert((byte)-83, (byte)3, "Link is too large to tweet");
						}
						else
						{
							inputBox.addCommand(cancelCommand3);
							inputBox.addCommand(cancelCommand);
							inputBox.setCommandListener(this);
							
							if (settings.twitterAccount != null && settings.twitterAccount.length() != 0)
							{
								display.setCurrent(inputBox);
							}
							else
							{
								// Without a stored account, the account is asked for first and the
								// tweet box follows.
								askTwitterAccount(inputBox, shareHowList, true);
							}
						}
					}
				}
			}
			else if (command == backCommand2)
			{
				if (shareWhatList == null)
				{
					if (mainMenu.getSelectedIndex() == itemMenuIndex)
					{
						display.setCurrent(itemList);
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
			if (command == backCommand2)
			{
				if (shareReturnItem != null && shareReturnScreen instanceof Form)
				{
					showItemOnForm(shareReturnItem, (Form)shareReturnScreen);
				}
				else
				{
					display.setCurrent(shareReturnScreen);
				}
			}
			else if (command == selectCommand2 || command == List.SELECT_COMMAND && !settings.secure)
			{
				showShareOptions();
			}
		}
		else if (displayable == twitterAccountForm)
		{
			if (command == cancelCommand)
			{
				twitterAccountForm = null;
				display.setCurrent(twitterBackScreen);
			}
			else if (command == cancelCommand2 || command == cancelCommand3)
			{
				// Store the account when asked to, or when none was set before
				boolean save = command == cancelCommand2 || settings.twitterAccount == null
					|| settings.twitterAccount.length() == 0;
				
				// The entered account is used for this session even when it is not saved.
				settings.twitterAccount = ((TextField)twitterAccountForm.get(0)).getString();
				
				if (save)
				{
					saveSettings();
				}
				
				display.setCurrent(twitterNextScreen);
			}
		}
		else if (displayable == statusList)
		{
			handleStatusCommand(command);
		}
		else if (displayable == recentList)
		{
			handleRecentCommand(command);
		}
		else if (displayable == popularList)
		{
			handlePopularCommand(command);
		}
		else if (displayable == feedList)
		{
			handleFeedListCommand(command);
		}
		else if (displayable == infoForm)
		{
			handleInfoForm();
		}
		else if (displayable == accountForm)
		{
			handleAccountCommand(command);
		}
		else if (displayable == browseList)
		{
			handleBrowseCommand(command);
		}
		else if (displayable == browseItemList)
		{
			handleBrowseItemCommand(command);
		}
		else if (displayable == linkList)
		{
			handleLinkListCommand(command, displayable);
		}
		else if (displayable == savedPagesList)
		{
			if (command == backCommand2)
			{
				display.setCurrent(mainMenu);
			}
			else if (command == viewedCommand || command == List.SELECT_COMMAND && !settings.secure)
			{
				int index = savedPagesList.getSelectedIndex();
				
				if (index == -1)
				{
					return;
				}
			
				// savedPages holds the record for each row of savedPagesList by index.
				StoredRecord pageRec = (StoredRecord)savedPages.elementAt(index);
				
				// The menu stack is cleared and a collection is requested before the page is
				// loaded, which frees memory for a possibly large record.
				clearMenuStack();
				System.gc();
				pageRec.load();
					
				if (pageRec.data != null)
				{
					showLoadingScreen("Loading content...");
					// The first byte of the record gives the page type. The stream still starts at
					// byte 0, so the loader reads that byte too. Loading runs on its own thread so
					// the UI stays responsive.
					byte pageType = pageRec.data[0];
					dataStream = new DataInputStream(new ByteArrayInputStream(pageRec.data));
					new Thread(new LoadCanvas(this, pageType)).start();
				}
				else
				{
					display.setCurrent(savedPagesList);
				}
			}
			else if (command == deleteCommand2)
			{
				if (settings.showHeaders)
				{
					showConfirm((byte)8, "Are you sure you want to delete this saved web page?");
				}
				else
				{
					deleteSavedPage();
				}
			}
			else if (command == savePageCommand)
			{
				if (settings.showHeaders)
				{
					showConfirm((byte)9, "Are you sure you want to delete all saved web pages?");
				}
				else
				{
					clearSavedPages();
				}
			}
		}
		else if (displayable == detailsForm)
		{
			handleDetailsCommand(command);
		}
		else if (displayable == itemList)
		{
			handleItemListCommand(command);
		}
		else if (displayable == phoneForm)
		{
			if (command == cancelCommand)
			{
				display.setCurrent(phoneReturnScreen);
			}
			else if (command == addressBookCommand)
			{
				showAddressBook();
			}
			else if (command == sendCommand)
			{
				String phone = ((TextField)phoneForm.get(0)).getString();
				
				if (phone == null || phone.length() == 0)
				{
					showAlert((byte)-111, (byte)3, "Missing phone number");
					return;
				}
				
				sendToPhone(phone);
			}
		}
		else if (displayable == messageForm || displayable == messageBox)
		{
			handleMessageCommand(command);
		}
		else if (displayable == tweetSettingsForm)
		{
			if (command == cancelCommand2)
			{
				try
				{
					settings.tweetLength = Integer.parseInt(((TextField)tweetSettingsForm.get(0)).getString());
				}
				catch (NumberFormatException e)
				{
					settings.tweetLength = 140;
				}
				
				// A non-numeric, zero or negative length falls back to 140.
				if (settings.tweetLength <= 0)
				{
					settings.tweetLength = 140;
				}
				
				// The social choices exist only when a social client is present. Otherwise their
				// previous values are kept.
				if (socialClient != null)
				{
					ChoiceGroup group = (ChoiceGroup)tweetSettingsForm.get(1);
					
					settings.socialMode = group.getSelectedIndex() == 1;
					
					group = (ChoiceGroup)tweetSettingsForm.get(2);
					
					settings.postTitle = group.isSelected(0);
					settings.postLink = group.isSelected(1);
				}
				
				saveSettings();
			}
			
			display.setCurrent(settingsList);
		}
		else if (displayable == touchscreenForm)
		{
			if (command == cancelCommand2)
			{
				ChoiceGroup group = (ChoiceGroup)touchscreenForm.get(0);

				settings.secure = group.isSelected(0);

				saveSettings();
			}

			display.setCurrent(settingsList);
		}
		else if (displayable == fullSizeImage)
		{
			if (command == backCommand2)
			{
				display.setCurrent(imageOpsList);
			}
			else if (command == cancelCommand2)
			{
				platformBridge.open(this, fullSizeImage.getImageData(), fullSizeImage.getName(), display, null,
					settings.secure, settings.showHeaders);
			}
			else if (command == openImageCommand)
			{
				openImageView(null, null, fullSizeImage.getImageData(), fullSizeImage.getName(),
					fullSizeImage.getName(), false, true);
			}
		}
		else if (displayable == toolsList)
		{
			handleToolsCommand(command);
		}
		else if (displayable == mediaPlayerForm)
		{
			if (command == cancelCommand2)
			{
				// The player is stopped before the worker for this title starts.
				mediaPlayerForm.stop(true);
				
				startWorker((byte)23, true, false, (byte)0, false, null);
				setWorkerStatus(formTitle);
				worker.start();
			}
			else
			{
				mediaPlayerForm.commandAction(command, displayable);
			}
		}
		else if (displayable == pageMenu) // Document language menu
		{
			if (command == cancelCommand3)
			{
				int selInd = pageMenu.getSelectedIndex();
				
				if (selInd != -1)
				{
					setWorkerStatus(pageMenu.getString(selInd));
					worker.start();
				}
			}
			else if (command == backCommand2) // Go back
			{
				display.setCurrent(imageOpsList);
			}
		}
		else if (displayable == mainMenu)
		{
			handleMainMenuCommand(command);
		}
		else if (displayable == trafficForm)
		{
			if (command == cancelCommand3)
			{
				display.setCurrent(statusList);
			}
			else if (command == resetCommand) // Reset traffic counters
			{
				// Clears the stored total and both session counters, and records when the reset
				// happened.
				settings.totalBytes = 0L;
				bytesSent = 0L;
				bytesReceived = 0L;
				
				Date date = new Date();
				
				settings.counterResetTime = date.getTime();
				saveSettings();
				// Re-dispatches as a select on the status list to redisplay the traffic figures.
				// selectCommand2 is used so the selectCommand branch at the top is not taken.
				commandAction(selectCommand2, statusList);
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
			
			// The top section's own list is handled first, and only then are its link menus
			// searched.
			if (menuStack != null && menuStack.size() > 0
				&& displayable == ((FormSection)menuStack.lastElement()).list)
			{
				handled = true;
				handleSectionCommand(command);
			}
			
			FormSection section;
			
			// Link menus opened from items of the current section
			if (!handled && menuStack != null && (section = (FormSection)menuStack.lastElement()).items != null)
			{
				for (int i = 0; i < section.items.size(); i++)
				{
					CommandEntry entry = (CommandEntry)section.items.elementAt(i);
					
					// Entries of type 18 carry a LinkMenu whose list is matched by identity
					// against the screen that sent the command.
					if (entry.type == 18 && entry.target != null && ((LinkMenu)entry.target).list == displayable)
					{
						if (command == backCommand2)
						{
							showItemOnForm(entry.item, section.list);
						}
						else if (command == openLinkCommand || command == List.SELECT_COMMAND && !settings.secure)
						{
							LinkMenu menu = (LinkMenu)entry.target;
							List list = menu.list;
							String[] urls = menu.urls;
							boolean[] ads = menu.ads;
							int selInd = list.getSelectedIndex();
							
							// urls and ads are indexed like the menu rows, and a row with a null
							// or empty URL is ignored.
							if (selInd >= 0 && selInd < urls.length && urls[selInd] != null
								&& urls[selInd].length() != 0)
							{
								// Rows flagged as ads go to the platform through platformRequest.
								// Other URLs load in the app through the worker, using the
								// section's mode and layout.
								if (ads[selInd])
								{
									// Screens are released before control leaves the current page.
									releaseScreens();
									
									try
									{
										platformRequest(urls[selInd]);
									}
									catch (Exception e)
									{
										showAlert((byte)117, (byte)1, "Opening this advertisement was cancelled");
									}
								}
								else
								{
									releaseScreens();
									startWorker((byte)5, true, section.visible, section.level, settings.compressed, null);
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
}
