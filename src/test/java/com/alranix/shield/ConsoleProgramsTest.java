/*
 * Runs the two console programs' main methods with System.out captured and checks what they print.
 * SecurityServiceImpl.main must print 31 dated passwords, and KeyServiceImpl.main an SQL script
 * for the licence parameters. The password test also reloads SecurityServiceImpl through its own
 * class loader. This puts a different security.properties first on its path, so the key the
 * passwords follow can be checked.
 */
package com.alranix.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alranix.shield.security.service.impl.SecurityServiceImpl;
import com.alranix.shield.usbkey.service.impl.KeyServiceImpl;
import com.alranix.steed.util.Des;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

/**
 * The two console programs, run through their main.
 */
public class ConsoleProgramsTest {
    
    /**
     * Lets run take a lambda that throws checked exceptions, which Runnable can't.
     */
    private interface Program { void run() throws Exception; }
    
    /**
     * Swaps System.out for a UTF-8 buffer and restores the console in finally, even if the program
     * throws. It returns the output split on \n or \r\n, and split drops the trailing empty string
     * after the last newline.
     */
    private static String[] run(Program program) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            program.run();
        } finally {
            System.setOut(console);
        }
        return out.toString("UTF-8").split("\r?\n");
    }
    
    @Test
    public void printsTheNext31DaysPasswords() throws Exception {
        String[] lines = run(() -> SecurityServiceImpl.main(new String[0]));
        assertEquals(31, lines.length);
        Calendar day = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (String line : lines) {
            // Line i must be today plus i days as yyyy-MM-dd, a colon, then ten upper-case hex
            // characters.
            assertTrue(line, line.matches(sdf.format(day.getTime()) + ":[0-9A-F]{10}"));
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        // with another key in security.properties ahead of the shipped one, the passwords follow it
        Path setting = Files.createTempDirectory("setting");
        Files.write(setting.resolve("security.properties"), "security.key=testkey2".getBytes());
        URL classes = SecurityServiceImpl.class.getProtectionDomain().getCodeSource().getLocation();
        // With a null parent the loader skips the application class path, so classes and resources
        // are looked up only in the temp folder and then the compiled classes. The temp
        // security.properties is therefore found ahead of the shipped one.
        Class<?> program = new URLClassLoader(new URL[] {setting.toUri().toURL(), classes}, null)
                .loadClass(SecurityServiceImpl.class.getName());
        // The (Object) cast passes the empty array as main's single argument rather than as
        // invoke's varargs list.
        String first = run(() -> program.getMethod("main", String[].class)
                .invoke(null, (Object) new String[0]))[0];
        // The expected password is the last 10 hex characters of the date encrypted under
        // testkey2. A 10-byte date pads to one more 8-byte block, 16 bytes or 32 hex characters,
        // and the last 10 of those are kept.
        String today = new Des("testkey2").encrypt(first.substring(0, 10));
        // The first 11 characters (date and colon) must still match the run under the shipped key.
        assertEquals(lines[0].substring(0, 11) + today.substring(today.length() - 10), first);
    }
    
    @Test
    public void printsTheLicenceParameterScript() throws Exception {
        String script = String.join("\n", run(() -> KeyServiceImpl.main(new String[0])));
        // Each of the twelve parameter names must appear both in an insert with VALUES and in an
        // update keyed by param_name.
        for (String name : "d e i k n pd pn r s u v y".split(" ")) {
            assertTrue(name, script.contains("VALUES ('type_" + name + "','"));
            assertTrue(name, script.contains("WHERE param_name='type_" + name + "';"));
        }
        // (?s) lets .* run across lines, and the group captures the hex value inserted for type_k.
        String typeK = script.replaceAll("(?s).*VALUES \\('type_k','(\\w+)'.*", "$1");
        // type_k has to decrypt under _DEFAULT. store in ShieldContextTest relies on the same
        // scheme.
        assertEquals("<DES_KEY>", new Des("_DEFAULT").decrypt(typeK));
    }
}
