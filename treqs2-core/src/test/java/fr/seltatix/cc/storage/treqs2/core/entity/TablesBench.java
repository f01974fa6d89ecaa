/*
 * Benchmark, disabled by @Ignore, that times JPA work on the treqs tables through the static
 * EntityManagerFactory from EMFSingleton. Class setup creates and empties the tables, then seeds
 * one tape model, tape, file, user and request with native SQL; class teardown empties them again.
 * Three timed routines follow: reading the seeded file on a pool thread, 32 threads each editing
 * that file's size ten times, and inserting requests for a simulated HPSS file list together with
 * any user, file, tape and tape model rows they need.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsFileJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsRequestJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsTapeJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsTapeModelJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsUserJpaController;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.HPSSFileAttributes;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.SimulatedHPSS;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.Table;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Ignore
public class TablesBench {

	private final static Logger LOGGER = LoggerFactory.getLogger(TablesBench.class);
	/**
	 * Built when the class initializes, before setUpClass runs. Every controller and
	 * populateTables share it.
	 */
	static EntityManagerFactory emf = EMFSingleton.getInstance().getEntityManagerFactory();

	@BeforeClass
	public static void setUpClass() {
		// Any failure is logged by its message only, so the class still runs and later steps see
		// whatever state the tables are in.
		try {
			EMFSingleton.getInstance();
			// Tables are created before cleanTables runs. They are then emptied so populateTables
			// starts from empty tables, because its rows use fixed names from TablesUtils.
			TablesUtils.createTables();
			// On commence par tout nettoyer
			LOGGER.info("Cleaning tables and inserting required stuff ...  ");
			TablesUtils.cleanTables();
			populateTables();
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

	/**
	 * Test que l'on puisse mettre des données
	 */
	public static void populateTables() {
		EntityManager em = emf.createEntityManager();

		// Each table name is read from the entity's @Table annotation, so the SQL follows the
		// entity mapping. Status enums are appended through their toString.
		StringBuilder query = new StringBuilder().append("insert into ").append(TreqsTapeModel.class.getAnnotation(Table.class).name())
				.append(" (tape_model_name, tape_model_status)")
				.append(" values ")
				.append("(")
				.append("'").append(TablesUtils.TAPE_MODEL_NAME).append("'").append(",")
				.append("'").append(TreqsStatus.TapeModelStatus.ENABLED).append("'")
				.append(")");
		Query q1 = em.createNativeQuery(query.toString());

		// The tape_model column is filled by a subselect on the row q1 inserts, so q2 must run
		// after q1. In the same way, q3 reads the tape from q2, and q5 reads the user from q4 and
		// the file from q3.
		query = new StringBuilder().append("insert into ").append(TreqsTape.class.getAnnotation(Table.class).name())
				.append(" (tape_name, tape_model, tape_status)")
				.append(" values ")
				.append("(")
				.append("'").append(TablesUtils.TAPE_NAME_FOR_TEST).append("'").append(",")
				.append("(select tape_model_name from ").append(TreqsTapeModel.class.getAnnotation(Table.class).name())
				.append(" where (tape_model_name = ").append("'").append(TablesUtils.TAPE_MODEL_NAME).append("'")
				.append("))").append(",")
				.append("'").append(TreqsStatus.TapeStatus.ENABLED).append("'")
				.append(")");
		Query q2 = em.createNativeQuery(query.toString());

		// The seeded file has filesize 987654321, position_on_tape 12 and offset_position_on_tape
		// 0, and references the seeded tape.
		query = new StringBuilder().append("insert into ").append(TreqsFile.class.getAnnotation(Table.class).name())
				.append(" (filename, filesize, position_on_tape, offset_position_on_tape, tape, file_status, file_sub_status)  ")
				.append(" values ")
				.append("(")
				.append("'").append(TablesUtils.FILE_NAME_FOR_TEST).append("'").append(",")
				.append("987654321, 12, 0 ,")
				.append("(select tape_name from ").append(TreqsTape.class.getAnnotation(Table.class).name())
				.append(" where (tape_name = ").append("'").append(TablesUtils.TAPE_NAME_FOR_TEST).append("'")
				.append("))").append(",")
				.append("'").append(TreqsStatus.FileStatus.CREATED).append("'").append(",")
				.append("'").append(TreqsStatus.FileSubStatus.ALREADYONDISK).append("'")
				.append(")");
		Query q3 = em.createNativeQuery(query.toString());

		// The password is computed inside the database by its HASH and STRINGTOUTF8 functions, not
		// in Java.
		query = new StringBuilder().append("insert into ").append(TreqsUser.class.getAnnotation(Table.class).name())
				.append(" (username, password) ")
				.append(" values ")
				.append("(")
				.append("'").append(TablesUtils.USER_NAME_FOR_TEST).append("'")
				.append(", HASH('SHA256', STRINGTOUTF8('PasswordNr0'), 1000)")
				.append(")");
		Query q4 = em.createNativeQuery(query.toString());

		// Appending a null String writes the text null, so the statement inserts SQL NULL into
		// request_sub_status.
		String sub_status = null;

		// The request id comes from RANDOM_UUID() and submitted_date from now(), both evaluated by
		// the database at insert time.
		query = new StringBuilder().append("insert into ").append(TreqsRequest.class.getAnnotation(Table.class).name())
				.append(" (id, owner, file, request_status, request_sub_status, submitted_date)  ")
				.append(" values ")
				.append("(")
				.append("RANDOM_UUID()").append(",")
				.append("(select username from ").append(TreqsUser.class.getAnnotation(Table.class).name())
				.append(" where (username = ").append("'").append(TablesUtils.USER_NAME_FOR_TEST).append("'")
				.append("))").append(",")
				.append("(select filename from ").append(TreqsFile.class.getAnnotation(Table.class).name())
				.append(" where (filename = ").append("'").append(TablesUtils.FILE_NAME_FOR_TEST).append("'")
				.append("))").append(",")
				.append("'").append(TreqsStatus.RequestStatus.SUBMITTED).append("'").append(",")
				.append( sub_status ).append(",")
				.append("now()")
				.append(")");
		Query q5 = em.createNativeQuery(query.toString());

		// All five inserts commit together, or none when one fails.
		try {
			em.getTransaction().begin();
			q1.executeUpdate();
			q2.executeUpdate();
			q3.executeUpdate();
			q4.executeUpdate();
			q5.executeUpdate();
			em.getTransaction().commit();
		} finally {
			// After a successful commit the transaction is no longer active, so rollback runs only
			// when an update or the commit threw. That exception still reaches setUpClass, and the
			// EntityManager is closed in both cases.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}

	}

	/**
	 * Loads all file entities and returns the one named FILE_NAME_FOR_TEST.
	 */
	public class SelectTreqsFileTask implements Callable {

		@Override
		public TreqsFile call() throws Exception {
			TreqsFileJpaController tf_ctrl = new TreqsFileJpaController(emf);

			List<TreqsFile> tf_list = tf_ctrl.findTreqsFileEntities();
			TreqsFile tf = null;
			Iterator<TreqsFile> iterator = tf_list.iterator();

			// If no name matches, the loop ends holding the last entity, or null when the list is
			// empty. test20 therefore checks the returned name as well as non-null.
			while (iterator.hasNext()) {
				tf = iterator.next();
				if (tf.getFilename().equals(TablesUtils.FILE_NAME_FOR_TEST)) {
					break;
				}
			}

			return tf;
		}

	}

	public void test20_SelectOneFile() {
		Exception exception = null;
		TreqsFile treqsfile = null;

		try {
			SelectTreqsFileTask t = new SelectTreqsFileTask();
			// A five-thread pool runs this single task. shutdown still lets the submitted task
			// finish, and future.get blocks until it returns.
			ExecutorService es = Executors.newFixedThreadPool(5);
			Future<TreqsFile> future = es.submit(t);
			es.shutdown();

			treqsfile = future.get();
		} catch (CancellationException | InterruptedException | ExecutionException ex) {
			exception = ex;
		} catch (Exception ex) {
			exception = ex;
		}

		Assert.assertNotEquals(treqsfile, null);
		if (treqsfile != null) {
			Assert.assertEquals(treqsfile.getFilename(), TablesUtils.FILE_NAME_FOR_TEST);
		}

		Assert.assertEquals(exception, null);
	}

	/**
	 * Each task reloads the seeded file by name and edits it UPDATE_MAX_COUNT times. All tasks
	 * target the same row, so their edits overlap when run together.
	 */
	public class UpdateTreqsFileTask implements Callable {
		static final int UPDATE_MAX_COUNT = 10;
		static final int THREADS_MAX_COUNT = 32;

		@Override
		public TreqsFile call() throws Exception {
			TreqsFileJpaController tf_ctrl = new TreqsFileJpaController(emf);

			tf_ctrl.findTreqsFileEntities();
			// Only a null lookup would make the next line throw. That exception would surface from
			// future.get as an ExecutionException.
			TreqsFile tf = tf_ctrl.findTreqsFile(TablesUtils.FILE_NAME_FOR_TEST);

			for (int i = 0; i < UPDATE_MAX_COUNT; i++) {
				// Math.random() is in [0, 1), so the size falls between 0 and Long.MAX_VALUE. For
				// example, 0.5 gives about 4.6e18.
				tf.setFilesize(BigInteger.valueOf((long) (Math.random() * Long.MAX_VALUE)));
				tf_ctrl.edit(tf);
			}

			return tf;
		}

	}

	public void test30_UpdateOneFileMultithreadedMode() {
		Exception exception = null;

		try {
			ArrayList<UpdateTreqsFileTask> callables = new ArrayList<>();
			// One task per pool thread, so all 32 can run at once, for 32 × 10 = 320 edits in
			// total.
			for (int i = 0; i < UpdateTreqsFileTask.THREADS_MAX_COUNT; i++) {
				callables.add(new UpdateTreqsFileTask());
			}
			Date d1 = Calendar.getInstance().getTime();
			ExecutorService es = Executors.newFixedThreadPool(UpdateTreqsFileTask.THREADS_MAX_COUNT);
			List<Future<TreqsFile>> futures = new ArrayList<>();
			Iterator<UpdateTreqsFileTask> iterator = callables.iterator();
			while (iterator.hasNext()) {
				UpdateTreqsFileTask next = iterator.next();
				futures.add(es.submit(next));
			}
			es.shutdown();

			// Futures are read in submission order, and each get blocks until its task ends. So d2
			// is taken only after all 32 tasks have finished, and the logged time covers the whole
			// run.
			Iterator<Future<TreqsFile>> it = futures.iterator();
			while (it.hasNext()) {
				Future<TreqsFile> future = it.next();
				TreqsFile treqsfile = future.get();
				Assert.assertNotEquals(treqsfile, null);
			}
			Date d2 = Calendar.getInstance().getTime();

			long diff = d2.getTime() - d1.getTime();

			long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
			long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);

			StringBuilder msg = new StringBuilder()
					.append(UpdateTreqsFileTask.THREADS_MAX_COUNT).append(" simultaneous threads, each one doing ").append(UpdateTreqsFileTask.UPDATE_MAX_COUNT).append(" update, ")
					.append("tooks ").append(seconds).append(" s");
			LOGGER.info(msg.toString());
		} catch (CancellationException | InterruptedException | ExecutionException ex) {
			exception = ex;
		} catch (Exception ex) {
			exception = ex;
		}
		Assert.assertEquals(exception, null);
	}

	/**
	 * Empties the tables, then asks SimulatedHPSS for 2000 file names spread over several tapes
	 * plus their attributes. A request is inserted for each file not already on disk.
	 */
	public void benchInsert() {

		LOGGER.info("Cleaning tables ...");
		TablesUtils.cleanTables();

		Exception exception = null;
		try {

			SimulatedHPSS hpss = SimulatedHPSS.getInstance();
			List<String> aList = hpss.getFilesList(SimulatedHPSS.FILES_CLASSIFICATION.FROM_SEVERAL_TAPES, 2000);
			Map<String, HPSSFileAttributes> fileAttributesMap = hpss.getFileAttributesMap(aList);
			LOGGER.info("aList.size() = {}", aList.size());

			TreqsRequestJpaController tr_ctrl = new TreqsRequestJpaController(emf);

			Date d1 = Calendar.getInstance().getTime();
			int insertedCount = 0;
			for (Map.Entry<String, HPSSFileAttributes> entry : fileAttributesMap.entrySet()) {
				String filename = entry.getKey();
				HPSSFileAttributes attrs = entry.getValue();
				// Files already on disk get no request, and are not counted in the final log.
				if (attrs.isAlreadyOnDisk()) {
					continue;
				}

				// create a request
				TreqsRequest tr = new TreqsRequest();
				tr.setId(UUID.randomUUID().toString());

				// create user if needed
				String username = "benchuser";
				TreqsUserJpaController tu_ctrl = new TreqsUserJpaController(emf);
				TreqsUser treqsUser = tu_ctrl.findTreqsUser(username);
				if (treqsUser == null) {
					treqsUser = new TreqsUser(username);
					MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
					byte[] byteData = messageDigest.digest();
					StringBuffer sb = new StringBuffer();
					// Each digest byte becomes two lowercase hex digits. Adding 0x100 forces three
					// digits and substring(1) drops the leading 1, so 0x0a gives "10a" and then
					// "0a". A SHA-256 digest of 32 bytes yields 64 characters.
					for (int j = 0; j < byteData.length; j++) {
						sb.append(Integer.toString((byteData[j] & 0xff) + 0x100, 16).substring(1));
					}
					treqsUser.setPassword(sb.toString());
					LOGGER.debug("Creating user {}", treqsUser.getName());
					tu_ctrl.create(treqsUser);
				}
				tr.setOwner(treqsUser);

				// create file if needed
				TreqsFileJpaController tf_ctrl = new TreqsFileJpaController(emf);
				TreqsFile treqsFile = tf_ctrl.findTreqsFile(filename);
				if (treqsFile == null) {
					treqsFile = new TreqsFile(filename);
					treqsFile.setFilesize(BigInteger.valueOf(attrs.getFilesize()));
					treqsFile.setPositionOnTape(attrs.getRelPosition());
					treqsFile.setOffsetPositionOnTape(BigInteger.valueOf(attrs.getRelPositionOffset()));
					treqsFile.setFileStatus(TreqsStatus.FileStatus.CREATED);
					// Each newly created file gets its own random staging run id.
					treqsFile.setStagingRunId(UUID.randomUUID().toString());
					treqsFile.setFileSubStatus(null);

					// create tape if needed
					String tapename = attrs.getTapeName();
					TreqsTapeJpaController tt_ctrl = new TreqsTapeJpaController(emf);
					TreqsTape treqsTape = tt_ctrl.findTreqsTape(tapename);
					if (treqsTape == null) {
						treqsTape = new TreqsTape(tapename);
						treqsTape.setTapeStatus(TreqsStatus.TapeStatus.ENABLED);

						// create tape model if needed
						String tapemodel_name = attrs.getTapemodelName();
						TreqsTapeModelJpaController ttm_ctrl = new TreqsTapeModelJpaController(emf);
						TreqsTapeModel treqsTapeModel = ttm_ctrl.findTreqsTapeModel(tapemodel_name);
						if (treqsTapeModel == null) {
							treqsTapeModel = new TreqsTapeModel(tapemodel_name, 32, 250);
							LOGGER.debug("Creating tape model  {}", treqsTapeModel.getTapeModelName());
							ttm_ctrl.create(treqsTapeModel);
						}
						treqsTape.setTapeModel(treqsTapeModel);
						LOGGER.debug("Creating tape {}", treqsTape.getTapeName());
						tt_ctrl.create(treqsTape);
					}
					treqsFile.setTape(treqsTape);

					LOGGER.debug("Creating file {}", treqsFile.getFilename());
					tf_ctrl.create(treqsFile);
				}
				tr.setFile(treqsFile);

				tr.setSubmittedDate(Calendar.getInstance().getTime());
				tr.setRequestStatus(TreqsStatus.RequestStatus.SUBMITTED);
				tr.setRequestSubStatus(null);

				LOGGER.debug("Creating request {}", tr.getId());
				tr_ctrl.create(tr);
				// Counts only requests actually created, that is, files not already on disk.
				insertedCount++;
			}
			Date d2 = Calendar.getInstance().getTime();

			// get elapsed time in seconds and minutes
			long diff = d2.getTime() - d1.getTime();
			// toSeconds and toMinutes truncate, so 125000 ms gives 125 s and 2 mn.
			long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
			long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);

			StringBuilder msg = new StringBuilder()
					.append(insertedCount).append(" files have been processed, ")
					.append(" DB insertion (one file per commit), ")
					.append("tooks ").append(seconds).append(" s, (").append(minutes).append(" mn)");

			LOGGER.info(msg.toString());

		} catch (FileNotFoundException ex) {
			exception = ex;
			LOGGER.error(ex.getMessage());
		} catch (IOException ex) {
			exception = ex;
			LOGGER.error(ex.getMessage());
		} catch (Exception ex) {
			exception = ex;
			LOGGER.error(ex.getMessage());
		}

		Assert.assertEquals(exception, null);
	} // benchInsert

}
