package HttpServer;

import java.util.Hashtable;

/**
 * A Hashtable whose String keys are stored, found and removed without regard to case. String keys
 * are kept in lower case, so keys() returns them that way.
 */
public class HashtableIgnoreCase extends Hashtable<Object, Object> {

    public synchronized Object put(Object key, Object value) {
        return super.put(fold(key), value);
    }

    public synchronized Object get(Object key) {
        return super.get(fold(key));
    }

    public synchronized Object remove(Object key) {
        return super.remove(fold(key));
    }

    public synchronized boolean containsKey(Object key) {
        return super.containsKey(fold(key));
    }

    private static Object fold(Object key) {
        return (key instanceof String) ? ((String)key).toLowerCase() : key;
    }
}
