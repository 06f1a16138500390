package ET99jni;

/**
 * Stand-in for the ET99 USB lock driver's error.
 */
public class RTException extends Exception {
    
    public RTException(String message) {
        super(message);
    }
}
