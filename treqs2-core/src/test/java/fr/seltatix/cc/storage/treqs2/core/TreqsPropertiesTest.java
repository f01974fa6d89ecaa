/*
 * Checks TreqsProperties.refreshProperties, which takes the current and the new property sets and
 * either returns the merged set or throws TreqsCoreException. Each test fills the two fields,
 * calls it once, and asserts on the result or expects the exception: for an unchanged set, and for
 * a key named treqs.immutable.key that changes, appears or disappears.
 */
package fr.seltatix.cc.storage.treqs2.core;

import java.util.Properties;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Rules checked here: keys absent from the new set are dropped, changed values win, and new keys
 * are added.
 */
public class TreqsPropertiesTest {
	private Properties p_init, p_new;

	/**
	 * Runs before each test, so no keys carry over from one test to the next.
	 */
	@Before
	public void setUp() {
		p_init = new Properties();
		p_new = new Properties();
	}

	@Test
	public void refreshProperties() throws TreqsCoreException {
		p_init.setProperty("treqs.dynamic.key1", "val1");
		p_init.setProperty("treqs.dynamic.key2", "val2");
		p_new.setProperty("treqs.dynamic.key2", "newval2");
		p_new.setProperty("treqs.dynamic.key3", "val3");
		Properties p_result = TreqsProperties.refreshProperties(p_init, p_new);
		Assert.assertFalse(p_result.containsKey("treqs.dynamic.key1"));
		Assert.assertTrue("newval2".equals(p_result.getProperty("treqs.dynamic.key2")));
		Assert.assertTrue("val3".equals(p_result.getProperty("treqs.dynamic.key3")));
	}
	/**
	 * The two sets are identical, so refreshing must throw.
	 */
	@Test (expected = TreqsCoreException.class)
	public void noChange() throws TreqsCoreException {
		p_init.setProperty("treqs.dynamic.key", "val");
		p_new.setProperty("treqs.dynamic.key", "val");
		TreqsProperties.refreshProperties(p_init, p_new);
	}
	@Test (expected = TreqsCoreException.class)
	public void immutableProp() throws TreqsCoreException {
		p_init.setProperty("treqs.immutable.key", "val");
		p_new.setProperty("treqs.immutable.key", "newval");
		TreqsProperties.refreshProperties(p_init, p_new);
	}
	/**
	 * Adding the immutable key, with no old value, must also throw.
	 */
	@Test (expected = TreqsCoreException.class)
	public void immutableNewProp() throws TreqsCoreException {
		p_new.setProperty("treqs.immutable.key", "newval");
		TreqsProperties.refreshProperties(p_init, p_new);
	}
	/**
	 * Dropping the immutable key from the new set must also throw.
	 */
	@Test (expected = TreqsCoreException.class)
	public void immutableOldProp() throws TreqsCoreException {
		p_init.setProperty("treqs.immutable.key", "newval");
		TreqsProperties.refreshProperties(p_init, p_new);
	}

}
