package ET99jni;

/**
 * Stand-in for the ET99 USB lock driver (a JNI library and a device these machines lack): a
 * server lock that is never plugged in, so every call but CloseToken fails.
 */
public class CET99 implements IET99 {
    
    private static RTException noToken() {
        return new RTException("no ET99 token found");
    }
    
    public void FindToken(byte[] pid, int[] count) throws RTException {
        throw noToken();
    }
    
    public void OpenToken(byte[] pid, int index) throws RTException {
        throw noToken();
    }
    
    public void Verify(int flags, byte[] pin) throws RTException {
        throw noToken();
    }
    
    public void Read(int offset, int length, byte[] data) throws RTException {
        throw noToken();
    }
    
    public void Write(int offset, int length, byte[] data) throws RTException {
        throw noToken();
    }
    
    public void MD5HMAC(int keyIndex, byte[] text, int textLength, byte[] digest) throws RTException {
        throw noToken();
    }
    
    public void SoftMD5HMAC(byte[] text, int textLength, byte[] key, int keyLength, byte[] tokenKey,
            byte[] digest) throws RTException {
        throw noToken();
    }
    
    public void CloseToken() {
    }
}
