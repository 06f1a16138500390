package ET99jni;

/**
 * Stand-in for the ET99 USB lock driver's interface: the calls KeyServiceImpl makes.
 */
public interface IET99 {
    
    void FindToken(byte[] pid, int[] count) throws RTException;
    
    void OpenToken(byte[] pid, int index) throws RTException;
    
    void Verify(int flags, byte[] pin) throws RTException;
    
    void Read(int offset, int length, byte[] data) throws RTException;
    
    void Write(int offset, int length, byte[] data) throws RTException;
    
    void MD5HMAC(int keyIndex, byte[] text, int textLength, byte[] digest) throws RTException;
    
    void SoftMD5HMAC(byte[] text, int textLength, byte[] key, int keyLength, byte[] tokenKey,
            byte[] digest) throws RTException;
    
    void CloseToken();
}
