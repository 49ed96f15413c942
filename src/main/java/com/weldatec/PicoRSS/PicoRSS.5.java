package com.weldatec.PicoRSS;
import java.util.Calendar;
import java.util.Date;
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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

import com.weldatec.files.FileBrowser;
import com.weldatec.media.MediaCache;
import com.weldatec.mms.MmsSender;
import com.weldatec.sms.SmsSender;

public class PicoRSS extends MIDlet implements PageListener, CommandListener, ItemCommandListener, RecordComparator
{
   private List feedList;
   private Vector feeds;
   private List myFeedList;
   private List headlinesList;
   private String nextPageUrl;
   private Vector headlineLinks;
   private Image headerImage;
   private Image loadMoreIcon;
   private String selectedLink;
   private String selectedTitle;
   public static long bytesRead = 0L;
   public static long lastFeedTime = 0L;
   public static long lastSavedTime = 0L;
   public static long bytesTotal = 0L;
   static Display display;
   private List attachmentList;
   private FeedEditor capture;
   private String screenTitle;
   private Form mainForm3;
   private Vector pageHistory;
   private List toList;
   private int fetchIndex;
   private int contactsIndex;
   private int shareIndex;
   private List mainMenu = null;
   private List contactsList = null;
   private List helpList;
   private int statisticsIndex;
   private int usersGuideIndex;
   private int aboutIndex;
   private int supportIndex;
   private int privacyIndex;
   private Vector contacts = new Vector();
   private List currentList;
   private Form contactForm = null;
   private Form recipientForm;
   private Displayable previousScreen;
   private Form articleForm;
   private String articleUrl;
   private Form pendingForm;
   public static TextBox inputBox = null;
   public static boolean refreshing;
   public static boolean articleHasImage;
   public static byte[] articleImage;
   private Form findForm;
   private String lastSearchText = null;
   private List popularList;
   private List recentList;
   private int imageIndex;
   private int paddingLeft;
   private int paddingTop;
   private List savedPagesList;
   private List feedChoices;

   // Menu commands
   private static Command backCommand;
   private static Command sendCommand;
   private static Command importCommand;
   private static Command cancelSearchCommand;
   private static Command deleteCommand;
   private static Command newContactCommand;
   private static Command shareCommand;
   private static Command saveAttachmentsCommand;
   private static Command attachImageCommand;
   private static Command addAttachmentCommand;
   private static Command sendPageCommand;
   private static Command cancelMessageCommand;
   private static Command contactsCommand;
   private static Command resetCommand;
   static final Command attachmentsCommand;
   static final Command cancelCommand3;
   private static Command backCommand2;
   private static Command selectCommand2;
   private static Command deleteCommand2;
   private static Command backCommand3;
   private static Command openCommand;
   private static Command contactEditCommand;

   private Worker worker = null;
   private Object editedObject;
   private Command lastCommand;
   public static Settings settings;
   public static String midletName;
   public static String midletVersion;
   public static String midletVendor;
   public static String platformName;
   public static String localeName;
   public static String baseTitle;
   public static FileBrowser fileSaver;
   public static MediaCache mediaCache;
   public static SmsSender contactImporter;
   public static MmsSender deviceInfo;

