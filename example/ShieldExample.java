/*
 * Builds the Spring context from applicationContext.xml, fakes one login with spring-test mocks
 * and runs the key service's checks against it, printing each result. checkLock reads the posted
 * lock data and the session's challenge. checkSession then keeps or invalidates that same session,
 * so it has to come after checkLock. verifyUser, a decrypt of the cached type_v parameter and the
 * security service's password text follow. The try-with-resources closes the context even when a
 * check throws.
 */
import com.alranix.shield.security.service.SecurityService;
import com.alranix.shield.usbkey.model.UsbKey;
import com.alranix.shield.usbkey.service.KeyService;
import com.alranix.steed.globalparam.service.GlobalParamService;

import java.nio.file.Files;
import java.util.UUID;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * The login of the host web application, with spring-test's mocks doing the web container's part.
 * Arguments: login name, client digest.
 */
public class ShieldExample {
    
    public static void main(String[] args) throws Exception {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
            KeyService keyService = context.getBean(KeyService.class);
            
            // the deployed folder, which an expired licence deletes
            MockServletContext servletContext = new MockServletContext("file:" + Files.createTempDirectory("shield"));
            MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
            MockHttpSession session = (MockHttpSession) request.getSession();
            // A fresh random challenge each run. ShieldContextTest shows that with no randomData
            // in the session, checkLock returns an empty string instead of checking the client
            // digest.
            session.setAttribute("randomData", UUID.randomUUID().toString());
            // Fewer than two arguments ends the run here with ArrayIndexOutOfBoundsException. The
            // same login name also goes to verifyUser below.
            request.setParameter("loginName", args[0]);
            UsbKey usbKey = new UsbKey();
            // Expected as hex text, as HMAC_MD5.toString renders a digest.
            usbKey.setClientDigest(args[1]);
            
            System.out.println("checkLock: " + keyService.checkLock(usbKey, request));
            // ShieldContextTest shows checkSession invalidates any session without a myKey
            // attribute, so the next line reports whether checkLock left one.
            keyService.checkSession(request);
            System.out.println("checkSession: session " + (session.isInvalid() ? "invalidated" : "kept"));
            System.out.println("verifyUser: " + keyService.verifyUser(args[0]));
            System.out.println("decrypt(type_v): "
                    + keyService.decrypt(context.getBean(GlobalParamService.class).getGlobalParamFromCache("type_v")));
            System.out.println("getPassword(true): " + context.getBean(SecurityService.class).getPassword(true));
        }
    }
}
