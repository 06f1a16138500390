/*
 * Derives a password for each calendar day by DES-encrypting the date with a key read from the
 * security resource bundle. When the bean is initialised, today's password is MD5-hashed,
 * upper-cased and handed to the repository to store. getPassword lists the plain passwords for
 * today and the next six days, and main prints the next 31 days without Spring. Each path shares
 * the key field and getPasswordByDate, so the stored hash matches a listed password only while
 * both use the same key and date format.
 */
package com.alranix.shield.security.service.impl;

import com.alranix.shield.dao.SecurityDao;
import com.alranix.shield.security.service.SecurityService;
import com.alranix.steed.util.Des;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("securityService")
@Transactional
public class SecurityServiceImpl implements SecurityService {
    
    /**
     * Loaded each time an instance is constructed; a missing bundle or key makes construction
     * throw MissingResourceException.
     */
    private final String key = ResourceBundle.getBundle("security").getString("security.key");
    
    @Autowired
    private SecurityDao securityDao;
    
    /**
     * Spring calls this once after securityDao is injected, so the stored password belongs to the
     * day the context started.
     */
    @PostConstruct
    public int changePassword() {
        // Must use the same yyyy-MM-dd format as the listing methods, or the stored hash would not
        // match any listed password.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String password = getPasswordByDate(date);
        // Only the 32-character upper-case hex MD5 of the 10-character password reaches the
        // repository.
        password = getMD5Str(password).toUpperCase();
        
        return securityDao.changePassword(password);
    }
    
    // The daily password is the last 10 characters of the DES-encrypted date
    private String getPasswordByDate(String date){
        Des des = new Des(key);
        String desStr = des.encrypt(date);
        // Requires the encrypted string to have at least 10 characters, or substring throws.
        return desStr.substring(desStr.length() - 10);
    }
    
    /**
     * Returns lower-case hex of the MD5 of the UTF-8 bytes, two characters per byte.
     */
    private String getMD5Str(String str){
        MessageDigest messageDigest = null;
        
        try{
            messageDigest = MessageDigest.getInstance("MD5");
            
            messageDigest.reset();
            
            messageDigest.update(str.getBytes("UTF-8"));
        }catch(NoSuchAlgorithmException e){
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        
        byte[] byteArray = messageDigest.digest();
        
        StringBuilder md5StrBuff = new StringBuilder();
        
        for(int i = 0; i < byteArray.length; i++){
            
            // Masking with 0xFF turns byte -1 into 255, giving "ff"; byte 0x0A gives "a", which is
            // padded to "0a".
            if(Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        
        return md5StrBuff.toString();
    }
    
    private void printPassword(){
        
        Date date = new Date();
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
        // Thirty-one iterations cover today plus the next 30 days.
        int days = 31;
        
        for(int i = 0; i < days; i++) {
            Calendar cd = Calendar.getInstance();
            // Resetting from the same start instant on every pass makes i an offset from today,
            // not a running total.
            cd.clear();
            cd.setTime(date);
            
            // Adding to DAY_OF_YEAR carries into month and year, so offsets cross month ends.
            cd.add(Calendar.DAY_OF_YEAR, i);
            
            String dateStr = sdf.format(cd.getTime());
            System.out.println(dateStr + ":" + getPasswordByDate(dateStr));
        }
    }
    
    /**
     * Returns today plus 6 following days as "date:password" lines ending in an HTML break, with
     * plain passwords rather than hashes.
     */
    public String getPassword(boolean isPrintInConsole) {
        
        Date date = new Date();
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
        int days = 7;
        
        StringBuilder sb = new StringBuilder();
        
        for(int i = 0; i < days; i++) {
            Calendar cd = Calendar.getInstance();
            cd.clear();
            cd.setTime(date);
            
            cd.add(Calendar.DAY_OF_YEAR, i);
            
            String dateStr = sdf.format(cd.getTime());
            sb.append(dateStr).append(":").append(getPasswordByDate(dateStr)).append("</br>\n\r");
            
            // The password is derived a second time for the console line.
            if (isPrintInConsole)
                System.out.println(dateStr + ":" + getPasswordByDate(dateStr));
        }
        
        return sb.toString();
    }
    
    /**
     * Key loading still happens in the field initializer; printPassword never uses the uninjected
     * repository.
     */
    public static void main(String[] args){
        SecurityServiceImpl securityService = new SecurityServiceImpl();
        securityService.printPassword();
    }
}