   private void handleContactsCommand(Command command)
   {
      // Outside secure mode, the list's own select acts as edit. In secure mode only the explicit
      // commands act.
      if ((command == List.SELECT_COMMAND) && (settings.secure == false))
      {
         command = contactEditCommand;
      }

      this.lastCommand = command;
      editedObject = null;
      contactForm = null;

      System.gc();

      if (command == deleteCommand)
      {
         editedObject = null;
         showContactForm((Displayable)null, (Displayable)null);
      }
      else if (command == contactEditCommand)
      {
         // contactsList rows must stay in the same order as contacts, because the selected row
         // indexes the vector.
         editedObject = contacts.elementAt(contactsList.getSelectedIndex());
         showContactForm((Displayable)null, (Displayable)null);
      }
      else if (command == deleteCommand2)
      {
         // With showHeaders set, deletion asks for confirmation first. Otherwise the contact is
         // deleted at once.
         if (settings.showHeaders)
         {
            Contact contact = (Contact)contacts.elementAt(contactsList.getSelectedIndex());
            String text = fillPlaceholder("Are you sure you want to delete '%1'?", contact.toSerialString());
            showConfirm((byte)2, text);
         }
         else
         {
            deleteContact();
         }
      }
      else if (command == backCommand3)
      {
         PicoRSS.display.setCurrent(mainMenu);
      }
      else if (command == newContactCommand)
      {
         Contact contact = (Contact)contacts.elementAt(contactsList.getSelectedIndex());

         if ((contact.extra != null) && (contact.extra.length() != 0))
         {
            previousScreen = PicoRSS.display.getCurrent();
            recipientForm = newForm("Phone");

            String value = contact == null ? null : contact.extra;
            TextField phoneField =
               newTextField("Phone #: ", value,
                  32, TextField.PHONENUMBER);

            recipientForm.append(phoneField);
            showAttachments(recipientForm, true, contact);

            recipientForm.addCommand(contactsCommand);
            recipientForm.addCommand(newContactCommand);
            recipientForm.addCommand(backCommand2);

            recipientForm.setCommandListener(this);

            PicoRSS.display.setCurrent(recipientForm);
         }
         else
         {
            showAlert((byte)-114, (byte)3, fillPlaceholder("Missing phone number for contact: '%1'", contact.toSerialString()));
         }
      }
      else if (command == shareCommand)
      {
         Contact contact = (Contact)contacts.elementAt(contactsList.getSelectedIndex());

         if (isReachable(contact))
         {
            showMessageForm(contact, null, null, null);
         }
         else
         {
            // An unreachable contact gets an alert naming what the available sender needs. With
            // neither sender, nothing is shown.
            if (deviceInfo == null)
            {
               if (contactImporter != null)
               {
                  showAlert((byte)-114, (byte)3, fillPlaceholder("Missing phone number for contact: '%1'", contact.toSerialString()));
               }
            }
            else
            {
               showAlert((byte)-88, (byte)3, fillPlaceholder("To send message, a phone number or email address is required for contact: '%1'", contact.toSerialString()));
            }
         }
      }
      else if (command == importCommand)
      {
         startContactImport(false);
      }
      else if (command == backCommand)
      {
         // Clearing savedPagesList makes showShareOptions skip its selection check and share the
         // contact held in editedObject.
         savedPagesList = null;
         editedObject = contacts.elementAt(contactsList.getSelectedIndex());

         resetHistory();
         showShareOptions();
      }
   }

   private void recordContactUse(Contact target)
   {
      // This bumps the use count and last-use time on the stored contact that matches target. With
      // no match, storage is left unchanged.
      Contact contact = findMatchingFeed(target, contacts);

      if (contact != null)
      {
         contact.sortOrder++;
         contact.timestamp = new Date().getTime();

         saveContact(contact);
      }
   }

   private void captureMedia()
   {
      // sortAscending chooses between the still-image and video capture locators.
      if (settings.sortAscending)
      {
         this.screenTitle = "capture://image";
      }
      else
      {
         this.screenTitle = "capture://video";
      }

      // The attach-image command is offered only while the article has no image.
      capture = new FeedEditor(PicoRSS.display, screenTitle, this.articleForm, false, mediaCache, articleHasImage ? null : attachImageCommand);

      capture.setCommandListener(this);
      PicoRSS.display.setCurrent(capture);

      String error = capture.getError();

      if (error != null)
      {
         showAlert((byte)-106, (byte)3, error);
      }
      else
      {
         PicoRSS.display.setCurrent(capture);
      }
   }

