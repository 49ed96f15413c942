/*
 * Stand-in for the phone's JSR 75 contact (javax.microedition.pim.Contact): the field and
 * name-part constants and the value getters the app calls.
 */
package javax.microedition.pim;

public interface Contact {

    /** E-mail address (string field). */
    int EMAIL = 103;

    /** The whole name as one string (string field). */
    int FORMATTED_NAME = 105;

    /** The name in parts (string-array field, indexed by the NAME_* constants). */
    int NAME = 106;

    /** Phone number (string field). */
    int TEL = 115;

    int NAME_FAMILY = 0;

    int NAME_GIVEN = 1;

    /** How many values the field holds; IllegalArgumentException for a field the list lacks. */
    int countValues(int field);

    /** Value index of a string field; IndexOutOfBoundsException if there is no such value. */
    String getString(int field, int index);

    /** Value index of a string-array field; unset parts are null. */
    String[] getStringArray(int field, int index);
}
