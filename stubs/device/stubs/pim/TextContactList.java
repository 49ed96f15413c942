/*
 * Stand-in for the phone's contact store behind JSR 75 (javax.microedition.pim.ContactList):
 * contacts are read from a UTF-8 text file named by the system property "picorss.phonebook"
 * (default stubs/phonebook.txt, relative to the working directory).
 *
 * One contact per line:  name|email|phone   (an empty or missing field is absent).
 * A name written as Family;Given is stored as the structured NAME field, any other name as
 * FORMATTED_NAME. Blank lines and lines starting with '#' are skipped.
 */
package stubs.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;

public class TextContactList implements ContactList {

    public static final String FILE_PROPERTY = "picorss.phonebook";

    public static final String DEFAULT_FILE = "stubs/phonebook.txt";

    private final Vector contacts;

    private boolean closed;

    private TextContactList(Vector contacts) {
        this.contacts = contacts;
    }

    /** Reads the phone book file; PIMException if it is missing, unreadable or malformed. */
    public static TextContactList open() throws PIMException {
        File file = new File(System.getProperty(FILE_PROPERTY, DEFAULT_FILE));
        Vector contacts = new Vector();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                String trimmed = line.trim();
                if (trimmed.length() == 0 || trimmed.charAt(0) == '#') {
                    continue;
                }
                String[] fields = trimmed.split("\\|", -1);
                if (fields.length > 3) {
                    throw new PIMException(file + ":" + lineNo + ": more than name|email|phone");
                }
                contacts.addElement(new TextContact(field(fields, 0), field(fields, 1),
                                                    field(fields, 2)));
            }
        }
        catch (IOException e) {
            throw new PIMException("cannot read phone book " + file.getAbsolutePath() + ": " + e);
        }
        finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
        }
        return new TextContactList(contacts);
    }

    private static String field(String[] fields, int i) {
        if (i >= fields.length) {
            return null;
        }
        String s = fields[i].trim();
        return s.length() == 0 ? null : s;
    }

    public synchronized Enumeration items() throws PIMException {
        if (closed) {
            throw new PIMException("list is closed");
        }
        return ((Vector)contacts.clone()).elements();
    }

    public boolean isSupportedField(int field) {
        return TextContact.isField(field);
    }

    public synchronized void close() throws PIMException {
        if (closed) {
            throw new PIMException("list is already closed");
        }
        closed = true;
    }
}
