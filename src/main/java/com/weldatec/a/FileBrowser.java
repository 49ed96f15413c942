/*
 * Lets the user browse the device file system through JSR-75 FileConnection and LCDUI screens, to
 * attach files, save a byte array, launch, preview, rename, delete or create entries. showMenu and
 * saveContent both set the shared Display, reset pathStack and call browse(null), so one of them
 * must run before anything else. browse starts a worker thread, and showDirectory builds a List
 * for one directory level and pushes it on pathStack. The full path of any entry is rebuilt by
 * joining the selected string of every stacked list. commandAction routes each command by screen
 * and then by command, starting worker threads that call the static methods with this instance.
 */
package com.weldatec.a;

import com.weldatec.PicoRSS.ImageCanvas;
import com.weldatec.PicoRSS.PicoRSS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The UI thread, where commandAction runs, and worker threads share this state. The static methods
 * take the instance explicitly and change its fields and the Display directly.
 */
class FileBrowser extends PlatformBridge implements CommandListener {
    // Shared State
	Display display;
	
    // File browsing state
    private Image folderIcon;
    private Image fileIcon;
    /**
     * Root list first. The selected entry of each list is one path component, so the stack order
     * must follow the directory nesting or selectedPath builds a wrong path.
     */
    private Vector pathStack; // Contains the displayed lists, one per level
	/**
	 * showDirectory only tests this against null to choose a root listing. For a non-null value
	 * the directory actually listed is the one selectedPath builds from pathStack.
	 */
	private String currentPath; // Entry to list next, null for the root listing
	private List attachList;
	/**
	 * Set from the file.separator system property, falling back to "/". It is one of three
	 * trailing-character tests that mark a list entry as a directory.
	 */
	private String pathSeparator;
	
	// Save
    private Displayable previousScreen;
	/**
	 * When true, lists get "Save as" instead of "Attach", and an access-denied alert returns to
	 * returnScreen instead of attachList.
	 */
	private boolean saveMode;
	private boolean editable;
	private String defaultFileName;
	/**
	 * Bytes written by writeFile. Only saveContent sets them.
	 */
	private byte[] fileData;
	private MIDlet midlet;
	private Command removeAttachmentCommand;
	
	// Screens used by FileBrowser
	List browseList;
	private Form saveForm;
	private Form attachForm;
	private Form newFolderForm;
	private Form renameForm;
	private TextBox previewBox;
	/**
	 * Image preview screen. Back on it returns to the screen that was current when it was created.
	 */
	private ImageCanvas previewItem;
	
	private Form detailsForm;
	private Form confirmForm;
	private Form errorForm;
	/**
	 * Screen that Cancel on a browse list returns to, taken from the caller or from the screen
	 * current at entry.
	 */
	Displayable returnScreen;
	/**
	 * Recorded by showError and used when errorKind matches no specific case.
	 */
	private Displayable errorReturnScreen;
	// For confirm dialogs & errors
	private int pendingAction;
	/**
	 * Chooses where OK on the error form goes: 1 to the rename form, 3 to the browse list, 4 and 5
	 * to the new-folder form, and any other kind (such as 2) to errorReturnScreen.
	 */
	private int errorKind;
    private boolean touchscreenEnabled;
    private boolean confirmDelete;
	
