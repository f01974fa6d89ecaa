/*
 * Checks TreqsUser password storage: setPassword stores something other than the plain text, and
 * hasThisPassword accepts only the right password whatever constructor built the user. Two users
 * given the same password get different stored values, and a value written directly as a plain
 * lowercase hex SHA-256 digest is still matched.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import java.lang.reflect.Field;
import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

import org.junit.Assert;
import org.junit.Test;

public class TreqsUserTest {
    @Test
    public void encrypt() throws Exception {
        TreqsUser u = new TreqsUser();
        u.setPassword("mypassword");
        Assert.assertFalse(u.getPassword().equals("mypassword"));
    }

    @Test
    public void comparePassword() throws Exception {
        TreqsUser u = new TreqsUser("testuser","mypassword");
        Assert.assertTrue(u.hasThisPassword("mypassword"));
        Assert.assertFalse(u.hasThisPassword("yourpassword"));

        u = new TreqsUser("testuser");
        u.setPassword("mypassword");
        Assert.assertTrue(u.hasThisPassword("mypassword"));
        Assert.assertFalse(u.hasThisPassword("yourpassword"));

        // With no username set, hashing and checking must still work.
        u = new TreqsUser();
        u.setPassword("mypassword");
        Assert.assertTrue(u.hasThisPassword("mypassword"));
        Assert.assertFalse(u.hasThisPassword("yourpassword"));
    }

    @Test
    public void saltedPasswordAndOldUnsaltedOne() throws Exception {
        // The same password stored twice gives two different values, each checked as before
        TreqsUser u1 = new TreqsUser("testuser1", "mypassword");
        TreqsUser u2 = new TreqsUser("testuser2", "mypassword");
        // The stored values differ even though the input is the same, so each stored value carries
        // something beyond the password.
        Assert.assertNotEquals(u1.getPassword(), u2.getPassword());
        Assert.assertTrue(u2.hasThisPassword("mypassword"));

        // A password stored as the former unsalted SHA-256 hash is still accepted
        Field stored = TreqsUser.class.getDeclaredField("password");
        // Needed so the reflective write bypasses Java access checks on the field.
        stored.setAccessible(true);
        // Writes the stored value directly, bypassing setPassword so it is not hashed again; the
        // bytes come from the platform default charset.
        stored.set(u1, DatatypeConverter.printHexBinary(
                MessageDigest.getInstance("SHA-256").digest("mypassword".getBytes())).toLowerCase());
        Assert.assertTrue(u1.hasThisPassword("mypassword"));
        Assert.assertFalse(u1.hasThisPassword("yourpassword"));
    }
}
