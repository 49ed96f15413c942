/*
 * Stand-in for the phone's JSR 75 contact list (javax.microedition.pim.ContactList): a PIMList
 * whose items are Contacts.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
