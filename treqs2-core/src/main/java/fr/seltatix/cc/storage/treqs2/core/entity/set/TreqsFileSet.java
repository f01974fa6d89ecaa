package fr.seltatix.cc.storage.treqs2.core.entity.set;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsFileJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.Table;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * TREQS File Set with an in-memory cache and persistence in the DB
 */
public class TreqsFileSet implements Set<TreqsFile> {
    // ASSOCIATED TO DB
    private static TreqsFileJpaController m_ctrl = new TreqsFileJpaController(
            EMFSingleton.getInstance().getEntityManagerFactory());
    /** The set of files */
    private Set<TreqsFile> m_files = new HashSet<TreqsFile>();
    private static final Logger LOGGER = LoggerFactory
            .getLogger(TreqsFileSet.class);

    /**
     * Every new instance reads the whole file table into its own cache.
     */
    public TreqsFileSet() {
        load();
    }

    /**
     * The cache is checked first, so a file equal to one already cached never reaches the DB and
     * the call returns false.
     */
    @Override
    public synchronized boolean add(TreqsFile file) {
        if (file == null) {
            throw new NullPointerException();
        }

        /*
         * If the file was not present in the cache then insert it in the DB
         */
        if (m_files.add(file)) {
            // The element is already in the cache here, so each outcome below must leave the cache
            // matching the DB.
            try {
                m_ctrl.create(file);
                LOGGER.info("CREATED FILE " + file.toString());
                return true;
            } catch (PreexistingEntityException e1) {
                // The DB already holds this file, so it stays cached and the cache now mirrors the
                // DB.
                MDC.put("id", file.getFilename());
                LOGGER.error("File already in DB but not in cache");
                MDC.remove("id");
                return false;
            } catch (Exception e) {
                MDC.put("id", file.getFilename());
                LOGGER.error("Error when creating file in DB");
                MDC.remove("id");
                // Undo the cache insert so that a file missing from the DB is not cached either.
                m_files.remove(file);
                throw new IllegalArgumentException(e); // Manual rollback!
            }
        } else {
            MDC.put("id", file.getFilename());
            LOGGER.trace("The file is already in a request");
            MDC.remove("id");
            return false;
        }
    }

    /**
     * The return value reflects the cache only. A DB row that is already gone is just logged, and
     * the call still returns true. An object that is not cached leaves the DB untouched.
     */
    @Override
    public synchronized boolean remove(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }

        if (!(o instanceof TreqsFile)) {
            throw new ClassCastException();
        }

        TreqsFile file = (TreqsFile) o; // file to be removed

