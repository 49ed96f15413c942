/*
 * Stand-in for one entry of the phone's contact store behind JSR 75
 * (javax.microedition.pim.Contact): holds at most one value each for FORMATTED_NAME or NAME,
 * EMAIL and TEL, as read from one line of the phone book file by TextContactList.
 */
package stubs.pim;

import javax.microedition.pim.Contact;

class TextContact implements Contact {

    private String formattedName;

    private String[] nameParts;

    private final String email;

    private final String tel;

    /** name: "Family;Given" becomes NAME, anything else FORMATTED_NAME; null = absent. */
    TextContact(String name, String email, String tel) {
        if (name != null && name.indexOf(';') >= 0) {
            String[] raw = name.split(";", -1);
            nameParts = new String[raw.length];
            for (int i = 0; i < raw.length; i++) {
                String part = raw[i].trim();
                nameParts[i] = part.length() == 0 ? null : part;
            }
        }
        else {
            formattedName = name;
        }
        this.email = email;
        this.tel = tel;
    }

    static boolean isField(int field) {
        return field == FORMATTED_NAME || field == NAME || field == EMAIL || field == TEL;
    }

    public int countValues(int field) {
        // Any field other than these four throws IllegalArgumentException in this stub, whereas
        // JSR 75 throws UnsupportedFieldException for a valid Contact field that the list does not
        // support.
        if (!isField(field)) {
            throw new IllegalArgumentException("field not in this phone book: " + field);
        }
        return value(field) == null ? 0 : 1;
    }

    public String getString(int field, int index) {
        if (field == NAME || !isField(field)) {
            throw new IllegalArgumentException("not a string field: " + field);
        }
        return (String)valueAt(field, index);
    }

    public String[] getStringArray(int field, int index) {
        if (field != NAME) {
            throw new IllegalArgumentException("not a string-array field: " + field);
        }
        String[] parts = (String[])valueAt(field, index);
        String[] copy = new String[parts.length];
        System.arraycopy(parts, 0, copy, 0, parts.length);
        return copy;
    }

    private Object valueAt(int field, int index) {
        Object value = value(field);
        if (value == null || index != 0) {
            throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
        }
        return value;
    }

    private Object value(int field) {
        switch (field) {
            case FORMATTED_NAME: return formattedName;
            case NAME: return nameParts;
            case EMAIL: return email;
            case TEL: return tel;
            default: return null;
        }
    }
}
