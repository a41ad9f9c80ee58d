package HttpServer;

/**
 * Facts about the JVM's host.
 */
public class CheckJVM {

    /**
     * True when the os.name system property names OpenVMS or VMS. Read on every call.
     */
    public static boolean isOSvms() {
        String os = System.getProperty("os.name", "");
        return os.toUpperCase().indexOf("VMS") > -1;
    }
}