	// Commands
	private static Command openCommand = new Command("Open", Command.SCREEN, 2);
	private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 4);
	private static Command backCommand = new Command("Back", Command.BACK, 98);
	private static Command attachFileCommand = new Command("Attach", Command.SCREEN, 1);
	private static Command saveAsCommand = new Command("Save as", Command.SCREEN, 1);
	private static Command okCommand = new Command("Ok", Command.OK, 2);
	private static Command launchCommand = new Command("Launch", Command.SCREEN, 3);
	private static Command detailsCommand = new Command("Details", Command.SCREEN, 4);
	private static Command renameCommand = new Command("Rename", Command.SCREEN, 4);
	private static Command newFolderCommand = new Command("New folder", Command.SCREEN, 4);
	private static Command deleteCommand = new Command("Delete", Command.SCREEN, 4);
	private static Command yesCommand = new Command("Yes", Command.SCREEN, 4);
	private static Command noCommand = new Command("No", Command.SCREEN, 4);

	// Resources
	private boolean resourcesLoaded = false;

	/**
	 * Runs its body once per instance, guarded by resourcesLoaded. An icon that fails to load
	 * stays null, so list entries appear without an image.
	 */
	private void loadResources() {

		if (!resourcesLoaded) {
			try {
				folderIcon = Image.createImage("/f.png");
			} catch (Exception e) {
				folderIcon = null;
			}
			try {
				fileIcon = Image.createImage("/d.png");
			} catch (Exception e) {
				fileIcon = null;
			}

			// Initialize path separator
			pathSeparator = System.getProperty("file.separator");
			// Both null and empty separators fall back to "/", so later endsWith checks never use
			// an empty suffix.
			if (pathSeparator == null || pathSeparator.length() == 0) {
				pathSeparator = "/";
			}

			resourcesLoaded = true;
		}
	}

	FileBrowser() {
		loadResources();
	}

	/**
	 * Records the current screen and errorKind before replacing the display, so OK in
	 * commandAction can route back. A fresh form is built on each call.
	 */
	private void showError(int errorKindToSet, int unusedAction, String message) {

		errorReturnScreen = display.getCurrent();
		errorKind = errorKindToSet;
		errorForm = PicoRSS.createForm("Error");
		errorForm.append(message);
		errorForm.addCommand(okCommand);
		errorForm.setCommandListener(this);
		display.setCurrent(errorForm);
	}

	/**
	 * Pops the top list for a moment so selectedPath joins only the levels below it, then pushes
	 * it back, leaving the stack unchanged. For example, with selections "E:/", "docs/" and
	 * "a.txt", this returns "E:/docs/". It returns null on an empty stack.
	 */
	private String parentPath() {

		String path = null;
		List tmpList = null;

		if (pathStack.size() > 0) {
			// Remove top component and get selection
			tmpList = (List) pathStack.lastElement();
			pathStack.removeElement(tmpList);
			path = selectedPath();
			pathStack.addElement(tmpList);
		}
		return path;
	}

	/**
	 * Joins the selected string of every stacked list, bottom first, with no separator added;
	 * directory entries already end in one. If a stacked list has no selection, getSelectedIndex
	 * gives -1 and getString throws.
	 */
	private String selectedPath() {

		int index = 0;
		int size = 0;
		List tmpList;
		StringBuffer buffer = new StringBuffer();
		size = pathStack.size();

		for (; index < size; index++) {

			tmpList = (List) pathStack.elementAt(index);
			buffer.append(tmpList.getString(tmpList.getSelectedIndex()));
		}
		return buffer.toString();
	}

	// A mode of -99 opens the connection without an access mode
	private static FileConnection openConnection(String path, int mode) {

		boolean passTwo = true;
		FileConnection connection = null;

		if (mode == -99) {
			try {
				connection = (FileConnection) Connector.open("file://localhost/" + path);
				passTwo = false;
			} catch (Exception e) {
			}

			if (passTwo) {
				try {
					connection = (FileConnection) Connector.open("file:///" + path);
					passTwo = false;
				} catch (Exception e) {
					connection = null;
				}
			}
		} else {
			try {
				connection = (FileConnection) Connector.open("file://localhost/" + path, mode);
				passTwo = false;
			} catch (Exception e) {
			}

			if (passTwo) {
				try {
					connection = (FileConnection) Connector.open("file:///" + path, mode);
					passTwo = false;
				} catch (Exception e) {
					connection = null;
				}
			}
		}
		return connection;
	}

	/**
	 * Returns null when the path cannot be opened or read. The connection is closed in the finally
	 * block before the stream is returned, and the caller closes the stream.
	 */
	public final InputStream openResource(String path) {

		InputStream stream = null;
		FileConnection connection = null;

		try {
			connection = FileBrowser.openConnection(path, Connector.READ);
			if (connection != null && connection.canRead()) {
				stream = connection.openInputStream();
			}
		} catch (Exception e) {
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
				}
			}
		}
		return stream;
	}

	/**
	 * Reads the whole file into one array sized from fileSize(). It returns null if the size is
	 * unknown (-1), the file is unreadable, or anything is thrown, including OutOfMemoryError from
	 * the allocation.
	 */
	private byte[] readFileBytes(String path) {

		InputStream inStream = null;
		FileConnection connection = null;
		byte[] data = null;

		try {

			long dataSize;

			connection = FileBrowser.openConnection(path, Connector.READ);

			if (connection != null && connection.canRead()) {

				inStream = connection.openInputStream();
				if (inStream != null) {

					dataSize = connection.fileSize();

					if (dataSize != -1) {

						long readSize = 0L;
						int readLen = 0;
						int writeOffset = 0;

						data = new byte[(int) dataSize];

						// The loop fills the array in chunks until the size is reached or EOF. For
						// example, with a 2500-byte file, a first read of 1024 means the next read
						// asks for 1476 bytes at offset 1024. If EOF comes early, the rest of the
						// array stays zero.
						while (readSize < dataSize && (readLen = inStream.read(data, writeOffset, (int) (dataSize - readSize))) != -1) {
							readSize += readLen;
							writeOffset += readLen;
						}
					}
				}
			}
		} catch (Throwable e) {
			// Catching Throwable here also covers OutOfMemoryError from a large allocation, which
			// is then reported as a null result.
			data = null;

			// Hint GC
			System.gc();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
				}
			}
		}
		return data;
	}

	// Lists the given entry (or the roots for null) on a worker thread
	private void browse(String path) {

		// Called again because browse can be reached without the constructor having loaded the
		// resources in this instance state.
		loadResources();

		// Written before the thread starts, so the worker sees it; Thread.start orders the write
		// before the new thread runs.
		currentPath = path;

		new Thread(new ListDirectoryTask(this)).start();
	}
	
	/**
	 * Attach mode: saveMode and editable are cleared and a new stack is started at the roots. The
	 * caller's current screen becomes the Cancel target, and attachList receives the chosen paths.
	 */
	final public void showMenu(MIDlet caller, Display d, List list, boolean unusedFlag, Form attachForm, Command removeAttachmentCommand, boolean touchscreenEnabled, boolean confirmDelete) {
		
		this.returnScreen = d.getCurrent();
		midlet = caller;
		saveMode = false;
		editable = false;
		display = d;
		attachList = list;
		pathStack = new Vector();
		this.attachForm = attachForm;
		this.removeAttachmentCommand = removeAttachmentCommand;
		this.touchscreenEnabled = touchscreenEnabled;
		this.confirmDelete = confirmDelete;
		browse(null);
    }

	// Public method to browse for a place to save the given data
	final public void saveContent(MIDlet caller, byte[] data, String filename, Display d, Displayable returnScreen, boolean touchscreenEnabled, boolean confirmDelete) {

		if (filename == null || filename.length() == 0) {
			// Init empty filename
			filename = "";
		} else {
			int charPos = -1;
			
			// Strip everything from the first '(' on
			charPos = filename.indexOf('(');
			// charPos > 0 keeps a name that starts with '(' unchanged; for example, "report
			// (2).pdf" becomes "report".
			if (charPos > 0) {
				filename = filename.substring(0, charPos).trim();
			}
			
			// Keep everything after the last / or \
			charPos = filename.lastIndexOf('/', filename.length() - 1);
			if (charPos != -1) {
				filename = filename.substring(charPos + 1);
			}

			charPos = filename.lastIndexOf('\\', (filename.length() - 1));
			if (charPos != -1) {
				filename = filename.substring(charPos + 1);
			}
		}

		defaultFileName = filename;
		if (defaultFileName == null || defaultFileName.length() == 0) {
			defaultFileName = ""; // avoid null values
		}

        midlet = caller;
		saveMode = true;
		display = d;
		fileData = data;
		// Without a screen from the caller, Cancel returns to whatever was showing when saving
		// began.
		if (returnScreen == null) {
			returnScreen = d.getCurrent();
		}
		this.returnScreen = returnScreen;
		this.touchscreenEnabled = touchscreenEnabled;
		this.confirmDelete = confirmDelete;
		// Now start creating stack
		pathStack = new Vector();
		browse(null);
	}

	/**
	 * Writes fileData to the directory of the current list plus the name typed on saveForm. It
	 * returns false only when an exception is caught.
	 */
	private boolean writeFile() {

		boolean success = true;
		FileConnection connection = null;
		OutputStream outStream = null;
		String path = parentPath();
		String filename;
		
		if (path == null) {
			path = "";
		}
		
		// The trimmed field text is used; an all-blank entry falls back to defaultFileName.
		filename = ((TextField) saveForm.get(0)).getString().trim();
		if (filename == null || filename.length() == 0) {
			filename = defaultFileName;
		}

		path = path + filename;

		try {
			connection = FileBrowser.openConnection(path, Connector.READ_WRITE);
			if (connection != null) {
				// The existing file is deleted first because FileConnection.create throws when the
				// file already exists, so saving overwrites.
				if (connection.exists()) {
					connection.delete();
				}
				connection.create();
				outStream = connection.openOutputStream();
				if (outStream != null) {
					outStream.write(fileData);
					outStream.flush();
				}
			}
		} catch (Exception e) {
			success = false;
		}

		if (outStream != null) {
			try {
				outStream.close();
			} catch (Exception e) {
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
		}
		return success;
	}

	/**
	 * screen must be a List; other screens make this cast throw.
	 */
	private static String getSelectedName(Displayable screen) {

		List tmpList;
		int selectedIndex;
		
		tmpList = (List) screen;
		if ((selectedIndex = tmpList.getSelectedIndex()) != -1) {
			return tmpList.getString(selectedIndex);
		}
		return null;
	}

	/**
	 * Pops the current list and calls browse with a non-null marker. showDirectory then re-lists
	 * the path built from the remaining stack, which is the same directory, so its listing is
	 * refreshed after a change.
	 */
	private void navigateBack() {
		
        List tmpList;
        
		if (pathStack != null && (tmpList = (List) pathStack.lastElement()) != null) {
			pathStack.removeElement(tmpList);
			browse(tmpList.getString(tmpList.getSelectedIndex()));
		}
	}

	private void startDelete() {
		
        new Thread(new DeleteFileTask(this)).start();
	}

	// Handle commands from all forms and alert boxes
	public void commandAction(Command command, Displayable screen) {
		
        if (screen == errorForm) {
            // Dismiss error dialog and stay in current editor
			switch (errorKind) {
			case 1:
				display.setCurrent(renameForm);
				break;
            case 3:
				display.setCurrent(browseList);
				break;
            case 4:
				display.setCurrent(newFolderForm);
				break;
            case 5:
				display.setCurrent(newFolderForm);
				break;
			default:
                // Assume errorReturnScreen has been properly initialized
				display.setCurrent(errorReturnScreen);
				break;
			}
        } else if (screen == detailsForm) {
            if (command == okCommand) {
                display.setCurrent(browseList);
			}
        } else if (screen == confirmForm) {
            // Cancel operation
            if (command == noCommand) {
                display.setCurrent(browseList);
            } else if (command == yesCommand) {
                switch (pendingAction) {
                case 1:
					// pendingAction 1 is set only by the Delete confirmation below.
					startDelete();
					break;
                default:
					break;
				}
			}
        } else if (screen == saveForm) {
            // write out file
            if (command == cancelCommand) {
                display.setCurrent(browseList);
            } else if (command == okCommand) {
                // Writing runs off the UI thread.
                new Thread(new SaveFileTask(this)).start();
            }
        } else if (screen == previewItem) {
            if (command == backCommand) {
                display.setCurrent(previewItem.getParentScreen());
			}
        } else if (screen == previewBox) {
            if (command == backCommand) {
                display.setCurrent(previousScreen);
            }
        } else if (screen == newFolderForm) {
            if (command == cancelCommand) {
				display.setCurrent(browseList);
            } else if (command == okCommand) {
                new Thread(new CreateFolderTask(this)).start();
			}
        } else if (screen == renameForm) {
            if (command == cancelCommand) {
                display.setCurrent(browseList);
            } else if (command == okCommand) {
                new Thread(new RenameFileTask(this)).start();
			}
        } else if (command == saveAsCommand) {
            // A new form is built on each use. writeFile reads its field with get(0), so the
            // filename field must stay the first item.
            saveForm = PicoRSS.createForm("Save As");
            // Truncate the name to fit the 64 char field
            if (defaultFileName.length() > 64)
			{
				// substring(0, 63) keeps 63 characters; an 80-character name becomes 63
				// characters, one under the field maximum.
				defaultFileName = defaultFileName.substring(0, 63);
			}
            saveForm.append(PicoRSS.createTextField("Filename: ", defaultFileName, 64,
				Item.PLAIN));

            saveForm.addCommand(okCommand);
            saveForm.addCommand(cancelCommand);
            saveForm.setCommandListener(this);
            display.setCurrent(saveForm);
        } else if (command == launchCommand) {
			// Three URL forms are tried in turn. Only when all three throw is the alert shown, and
			// it then returns to the browse list.
			try {
                // ex.: file://localhost/C:/docs/report.pdf
                midlet.platformRequest("file://localhost/" + selectedPath());
			} catch (Exception e1) {
				try {
                    // ex.: file:///C:/docs/report.pdf
                    midlet.platformRequest("file:///" + selectedPath());
				} catch (Exception e2) {
					try {
                        // ex.: C:/docs/report.pdf
                        midlet.platformRequest(selectedPath());
					} catch (Exception e3) {
						Alert alert = new Alert(
							"Launch Failure",
							"PicoRSS was unable to find an application on your phone to display the contents of this file. You may want to try selecting 'Open' instead",
							null, AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						display.setCurrent(alert, browseList);
					}
				}
			}
        } else if (command == attachFileCommand) {
			// Appends the full path of the selected file to attachList. It then rebuilds a text
			// block of all attachments, one per line; for example, two entries give
			// "E:/a.txt\nE:/b.jpg\n".
			int size = 0;
			int index = 0;
			boolean hasLabel = false;
			Item tmpItem = null;
			StringBuffer buffer;
			String label;
			// Attach the selected file
            attachList.append(selectedPath(), null);
			// Add attachments to form if possible
            if (attachForm != null) {
				buffer = new StringBuffer();
				size = attachList.size();
				for (index = 0; index < size; ++index) {
					buffer.append(attachList.getString(index) + "\n");
                }
                // Check last item on form to see if we'll get attachments label
                size = attachForm.size();
				// The last form item is reused only if it is a StringItem whose label starts with
				// "Attachments", so repeated attaches update one item instead of appending more.
				if (size > 0) {
					tmpItem = attachForm.get(size - 1);
                    if (tmpItem != null) {
						if (tmpItem instanceof StringItem) {
							label = tmpItem.getLabel();
                            if (label != null) {
								if (label.startsWith("Attachments")) {
                                    hasLabel = true;
								}
							}
						}
					}
				}
                if (hasLabel) {
					((StringItem) tmpItem).setText(buffer.toString());
				} else {
                    attachForm.append(
						new StringItem("Attachments: ", buffer.toString())
					);
                }
				if (removeAttachmentCommand != null) {
                    attachForm.addCommand(removeAttachmentCommand);
					// This PicoRSS flag is set whenever the remove command is added here.
					PicoRSS.removeAttachmentAdded = true;
				}
				// Restore the saved text into the first field
				if (PicoRSS.inputBox != null) {
					((TextField)attachForm.get(0)).setString(PicoRSS.inputBox.getString());
					// Cleared after copying so the saved text is restored only once. The first
					// item of attachForm must be a TextField or this cast throws.
					PicoRSS.inputBox = null;
				}
                display.setCurrent(attachForm);
			} else {
                display.setCurrent(attachList);
			}
        } else if (command == detailsCommand) {
            new Thread(new ShowDetailsTask(this)).start();
        } else if (command == renameCommand) {
			String filename;

            // The screen must be a browse List for getSelectedName's cast.
            filename = getSelectedName(screen);
            new Thread(new ShowRenameFormTask(this, filename)).start();
        } else if (command == newFolderCommand) {
            newFolderForm = PicoRSS.createForm("New folder");
            newFolderForm.append(PicoRSS.createTextField("Name: ", null, 32, Item.PLAIN));
            newFolderForm.addCommand(cancelCommand);
            newFolderForm.addCommand(okCommand);
            newFolderForm.setCommandListener(this);
            display.setCurrent(newFolderForm);
        } else if (command == deleteCommand) {
			String filename;

            filename = getSelectedName(screen);
			
			// With confirmation off, the delete starts at once even when nothing is selected. With
			// it on, an empty selection shows no dialog and does nothing.
			if (!confirmDelete) {
                startDelete();
            } else {
				
				StringBuffer buffer;
				
				if (filename == null || filename.length() == 0) {
					// Nothing selected, nothing to confirm
				} else {
					buffer = new StringBuffer("Are you sure you want to delete folder/file: '");
					buffer.append(filename).append("'?");
					filename = buffer.toString();
					pendingAction = 1;
					confirmForm = PicoRSS.createForm("Confirm Action");
					confirmForm.addCommand(yesCommand);
					confirmForm.addCommand(noCommand);
					confirmForm.setCommandListener(this);
					confirmForm.append(filename);
					display.setCurrent(confirmForm);
				}
			}
        } else if ((command == openCommand) ||
            (command == List.SELECT_COMMAND && !touchscreenEnabled)) 
        {
			String filename;

            filename = getSelectedName(screen);
            // Empty option probably
            if (filename == null || filename.length() == 0) {
			}
            // Check if we selected a directory
            else if (filename.length() > 0 &&
				(
                filename.endsWith(pathSeparator) ||
                filename.charAt(filename.length() - 1) == 0x2f ||
				filename.charAt(filename.length() - 1) == 0x5c)
				)
            {
                // The selected list is still on the stack, so showDirectory's selectedPath
                // includes this directory name.
                browse(filename);
            } else {
                new Thread(new OpenFileTask(this)).start();
			}
        } else if (command == cancelCommand) {
            // Return to caller
			display.setCurrent(returnScreen);
        } else if (command == backCommand) {
            // Pop current level off stack and display parent
            if (pathStack.size() > 0) {
                pathStack.removeElement(pathStack.lastElement());
                browseList = (List) pathStack.lastElement();
				display.setCurrent(browseList);
			}
		}
	}

	/**
	 * Runs on a worker thread. It lists the roots when currentPath is null, otherwise the
	 * directory built by selectedPath. On SecurityException it shows an alert and returns without
	 * pushing a list. Other exceptions leave the enumeration null and produce an empty list that
	 * is still pushed and shown.
	 */
	static void showDirectory(FileBrowser thisFB) {
		
        String listTitle;
		String filePath;
		String filename;
		Enumeration enumeration = null;
		FileConnection connection = null;
		Alert alert;
        int fileCount = 0;

        filePath = thisFB.currentPath;

		try {
			if (filePath == null) {
				// Root Listing
				enumeration = FileSystemRegistry.listRoots();
			} else {
				// Do directory listing
                filePath = thisFB.selectedPath();
				// Mode -99 opens without an access mode, which is enough for list().
				connection = FileBrowser.openConnection(filePath, -99);
                if (connection != null) {
					enumeration = connection.list();
				}
			}
        } catch (SecurityException e1) {
			alert = new Alert(
				"Access Denied",
				"PicoRSS cannot access the file system",
				null, AlertType.ERROR
			);
			alert.setTimeout(Alert.FOREVER);
            // When access is denied the alert returns to the caller, and no list is shown.
            if (thisFB.saveMode) {
                thisFB.display.setCurrent(alert, thisFB.returnScreen);
            } else {
                thisFB.display.setCurrent(alert, thisFB.attachList);
			}
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e2) {
                }
            }
            return;
        } catch (Exception e1) {
			// Ignore any other exceptions
		}
		
		// filePath is reassigned above for a directory, so it is null here only for a root
		// listing.
		if (filePath == null) {
			listTitle = "Root Directories";
		} else {
			listTitle = filePath;
		}
        thisFB.browseList = new List(listTitle, List.IMPLICIT);

		if (enumeration != null) {
			while (enumeration.hasMoreElements()) {
				filename = (String) enumeration.nextElement();
                if (filename != null) {
					// Process fileName
                    if (filename.length() > 0) {
						// Entries with a directory ending get the folder icon and are not counted.
						// Every other non-null entry, including an empty string, counts as a file.
						if ((
                            filename.endsWith(thisFB.pathSeparator) ||
                            filename.charAt(filename.length() - 1) == 0x2f ||
							filename.charAt(filename.length() - 1) == 0x5c)
							)
                        {
                            thisFB.browseList.append(filename, thisFB.folderIcon);
							continue;
						}
					}
                    // Guess it's a file
                    ++fileCount;
                    thisFB.browseList.append(filename, thisFB.fileIcon);
				}
			}
		}

		if (connection != null) {
			try {
				connection.close();
            } catch (IOException e1) {
			}
		}

		// Set commands
		if (thisFB.browseList.size() > 0) {
            thisFB.browseList.addCommand(openCommand);
            thisFB.browseList.addCommand(detailsCommand);
		}

        if (fileCount > 0) {
            thisFB.browseList.addCommand(launchCommand);
		}

		// Saving
        if (thisFB.saveMode) {
            thisFB.browseList.addCommand(saveAsCommand);

			// Attaching
		} 
        else if (fileCount > 0 && !thisFB.editable) {
            thisFB.browseList.addCommand(attachFileCommand);
		}

		// Editing files?
        if (thisFB.editable) {
            thisFB.browseList.addCommand(renameCommand);
            thisFB.browseList.addCommand(deleteCommand);
            thisFB.browseList.addCommand(newFolderCommand);
		}

        thisFB.browseList.addCommand(cancelCommand);

		// Only non-root lists get Back, which keeps commandAction's Back from popping the root
		// list.
		if (filePath != null) {
            thisFB.browseList.addCommand(backCommand);
		}

        thisFB.browseList.setCommandListener(thisFB);
        // The list is pushed before it is shown, so any command on it finds it on top of the stack
        // and in selectedPath.
        thisFB.pathStack.addElement(thisFB.browseList);
        thisFB.display.setCurrent(thisFB.browseList);
	}

	/**
	 * Deletes the entry built by selectedPath from the top list's selection. On success the
	 * directory is re-listed through navigateBack; on failure error kind 3 returns to the browse
	 * list.
	 */
	static void deleteFile(FileBrowser thisFB) {
		
        FileConnection connection;
		boolean success = true;

        connection = FileBrowser.openConnection(thisFB.selectedPath(), Connector.WRITE);
		if (connection == null) {
			success = false;
		} else {
			try {
				connection.delete();
			} catch (Exception e) {
				success = false;
			}

			try {
				connection.close();
			} catch (Exception e) {
			}

            if (success) {
                thisFB.navigateBack();
			}
		}
		
        if (!success) {
            thisFB.showError(3, 1, "Cannot delete file");
		}
	}

	/**
	 * Returns writeFile's result unchanged.
	 */
	static boolean saveFile(FileBrowser thisFB) {
		
        return thisFB.writeFile();
	}
	
	/**
	 * Creates a folder named from the first field of newFolderForm inside the directory of the
	 * current list. An empty name gives kind 4 and a failure gives kind 5, and both return to the
	 * form. Success re-lists the directory.
	 */
	static void createFolder(FileBrowser thisFB) {
		
		boolean success = true;
		String name;
		String path;
		FileConnection connection;
		
		name = ((TextField)thisFB.newFolderForm.get(0)).getString();
		if (name == null || name.length() == 0) {
            // Error in text field
            thisFB.showError(4, 1, "New folder name cannot be empty");
        } else {
            path = thisFB.parentPath();
			if (path == null) {
				path = "";
			}
			path = path + name;
			
			connection = FileBrowser.openConnection(path, Connector.WRITE);
			if (connection == null) {
				success = false;
			} else {
				try {
					connection.mkdir();
				} catch (Exception e) {
					success = false;
				}

				try {
					connection.close();
				} catch (Exception e) {
				}
			}
            if (!success) {
                thisFB.showError(5, 1, "Failed to create new folder");
            } else {
                thisFB.navigateBack();
            }
		}
	}

	/**
	 * Reads the current and new names from fields 0 and 1 of renameForm, so showRenameForm's item
	 * order must match. FileConnection.rename takes only the new name, which keeps the file in its
	 * directory. Errors use kind 1 for empty fields, kind 3 when the entry cannot be opened, and
	 * kind 2 when rename throws.
	 */
	static void renameFile(FileBrowser thisFB) {
	
		String currentName;
		String newName;
		boolean success = true;
		FileConnection connection;
		
        currentName = ((TextField)thisFB.renameForm.get(0)).getString();
		newName = ((TextField)thisFB.renameForm.get(1)).getString();
		
		if (currentName == null || currentName.length() == 0 || newName == null || newName.length() == 0) {
			// Raise error
            thisFB.showError(1, 1, "Neither field can be empty");
        } else {
            connection = FileBrowser.openConnection(thisFB.selectedPath(), Connector.WRITE);
			if (connection == null) {
				// Raise error
                thisFB.showError(3, 1, "Cannot open: " + currentName);
            } else {
				try {
					connection.rename(newName);
				} catch (Exception e) {
					success = false;
				}
				
				try {
					connection.close();
                } catch (Exception e) {
				}
				
                if (!success) {
                    thisFB.showError(2, 1, "Unable to rename this file");
                } else {
					// navigate back
                    thisFB.navigateBack();
				}
			}
		}
	}
	
	/**
	 * Each attribute is read in its own try, so one failing query does not drop the others. The
	 * form is shown even if nothing was appended, including when the path is empty.
	 */
	static void showDetails(FileBrowser thisFB) {
	
		String filePath;
		FileConnection connection;
		long length;
		long modifiedDate;
        String access = null;

        filePath = thisFB.selectedPath();
        thisFB.detailsForm = PicoRSS.createForm("Details");
        thisFB.detailsForm.addCommand(okCommand);
        thisFB.detailsForm.setCommandListener(thisFB);
		
        if (filePath != null && filePath.length() != 0) {
            connection = FileBrowser.openConnection(filePath, Connector.READ);
	
            if (connection != null) {
                try {
                    boolean readable = connection.canRead();
                    boolean writeable = connection.canWrite();

                    if (readable && writeable) {
                        access = "read, write";
                    } else if (readable && !writeable) {
                        access = "read only";
                    } else if (writeable && !readable) {
                        access = "write only";
                    } else {
                        access = "no access";
                    }
                    thisFB.detailsForm.append("Access: " + access + "\n");
                } catch (Exception e) {
                }

                try {
                    length = connection.fileSize();
                    if (length != -1) {
                        thisFB.detailsForm.append("Size: " + length + " " +
                            "bytes" + "\n");
                    }
                } catch (Exception e) {
                }

                try {
                    modifiedDate = connection.lastModified();

                    // A value of 0 means the time is unknown, so the line is left out.
                    if (modifiedDate != 0) {
                        thisFB.detailsForm.append("Last modified: " + new Date(modifiedDate).toString() + "\n");
                    }
                } catch (Exception e) {
                }

                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }

        thisFB.display.setCurrent(thisFB.detailsForm);
    }
	
	/**
	 * Does nothing for a null or empty name, leaving the current screen shown. The current-name
	 * field has a maximum of at least 32 and at least one more than the name length; a
	 * 40-character name gives 41.
	 */
	static void showRenameForm(FileBrowser thisFB, String path) {
	
        TextField current;
		TextField newField;
		
        if (path != null && path.length() != 0) {
            thisFB.renameForm = PicoRSS.createForm("Rename");
			
			current =	new TextField("Current: ",
                                      path, Math.max(32, path.length() + 1),
										TextField.UNEDITABLE);
			
			newField = PicoRSS.createTextField("New: ", null, 32, Item.PLAIN);
			
            thisFB.renameForm.append(current);
            thisFB.renameForm.append(newField);
			
            thisFB.renameForm.addCommand(cancelCommand);
            thisFB.renameForm.addCommand(okCommand);
            thisFB.renameForm.setCommandListener(thisFB);
            thisFB.display.setCurrent(thisFB.renameForm);
            // Focus moves to the new-name field after the form becomes current, so input starts
            // there.
            thisFB.display.setCurrentItem(newField);
		}
	}
	
	/**
	 * Tries an image preview first, with the current screen as the canvas parent. If the bytes do
	 * not load as an image, it shows a text box of up to 1024 bytes decoded with the platform
	 * default encoding. An empty or unreadable file ends in an alert.
	 */
	static void previewFile(FileBrowser thisFB) {
	
		boolean success = false;
        String path = thisFB.selectedPath();
        byte[] data = null;
		
        if (path != null && path.length() != 0) {
            if ((data = thisFB.readFileBytes(path)) != null) {
                // determine if image then preview else try box
                thisFB.previewItem = new ImageCanvas(thisFB.display.getCurrent(), data, null);
                if (thisFB.previewItem.isLoaded()) {
                    thisFB.previewItem.addCommand(backCommand);
                    thisFB.previewItem.setCommandListener(thisFB);
                    success = true;
                    thisFB.display.setCurrent(thisFB.previewItem);
				}
			}
		}
		
        if (!success) {
            // not image, open as text in box
			if (path != null && path.length() != 0 && data != null && data.length > 0) {
				try {
					String fragment;
                    thisFB.previousScreen = thisFB.display.getCurrent();
                    thisFB.previewBox = new TextBox(path, null, 1024, TextField.UNEDITABLE);
                    thisFB.previewBox.addCommand(backCommand);
                    thisFB.previewBox.setCommandListener(thisFB);
					
					// For example, a 3000-byte file shows only its first 1024 bytes as text.
					if (data.length > 1024) {
						fragment = new String(data, 0, 1024);
					} else {
						fragment = new String(data);
					}
					// Keeps the text within the TextBox maximum of 1024, because setString throws
					// when the text is longer than that.
					if (fragment.length() > 1024) {
						fragment = fragment.substring(0, 1023);
					}
                    thisFB.previewBox.setString(fragment);
					success = true;
                    thisFB.display.setCurrent(thisFB.previewBox);
				} catch (Exception e) {
					success = false;
				}
			}
		}
        if (!success) {
			Alert alert = new Alert("Error",
				"PicoRSS cannot preview this file", null,
				AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            // The alert returns to whichever screen is current, which is the browse list unless a
            // preview was shown.
            thisFB.display.setCurrent(alert,thisFB.display.getCurrent());
        }
	}
}
