package fr.seltatix.cc.storage.treqs2.core.entity;

import org.junit.Assert;
import org.junit.Test;

public class TreqsUserTest {
    @Test
    public void encrypt() throws Exception {
        TreqsUser u = new TreqsUser();
        u.setPassword("mypassword");
        // The stored password must differ from the plain text passed to setPassword.
        Assert.assertFalse(u.getPassword().equals("mypassword"));
    }

    @Test
    public void comparePassword() throws Exception {
        TreqsUser u = new TreqsUser("testuser","mypassword");
        Assert.assertTrue(u.hasThisPassword("mypassword"));
        Assert.assertFalse(u.hasThisPassword("yourpassword"));

        // Each of the three ways of building a user must give the same password check.
        u = new TreqsUser("testuser");
        u.setPassword("mypassword");
        Assert.assertTrue(u.hasThisPassword("mypassword"));
        Assert.assertFalse(u.hasThisPassword("yourpassword"));

        u = new TreqsUser();
        u.setPassword("mypassword");
        Assert.assertTrue(u.hasThisPassword("mypassword"));
        Assert.assertFalse(u.hasThisPassword("yourpassword"));
    }
}
