/*
 * Exercises the security and key services through the shipped Spring context against the
 * configured database. Each test runs in a transaction that the runner rolls back. Licence
 * parameters use two levels: type_k holds the working DES key encrypted under _DEFAULT, and every
 * other value is encrypted under that working key. store writes that layout and reloads the
 * parameter cache. checkLock stages a mock login on a new temp folder, kept in deployed so the
 * expiry test can see whether the folder was deleted.
 */
package com.alranix.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alranix.shield.security.service.SecurityService;
import com.alranix.shield.usbkey.model.UsbKey;
import com.alranix.shield.usbkey.service.KeyService;
import com.alranix.steed.globalparam.service.GlobalParamService;
import com.alranix.steed.util.Des;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.DigestUtils;

/**
 * The services through the shipped applicationContext.xml against MariaDB; each test's rows are
 * rolled back.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
@Transactional
public class ShieldContextTest {
    
    /**
     * The working key that store encrypts into type_k and uses for every other value.
     */
    private static final String KEY = "testkey1";
    
    @Autowired
    private SecurityService securityService;
    @Autowired
    private KeyService keyService;
    @Autowired
    private GlobalParamService globalParamService;
    @Autowired
    private DataSource dataSource;
    
    /**
     * Replaces dict_globalparam with type_k and the given names and values, encrypted as
     * KeyServiceImpl.main's script does.
     */
    private void store(String... namesAndValues) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // Runs inside the test's transaction, so the original rows return on rollback.
        jdbcTemplate.update("DELETE FROM dict_globalparam");
        String insert = "INSERT INTO dict_globalparam (param_name, param_value) VALUES (?, ?)";
        jdbcTemplate.update(insert, "type_k", new Des("_DEFAULT").encrypt(KEY));
        // Arguments come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2)
            jdbcTemplate.update(insert, namesAndValues[i], new Des(KEY).encrypt(namesAndValues[i + 1]));
        // Reloads the cache that getGlobalParamFromCache reads, so the services see the rows just
        // written.
        globalParamService.initDictGlobalParam();
    }
    
    /**
     * For example, day(1, "yyyyMMdd") + "000000" gives tomorrow at midnight as yyyyMMddHHmmss.
     */
    private static String day(int offset, String pattern) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat(pattern).format(day.getTime());
    }
    
    @Test
    public void startStoredTodaysPassword() {
        // Entries end with "</br>\n\r", so the first entry is today's; substring(11) skips its
        // date and colon.
        String today = securityService.getPassword(false).split("</br>\n\r")[0];
        String stored = new JdbcTemplate(dataSource).queryForObject(
                "SELECT password FROM sys_user WHERE login_name = 'devadmin'", String.class);
        // devadmin's stored password must be the upper-case MD5 hex of today's password, and
        // changePassword is expected to return 1.
        assertEquals(DigestUtils.md5DigestAsHex(today.substring(11).getBytes()).toUpperCase(), stored);
        assertEquals(1, securityService.changePassword());
    }
    
    @Test
    public void listsThisWeeksPasswords() {
        // The lookbehind splits after each separator, so every entry keeps its own "</br>\n\r" for
        // the match below.
        String[] entries = securityService.getPassword(false).split("(?<=</br>\n\r)");
        assertEquals(7, entries.length);
        for (int i = 0; i < 7; i++)
            assertTrue(entries[i], entries[i].matches(day(i, "yyyy-MM-dd") + ":\\w{10}</br>\n\r"));
    }
    
    @Test
    public void decryptsUnderTheStoredKey() {
        store("type_v", "Enterprise");
        assertEquals("Enterprise", keyService.decrypt(globalParamService.getGlobalParamFromCache("type_v")));
        // A hex string not made under the stored key decrypts to null rather than throwing.
        assertNull(keyService.decrypt("0b6e8d8c06a61880"));
    }
    
    @Test
    public void exemptsDevadminAndTheSpecialUsers() {
        // type_u lists login names, each followed by #@@#. verifyUser must be false for devadmin
        // and for listed names, and true for anyone else.
        store("type_u", "alice#@@#bob#@@#");
        assertFalse(keyService.verifyUser("devadmin"));
        assertFalse(keyService.verifyUser("bob"));
        assertTrue(keyService.verifyUser("carol"));
    }
    
    /**
     * The temp folder of the latest checkLock call.
     */
    private File deployed;
    
    /**
     * Runs checkLock as the login does; no refusal marks the session as checked.
     */
    private String checkLock(String loginName, String randomData, UsbKey usbKey) throws Exception {
        // A new folder per call, so a deletion affects only that call's deployment.
        deployed = Files.createTempDirectory("shield").toFile();
        MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext("file:" + deployed));
        request.setParameter("loginName", loginName);
        request.getSession().setAttribute("randomData", randomData);
        String result = keyService.checkLock(usbKey, request);
        assertNull(request.getSession().getAttribute("myKey"));
        return result;
    }
    
    @Test
    public void refusesWrongVersionsAndMissingLocks() throws Exception {
        // A Trial edition is refused with the wrong-database-version message.
        store("type_v", "Trial", "type_u", "");
        assertEquals("数据库版本信息不正确！", checkLock("carol", "challenge", new UsbKey()));
        
        // Develop with type_pd and type_pn needs the server lock. CET99 here throws on every
        // lookup, so the answer is the insert-the-server-lock message.
        store("type_v", "Develop", "type_u", "", "type_pd", "12345678", "type_pn", "1234567890123456");
        assertEquals("请插入服务器端加密锁！", checkLock("carol", "challenge", new UsbKey()));
        
        store("type_v", "Enterprise", "type_u", "", "type_d", "client");
        UsbKey usbKey = new UsbKey();
        usbKey.setUserId3(globalParamService.getGlobalParamFromCache("type_d"));
        usbKey.setUserId4("$$$$");
        usbKey.setClientDigest("00000000000000000000000000000000");
        // The same lock with no randomData gives an empty string. With a challenge, a digest that
        // doesn't match it gives the wrong-client-lock message.
        assertEquals("", checkLock("carol", null, usbKey));
        assertEquals("客户端加密锁信息不正确！", checkLock("carol", "challenge", usbKey));
    }
    
    @Test
    public void refusesWrongSystemDateAndExpiredLicence() throws Exception {
        // A type_r later than now gives the wrong-system-time message, and the deployed folder
        // survives.
        store("type_v", "Enterprise", "type_r", day(1, "yyyyMMdd") + "000000", "type_e", "2014-12-31");
        assertEquals("系统时间不正确！", checkLock("devadmin", null, new UsbKey()));
        assertTrue(deployed.exists());
        
        // A past type_r with a past type_e gives the licence-expired message, and the deployed
        // folder is deleted.
        store("type_v", "Enterprise", "type_r", "20120811000001", "type_e", "2014-12-31");
        assertEquals("系统已过使用期，请与管理员联系！", checkLock("devadmin", null, new UsbKey()));
        assertFalse(deployed.exists());
    }
    
    @Test
    public void checkSessionDropsUncheckedSessions() {
        // A session without myKey is invalidated, while one holding any myKey value is kept.
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpSession session = (MockHttpSession) request.getSession();
        keyService.checkSession(request);
        assertTrue(session.isInvalid());
        
        request = new MockHttpServletRequest();
        session = (MockHttpSession) request.getSession();
        session.setAttribute("myKey", "xxx");
        keyService.checkSession(request);
        assertFalse(session.isInvalid());
    }
}
