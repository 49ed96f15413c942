/*
 * Stand-in for the phone's messaging stack: the check of SMS and MMS addresses. An SMS address is
 * sms://<phone>, an MMS address mms://<phone> or mms://<e-mail>, where <phone> is 1 to 20 digits
 * with an optional leading '+'.
 */
package stubs.messaging;

final class Addresses {
    private Addresses() {
    }

    /** True if url is an address of the given protocol ("sms" or "mms") that this phone takes. */
    static boolean isValid(String protocol, String url) {
        String prefix = protocol + "://";
        if (url == null || !url.startsWith(prefix))
            return false;
        String a = url.substring(prefix.length());
        return isPhone(a) || ("mms".equals(protocol) && isEmail(a));
    }

    private static boolean isPhone(String a) {
        int start = a.startsWith("+") ? 1 : 0;
        int digits = a.length() - start;
        if (digits < 1 || digits > 20)
            return false;
        for (int i = start; i < a.length(); i++) {
            if (a.charAt(i) < '0' || a.charAt(i) > '9')
                return false;
        }
        return true;
    }

    private static boolean isEmail(String a) {
        int at = a.indexOf('@');
        if (at <= 0 || at != a.lastIndexOf('@') || at == a.length() - 1)
            return false;
        String local = a.substring(0, at);
        String domain = a.substring(at + 1);
        if (local.startsWith(".") || local.endsWith(".") || local.indexOf("..") != -1)
            return false;
        for (int i = 0; i < local.length(); i++) {
            char c = local.charAt(i);
            if (!isAlnum(c) && "._%+-!#$&'*/=?^`{|}~".indexOf(c) == -1)
                return false;
        }
        if (domain.startsWith(".") || domain.endsWith(".") || domain.indexOf("..") != -1)
            return false;
        for (int i = 0; i < domain.length(); i++) {
            char c = domain.charAt(i);
            if (!isAlnum(c) && c != '-' && c != '.')
                return false;
        }
        return true;
    }

    private static boolean isAlnum(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }
}
