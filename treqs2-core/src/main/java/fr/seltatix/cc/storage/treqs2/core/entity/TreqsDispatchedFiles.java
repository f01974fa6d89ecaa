/*
 * Keeps the files queued for staging from one tape and hands them out in an order that follows the
 * tape in successive sweeps. add places each file into one of three collections, chosen by the
 * staging state and the current read position: two sets sorted by position then offset, and a
 * first-in first-out queue. pollFirst drains the first set, then the second, then the queue, and
 * records the position of each file it returns. remove checks the same state to decide whether a
 * queued file may still be withdrawn, and setup, run by the constructor and by reset, restores the
 * initial state.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage set of TreqsFile attached to a tape
 *
 */
public class TreqsDispatchedFiles implements Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TreqsDispatchedFiles.class);

    /**
     * Which collection pollFirst is draining; pollFirst only moves forward from NONE to SET1, SET2
     * and SET3, and only setup or setStagingStatus can move it back.
     */
    public enum StagingStatus {
        STAGING_NONE    ,
        STAGING_SET1    ,
        STAGING_SET2    ,
        STAGING_SET3
    }

    // MEMBER VARIABLES

    @JsonIgnore
    private StagingStatus       stagingStatus;
    /**
     * Position of the file last returned by pollFirst, or -1 until then; add and remove treat a
     * file as still ahead only if its position is strictly greater.
     */
    @JsonIgnore
    private int                 stagingCurrentPositionOnTape;
    /**
     * Transient, so it is not kept by Java serialization; setup builds a new one for set1 and
     * set2.
     */
    @JsonIgnore
    private transient TreqsFilePositionOnTapeComparator treqsFilePositionOnTapeComparator = null;

    /**
     * Holds files added before staging began, or added ahead of the read point during the first
     * sweep. The comparator looks only at position and offset, so a file matching another on both
     * is treated as already present and is not added.
     */
    private ConcurrentSkipListSet<TreqsFile>     set1                         = null;
    /**
     * Second sweep: files that fell behind the read point during the first sweep, plus those added
     * ahead of it while this set is read.
     */
    private ConcurrentSkipListSet<TreqsFile>     set2                         = null;
    /**
     * Third sweep: files that fell behind during the second sweep and every file added after that,
     * kept in arrival order rather than sorted.
     */
    private ConcurrentLinkedQueue<TreqsFile>     set3                         = null;
    private TreqsTape                            treqsTape                    = null;

    @JsonIgnore
    private TreqsStatus.DispatchedFilesStatus    dispatchedFilesStatus        = null;
    @JsonIgnore
    private TreqsStatus.DispatchedFilesSubStatus dispatchedFilesSubStatus     = null;
    @JsonIgnore
    private Date                                 dispatchingStartDate         = null;

    // CONSTRUCTOR

    public TreqsDispatchedFiles(TreqsTape treqsTape) {
        setup(treqsTape);
    }

    /**
     * Clearing first empties the collections that callers may still hold from getSet1, getSet2 or
     * getSet3, before setup replaces them with new ones.
     */
    public void reset(TreqsTape treqsTape) {
        if (set1 != null) set1.clear();
        if (set2 != null) set2.clear();
        if (set3 != null) set3.clear();
        setup(treqsTape);
    }

    /**
     * Returns to NONE, position -1, status WAITING and no start date; dispatchedFilesSubStatus
     * keeps its value.
     */
    void setup(TreqsTape treqsTape) {
        this.treqsTape                  = treqsTape;
        treqsFilePositionOnTapeComparator = new TreqsFilePositionOnTapeComparator();
        set1            = new ConcurrentSkipListSet<>(treqsFilePositionOnTapeComparator);
        set2            = new ConcurrentSkipListSet<>(treqsFilePositionOnTapeComparator);
        set3            = new ConcurrentLinkedQueue<>();
        stagingStatus   = StagingStatus.STAGING_NONE;
        stagingCurrentPositionOnTape = -1;
        dispatchedFilesStatus        = TreqsStatus.DispatchedFilesStatus.WAITING;
        dispatchingStartDate = null;
    }

    // METHODS

    public void add(TreqsFile treqsFile) {
        LOGGER.trace("Start adding {} from appropriate set", treqsFile.getFilename());
        // A file keeps the date of its first dispatch; the first file added fixes this object's
        // start date, which compareTo orders by.
        if (treqsFile.getDispatchingDate() == null) treqsFile.setDispatchingDate(Calendar.getInstance().getTime());
        if (this.getDispatchingStartDate() == null) this.setDispatchingStartDate(treqsFile.getDispatchingDate());
        treqsFile.setFileStatus(TreqsStatus.FileStatus.DISPATCHED);
        // Example: while set1 is read at position 50, a file at 80 is still ahead and joins set1,
        // while one at 50 or 30 has been passed and waits in set2 for the next sweep; the same
        // rule sends set2 latecomers to set3.
        if (getStagingStatus() == StagingStatus.STAGING_NONE) {
                getSet1().add(treqsFile);
        } else if (getStagingStatus() == StagingStatus.STAGING_SET1) {
            if ( getStagingCurrentPositionOnTape() < treqsFile.getPositionOnTape())
                getSet1().add(treqsFile);
            else
                getSet2().add(treqsFile);
        } else if (getStagingStatus() == StagingStatus.STAGING_SET2) {
            if (getStagingCurrentPositionOnTape() < treqsFile.getPositionOnTape())
                getSet2().add(treqsFile);
            else
                getSet3().add(treqsFile);
        } else if (getStagingStatus() == StagingStatus.STAGING_SET3) {
            getSet3().add(treqsFile);
        }
        LOGGER.trace("End adding {} from appropriate set", treqsFile.getFilename());
    }

    /**
     * Matches by filename and removes the stored copy only while it is still DISPATCHED. In the
     * collection being read, it also requires the argument's position to be beyond the read point.
     * Returns whether anything was removed.
     */
    public boolean remove(TreqsFile treqsFile) {
        LOGGER.trace("Start removing {} from appropriate set", treqsFile.getFilename());
        boolean found = false;
        boolean removed = false;

        // scan set 1
        Iterator<TreqsFile> iterator = getSet1().iterator();
        // found stays true after any filename match, so later scans are skipped even when that
        // match was not removed.
        while (iterator.hasNext() && !found) {
            TreqsFile next = iterator.next();
            found = next.getFilename().equals(treqsFile.getFilename());
            if (found) {
                if (getStagingStatus() == StagingStatus.STAGING_NONE) {
                    if (next.getFileStatus().equals(TreqsStatus.FileStatus.DISPATCHED)) {
                        iterator.remove();
                        removed = true;
                    }
                } else if (getStagingStatus() == StagingStatus.STAGING_SET1) {
                    // A file at or behind the read point in the set being read is kept; the test
                    // uses the argument's position, not the stored copy's.
                    if (treqsFile.getPositionOnTape() > getStagingCurrentPositionOnTape()) {
                        if (next.getFileStatus().equals(TreqsStatus.FileStatus.DISPATCHED)) {
                            iterator.remove();
                            removed = true;
                        }
                    }
                }
            }
        }

        // scan set 2
        iterator = getSet2().iterator();
        while (iterator.hasNext() && !found) {
            TreqsFile next = iterator.next();
            found = next.getFilename().equals(treqsFile.getFilename());
            if (found) {
                if (getStagingStatus() == StagingStatus.STAGING_NONE || getStagingStatus() == StagingStatus.STAGING_SET1) {
                    if (next.getFileStatus().equals(TreqsStatus.FileStatus.DISPATCHED)) {
                        iterator.remove();
                        removed = true;
                    }
                } else if (getStagingStatus() == StagingStatus.STAGING_SET2) {
                    if (treqsFile.getPositionOnTape() > getStagingCurrentPositionOnTape()) {
                        if (next.getFileStatus().equals(TreqsStatus.FileStatus.DISPATCHED)) {
                            iterator.remove();
                            removed = true;
                        }
                    }
                }
            }
        }

        // scan set 3
        iterator = getSet3().iterator();
        while (iterator.hasNext() && !found) {
            TreqsFile next = iterator.next();
            found = next.getFilename().equals(treqsFile.getFilename());
            if (found) {
                // The queue is not ordered against the read point, so a dispatched match is
                // removed in every state.
                if (getStagingStatus() == StagingStatus.STAGING_NONE || getStagingStatus() == StagingStatus.STAGING_SET1 || getStagingStatus() == StagingStatus.STAGING_SET2) {
                    if (next.getFileStatus().equals(TreqsStatus.FileStatus.DISPATCHED)) {
                        iterator.remove();
                        removed = true;
                    }
                } else if (getStagingStatus() == StagingStatus.STAGING_SET3) {
                    if (next.getFileStatus().equals(TreqsStatus.FileStatus.DISPATCHED)) {
                        iterator.remove();
                        removed = true;
                    }
                }
            }
        }
        // Marks the batch ENDED once all collections are empty, even if this call removed nothing.
        if (getTreqsFileCount() == 0) {
            setDispatchedFilesStatus(TreqsStatus.DispatchedFilesStatus.ENDED);
        }

        return removed;
    }

    /**
     * Returns the next file and moves on when the current collection is empty: NONE checks set1,
     * SET1 checks set1 then set2, SET2 checks set2 then set3, and SET3 checks set3. If those are
     * empty it returns null and sets status ENDED, and the first successful poll from NONE sets
     * RUNNING. Example: in SET1 with set1 empty and set2 holding positions 10 and 40, it switches
     * to SET2, records 10 and returns that file.
     */
    public TreqsFile pollFirst() {
        switch (stagingStatus) {
            case STAGING_NONE:
                if (!set1.isEmpty()) {
                    stagingStatus = StagingStatus.STAGING_SET1;
                    // The position is taken from the head before polling, so later adds compare
                    // against the file being handed out.
                    stagingCurrentPositionOnTape = set1.first().getPositionOnTape();
                    setDispatchedFilesStatus(TreqsStatus.DispatchedFilesStatus.RUNNING);
                    return set1.pollFirst();
                }
                else {
                    setDispatchedFilesStatus(TreqsStatus.DispatchedFilesStatus.ENDED);
                    return null;
                }
            case STAGING_SET1:
                if (!set1.isEmpty()) {
                    stagingStatus = StagingStatus.STAGING_SET1;
                    stagingCurrentPositionOnTape = set1.first().getPositionOnTape();
                    return set1.pollFirst();
                } else if (!set2.isEmpty()) {
                    stagingStatus = StagingStatus.STAGING_SET2;
                    stagingCurrentPositionOnTape = set2.first().getPositionOnTape();
                    return set2.pollFirst();
                } else {
                    setDispatchedFilesStatus(TreqsStatus.DispatchedFilesStatus.ENDED);
                    return null;
                }
            case STAGING_SET2:
                if (!set2.isEmpty()) {
                    stagingStatus = StagingStatus.STAGING_SET2;
                    stagingCurrentPositionOnTape = set2.first().getPositionOnTape();
                    return set2.pollFirst();
                } else if (!set3.isEmpty()) {
                    stagingStatus = StagingStatus.STAGING_SET3;
                    // set3 is unsorted, so this is the oldest queued file's position, not the
                    // lowest.
                    stagingCurrentPositionOnTape = set3.peek().getPositionOnTape();
                    return set3.poll();
                } else {
                    setDispatchedFilesStatus(TreqsStatus.DispatchedFilesStatus.ENDED);
                    return null;
                }
            case STAGING_SET3:
                if (!set3.isEmpty()) {
                    stagingStatus = StagingStatus.STAGING_SET3;
                    stagingCurrentPositionOnTape = set3.peek().getPositionOnTape();
                    return set3.poll();
                } else {
                    setDispatchedFilesStatus(TreqsStatus.DispatchedFilesStatus.ENDED);
                    return null;
                }
            default:
                setDispatchedFilesStatus(TreqsStatus.DispatchedFilesStatus.ENDED);
                return null;
        }
    }

    // GETTERS / SETTERS
    public StagingStatus getStagingStatus() {
        return stagingStatus;
    }

    public void setStagingStatus(StagingStatus stagingStatus) {
        this.stagingStatus = stagingStatus;
    }

    public int getStagingCurrentPositionOnTape() {
        return stagingCurrentPositionOnTape;
    }

    public void setStagingCurrentPositionOnTape(int stagingCurrentPositionOnTape) {
        this.stagingCurrentPositionOnTape = stagingCurrentPositionOnTape;
    }

    public ConcurrentSkipListSet<TreqsFile> getSet1() {
        return set1;
    }

    public ConcurrentSkipListSet<TreqsFile> getSet2() {
        return set2;
    }

    public ConcurrentLinkedQueue<TreqsFile> getSet3() {
        return set3;
    }

    public TreqsTape getTreqsTape() {
        return treqsTape;
    }

    public TreqsStatus.DispatchedFilesStatus getDispatchedFilesStatus() {
        return dispatchedFilesStatus;
    }

    public void setDispatchedFilesStatus(TreqsStatus.DispatchedFilesStatus dispatchedFilesStatus) {
        this.dispatchedFilesStatus = dispatchedFilesStatus;
    }

    public TreqsStatus.DispatchedFilesSubStatus getDispatchedFilesSubStatus() {
        return dispatchedFilesSubStatus;
    }

    public void setDispatchedFilesSubStatus(TreqsStatus.DispatchedFilesSubStatus dispatchedFilesSubStatus) {
        this.dispatchedFilesSubStatus = dispatchedFilesSubStatus;
    }

    public Date getDispatchingStartDate() {
        return dispatchingStartDate;
    }

    public void setDispatchingStartDate(Date dispatchingStartDate) {
        this.dispatchingStartDate = dispatchingStartDate;
    }


    public int getTreqsFileCount() {
        return set1.size() + set2.size() + set3.size();
    }

    @JsonIgnore
    public boolean isEmpty() {
        return set1.isEmpty() && set2.isEmpty() && set3.isEmpty();
    }

    // COMPARATOR SUBCLASSES

    // this class implements the Comparator interface.
    // IT WILL BE USED TO BUILD THE SET OF FILES TO BE STAGED
    public class TreqsFilePositionOnTapeComparator implements Comparator<TreqsFile>, Serializable {

        /**
         * Sorts by position on tape and breaks ties by offset, so files sharing a position are
         * read in offset order.
         */
        @Override
        public int compare(TreqsFile t1, TreqsFile t2) {
            int x = t1.getPositionOnTape().compareTo(t2.getPositionOnTape());
            if (x != 0)
                return x;
            else
                return (t1.getOffsetPositionOnTape().compareTo(t2.getOffsetPositionOnTape()));
        }
    }

    /**
     * Orders batches by when their first file was added; both objects need a file added since
     * setup, because the start date is null until then.
     */
    public int compareTo(TreqsDispatchedFiles tdf2) {
        return this.getDispatchingStartDate().compareTo(tdf2.getDispatchingStartDate());
    }

}
