/*
 * JPA integration tests that run against the database reached through the EntityManagerFactory of
 * EMFSingleton, with tables created and emptied before the class and emptied again after it. Tests
 * 10 to 20 each start and end on clean tables, and they check one tape model row three ways:
 * written by native SQL and read back, written by the controller and read back, and taken through
 * create, edit and destroy. Tests 30 to 61 form a chain with no cleaning between them. They create
 * tapes on a model, then files on a tape, then users, then requests that point at a user and a
 * file, and finally read a request back. Every test keeps any exception it catches and asserts
 * that it is null, so an error shows up as an assertion failure.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsFileJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsRequestJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsTapeJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsTapeModelJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsUserJpaController;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.Table;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Name-ascending order turns the numeric prefixes into the run order. Tests 40 to 61 read rows
 * written by the tests before them, so renaming one of them can break the chain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TablesTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(TablesTest.class);
    
    /**
     * Set when the class loads, before setUpClass runs, and shared by every test and every
     * controller they build.
     */
    static EntityManagerFactory emf = EMFSingleton.getInstance().getEntityManagerFactory();
    
    public TablesTest() {
    }
    
    @BeforeClass
    public static void setUpClass() { 
        try {
            EMFSingleton.getInstance();
            // Setup exceptions are only logged, so a failure to create or clean the tables shows
            // up later, as failures in the tests themselves.
            TablesUtils.createTables();
            LOGGER.info("Working with EntityManagerFactory " + emf.toString());
            LOGGER.info("Cleaning tables ...");
            TablesUtils.cleanTables();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
        }
    }
    
    @AfterClass
    public static void tearDownClass() {
        try {
            LOGGER.info("Cleaning tables ...");
            TablesUtils.cleanTables();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
        }
    }
    
    @Before
    public void setUp() {
    }
    
    @After
    public void tearDown() { 
    }

    @Test
    public void test10_NativeSQL_OnTapeModel () {
        LOGGER.info("running testDatesUsingNativeSQL ");
        Exception exception = null;
        try {
            TablesUtils.cleanTables();
            EntityManager em = emf.createEntityManager();
            StringBuilder sb = new StringBuilder();
            // The table name is read from the @Table annotation on TreqsTapeModel, so the SQL
            // follows the entity mapping. The numeric values are written as quoted literals too,
            // yet the assertions below expect Integer values back.
            sb.append("insert into ").append(TreqsTapeModel.class.getAnnotation(Table.class).name()).append(" (tape_model_name, tape_model_status, max_parallel_staging, reading_rate)").append(" values ")
                    .append ("(")
                    .append("'"+TablesUtils.TAPE_MODEL_NAME+"'").append(",")
                    .append("'"+TreqsStatus.TapeModelStatus.DISABLED+"'").append(",")
                    .append("'"+TablesUtils.TAPE_MODEL_MAX_PARALLEL_STAGING+"'").append(",")
                    .append("'"+TablesUtils.TAPE_MODEL_READING_RATE+"'")
                    .append(")");
            Query q1 = em.createNativeQuery(sb.toString());
            // A native update needs an active transaction, and the commit makes the row visible to
            // the controller's own entity manager.
            em.getTransaction().begin();
            q1.executeUpdate();
            em.getTransaction().commit();
            
            sb = new StringBuilder();
            sb.append("select max_parallel_staging, reading_rate from ").append(TreqsTapeModel.class.getAnnotation(Table.class).name());
            sb.append(" where tape_model_name = ").append("'"+TablesUtils.TAPE_MODEL_NAME+"'");
            Query query = em.createNativeQuery(sb.toString());
            
            // If no row matches, the loop below asserts nothing, and only the controller lookup
            // further down checks the values.
            List list = query.getResultList();
            LOGGER.info("list.size() = "+list.size());
            
            for (Object item : list) {
                // When two columns are selected, each result row is an Object[] in select order.
                Object[] result = (Object[]) item;
                LOGGER.info("result[0] = "+result[0]+", result[1] = "+result[1]);
                // assertEquals compares with equals, so the column must come back as an Integer; a
                // Long holding the same number would not be equal.
                Assert.assertEquals(new Integer(TablesUtils.TAPE_MODEL_MAX_PARALLEL_STAGING), result[0]);
                Assert.assertEquals(new Integer(TablesUtils.TAPE_MODEL_READING_RATE), result[1]);
            }
            
            TreqsTapeModelJpaController tt_model_ctrl = new TreqsTapeModelJpaController(emf);
            TreqsTapeModel tt_model = tt_model_ctrl.findTreqsTapeModel(TablesUtils.TAPE_MODEL_NAME);
            LOGGER.info(" tt_model "+tt_model.toString());
            Assert.assertEquals(TablesUtils.TAPE_MODEL_NAME, tt_model.getTapeModelName());
            Assert.assertEquals(new Integer(TablesUtils.TAPE_MODEL_MAX_PARALLEL_STAGING), tt_model.getMaxParallelStaging());
            Assert.assertEquals(new Integer(TablesUtils.TAPE_MODEL_READING_RATE), tt_model.getReadingRate());
            em.close();
            
        } catch (Exception ex) {
            // The exception is kept and checked in finally, so any error fails the test through
            // the assertion.
            exception = ex;
        } finally {
            Assert.assertEquals(exception, null);
            TablesUtils.cleanTables();
        }
    }
    
    @Test
    public void test11_JPA_OnTapeModel () {
        LOGGER.info("running testDatesUsingJPA ");
        Exception exception = null;
        try {
            TablesUtils.cleanTables();
            EntityManager em = emf.createEntityManager();
            
            TreqsTapeModelJpaController tt_model_ctrl = new TreqsTapeModelJpaController(emf);
            TreqsTapeModel tt_model = new TreqsTapeModel(TablesUtils.TAPE_MODEL_NAME, TablesUtils.TAPE_MODEL_MAX_PARALLEL_STAGING, TablesUtils.TAPE_MODEL_READING_RATE);
            tt_model.setTapeModelStatus(TreqsStatus.TapeModelStatus.DISABLED);
            tt_model_ctrl.create(tt_model);
            
            StringBuilder sb = new StringBuilder();
            sb.append("select max_parallel_staging, reading_rate from ").append(TreqsTapeModel.class.getAnnotation(Table.class).name());
            sb.append(" where tape_model_name = ").append("'"+TablesUtils.TAPE_MODEL_NAME+"'");
            Query query = em.createNativeQuery(sb.toString());
            
            List list = query.getResultList();
            LOGGER.info("list.size() = "+list.size());
            
            for (Object item : list) {
                Object[] result = (Object[]) item;
                LOGGER.info("result[0] = "+result[0]+", result[1] = "+result[1]);
                Assert.assertEquals(Integer.valueOf(TablesUtils.TAPE_MODEL_MAX_PARALLEL_STAGING), result[0]);
                Assert.assertEquals(Integer.valueOf(TablesUtils.TAPE_MODEL_READING_RATE), result[1]);
            }
            
            TreqsTapeModel tt_new_model = tt_model_ctrl.findTreqsTapeModel(TablesUtils.TAPE_MODEL_NAME);
            LOGGER.info(" tt_new_model "+tt_new_model.toString());
            Assert.assertEquals(TablesUtils.TAPE_MODEL_NAME, tt_new_model.getTapeModelName());
            Assert.assertEquals(new Integer(TablesUtils.TAPE_MODEL_MAX_PARALLEL_STAGING), tt_new_model.getMaxParallelStaging());
            Assert.assertEquals(new Integer(TablesUtils.TAPE_MODEL_READING_RATE), tt_new_model.getReadingRate());
            em.close();
            
        } catch (Exception ex) {
            exception = ex;
        } finally {
            Assert.assertEquals(exception, null);
            TablesUtils.cleanTables();
        }
    }
    
    @Test
    public void test20_TreqsTapeModel(){
        Exception exception = null;
        try{
            TreqsTapeModelJpaController tt_model_ctrl = new TreqsTapeModelJpaController(emf);
            TreqsTapeModel tt_model = new TreqsTapeModel(TablesUtils.TAPE_MODEL_NAME, TablesUtils.TAPE_MODEL_MAX_PARALLEL_STAGING, TablesUtils.TAPE_MODEL_READING_RATE);
            tt_model.setTapeModelStatus(TreqsStatus.TapeModelStatus.DISABLED);
            tt_model_ctrl.create(tt_model);
            
            tt_model = tt_model_ctrl.findTreqsTapeModel(TablesUtils.TAPE_MODEL_NAME);
            Assert.assertEquals(TablesUtils.TAPE_MODEL_NAME, tt_model.getTapeModelName());
            Assert.assertEquals(new Integer(TablesUtils.TAPE_MODEL_MAX_PARALLEL_STAGING), tt_model.getMaxParallelStaging());
            Assert.assertEquals(new Integer(TablesUtils.TAPE_MODEL_READING_RATE), tt_model.getReadingRate());
            Assert.assertEquals(TreqsStatus.TapeModelStatus.DISABLED, tt_model.getTapeModelStatus());
            
            // The values are raised by 1 and by 10, so the second lookup can tell edited values
            // from the original ones.
            tt_model.setMaxParallelStaging(TablesUtils.TAPE_MODEL_MAX_PARALLEL_STAGING+1);
            tt_model.setReadingRate(TablesUtils.TAPE_MODEL_READING_RATE+10);
            tt_model.setTapeModelStatus(TreqsStatus.TapeModelStatus.ENABLED);
            tt_model_ctrl.edit(tt_model);
            
            tt_model = tt_model_ctrl.findTreqsTapeModel(TablesUtils.TAPE_MODEL_NAME);
            Assert.assertEquals(TablesUtils.TAPE_MODEL_NAME, tt_model.getTapeModelName());
            Assert.assertEquals(new Integer(TablesUtils.TAPE_MODEL_MAX_PARALLEL_STAGING+1), tt_model.getMaxParallelStaging());
            Assert.assertEquals(new Integer(TablesUtils.TAPE_MODEL_READING_RATE+10), tt_model.getReadingRate());
            Assert.assertEquals(TreqsStatus.TapeModelStatus.ENABLED, tt_model.getTapeModelStatus());
            
            tt_model_ctrl.destroy(TablesUtils.TAPE_MODEL_NAME);
            
        } catch(Exception ex){
            exception = ex;
        } finally{
            Assert.assertEquals(exception, null);
            TablesUtils.cleanTables();
        }
        
    }
    
    /**
     * Uses the model named TAPE_MODEL_NAME, created here when the table does not hold it.
     */
    @Test
    public void test30_doCreateTapes(){
        Exception exception = null;
        try {
            TreqsTapeModelJpaController tt_model_ctrl = new TreqsTapeModelJpaController(emf);
            tt_model_ctrl.findTreqsTapeModelEntities(1, 10 );
            List<TreqsTapeModel> tapemodels = tt_model_ctrl.findTreqsTapeModelEntities();
            TreqsTapeModel tt_model = null;
            
            // If no name matches, the loop leaves the last model visited, or null when the list is
            // empty: the model is then created, since earlier tests clean the tables.
            for (Iterator<TreqsTapeModel> iterator = tapemodels.iterator(); iterator.hasNext();) {
                tt_model = iterator.next();
                if (tt_model.getTapeModelName().equals(TablesUtils.TAPE_MODEL_NAME))
                    break;
            }
            // This covers both cases, an empty list (null) and a list with no match (the last
            // model visited).
            if (tt_model == null || !tt_model.getTapeModelName().equals(TablesUtils.TAPE_MODEL_NAME)) {
                // Unlike tests 10 to 20, no status is set on this model.
                tt_model = new TreqsTapeModel(TablesUtils.TAPE_MODEL_NAME, TablesUtils.TAPE_MODEL_MAX_PARALLEL_STAGING, TablesUtils.TAPE_MODEL_READING_RATE);
                tt_model_ctrl.create(tt_model);
            }
        
            // A single TreqsTape object is reused: each pass changes only its name before create.
            TreqsTape tt;
            tt = new TreqsTape();
            tt.setTapeModel(tt_model);
            tt.setTapeStatus(TreqsStatus.TapeStatus.ENABLED);
            
            TreqsTapeJpaController tt_ctrl = new TreqsTapeJpaController(emf);
            
            // Creates two tapes, named TAPE_NAME_PREFIX plus 0 and TAPE_NAME_PREFIX plus 1.
            for (int i = 0; i < 2; i++) {
                tt.setTapeName(TablesUtils.TAPE_NAME_PREFIX+i);
                tt_ctrl.create(tt);
            }
            // The lookup expects TAPE_NAME_FOR_TEST to be one of the two names just created,
            // linked to the model above.
            Assert.assertEquals(TablesUtils.TAPE_MODEL_NAME,
                    tt_ctrl.findTreqsTape(TablesUtils.TAPE_NAME_FOR_TEST).getTapeModel().getTapeModelName());
        } catch (Exception ex){
            exception = ex;
        }
        Assert.assertEquals(exception, null);
    }
    
    @Test
    public void test40_doCreateFiles (){
        Exception exception = null;
        try {
            TreqsTapeJpaController tt_ctrl = new TreqsTapeJpaController(emf);
            List<TreqsTape> tt_list = tt_ctrl.findTreqsTapeEntities();
            TreqsTape tt_0 = null;
            // Same search pattern as in test30: with no match, tt_0 is left as the last tape, or
            // null if there are no tapes.
            for (Iterator<TreqsTape> iterator = tt_list.iterator(); iterator.hasNext();) {
                tt_0 = iterator.next();
                if (tt_0.getTapeName().equals(TablesUtils.TAPE_NAME_FOR_TEST))
                    break;
            }
        
            // One TreqsFile object is reused: each pass sets a new name, a new staging run id and
            // the same tape, then creates it.
            TreqsFile tf = new TreqsFile();
        
            TreqsFileJpaController tf_ctrl = new TreqsFileJpaController(emf);
            for (int i = 0; i < 2; i++) {
                tf.setFilename(TablesUtils.FILE_NAME_PREFIX+i);
                // A fresh random UUID string gives each file a distinct staging run id.
                tf.setStagingRunId(UUID.randomUUID().toString());
                tf.setTape(tt_0);

                tf_ctrl.create(tf);
            }
        } catch (Exception ex){
            exception = ex;
        }
        Assert.assertEquals(exception, null);  
    }
    
    @Test
    public void test50_doCreateUsers (){
        Exception exception = null;
        try {
            TreqsUser tu = new TreqsUser();

            TreqsUserJpaController tu_ctrl = new TreqsUserJpaController (emf);

            // No bytes are fed in before digest(), and digest() resets the instance, so both users
            // get the same password string.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

            for (int i = 0; i < 2; i++) {
                tu.setUsername(TablesUtils.USER_NAME_PREFIX+i);

                byte[] byteData = messageDigest.digest();
                StringBuffer sb = new StringBuffer();

                for (int j = 0; j < byteData.length; j++)
                {
                    // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                    // so each byte becomes exactly two digits. For example, 0x0a gives 266, which
                    // is "10a", which becomes "0a"; a byte of -1 masks to 255, gives 511, which is
                    // "1ff", which becomes "ff". The 32 bytes of SHA-256 give 64 characters.
                    sb.append(Integer.toString((byteData[j] & 0xff) + 0x100, 16).substring(1));
                }
                tu.setPassword(sb.toString());

                tu_ctrl.create(tu);
            }
        } catch (Exception ex){
            exception = ex;
        }
        Assert.assertEquals(exception, null);
    }
    
    @Test
    public void test60_doCreateRequests (){
        Exception exception = null;
        try {
            TreqsUserJpaController tu_ctrl = new TreqsUserJpaController (emf);
            List<TreqsUser> tu_list = tu_ctrl.findTreqsUserEntities();
            TreqsUser tu_0 = null;
            for (Iterator<TreqsUser> iterator = tu_list.iterator(); iterator.hasNext();) {
                tu_0 = iterator.next();
                if (tu_0.getUsername().equals(TablesUtils.USER_NAME_FOR_TEST))
                    break;
            }
            
            TreqsFileJpaController tf_ctrl = new TreqsFileJpaController (emf);
            List<TreqsFile> tf_list = tf_ctrl.findTreqsFileEntities();
            TreqsFile tf_0 = null;
            for (Iterator<TreqsFile> iterator = tf_list.iterator(); iterator.hasNext();) {
                tf_0 = iterator.next();
                if (tf_0.getFilename().equals(TablesUtils.FILE_NAME_FOR_TEST))
                    break;
            }
            
            TreqsRequest tr = new TreqsRequest();

            TreqsRequestJpaController tr_ctrl = new TreqsRequestJpaController(emf);
            for (int i = 0; i < 10; i++) {
                // Only the id changes from pass to pass; every other field is set to the same
                // values each time.
                tr.setId(UUID.randomUUID().toString());      // random UUID id
                tr.setOwner(tu_0);
                tr.setFile(tf_0);
                tr.setRequestStatus(TreqsStatus.RequestStatus.SUBMITTED);
                // The sub-status is set to null on purpose; test61 checks that it reads back as
                // null.
                tr.setRequestSubStatus(null);
                // The submission time is now; test61 accepts a stored date within one minute of
                // its own clock.
                tr.setSubmittedDate(Calendar.getInstance().getTime());
                tr_ctrl.create(tr);
            }
        } catch (Exception ex){
            exception = ex;
        }
        Assert.assertEquals(exception, null);
    }
    
    @Test
    public void test61_doSelectRequest (){
        Exception exception = null;
        try {
            TreqsRequestJpaController tr_ctrl = new TreqsRequestJpaController(emf);
            List<TreqsRequest> trs = tr_ctrl.findTreqsRequestEntities();
            // get(0) throws on an empty list, and that exception is caught and fails the test, so
            // this test needs the requests stored by test60.
            TreqsRequest tr = trs.get(0);
            Date today = Calendar.getInstance().getTime();
            // The 60000 ms delta accepts any submitted date within one minute of the current time.
            Assert.assertEquals(tr.getSubmittedDate().getTime(), today.getTime(), 60000);
            Assert.assertEquals(tr.getRequestStatus(), TreqsStatus.RequestStatus.SUBMITTED);
            Assert.assertEquals(tr.getRequestSubStatus(), null);
        } catch (Exception ex){
            exception = ex;
        }
        Assert.assertEquals(exception, null);
    }
}
