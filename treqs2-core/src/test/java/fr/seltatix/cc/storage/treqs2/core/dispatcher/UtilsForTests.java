/*
 * Test helpers that return lists of distinct random integers in shuffled order, drawn either from
 * 0 to 999998 or from a given range.
 */
package fr.seltatix.cc.storage.treqs2.core.dispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ThreadLocalRandom;

public class UtilsForTests {

	// returns maxCount distinct random numbers in shuffled order
	public static final List<Integer> getRandomDistinctNumbersList(int maxCount) {
		ConcurrentSkipListSet<Integer> randomDistinctNumbersSet = new ConcurrentSkipListSet<>();
		ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
		int randomDistinctNumbersCount = 0;
		// Duplicate draws are rejected by the set and not counted, so the loop runs until maxCount
		// different values exist. It cannot end if maxCount exceeds the size of the range.
		while (randomDistinctNumbersCount<maxCount) {
			if (randomDistinctNumbersSet.add(threadLocalRandom.nextInt(999999))) {
				randomDistinctNumbersCount = randomDistinctNumbersCount+1;
			}
		}
		// The skip-list set keeps its values in ascending order, so the shuffle is what makes the
		// returned order random.
		ArrayList<Integer> list = new ArrayList<>(randomDistinctNumbersSet);
		Collections.shuffle(list);
		return list;
	}
	public static final List<Integer> getRandomDistinctNumbersList(int least, int bound, int maxCount) {
		ConcurrentSkipListSet<Integer> randomDistinctNumbersSet = new ConcurrentSkipListSet<>();
		ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
		int randomDistinctNumbersCount = 0;
		while (randomDistinctNumbersCount<maxCount) {
			// nextInt(least, bound) includes least and excludes bound. For example, (10, 20, 5)
			// yields five distinct values among 10..19. ThreadLocalRandom throws
			// IllegalArgumentException unless bound is greater than least.
			if (randomDistinctNumbersSet.add(threadLocalRandom.nextInt(least, bound))) {
				randomDistinctNumbersCount = randomDistinctNumbersCount+1;
			}
		}
		ArrayList<Integer> list = new ArrayList<>(randomDistinctNumbersSet);
		Collections.shuffle(list);
		return list;
	}

}
