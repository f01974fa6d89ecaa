package fr.seltatix.cc.storage.treqs2.core.entity.controller;

import fr.seltatix.cc.storage.treqs2.core.TreqsProperties;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRoles;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.Table;

import org.h2.tools.RunScript;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton to create the Entity manager once for ever
 */
public class EMFSingleton {

    private static final Logger LOGGER = LoggerFactory.getLogger(
            EMFSingleton.class);

    // Define constants
    static final String PERSISTENCE_UNIT_NAME = "EmbeddedH2-PU";
    static final String DB_ROOT_DIR_TREQS_PROPERTY_NAME = "treqs.db.root_dir";
    static final String JDBC_URL_PERSISTENT_PROPERTY_NAME = "javax.persistence.jdbc.url";
    static final String ADMIN_PASSWORD_TREQS_PROPERTY_NAME = "treqs.db.admin.password";

    public static final String CLEAN_DB_PROPERTY_NAME = "TREQS_CLEAN_DB";
    public static final String CLEAN_DB_PROPERTY_VALUE = "yes_I_do_clean_DB";

    public static final String JSW_JVMID_PROPERTY_NAME = "wrapper.jvmid";
    public static final String JSW_JVMID_PROPERTY_VALUE = "1";

    // Saves the entity manager factory
    private EntityManagerFactory m_emf = null;

    // creates an instance for the singleton
    private final static EMFSingleton INSTANCE = new EMFSingleton();

    /**
     * Private constructor
     *
     */
    private EMFSingleton() {

        LOGGER.trace("Creating an entity manager");

        // Create standard Entity manager
        m_emf = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_NAME);

        // retrieve the database_dir from treqs properties
        String db_root_dir_value = TreqsProperties.getProperties().getProperty(
                DB_ROOT_DIR_TREQS_PROPERTY_NAME);

        if (db_root_dir_value != null) {

            // configure Entity manager to create database with the path
            // located in db_root_dir_value
            Map<String, String> overidingPersistenceProperties = new HashMap<>();

            String leftPart = "jdbc:h2:";
            String rightPart = "/data/treqs" + ";MV_STORE=FALSE;MVCC=FALSE";
            //  value will look like
            //  * jdbc:h2:/var/lib/treqs/data/treqs;MV_STORE=FALSE;MVCC=FALSE
            //  * jdbc:h2:~/.treqs/data/treqs;MV_STORE=FALSE;MVCC=FALSE
            String newJdbcUrlValue = leftPart + db_root_dir_value.replaceAll(
                    "/{1,}$", "") + rightPart;

            overidingPersistenceProperties.put(JDBC_URL_PERSISTENT_PROPERTY_NAME, newJdbcUrlValue);

            // Close first standard Entity manager before recreating a new one
            if (m_emf.isOpen()) {
                m_emf.close();
            }

            // update a new entity manager factory with the new jdbc url
            m_emf = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_NAME,
                    overidingPersistenceProperties);