   private void handleMessageCommand(Command command)
   {
      if (command == backCommand3)
      {
         PicoRSS.display.setCurrent(toList);
      }
      else if (command == cancelMessageCommand)
      {
         Vector recipients = new Vector();
         int length = toList.size();
         boolean[] flags = new boolean[length];

         int fetchCount = toList.getSelectedFlags(flags);

         if (fetchCount > 0)
         {
            int index;

            for (index = 0; index < length; index++)
            {
               if (flags[index])
               {
                  boolean recordUsage = false;

                  // The contact is rebuilt from the row text, so it is a new object.
                  // recordContactUse looks up the stored match to update it.
                  Contact contact = new Contact(toList.getString(index));

                  // A phone number is preferred. An email address is used only when the MMS sender
                  // exists. A contact with neither is left out without an error.
                  if ((contact.extra != null) && (contact.extra.length() != 0))
                  {
                     recipients.addElement(new String(contact.extra));
                     recordUsage = true;
                  }
                  else if ((contact.address != null) && (contact.address.length() != 0))
                  {
                     if (deviceInfo != null)
                     {
                        recipients.addElement(new String(contact.address));
                        recordUsage = true;
                     }
                  }

                  // Only contacts that actually became recipients have their usage recorded.
                  if (recordUsage)
                  {
                     recordContactUse(contact);
                  }
               }
            }
         }

         if (recipients.size() == 0)
         {
            showAlert((byte)-111, (byte)3, "Missing recipient(s). Select 'Send to' and select recipient(s)");
         }
         else
         {
            // This matches the row order of the priority group built for sendCommand: High is 0,
            // Normal 1, Low 2.
            final int MMS_PRIORITY_NORMAL = 1;

            int mmsPriority = MMS_PRIORITY_NORMAL;
            String content;

            if (inputBox != null)
            {
               content = inputBox.getString();
            }
            else
            {
               content = ((TextField)articleForm.get(0)).getString();
            }

            // Empty text is rejected only for the text box. Content taken from the article form
            // may be empty.
            if (((content != null) && (content.length() != 0)) || (inputBox == null))
            {
               boolean showRead = settings.debug;
               boolean leaveContactInfo = settings.hideRead;

               // Without the delivery options form, the defaults come from settings, the same
               // values used to preset that form.
               if (pendingForm != null)
               {
                  ChoiceGroup output = (ChoiceGroup)pendingForm.get(0);
                  showRead = output.isSelected(0);
                  leaveContactInfo = output.isSelected(1);

                  // The priority group is appended to pendingForm only when the MMS sender exists,
                  // so get(1) is read under that same condition.
                  if (deviceInfo != null)
                  {
                     output = (ChoiceGroup)pendingForm.get(1);
                     mmsPriority = output.getSelectedIndex();

                     if (mmsPriority == -1)
                     {
                        mmsPriority = MMS_PRIORITY_NORMAL;
                     }
                  }
               }

               List attachmentList = this.attachmentList;

               final boolean leaveContactInfo2 = leaveContactInfo;
               final boolean showRead2 = showRead;
               final int mmsPriority2 = mmsPriority;

               final List attachmentList2 = attachmentList;
               final String content2 = content;
               final Vector recipients2 = recipients;

               showProgress("Sending message...");

               boolean useSystemDb = requiresEmail(recipients2);

               // The MMS path is taken whenever the message needs more than plain text:
               // attachments, an image, an email recipient as reported by requiresEmail, a
               // non-normal priority, or either delivery option. Otherwise plain text goes through
               // the MMS sender if present, else the SMS sender.
               if ((deviceInfo != null) &&
                   (((attachmentList2 != null) && (attachmentList2.size() > 0)) ||
                    (articleImage != null) || useSystemDb || (mmsPriority2 != MMS_PRIORITY_NORMAL) ||
                    showRead2 || leaveContactInfo2))
               {
                  String extension = null;

                  if (articleImage != null)
                  {
                     if (articleUrl == null)
                     {
                        if (baseTitle == null)
                        {
                           // With neither a URL nor baseTitle, the extension comes from capture,
                           // which captureMedia sets.
                           extension = capture.getExtension();
                        }
                        else
                        {
                           String format;

                           // Trim out ' ' and beyond
                           int index = baseTitle.indexOf(' ');

                           if (index == -1)
                           {
                              format = new String(baseTitle).trim();
                           }
                           else
                           {
                              format = new String(baseTitle.substring(0, index)).trim();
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
                              // A bare "image/" has nothing after the prefix, so "jpg" is used
                              // rather than an empty extension.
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
                        String url = articleUrl;

                        if ((url == null) || (url.length() == 0))
                        {
                           extension = "jpg";
                        }
                        else
                        {
                           url = new String(url.toLowerCase());

                           // The extension is whatever follows the last dot of the lowercased URL.
                           // Example: ".../Photo.JPG" gives "jpg". No dot, or a dot at the very
                           // end, falls back to "jpg".
                           int index = url.lastIndexOf('.');

                           if ((index == -1) || (index + 1 >= url.length()))
                           {
                              extension = "jpg";
                           }
                           else
                           {
                              extension = url.substring(index + 1);

                              // Everything from '(' on is dropped, so "gif(2)" gives "gif".
                              index = extension.indexOf('(');

                              if (index != -1)
                              {
                                 extension = extension.substring(0, index).trim();
                              }
                           }
                        }
                     }
                  }

                  final String extension2 = extension;
                  Displayable inputForm;
                  final Displayable returnScreen;

                  if (inputBox != null)
                  {
                     inputForm = inputBox;
                  }
                  else
                  {
                     inputForm = this.articleForm;
                  }

                  // After an MMS send, the user returns to the main menu when the message started
                  // from the contacts or share entry. Otherwise it returns to the form on top of
                  // the page history, or to the main menu when that history is empty.
                  if ((mainMenu.getSelectedIndex() == contactsIndex) || (mainMenu.getSelectedIndex() == shareIndex))
                  {
                     returnScreen = mainMenu;
                  }
                  else
                  {
                     // Find History object, if any
                     PageState state = null;

                     if ((pageHistory != null) && (pageHistory.size() > 0))
                     {
                        state = (PageState)pageHistory.lastElement();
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

                  deviceInfo.sendMessage(PicoRSS.display, fileSaver,
                     recipients2, useSystemDb, content2, mmsPriority2,
                     showRead2, leaveContactInfo2, settings.signature,
                     attachmentList2, articleImage,
                     extension2, returnScreen, inputForm);
               }
               else if (deviceInfo != null)
               {
                  Displayable inputForm;

                  if (inputBox != null)
                  {
                     inputForm = inputBox;
                  }
                  else
                  {
                     inputForm = this.articleForm;
                  }

                  deviceInfo.sendMessage(PicoRSS.display, recipients2, content2,
                     settings.signature, previousScreen, inputForm);
               }
               else if (contactImporter != null)
               {
                  Displayable inputForm;

                  if (inputBox != null)
                  {
                     inputForm = inputBox;
                  }
                  else
                  {
                     inputForm = this.articleForm;
                  }

                  contactImporter.sendMessage(PicoRSS.display, recipients2, content2, previousScreen, inputForm);
               }
            }
            else
            {
               showAlert((byte)-99, (byte)3, "This text message is empty");
            }
         }
      }
      else if (command == addAttachmentCommand)
      {
         FileBrowser fileSaver = PicoRSS.fileSaver;

         fileSaver.showMenu(this, PicoRSS.display, attachmentList, false,
                            articleForm, refreshing ? null : saveAttachmentsCommand,
                            settings.secure, settings.showHeaders);
      }
      else if (command == sendPageCommand)
      {
         // Capturing over an existing image first asks for confirmation.
         if (articleImage == null)
         {
            captureMedia();
         }
         else
         {
            showConfirm((byte)11, "This will replace the current image, proceed?");
         }
      }
      else if (command == saveAttachmentsCommand)
      {
         if (attachmentList != null)
         {
            backupAttachments();
            PicoRSS.display.setCurrent(attachmentList);
         }
      }
      else if (command == attachImageCommand)
      {
         // With showHeaders set, removing the image asks for confirmation first.
         if (settings.showHeaders)
         {
            showConfirm((byte)24, "Are you sure you want to remove this image?");
         }
         else
         {
            removeArticleImage();
         }
      }
      else if (command == sendCommand)
      {
         // The delivery options form is built once and kept, so choices made there carry over
         // between sends.
         if (pendingForm == null)
         {
            ChoiceGroup output;
            pendingForm = newForm("Delivery Options");

            output = new ChoiceGroup("Delivery Options",
               ChoiceGroup.MULTIPLE, new String[]{
                  "Get notified when message is read",
                  "Send anonymously"
                  }, null);

            output.setSelectedIndex(0, settings.debug);
            output.setSelectedIndex(1, settings.hideRead);
            pendingForm.append(output);

            if (deviceInfo != null)
            {
               output = new ChoiceGroup("Message priority",
                  ChoiceGroup.EXCLUSIVE, new String[]{
                     "High", "Normal", "Low"
                     }, null);

               // Normal is preselected so an untouched form sends with the default priority.
               output.setSelectedIndex(1, true);

               pendingForm.append(output);
            }

            pendingForm.addCommand(cancelCommand3);
            pendingForm.setCommandListener(this);
         }

         PicoRSS.display.setCurrent(pendingForm);
      }
   }

   private void handleFindCommand(Command command)
   {
      // pageHistory must be non-empty here, since lastElement throws on an empty Vector.
      PageState state = (PageState)pageHistory.lastElement();
      Item item = null;

      if (command == backCommand2)
      {
         PicoRSS.display.setCurrent(state.form);
      }
      else
      {
         if (command == cancelSearchCommand)
         {
            // Clearing the previous match makes this search begin again at the first entry.
            state.selectedItem = null;
         }

         lastSearchText = ((TextField)findForm.get(0)).getString();
         // When the first choice of the second field is selected, matching is case sensitive.
         // Otherwise both the search text and each item's text are lowered before comparing.
         settings.dirty = ((ChoiceGroup)findForm.get(1)).isSelected(0);

         // Start just after the previous match, or at the top if there was none
         int index = -1;

         if ((state.entries != null) && (state.entries.size() > 0))
         {
            if (state.selectedItem != null)
            {
               int size = state.entries.size();

               for (int position = 0; position < size; position++)
               {
                  FeedData data = (FeedData)state.entries.elementAt(position);

                  if (data.item == state.selectedItem)
                  {
                     // The modulo wraps a match on the last entry back to the top. If the previous
                     // item is no longer among the entries, index stays -1 and the search reports
                     // not found.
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

            if (state.selectedItem == null)
            {
               // With no previous match, the scan starts at 0 and ends when the index wraps back
               // to 0, so every entry is checked once. A single entry is still checked, because
               // the do-while runs its body before testing.
               last = 0;
            }
            else
            {
               // With a previous match, the scan starts just after it and stops before reaching it
               // again, so that item is not checked again. Example: with 5 entries and the
               // previous match at 2, first is 3 and last is 2, so entries 3, 4, 0 and 1 are
               // scanned.
               last = (first + state.entries.size() - 1) % state.entries.size();
            }

            String text;

            if (settings.dirty)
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
               FeedData data = (FeedData)state.entries.elementAt(index);

               // Only StringItem entries carry text to search. Other and null items are passed
               // over but still take part in the wrap-around.
               if ((data.item != null) && (data.item instanceof StringItem))
               {
                  StringItem temp = (StringItem)data.item;
                  String value = temp.getText();

                  if (value != null)
                  {
                     if (settings.dirty == false)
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

         state.selectedItem = item;

         if (state.selectedItem == null)
         {
            showAlert((byte)-90, (byte)1, "Search string not found");
         }
         else
         {
            openItem(state.selectedItem, state.form);
         }
      }
   }

   private Feed selectedFeed()
   {
      Feed feed = null;
      int index;

      // Returns null when either list is missing or nothing is selected. The selected row indexes
      // feeds, so the list and the vector must stay in step.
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

   private void handlePopularCommand(Command command)
   {
      if (command == backCommand2)
      {
         PicoRSS.display.setCurrent(currentList);
      }
      else if (command == cancelCommand3)
      {
         // Confirming applies the list's choices before returning, while back returns without
         // applying them.
         applySelection(popularList);
         PicoRSS.display.setCurrent(currentList);
      }
   }

   private void handleRecentCommand(Command command)
   {
      if (command == backCommand2)
      {
         PicoRSS.display.setCurrent(currentList);
      }
      else if (command == cancelCommand3)
      {
         applySelection(recentList);
         PicoRSS.display.setCurrent(currentList);
      }
   }

   private void handleHelpCommand(Command command)
   {
      if (command == backCommand3)
      {
         PicoRSS.display.setCurrent(mainMenu);
      }
      else if ((command == selectCommand2) ||
               ((command == List.SELECT_COMMAND) && (settings.secure == false)))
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
            mainForm3 = newForm("Statistics");
            String value = null;

            mainForm3.addCommand(cancelCommand3);
            mainForm3.addCommand(resetCommand);

            value = "Since reset: " + formatBytes(settings.bytesIn) + " " + "data";

            // The SMS count appears only when a sender exists, and the MMS count only with the MMS
            // sender. "messages" is appended once after both.
            if ((contactImporter != null) || (deviceInfo != null))
            {
               value = value + ", " + bytesRead + " SMS";
            }

            if (deviceInfo != null)
            {
               value = value + ", " + lastSavedTime + " MMS";
            }

            if ((contactImporter != null) || (deviceInfo != null))
            {
               value = value + " messages";
            }

            value = value + "\n";
            mainForm3.append(value);

            String suffix;

            // bytesOut holds the reset time in milliseconds, and zero means it was never reset.
            if (settings.bytesOut == 0L)
            {
               suffix = "Never";
            }
            else
            {
               Date date = new Date(settings.bytesOut);
               Calendar calendar = Calendar.getInstance();

               calendar.setTime(date);
               // Calendar months count from zero, so one is added to give day/month/year.
               suffix = "" + calendar.get(Calendar.DAY_OF_MONTH) + "/" +
                  (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
            }

            mainForm3.append("Reset date: " + suffix + "\n");
            mainForm3.append("Data this month: " + formatBytes(settings.lastUpdate) + "\n");

            if ((contactImporter != null) || (deviceInfo != null))
            {
               mainForm3.append("SMS this month: " + lastFeedTime + "\n");
            }

            if (deviceInfo != null)
            {
               mainForm3.append("MMS this month: " + bytesTotal + "\n");
            }

            mainForm3.setCommandListener(this);
            PicoRSS.display.setCurrent(mainForm3);
         }
      }
   }

   private void showShareOptions()
   {
      // -2 marks that no saved-pages list is involved, so the menu is shown without a selection
      // check. -1 means nothing was selected: an alert is shown and no menu.
      int index = -2;

      if (savedPagesList != null)
      {
         index = savedPagesList.getSelectedIndex();

         if (index == -1)
         {
            showAlert((byte)-82, (byte)3, "Select an item to share");
         }
      }

      if (index != -1)
      {
         feedChoices = new List("Share Using", List.IMPLICIT);

         if ((contactImporter != null) || (deviceInfo != null))
         {
            // For the image entry, SMS is offered only when the MMS sender exists.
            if ((index != imageIndex) || (deviceInfo != null))
            {
               // paddingLeft and paddingTop hold the row positions of the SMS and Twitter choices,
               // or -1 when a choice is left out, so the later selection can be matched against
               // them.
               paddingLeft = feedChoices.append("SMS", null);
            }
            else
            {
               paddingLeft = -1;
            }
         }
         else
         {
            paddingLeft = -1;
         }

         if (index != imageIndex)
         {
            paddingTop = feedChoices.append("Twitter", null);
         }
         else
         {
            paddingTop = -1;
         }

         feedChoices.addCommand(selectCommand2);
         feedChoices.addCommand(backCommand3);

         feedChoices.setCommandListener(this);
         PicoRSS.display.setCurrent(feedChoices);
      }
   }

   private void handleHeadlinesCommand(Command command)
   {
      if (command == backCommand3)
      {
         // Back goes to the main menu when the headlines came from the fetch entry, and to the
         // feed list otherwise.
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

      if (((command == openCommand) || ((command == List.SELECT_COMMAND) && (settings.secure == false))) &&
          ((index = headlinesList.getSelectedIndex()) >= 0))
      {
         String title = headlinesList.getString(index);

         // The "Load More..." row is always last, so size minus one is the number of headlines
         // already shown and serves as the offset for the next page.
         if ("Load More...".equals(title))
         {
            // Without a next-page URL, more items are requested across feeds: offset, page size,
            // feed count, then one URL per feed. This loop's filter must select the same feeds
            // that countActiveFeeds counts, so the number sent matches the URLs that follow.
            if (nextPageUrl == null)
            {
               createWorker((byte)33, true, false, (byte)0, false, "Load More...");
               addRequestInt(headlinesList.size() - 1);
               addRequestInt(settings.itemsPerPage);
               addRequestInt(countActiveFeeds());

               int size = feeds.size();

               for (int position = 0; position < size; position++)
               {
                  Feed feed = (Feed)feeds.elementAt(position);

                  if ((feed != null) && feed.enabled && (feed.url != null) && (feed.url.length() != 0))
                  {
                     addRequestString(feed.url);
                  }
               }

               ((Thread)worker).start();
               return;
            }

            createWorker((byte)29, true, false, (byte)0, false, "Load More...");
            addRequestString(nextPageUrl);
            addRequestInt(headlinesList.size() - 1);
            addRequestInt(settings.itemsPerPage);
            ((Thread)worker).start();
            return;
         }

         // headlineLinks is indexed in step with the rows of headlinesList.
         selectedLink = (String)headlineLinks.elementAt(index);
         selectedTitle = title;

         if ((selectedLink != null) && (selectedLink.length() != 0) && (title != null) && (title.length() != 0))
         {
            String link = selectedLink;

            // Page history is dropped and memory collected before the article request, so the old
            // pages' forms can be reclaimed first.
            resetHistory();
            System.gc();
            createWorker((byte)32, true, settings.showImages, settings.layoutStyle, settings.compressed, null);
            addRequestString(title);
            loadUrl(link);
            ((Thread)worker).start();
         }
      }
   }
}
