package HttpServer;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps a virtual URL prefix to what serves it: a java.io.File for a directory on disk, or a
 * String naming an anchor class whose resources are served.
 */
public class URLTable extends Hashtable<String, Object> {

    /**
     * Returns the longest prefix that starts the given path, or null when none does.
     */
    public synchronized String findPrefix(String path) {
        String ret = null;
        Enumeration<String> prefixes = keys();
        while (prefixes.hasMoreElements()) {
            String prefix = prefixes.nextElement();
            if ((path.startsWith(prefix)) && ((ret == null) || (prefix.length() > ret.length()))) {
                ret = prefix;
            }
        }
        return ret;
    }
}