            LOGGER.info("Entity manager has been created with jdbc url using {} as root directory", db_root_dir_value);
        } else {
            // Entity manager uses the one specified in the persistence.xml file
            LOGGER.info(
                    "Entity manager has been created with default jdbc url" + " (= the one from persistence.xml file, = using {} as root directory)",
                    System.getProperty("user.dir"));
        }

    }

    /**
     * @return EMFSingleton instance
     */
    public static EMFSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * @return EntityManagerFactory
     */
    public EntityManagerFactory getEntityManagerFactory() {
        return m_emf;
    }

    /**
     * Release the entity manager
     */
    public void releaseEntityManagerFactory() {
        if (m_emf.isOpen()) {
            m_emf.close();
        }
    }

    /**
     * Return true if both java system property TREQS_CLEAN_DB and wrapper.jvmid
     * are set to the corresponding required values
     *
     * @return boolean
     */
    public static boolean cleanDBRequired() {

        // check if the system properties are present
        boolean is_clean_db_property_set = EMFSingleton.CLEAN_DB_PROPERTY_VALUE.equals(
                System.getProperty(CLEAN_DB_PROPERTY_NAME));

        boolean is_first_jvmid = EMFSingleton.JSW_JVMID_PROPERTY_VALUE.equals(
                System.getProperty(JSW_JVMID_PROPERTY_NAME));

        if (is_clean_db_property_set && is_first_jvmid) {
            // if both conditions are met, then we have to clean DB
            return true;
        } else {
            return false;
        }

    }

    /**
     * Create the tables and insert the default user when the database does not
     * exist yet
     *
     */
    public void initDatabase() {

        try {
            // check if the database is already created
            if (databaseAlreadyExist()) {
                return;
            }
        } catch (Exception ex) {
        }

        Exception exception = null;
        String script_filename = "scripts/sql/createTables.sql";
        LOGGER.trace("Creating tables via script {}", script_filename);

        EntityManager em = null;
        Reader scriptReader = null;
        Statement stmt = null;
        try {

            em = this.m_emf.createEntityManager();

            em.getTransaction().begin();

            Connection connection = em.unwrap(Connection.class);
            InputStream stream = this.getClass().getClassLoader().getResourceAsStream(script_filename);
            scriptReader = new InputStreamReader(stream);
            RunScript.execute(connection, scriptReader);
            connection.commit();

            em.getTransaction().commit();

            stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery("show  tables");
            int tablesCount = 0;
            while (rs.next()) {
                tablesCount++;
            }

            LOGGER.info("{} tables have been successfully created", tablesCount);

            if (!rs.isClosed()) {
                rs.close();
            }

            // check that tables have really been created
            assert (tablesCount > 0);

            // Create a default admin user, with the password of the settings
            String adminPassword = TreqsProperties.getProperties().getProperty(ADMIN_PASSWORD_TREQS_PROPERTY_NAME);
            if (adminPassword == null) {
                LOGGER.error("No default user created: {} is not set", ADMIN_PASSWORD_TREQS_PROPERTY_NAME);
                return;
            }
            LOGGER.trace("Creating default user");
            TreqsUserJpaController ctrl = new TreqsUserJpaController(
                    EMFSingleton.getInstance().getEntityManagerFactory());
            TreqsUser treqsUser = new TreqsUser("treqs", adminPassword);
            treqsUser.setUserRole(TreqsRoles.UserRole.ADMIN);
            ctrl.create(treqsUser);

        } catch (SQLException ex) {
            exception = ex;
        } catch (Exception ex) {
            exception = ex;
        } finally {
            if (exception != null) {
                LOGGER.error("Failure while executing '" + script_filename + "', error = " + exception.getMessage());
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (scriptReader != null) {
                    scriptReader.close();
                }
            } catch (SQLException | IOException ex) {
                LOGGER.warn("Closing the script or statement failed: {}", ex.getMessage());
            }
            if (em != null) {
                em.close();
            }
        }

    }

    /**
     * Clean the request, file and tape tables used by Treqs : the user and tape
     * model tables are not cleaned.
     *
     */
    public void cleanDatabase() {

        Query q0, q1, q2;

        EntityManager em = null;
        try {

            em = this.m_emf.createEntityManager();

            // Cleaning the tables
            q0 = em.createNativeQuery("DELETE FROM TREQS.PUBLIC." + TreqsRequest.class.getAnnotation(Table.class).name());
            q1 = em.createNativeQuery("DELETE FROM TREQS.PUBLIC." + TreqsFile.class.getAnnotation(Table.class).name());
            q2 = em.createNativeQuery("DELETE FROM TREQS.PUBLIC." + TreqsTape.class.getAnnotation(Table.class).name());
            LOGGER.trace("Cleaning the tables {}, {} and {}", new Object[]{TreqsRequest.class.getAnnotation(Table.class)
                             .name(), TreqsFile.class.getAnnotation(Table.class).name(), TreqsTape.class.getAnnotation(
                             Table.class).name()});

            em.getTransaction().begin();
            q0.executeUpdate();
            q1.executeUpdate();
            q2.executeUpdate();
            em.getTransaction().commit();

            LOGGER.info("Tables have been cleaned ");

        } catch (Exception ex) {
            LOGGER.error("Cleaning the tables failed with the following error {}", ex.getMessage());
        } finally {
            if (em != null) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
        }

    }

    /**
     * check if the database exists with all tables. Return false if there is no
     * database or if the tables are missing
     *
     * @return true if the database exists with only the required tables
     */
    public boolean databaseAlreadyExist() {

        EntityManager em = null;
        try {
            LOGGER.trace("Checking if database exist and with the required tables");
            em = this.m_emf.createEntityManager();
            Query query = em.createNativeQuery("show tables");
            List<Object[]> results = query.getResultList();
            if (results == null || results.size() == 0) {
                LOGGER.info("Database does not exist or does not contain any table");
                return false;
            }

            for (Object[] result : results) {
                String tableName = (String) result[0];
                boolean table_exist
                        = tableName.equals(TreqsRequest.class.getAnnotation(Table.class).name()) || tableName.equals(
                                TreqsFile.class.getAnnotation(Table.class).name()) || tableName.equals(TreqsTape.class.getAnnotation(
                                        Table.class).name()) || tableName.equals(TreqsTapeModel.class.getAnnotation(
                                        Table.class).name()) || tableName.equals(TreqsUser.class.getAnnotation(Table.class).name());

                if (!table_exist) {
                    LOGGER.error("The value '{}' does not match any required table", tableName);
                    return false;
                } else {
                    LOGGER.debug("Table found " + tableName);
                }
            }

            // each table above is one of the five required ones, so five rows hold them all
            if (results.size() < 5) {
                LOGGER.info("Database does not contain all the required tables");
                return false;
            }

            LOGGER.info("Database already exists with all the required tables");
            return true;

        } catch (Exception ex) {
            LOGGER.error("Checking database existence failed with the following error {}", ex.getMessage());
            return false;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

}
