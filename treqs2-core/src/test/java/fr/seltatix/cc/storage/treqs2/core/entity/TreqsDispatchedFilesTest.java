/*
 * Unit tests for TreqsDispatchedFiles, which keeps dispatched files in three containers: set1 and
 * set2 are ConcurrentSkipListSets checked for ascending position on tape, and set3 is a
 * ConcurrentLinkedQueue checked for dispatching-date order. The tests drive the object through its
 * staging status and its current staging position. Each test expects that add puts a file in set1,
 * set2 or set3 according to that status and whether the file lies before or after the current
 * position. They also expect that remove leaves in place a file at the current staging position,
 * or a set3 file marked STAGING, and that pollFirst drains set1, then set2, then set3 while
 * updating the status. checkFPOTOrder and checkDispatchingDateOrder are the shared order checks
 * the tests apply to the containers.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import fr.seltatix.cc.storage.treqs2.core.dispatcher.UtilsForTests;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsDispatchedFiles.StagingStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsDispatchedFiles.TreqsFilePositionOnTapeComparator;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus.FileStatus;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods run in name order, test2 to test6; each test builds its own TreqsDispatchedFiles and
 * shares only the constants below, so no test relies on state left by another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TreqsDispatchedFilesTest {

	/**
	 * Used only by test5_remove, to dump the files left after its first round of removals.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(TreqsDispatchedFilesTest.class);

	/**
	 * Model name given to every TreqsTapeModel built in these tests.
	 */
	private static final String TAPE_MODEL_T10KD = "T10K-D";
	
	/**
	 * Passed with TAPE_MODEL_READING_RATE to every TreqsTapeModel constructor; no assertion here
	 * reads either value back.
	 */
	static int TAPE_MODEL_MAX_PARALLEL_STAGING = 32;
	
	static int TAPE_MODEL_READING_RATE = 200;
	
	/**
	 * Every file added in these tests is placed on a tape with this name.
	 */
	private static final String TAPE_NAME_NR0 = "TapeNr0";

	private static final String TAPE_NAME_NR1 = "TapeNr1";
	
	/**
	 * Filenames are this prefix plus the position, so position 123 gives FileNr123; the remove
	 * probes in test5 rebuild names the same way.
	 */
	private static final String FILE_NAME_PREFIX = "FileNr";
	
	/**
	 * Checks that the comparator sorts by position: the file at 456 is added before the one at
	 * 123, so checkFPOTOrder passes only if the set reorders them.
	 */
	@Test
	public void test2_TreqsFilePositionOnTapeComparator() {
		
		TreqsDispatchedFiles treqsDispatchedFiles = new TreqsDispatchedFiles(null);
		// The comparator is an inner class, so it must be created through an enclosing
		// TreqsDispatchedFiles instance, which is why the instance above exists although only the
		// comparator is used.
		TreqsFilePositionOnTapeComparator c1 = treqsDispatchedFiles.new TreqsFilePositionOnTapeComparator();
		
		ConcurrentSkipListSet<TreqsFile> set = new ConcurrentSkipListSet<TreqsFile>(c1);
		
		TreqsFile treqsFile = new TreqsFile();
		treqsFile.setPositionOnTape(456);
		// Offsets are random in 0 to 99998, but the two positions differ, so the offset never
		// decides the order and the result does not depend on the random values.
		treqsFile.setOffsetPositionOnTape(BigInteger.valueOf(ThreadLocalRandom.current().nextInt(0, 99999)));
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(456));
		treqsFile.setDispatchingDate(Calendar.getInstance().getTime());
		set.add(treqsFile);
		
		treqsFile = new TreqsFile();
		treqsFile.setPositionOnTape(123);
		treqsFile.setOffsetPositionOnTape(BigInteger.valueOf(ThreadLocalRandom.current().nextInt(0, 99999)));
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(123));
		treqsFile.setDispatchingDate(Calendar.getInstance().getTime());
		set.add(treqsFile);
		
		Assert.assertTrue(checkFPOTOrder(set));
		
	}
		
	/**
	 * Checks that add routes each file by staging status alone: with no status set every file
	 * lands in set1, and with STAGING_SET1, STAGING_SET2 and STAGING_SET3 they land in set1, set2
	 * and set3, with reset called between rounds.
	 */
	@Test
	public void test3_add() {
		
		TreqsDispatchedFiles treqsDispatchedFiles = new TreqsDispatchedFiles(null);
		
		// The rounds use 3, 5, 6 and 7 files, so a file left over from an earlier round would show
		// up as a wrong size.
		int treqsFileMaxCount = 3;
		
		// checkFPOTOrder fails on two files with the same position and zero offset, so the
		// positions from this helper must not repeat for the order assertions to hold.
		List<Integer> randomDistinctNumbers = UtilsForTests.getRandomDistinctNumbersList(treqsFileMaxCount);
		
		for (Iterator<Integer> iterator = randomDistinctNumbers.iterator(); iterator.hasNext();) {
			int randomNumber = iterator.next();
			
			// A fresh model and tape are built for each file; they carry the same names but are
			// separate objects.
			TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
			TreqsTape treqsTapeNr0 = new TreqsTape();
			treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
			treqsTapeNr0.setTapeModel(treqsTapeModel);
			TreqsFile treqsFile = new TreqsFile();
			treqsFile.setFilesize(BigInteger.valueOf(123L));
			treqsFile.setPositionOnTape(randomNumber);
			treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
			treqsFile.setTape(treqsTapeNr0);
			treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(randomNumber));
			
			// No staging status has been set on this new instance, and every file is expected to
			// end up in set1.
			treqsDispatchedFiles.add(treqsFile);
		}
		
		// Positions arrive in random order, so this check shows set1 sorts them rather than
		// keeping insertion order.
		Assert.assertEquals(treqsFileMaxCount, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(0L, treqsDispatchedFiles.getSet2().size());
		Assert.assertEquals(0L, treqsDispatchedFiles.getSet3().size());

		// Refaire la même chose avec le statut STAGING_SET1 => ajout dans le SET1
		treqsDispatchedFiles.reset(null);
		// The size checked below is exactly 5, not 8, so reset must have emptied set1 of the first
		// round's three files.
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET1);

		// Five files for this round, distinct from the three of the first round.
		treqsFileMaxCount = 5;
		randomDistinctNumbers = UtilsForTests.getRandomDistinctNumbersList(treqsFileMaxCount);
		
		for (Iterator<Integer> iterator = randomDistinctNumbers.iterator(); iterator.hasNext();) {
			int randomNumber = iterator.next();
			
			TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
			TreqsTape treqsTapeNr0 = new TreqsTape();
			treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
			treqsTapeNr0.setTapeModel(treqsTapeModel);
			TreqsFile treqsFile = new TreqsFile();
			treqsFile.setFilesize(BigInteger.valueOf(123L));
			treqsFile.setPositionOnTape(randomNumber);
			treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
			treqsFile.setTape(treqsTapeNr0);
			treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(randomNumber));
			
			treqsDispatchedFiles.add(treqsFile);
		}
		
		Assert.assertEquals(treqsFileMaxCount, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(0L, treqsDispatchedFiles.getSet2().size());
		Assert.assertEquals(0L, treqsDispatchedFiles.getSet3().size());
		
		// Refaire la même chose avec le statut STAGING_SET2 => ajout dans le SET2
		treqsDispatchedFiles.reset(null);
		// No current staging position is set after reset, and all six files are expected in set2
		// whatever their random positions.
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET2);

		treqsFileMaxCount = 6;
		randomDistinctNumbers = UtilsForTests.getRandomDistinctNumbersList(treqsFileMaxCount);
		
		for (Iterator<Integer> iterator = randomDistinctNumbers.iterator(); iterator.hasNext();) {
			int randomNumber = iterator.next();
			
			TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
			TreqsTape treqsTapeNr0 = new TreqsTape();
			treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
			treqsTapeNr0.setTapeModel(treqsTapeModel);
			TreqsFile treqsFile = new TreqsFile();
			treqsFile.setFilesize(BigInteger.valueOf(123L));
			treqsFile.setPositionOnTape(randomNumber);
			treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
			treqsFile.setTape(treqsTapeNr0);
			treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(randomNumber));
			
			treqsDispatchedFiles.add(treqsFile);
		}
		
		Assert.assertEquals(0L, treqsDispatchedFiles.getSet1().size());
		Assert.assertEquals(treqsFileMaxCount, treqsDispatchedFiles.getSet2().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet2())); 
		Assert.assertEquals(0L, treqsDispatchedFiles.getSet3().size());

		// Refaire la même chose avec le statut STAGING_SET3 => ajout dans le SET3
		treqsDispatchedFiles.reset(null);
		// Under STAGING_SET3 every file is expected in the queue set3.
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET3);

		treqsFileMaxCount = 7;
		randomDistinctNumbers = UtilsForTests.getRandomDistinctNumbersList(treqsFileMaxCount);

		for (Iterator<Integer> iterator = randomDistinctNumbers.iterator(); iterator.hasNext();) {
			int randomNumber = iterator.next();
			
			TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
			TreqsTape treqsTapeNr0 = new TreqsTape();
			treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
			treqsTapeNr0.setTapeModel(treqsTapeModel);
			TreqsFile treqsFile = new TreqsFile();
			treqsFile.setFilesize(BigInteger.valueOf(123L));
			treqsFile.setPositionOnTape(randomNumber);
			treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
			treqsFile.setTape(treqsTapeNr0);
			treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(randomNumber));
			
			treqsDispatchedFiles.add(treqsFile);
		}
		
		// The three-argument form compares the values as doubles with zero tolerance, so the size
		// must be exactly 0.
		Assert.assertEquals(0, treqsDispatchedFiles.getSet1().size(), 0);
		Assert.assertEquals(0, treqsDispatchedFiles.getSet2().size(), 0);
		Assert.assertEquals(treqsFileMaxCount, treqsDispatchedFiles.getSet3().size());
		// set3 is checked by dispatching date rather than position, because its files arrived with
		// random positions.
		Assert.assertTrue(checkDispatchingDateOrder(treqsDispatchedFiles.getSet3())); 

		
	}
	
	/**
	 * Traces routing by position relative to the current staging position, ending with set1 {123,
	 * 124}, set2 {122, 132} and set3 {112, 99}, the same state test5 and test6 build.
	 */
	@Test
	public void test4_add() {

		TreqsDispatchedFiles treqsDispatchedFiles = new TreqsDispatchedFiles(null);
		
		TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
		
		int positionOnTapeRef = 123;
		
		TreqsTape treqsTapeNr0 = new TreqsTape();
		treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
		treqsTapeNr0.setTapeModel(treqsTapeModel);
		TreqsFile treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef));
		// No status is set yet, so file 123 goes to set1.
		treqsDispatchedFiles.add(treqsFile);
		
		// From here set1 is being staged with the current position at 123.
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET1);
		treqsDispatchedFiles.setStagingCurrentPositionOnTape(positionOnTapeRef);
		
		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef + 1);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef + 1));
		// 124 is after the current position 123, so it still joins set1.
		treqsDispatchedFiles.add(treqsFile);
		
		Assert.assertEquals(2, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(0, treqsDispatchedFiles.getSet2().size());
		Assert.assertEquals(0, treqsDispatchedFiles.getSet3().size());
		
		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef - 1);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef - 1));
		// 122 is before the current position 123, so set1 does not take it and it is expected in
		// set2.
		treqsDispatchedFiles.add(treqsFile);
		
		Assert.assertEquals(2, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(1, treqsDispatchedFiles.getSet2().size());
		Assert.assertEquals(0, treqsDispatchedFiles.getSet3().size());
		
		// Staging moves to set2, with the current position now 122.
		positionOnTapeRef = positionOnTapeRef - 1;
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET2);
		treqsDispatchedFiles.setStagingCurrentPositionOnTape(positionOnTapeRef);
		
		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef + 10);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef + 10));
		// 132 is after 122, so it joins set2.
		treqsDispatchedFiles.add(treqsFile);
		
		Assert.assertEquals(2, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(2, treqsDispatchedFiles.getSet2().size());
		Assert.assertEquals(0, treqsDispatchedFiles.getSet3().size());

		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef - 10);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef - 10));
		// 112 is before the current position 122, so it falls through to set3.
		treqsDispatchedFiles.add(treqsFile);
		
		Assert.assertEquals(2, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(2, treqsDispatchedFiles.getSet2().size());
		Assert.assertEquals(1, treqsDispatchedFiles.getSet3().size());

		// While set3 is being staged, a new file is appended to set3 whatever its position, so 99
		// follows 112 although it is lower.
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET3);

		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(99);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(99));
		treqsDispatchedFiles.add(treqsFile);
		
		Assert.assertEquals(2, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(2, treqsDispatchedFiles.getSet2().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet2())); 
		Assert.assertEquals(2, treqsDispatchedFiles.getSet3().size());
		// set1 and set2 hold ascending positions, while set3 holds 112 then 99 in arrival order.
		Assert.assertTrue(checkDispatchingDateOrder(treqsDispatchedFiles.getSet3())); 

	}
	
	/**
	 * Builds the same six-file state as test4, then checks that remove deletes from whichever
	 * container holds the file. The exceptions are a file at the current position of the set being
	 * staged and a set3 file marked STAGING. It then checks that such a file can be removed once
	 * the status or position no longer points at it.
	 */
	@Test
	public void test5_remove() {
		
		TreqsDispatchedFiles treqsDispatchedFiles = new TreqsDispatchedFiles(null);
		
		TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
		
		int positionOnTapeRef = 123;
		
		TreqsTape treqsTapeNr0 = new TreqsTape();
		treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
		treqsTapeNr0.setTapeModel(treqsTapeModel);
		TreqsFile treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef));
		treqsDispatchedFiles.add(treqsFile);
		
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET1);
		treqsDispatchedFiles.setStagingCurrentPositionOnTape(positionOnTapeRef);
		
		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef + 1);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef + 1));
		treqsDispatchedFiles.add(treqsFile);
		
		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef - 1);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef - 1));
		treqsDispatchedFiles.add(treqsFile);

		positionOnTapeRef = positionOnTapeRef - 1;
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET2);
		treqsDispatchedFiles.setStagingCurrentPositionOnTape(positionOnTapeRef);
		
		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef + 10);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef + 10));
		treqsDispatchedFiles.add(treqsFile);
		
		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef - 10);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef - 10));
		treqsDispatchedFiles.add(treqsFile);
		
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET3);

		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(99);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(99));
		treqsDispatchedFiles.add(treqsFile);
		
		Assert.assertEquals(2, treqsDispatchedFiles.getSet1().size());
		Assert.assertEquals(2, treqsDispatchedFiles.getSet2().size());
		// Two files per container, as traced in test4.
		Assert.assertEquals(2, treqsDispatchedFiles.getSet3().size());
		
		/*
		 * Supprimer les TreqsFiles d'un coup (donc les SETs 2 et 3 ne sont pas 
		 * sensés être lisibles)
		 * */
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_NONE);
		// STAGING_NONE with position -1 points at no file, so none of the three removals below is
		// blocked.
		treqsDispatchedFiles.setStagingCurrentPositionOnTape(-1);

		// SET1
		treqsFile = new TreqsFile();
		// Removes 123 from set1, then 132 from set2 and 112 from set3, leaving set1 {124}, set2
		// {122} and set3 {99}.
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(123));
		treqsFile.setPositionOnTape(123);
		// The probe carries only filename, position and offset, with no tape; the sizes asserted
		// below expect remove to locate the stored file from these fields.
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsDispatchedFiles.remove(treqsFile);
		
		// SET2
		treqsFile = new TreqsFile();
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(132));
		treqsFile.setPositionOnTape(132);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsDispatchedFiles.remove(treqsFile);
		
		// SET3
		treqsFile = new TreqsFile();
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(112));
		treqsFile.setPositionOnTape(112);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsDispatchedFiles.remove(treqsFile);
		
		
		Assert.assertEquals(1, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(1, treqsDispatchedFiles.getSet2().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet2())); 
		Assert.assertEquals(1, treqsDispatchedFiles.getSet3().size());
		Assert.assertTrue(checkDispatchingDateOrder(treqsDispatchedFiles.getSet3())); 
		
		// set 1
		for (Iterator<TreqsFile> it = treqsDispatchedFiles.getSet1().iterator(); it.hasNext();) {
			TreqsFile tf = it.next();
			// getTreqsFileContent reads the tape name, which these stored files have because they
			// were added with a tape.
			LOGGER.debug(getTreqsFileContent(tf));
		}
		// set 2
		for (Iterator<TreqsFile> it = treqsDispatchedFiles.getSet2().iterator(); it.hasNext();) {
			TreqsFile tf = it.next();
			LOGGER.debug(getTreqsFileContent(tf));
		}
		// set 3
		for (Iterator<TreqsFile> it = treqsDispatchedFiles.getSet3().iterator(); it.hasNext();) {
			TreqsFile tf = it.next();
			LOGGER.debug(getTreqsFileContent(tf));
		}
		
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET1);
		// set1 is now being staged at its first remaining position, 124.
		treqsDispatchedFiles.setStagingCurrentPositionOnTape(treqsDispatchedFiles.getSet1().first().getPositionOnTape());
		
		treqsFile = new TreqsFile();
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(124));
		treqsFile.setPositionOnTape(124);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		// 124 is the current staging position of the set being staged, so set1 is expected to keep
		// its one file.
		treqsDispatchedFiles.remove(treqsFile);
		
		
		Assert.assertEquals(1, treqsDispatchedFiles.getSet1().size());
		
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET2);
		// set2 is now being staged at its first remaining position, 122.
		treqsDispatchedFiles.setStagingCurrentPositionOnTape(treqsDispatchedFiles.getSet2().first().getPositionOnTape());

		treqsFile = new TreqsFile();
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(112));
		treqsFile.setPositionOnTape(122);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		// This probe's position is 122, the current staging position, and set2 is expected to keep
		// its single file.
		treqsDispatchedFiles.remove(treqsFile);
		
		Assert.assertEquals(1, treqsDispatchedFiles.getSet2().size());
		
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET3);
		
		// Supprimer le Treqsfile stagé (donc dans le SET 3)
		treqsDispatchedFiles.getSet3().peek().setFileStatus(FileStatus.STAGING);
		
		// The only set3 file, 99, was just marked STAGING while set3 is being staged, so removing
		// 99 is expected to leave set3 unchanged.
		treqsFile = new TreqsFile();
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(99));
		treqsFile.setPositionOnTape(99);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsDispatchedFiles.remove(treqsFile);
		
		Assert.assertEquals(1, treqsDispatchedFiles.getSet3().size());
		
		// Putting the file back to DISPATCHED and switching the status to STAGING_SET2 lifts the
		// block, so the next remove of 99 empties set3.
		treqsDispatchedFiles.getSet3().peek().setFileStatus(FileStatus.DISPATCHED);
		
		// Supprimer le Treqsfile pas encore stagé (statut STAGING_SET2)
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET2);
		
		treqsFile = new TreqsFile();
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(99));
		treqsFile.setPositionOnTape(99);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsDispatchedFiles.remove(treqsFile);
		
		Assert.assertEquals(0, treqsDispatchedFiles.getSet3().size());
		
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET1);
		// The status points at set1 with position -1, so set2 is no longer being staged and its
		// file 122 can be removed.
		treqsDispatchedFiles.setStagingCurrentPositionOnTape(-1);

		treqsFile = new TreqsFile();
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(122));
		treqsFile.setPositionOnTape(122);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsDispatchedFiles.remove(treqsFile);
		
		// SET2
		Assert.assertEquals(0, treqsDispatchedFiles.getSet2().size());
		
		// SET1
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_NONE);
		// Nothing is being staged, so the last file, 124, leaves set1 and all three containers are
		// empty.
		treqsDispatchedFiles.setStagingCurrentPositionOnTape(-1);
		
		treqsFile = new TreqsFile();
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(124));
		treqsFile.setPositionOnTape(124);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsDispatchedFiles.remove(treqsFile);

		// SET3
		Assert.assertEquals(0, treqsDispatchedFiles.getSet3().size());
		
		Assert.assertEquals(true, treqsDispatchedFiles.isEmpty());
	}
	
	/**
	 * Builds the same state as test4, then drains it with pollFirst and checks the order of files
	 * and the staging status after each poll.
	 */
	@Test
	public void test6_pollFirst() {
		
		TreqsDispatchedFiles treqsDispatchedFiles = new TreqsDispatchedFiles(null);
		
		TreqsTapeModel treqsTapeModel = new TreqsTapeModel(TAPE_MODEL_T10KD, TAPE_MODEL_MAX_PARALLEL_STAGING, TAPE_MODEL_READING_RATE);
		
		int positionOnTapeRef = 123;
		
		TreqsTape treqsTapeNr0 = new TreqsTape();
		treqsTapeNr0.setTapeName(TAPE_NAME_NR0);
		treqsTapeNr0.setTapeModel(treqsTapeModel);
		TreqsFile treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef));
		treqsDispatchedFiles.add(treqsFile);
		
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET1);
		treqsDispatchedFiles.setStagingCurrentPositionOnTape(positionOnTapeRef);
		
		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef + 1);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef + 1));
		treqsDispatchedFiles.add(treqsFile);
		
		Assert.assertEquals(2, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(0, treqsDispatchedFiles.getSet2().size());
		Assert.assertEquals(0, treqsDispatchedFiles.getSet3().size());
		
		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef - 1);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef - 1));
		treqsDispatchedFiles.add(treqsFile);
		
		Assert.assertEquals(2, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(1, treqsDispatchedFiles.getSet2().size());
		Assert.assertEquals(0, treqsDispatchedFiles.getSet3().size());
		
		positionOnTapeRef = positionOnTapeRef - 1;
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET2);
		treqsDispatchedFiles.setStagingCurrentPositionOnTape(positionOnTapeRef);

		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef + 10);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef + 10));
		treqsDispatchedFiles.add(treqsFile);
		
		Assert.assertEquals(2, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(2, treqsDispatchedFiles.getSet2().size());
		Assert.assertEquals(0, treqsDispatchedFiles.getSet3().size());

		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(positionOnTapeRef - 10);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(positionOnTapeRef - 10));
		treqsDispatchedFiles.add(treqsFile);
		
		Assert.assertEquals(2, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(2, treqsDispatchedFiles.getSet2().size());
		Assert.assertEquals(1, treqsDispatchedFiles.getSet3().size());

		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_SET3);
		
		treqsFile = new TreqsFile();
		treqsFile.setTape(treqsTapeNr0);
		treqsFile.setFilesize(BigInteger.valueOf(99L));
		treqsFile.setPositionOnTape(99);
		treqsFile.setOffsetPositionOnTape(BigInteger.ZERO);
		treqsFile.setFilename(FILE_NAME_PREFIX + String.valueOf(99));
		treqsDispatchedFiles.add(treqsFile);

		Assert.assertEquals(2, treqsDispatchedFiles.getSet1().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
		Assert.assertEquals(2, treqsDispatchedFiles.getSet2().size());
		Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet2())); 
		Assert.assertEquals(2, treqsDispatchedFiles.getSet3().size());
		Assert.assertTrue(checkDispatchingDateOrder(treqsDispatchedFiles.getSet3())); 
		
		// The status is reset before draining; the first poll is expected to switch it to
		// STAGING_SET1.
		treqsDispatchedFiles.setStagingStatus(StagingStatus.STAGING_NONE);

		// set1 ascending (123, 124), then set2 ascending (122, 132), then set3 in arrival order
		// (112, 99), so 99 comes last although it is the lowest position.
		int[] expectedPosition = {123, 124, 122, 132, 112, 99};

		TreqsFile tf = null;
		int i = 0;
		// The loop stops at the first null, and the isEmpty check after it confirms nothing was
		// left behind.
		while ((tf = treqsDispatchedFiles.pollFirst()) != null) {
			Assert.assertEquals(expectedPosition[i], tf.getPositionOnTape().intValue());

			// After each poll the status names the container the file came from: the first two
			// polls from set1, the next two from set2 and the last two from set3.
			if (i == 0 || i == 1) {
				Assert.assertEquals(StagingStatus.STAGING_SET1, treqsDispatchedFiles.getStagingStatus());
			}
			if (i == 2 || i == 3) {
				Assert.assertEquals(StagingStatus.STAGING_SET2, treqsDispatchedFiles.getStagingStatus());
			}
			if (i == 4 || i == 5) {
				Assert.assertEquals(StagingStatus.STAGING_SET3, treqsDispatchedFiles.getStagingStatus());
			}
			// What remains must stay ordered after every removal from the front of a container.
			Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet1())); 
			Assert.assertTrue(checkFPOTOrder(treqsDispatchedFiles.getSet2())); 
			Assert.assertTrue(checkDispatchingDateOrder(treqsDispatchedFiles.getSet3())); 
			i++;
		}

		Assert.assertEquals(true, treqsDispatchedFiles.isEmpty());
	}

	/**
	 * Returns true when positions strictly ascend, with an equal position allowed only if the
	 * offset strictly ascends; starting from Long.MIN_VALUE lets the first file pass, and an empty
	 * set returns true.
	 */
	public static boolean checkFPOTOrder(ConcurrentSkipListSet<TreqsFile> set) {
		long previous_FPOT = Long.MIN_VALUE;
		long previous_Offset = Long.MIN_VALUE;
		boolean isOrderCorrect;
		for (Iterator<TreqsFile> it = set.iterator();it.hasNext();) {
			TreqsFile treqsFile = it.next();
			// For (122, 0) then (124, 0), 122 < 124 passes; for (124, 5) then (124, 3) the
			// positions are equal but 5 < 3 is false, so the method returns false, as it does for
			// a repeated (123, 0).
			isOrderCorrect = ( ( previous_FPOT < treqsFile.getPositionOnTape().intValue() ) || 
					(previous_FPOT == treqsFile.getPositionOnTape().intValue() && previous_Offset < treqsFile.getOffsetPositionOnTape().longValue()));
			if (isOrderCorrect == false) {
				return false;
			} else {
				// Both previous values advance together, so the offset comparison applies only
				// between files at the same position.
				previous_FPOT = treqsFile.getPositionOnTape().intValue();
				previous_Offset = treqsFile.getOffsetPositionOnTape().longValue();
			}
		}
		return true;
	}
	/**
	 * Returns true when dispatching dates never decrease; equal times pass, since several files
	 * can carry the same millisecond value. An empty queue returns true, and a file with no
	 * dispatching date throws NullPointerException at getTime.
	 */
	public static boolean checkDispatchingDateOrder(ConcurrentLinkedQueue<TreqsFile> queue) {
		long previous_dispatchingDate = Long.MIN_VALUE;
		boolean isOrderCorrect;
		for (Iterator<TreqsFile> it = queue.iterator();it.hasNext();) {
			TreqsFile treqsFile = it.next();
			isOrderCorrect = ( previous_dispatchingDate <= treqsFile.getDispatchingDate().getTime() );
			if (isOrderCorrect == false) {
				return false;
			} else {
				previous_dispatchingDate = treqsFile.getDispatchingDate().getTime();
			}
		}
		return true;
	}
	
	/**
	 * Builds a multi-line dump of one file's tape name, filename, statuses and dates. It starts
	 * with a newline so each field begins its own line in the log. The file must have a tape, or
	 * getTape().getTapeName() throws NullPointerException.
	 */
	static String getTreqsFileContent(TreqsFile treqsFile) {
		StringBuilder sb = new StringBuilder();
		sb
		.append("\n")
		.append("TapeName ").append(treqsFile.getTape().getTapeName()).append("\n")
		.append("Filename ").append(treqsFile.getFilename()).append("\n")
		.append("FileStatus ").append(treqsFile.getFileStatus()).append("\n")
		.append("FileSubStatus ").append(treqsFile.getFileSubStatus()).append("\n")
		.append("DispatchingDate ").append(treqsFile.getDispatchingDate()).append("\n")
		.append("EndedDate ").append(treqsFile.getEndedDate()).append("\n"); 
		
		return sb.toString();
	}

}
