/*
 * Checks how tape names map to tape model names. test1 only prints the model found for each name,
 * while test2 asserts the expected model. The names cover known prefixes, number boundaries, names
 * that are too long or too short, blanks, and unknown prefixes; test2 expects unknown prefixes and
 * odd lengths to get the same model as most other names.
 */
package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapemodelsPropertiesTest {

    // get a logger object
    private static final Logger LOGGER = LoggerFactory.getLogger(TapemodelsPropertiesTest.class);

    public TapemodelsPropertiesTest() {
    }

    @BeforeClass
    public static void setUpClass() {
    }

    @AfterClass
    public static void tearDownClass() {
    }

    @Before
    public void setUp() {

    }

    @After
    public void tearDown() {
    }

    /**
     * test tapemodels properties: prints the tape model of each tape name
     */
    @Test
    public void test1() {

        // KTZZZZ appears twice, so its line is simply printed twice; nothing here checks the
        // results.
        List<String> tapenames =  new ArrayList<String>();
        tapenames.add("IS1234");
        tapenames.add("IS    ");
        tapenames.add("IS12345");
        tapenames.add("IT1234");
        tapenames.add("IU1234");
        tapenames.add("JS1234");
        tapenames.add("JT1234");
        tapenames.add("JU1234");
        tapenames.add("KS9999");
        tapenames.add("KT0000");
        tapenames.add("KT1999");
        tapenames.add("KT2000");
        tapenames.add("KTZZZZ");
        tapenames.add("KTZZ99");
        tapenames.add("KTAA00");
        tapenames.add("KT9999");
        tapenames.add("KTZZZZ");
        tapenames.add("XY1234");
        tapenames.add("AB1234987");
        tapenames.add("123456789");
        tapenames.add("ZZ0000");
        tapenames.add("ZZ9999");
        tapenames.add("ZZZZZZ");
        tapenames.add("KT003400");

        for (String tapename : tapenames) {
            // Calls the lookup through the instance, while test2 calls the same method statically.
            System.out.format("\nwith TapemodelsProperties tapename '%s'  is a  %s 'model", tapename, TapemodelsProperties.getInstance().getTapeModelName(tapename) );
        }
        System.out.format("\n");
    }


    /**
     * test tapemodels properties: expected tape model of each tape name
     */
    @Test
    public void test2() {
        // The returned instance is dropped; the call only makes sure an instance exists before the
        // static lookups below.
        TapemodelsProperties.getInstance();
        Assert.assertEquals( "T10K-B",  TapemodelsProperties.getTapeModelName("IS1234"));
        // A blank number part expects a different model than IS1234, and a seven-character IS12345
        // expects the same model as IS1234.
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("IS    "));
        Assert.assertEquals( "T10K-B",  TapemodelsProperties.getTapeModelName("IS12345"));
        Assert.assertEquals( "T10K-B",  TapemodelsProperties.getTapeModelName("IT1234"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("IU1234"));
        Assert.assertEquals( "T10K-B",  TapemodelsProperties.getTapeModelName("JS1234"));
        Assert.assertEquals( "T10K-B",  TapemodelsProperties.getTapeModelName("JT1234"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("JU1234"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("KS9999"));
        Assert.assertEquals( "T10K-C",  TapemodelsProperties.getTapeModelName("KT0000"));
        // KT1999 and KT2000 mark the boundary where the expected model changes within the KT
        // prefix.
        Assert.assertEquals( "T10K-C",  TapemodelsProperties.getTapeModelName("KT1999"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("KT2000"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("KTZZZZ"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("KTZZ99"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("KTAA00"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("KT9999"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("KTZZZZ"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("XY1234"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("AB1234987"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("123456789"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("ZZ0000"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("ZZ9999"));
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("ZZZZZZ"));
        // An eight-character KT name expects the same model as the unknown prefixes above.
        Assert.assertEquals( "T10K-D",  TapemodelsProperties.getTapeModelName("KT460900"));
 
    }
}
