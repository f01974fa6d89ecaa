/*
 * Test helper that prepares the database. createTables runs an SQL script from the classpath
 * through H2's RunScript on the JDBC connection behind a JPA EntityManager, then counts the
 * resulting tables; cleanTables deletes every row from the five entity tables. Both use one
 * EntityManagerFactory taken from EMFSingleton when the class loads. Failures in createTables are
 * logged rather than thrown, so a caller learns of them only from the log or from later queries.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.Table;

import org.h2.tools.RunScript;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage tables of the database
 *
 */
public class TablesUtils {

    /**
     * Shared by createTables() and cleanTables(); the overload that takes a factory lets a test
     * pass its own.
     */
    static EntityManagerFactory emf = EMFSingleton.getInstance().getEntityManagerFactory();

    /**
     * Fixture values for tests; each FOR_TEST name is its prefix followed by 0.
     */
    static String   TAPE_MODEL_NAME = "T10K-D";
    static int      TAPE_MODEL_MAX_PARALLEL_STAGING = 32;
    static int      TAPE_MODEL_READING_RATE = 200;
    static String   TAPE_NAME_PREFIX = "TapeNr";
    static String   FILE_NAME_PREFIX = "FileNr";
    static String   USER_NAME_PREFIX = "UserNr";
    static String   REQUEST_NAME_PREFIX = "RequestNr";
    static String   TAPE_NAME_FOR_TEST = "TapeNr0";
    static String   FILE_NAME_FOR_TEST = "FileNr0";
    static String   USER_NAME_FOR_TEST = "UserNr0";

    private static final Logger LOGGER = LoggerFactory.getLogger(TablesUtils.class);

    /**
     * Create needed tables on the DB schema by running the SQL creation script
     */
    public static void createTables() {
        createTables(emf);
    }

    /**
     * Create needed tables on the DB schema (alternate method for test)
     * @param entityManagerFactory factory used to obtain the database connection
     */
    public static void createTables(EntityManagerFactory entityManagerFactory) {
        Exception exception = null;
        String script_filename = "./scripts/sql/createTables.sql";
        LOGGER.info("Creating tables via script " + script_filename);

        EntityManager em = null;
        FileReader fileReader = null;
        Statement stmt = null;
        try {
            em = entityManagerFactory.createEntityManager();
            // The transaction is opened before the script runs so that the finally block can roll
            // it back if any later step fails before the commit.
            em.getTransaction().begin();
            Connection connection = em.unwrap(Connection.class);

            Class myClass = TablesUtils.class;
            ClassLoader loader = myClass.getClassLoader();
            URL myURL = loader.getResource(script_filename);
            // A missing resource raises a plain Exception, which lands in the generic catch and is
            // only logged.
            if (myURL == null || myURL.getPath() == null) {
                throw new Exception("File not found");
            }
            // FileReader needs a file-system path, so the script has to be a plain file rather
            // than an entry inside an archive. The URI gives the decoded path.
            fileReader = new FileReader(new File(myURL.toURI()));

            RunScript.execute(connection, fileReader);
            connection.commit();
            em.getTransaction().commit();

            stmt = connection.createStatement();
            // Counts one per row of H2's table listing; the assert checks the count only when
            // assertions are enabled.
            ResultSet rs   = stmt.executeQuery("show  tables");
            int tablesCount = 0;
            while (rs.next()) {
                tablesCount++;
            }
            LOGGER.info(tablesCount + " tables have been successfully created");
            if (!rs.isClosed()) rs.close();
            assert tablesCount > 0;

        } catch (FileNotFoundException | SQLException ex ) {
            exception = ex;
        } catch (Exception ex) {
            exception = ex;
        } finally {
            if (exception != null) {
                LOGGER.error("Failure while executing '" + script_filename + "', error = " + exception.getMessage());
            }
            // Errors while closing are logged separately and do not replace the original failure,
            // which was already logged.
            try {
                if (stmt != null) stmt.close();
                if (fileReader != null) fileReader.close();
            } catch (SQLException | IOException ex) {
                LOGGER.warn("Closing the script or statement failed: " + ex.getMessage());
            }
            if (em != null) {
                // Still active only when a step failed before the commit, so the partial work is
                // undone.
                if (em.getTransaction().isActive()) em.getTransaction().rollback();
                em.close();
            }
        }
    }

    /**
     * Clean all tables on the DB. Clear all TReqs informations in db
     */
    public static void cleanTables() {
        EntityManager em = emf.createEntityManager();
        // Table names are read from each entity's @Table annotation rather than written out here.
        Query q0 = em.createNativeQuery("DELETE FROM " + TreqsRequest.class.getAnnotation(Table.class).name());
        Query q1 = em.createNativeQuery("DELETE FROM " + TreqsFile.class.getAnnotation(Table.class).name());
        Query q2 = em.createNativeQuery("DELETE FROM " + TreqsTape.class.getAnnotation(Table.class).name());
        Query q3 = em.createNativeQuery("DELETE FROM " + TreqsTapeModel.class.getAnnotation(Table.class).name());
        Query q4 = em.createNativeQuery("DELETE FROM " + TreqsUser.class.getAnnotation(Table.class).name());
        try {
            // All five deletes share one transaction; if one fails, the finally block rolls back
            // the others before closing.
            em.getTransaction().begin();
            q0.executeUpdate();
            q1.executeUpdate();
            q2.executeUpdate();
            q3.executeUpdate();
            q4.executeUpdate();
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) em.getTransaction().rollback();
            em.close();
        }
    }

}