        // Set before the branch so the warning below carries the filename. Both branches clear it.
        MDC.put("id", file.getFilename());
        if (m_files.remove(file)) {
            try {
                m_ctrl.destroy(file.getFilename());
            } catch (NonexistentEntityException e) {
                LOGGER.warn("File removed from cache but did not exist in DB");
            }
            MDC.remove("id");
            return true;
        } else {
            MDC.remove("id");
            return false;
        }
    }

    /**
     * Clearing first drops cached entries whose rows were deleted. Cache changes that never
     * reached the DB are lost.
     */
    public synchronized void load() {
        LOGGER.trace("Reloading FILES from DB");
        m_files.clear();
        m_files.addAll(m_ctrl.findTreqsFileEntities());
    }

    /**
     * Get the file that equals the given file. The file itself is not
     * directly returned, only a clone of the file.
     * 
     * @param fileToFind
     *            <code>file</code> such that
     *            <code>file.equals(fileToFind)</code>
     * @return <code>file</code> such as <code>file.equals(fileToFind)</code> if
     *         such a file exists. <code>null</code> otherwise.
     */
    public synchronized TreqsFile getACloneOf(TreqsFile fileToFind) {
        if (fileToFind == null) {
            throw new NullPointerException();
        }
        // HashSet cannot hand back its stored element, hence the linear scan. The stored element
        // is passed through clone() rather than returned as is.
        for (TreqsFile file : m_files) {
            if (file.equals(fileToFind)) {
                return file.clone();
            }
        }
        return null;
    }

    public synchronized void update(TreqsFile new_f) {
        if (new_f == null) {
            throw new NullPointerException();
        }

        MDC.put("id", new_f.getFilename());
        // old_f equals new_f, so removing old_f below removes the cached entry.
        TreqsFile old_f = this.getACloneOf(new_f);

        if (old_f == null) {
            MDC.remove("id");
            throw new IllegalArgumentException("File not in cache");
        }

        // Check correctness of the state transition
        // ------------------------------------------------------------
        TreqsStatus.WorkflowState old_s = new TreqsStatus.WorkflowState(old_f.getFileStatus(),
                old_f.getFileSubStatus());
        TreqsStatus.WorkflowState new_s = new TreqsStatus.WorkflowState(new_f.getFileStatus(),
                new_f.getFileSubStatus());

        // An unchanged state skips the transition check, so other fields can always be edited.
        if (new_s.equals(old_s)) {
            LOGGER.trace("Status will not change");
        } else {
            // Check that the transition is allowed
            TreqsStatus.WorkflowStateTransition fst = new TreqsStatus.WorkflowStateTransition(old_s, new_s,
                    null);

            // Transitions are validated before the cache is touched, so a rejected update leaves
            // it intact.
            if (!TreqsStatus.ALLOWED_FILE_STATE_TRANSITIONS.contains(fst)) {
                MDC.remove("id");
                throw new IllegalArgumentException(
                        "Illegal FileStateTransition: " + fst.toString());
            }
        }
        // ------------------------------------------------------------

        if (!m_files.remove(old_f)) {
            MDC.remove("id");
            throw new IllegalArgumentException("File not in cache");
        }
        if (!m_files.add(new_f)) {
            MDC.remove("id");
            throw new IllegalArgumentException("Could not add FILE to cache");
        }

        // ----------- Persistence in DB -----------
        try {
            m_ctrl.edit(new_f);
        } catch (NonexistentEntityException e) {
            // The DB row is missing, so the file is dropped from the cache and not restored.
            if (!m_files.remove(new_f)) {
                LOGGER.error("Could not remove File from internal Set");
            }
            throw new IllegalArgumentException(
                    "Could not update File in DB (not exists), removing from internal set");
        } catch (Exception e) {
            // For any other DB failure the previous cached state is put back before rethrowing.
            LOGGER.error("Error when updating File in DB");
            if (!m_files.remove(new_f)) {
                LOGGER.error("Could not remove File from internal Set");
            }
            if (!m_files.add(old_f)) {
                LOGGER.error("Could not remove File from internal Set");
            }
            throw new IllegalArgumentException(e); // Manual rollback!
        } finally {
            MDC.remove("id");
        }

    }

    /**
     * @param max
     *            max of file we can remove at the same time
     * @param lifetimeInSec
     *            the life time (in second) that file is in the DB after its
     *            ended date, once no request is linked to it anymore
     */
    public synchronized void clean(int max, int lifetimeInSec) {
        // Each file is deleted from the DB first. The finally block removes it from the cache even
        // when the row is already gone. Any other exception still removes the file from the cache,
        // but it propagates and stops the loop.
        List<TreqsFile> files = getOlderEndedFiles(max, lifetimeInSec);
        LOGGER.trace("Found " + files.size() + " requests to remove");
        for (TreqsFile f : files) {
            LOGGER.trace("removing " + f.getFilename());
            try {
                // Remove the file from DB
                m_ctrl.destroy(f.getFilename());
            } catch (NonexistentEntityException e) {
                MDC.put("id", f.getFilename());
                LOGGER.warn("File does not exist in DB anymore. Still trying to remove from cache.");
                MDC.remove("id");
            } finally {
                // Remove the file from set
                m_files.remove(f);
            }
        }
    }

    /**
     * @param max
     *            max of files we get
     * @param lifetimeInSec
     *            the life time (in second) that file is in the DB after its
     *            ended date
     * @return the ended files older than the given life time
     */
    List<TreqsFile> getOlderEndedRequests(int max, int lifetimeInSec) {
        // Uses the named query with a cutoff of now minus lifetimeInSec. For example, 3600 gives
        // one hour before now.
        TypedQuery<TreqsFile> query = m_ctrl.getEntityManager()
                .createNamedQuery("TreqsFile.findOrderedEnded",
                        TreqsFile.class);

        Calendar maxEndedDate = Calendar.getInstance();
        maxEndedDate.add(Calendar.SECOND, -lifetimeInSec);

        query.setParameter("maxEndedDate", maxEndedDate.getTime());

        query.setMaxResults(max);
        return query.getResultList();
    }

    /**
     * @param max
     *            max of files we get
     * @param lifetimeInSec
     *            the life time (in second) that file is in the DB after being
     *            in an ended status. Here it is after ended date and no more
     *            linked with a requests for instance
     * @return the best TreqsFile to delete
     */
    List<TreqsFile> getOlderEndedFiles(int max, int lifetimeInSec) {
        // Native SQL selects files that no request row references and whose ended_date is before
        // the cutoff, oldest first, at most max rows. PARSEDATETIME and LIMIT are
        // database-specific syntax.
        final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";
        final String HSQLDB_DATE_FCT = "PARSEDATETIME";
        final String HSQLDB_DATE_FORMAT = "'yyyy-MM-dd HH:mm:ss'";
        final String DATE_FIELD = "ended_date";

        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_PATTERN);

        Calendar maxEndedDate = Calendar.getInstance();
        maxEndedDate.add(Calendar.SECOND, -lifetimeInSec);

        // Table names come from each entity's @Table. getAnnotation returns null when the
        // annotation is absent, so both entities need it.
        StringBuilder select_request = new StringBuilder()
                .append("select filename from  ")
                .append(TreqsFile.class.getAnnotation(Table.class).name())
                .append(" where ")
                .append("(")
                .append("filename not in ")
                .append("(")
                .append("select file from ")
                .append(TreqsRequest.class.getAnnotation(Table.class).name())
                .append(" where file is not null ").append(")").append(")")
                .append(" and ").append("(").append(DATE_FIELD).append(" < ") // is older than ...
                .append(" ").append(HSQLDB_DATE_FCT).append("(").append("'")
                .append(sdf.format(maxEndedDate.getTime())) // date formatted with TIMESTAMP_PATTERN
                .append("'").append(",").append(HSQLDB_DATE_FORMAT).append(")")
                .append(")")
                .append(" order by ended_date asc limit  ").append(max);

        LOGGER.trace(
                "Selecting TreqsFile for cleanning using native SQL request '{}'",
                select_request.toString());
        // createNativeQuery returns a raw Query, and rows are mapped to TreqsFile through the
        // class argument.
        @SuppressWarnings("unchecked")
        TypedQuery<TreqsFile> query = (TypedQuery<TreqsFile>) m_ctrl
                .getEntityManager().createNativeQuery(
                        select_request.toString(), TreqsFile.class);

        return query.getResultList();

    }

    /**
     * Close the TreqsFileSet
     */
    public void close() {
        // Nothing to release
    }

    @Override
    public synchronized Iterator<TreqsFile> iterator() {
        // Iterates over a snapshot taken under the lock, so later changes to the set do not affect
        // it and cannot cause ConcurrentModificationException. Each element is passed through
        // clone().
        return new Iterator<TreqsFile>() {
            private TreqsFile[] arrayList = m_files
                    .toArray(new TreqsFile[m_files.size()]);
            private int currentIndex = 0;
            private int currentSize = arrayList.length;

            @Override
            public boolean hasNext() {
                return (currentIndex < currentSize)
                        && (arrayList[currentIndex] != null);
            }

            @Override
            public TreqsFile next() {
                return arrayList[currentIndex++].clone();
            }

            // Removal through the iterator is refused, so every deletion goes through
            // remove(Object) and reaches the DB.
            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Bulk changes are refused so that each change goes through add, remove or update, which keep
     * the DB in step with the cache.
     */
    @Override
    public boolean addAll(Collection<? extends TreqsFile> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int size() {
        return m_files.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return m_files.isEmpty();
    }

    /**
     * Reads query the cache only, never the DB.
     */
    @Override
    public synchronized boolean contains(Object o) {
        return m_files.contains(o);
    }

    /**
     * Returns the cached instances themselves, not clones.
     */
    @Override
    public synchronized Object[] toArray() {
        return m_files.toArray();
    }

    @Override
    public synchronized <T> T[] toArray(T[] a) {
        return m_files.toArray(a);
    }

    @Override
    public synchronized boolean containsAll(Collection<?> c) {
        return m_files.containsAll(c);
    }

}
