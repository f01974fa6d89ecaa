/*
 * Tests TreqsRequestSet against a real database: each change made through the set is checked both
 * in the set and in the rows read back through TreqsRequestJpaController. One file and one user
 * are created once for the whole class, because every request built here points at them. Before
 * each test the shared set reloads, and after each test all request rows are deleted, so tests
 * start from an empty set. Some tests change rows directly through the controller to check how the
 * set behaves when it and the database disagree.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.set;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus.RequestStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus.RequestSubStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsFileJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsRequestJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsUserJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.IllegalOrphanException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TreqsRequestSetTest {

    /**
     * Shared by all tests; created in init and reloaded in setUp.
     */
    private static TreqsRequestSet m_requests;
    private static TreqsRequestJpaController m_req_ctrl =
            new TreqsRequestJpaController(
                    EMFSingleton.getInstance().getEntityManagerFactory());
    private static TreqsFileJpaController m_file_ctrl =
            new TreqsFileJpaController(
                    EMFSingleton.getInstance().getEntityManagerFactory());
    private static TreqsUserJpaController m_user_ctrl =
            new TreqsUserJpaController(
                    EMFSingleton.getInstance().getEntityManagerFactory());
    /**
     * Fixed names, so init and close handle the same rows on every run.
     */
    private static final String FILENAME = TreqsRequestSet.class.getSimpleName() + "-FILE";
    private static final String USERNAME = TreqsRequestSet.class.getSimpleName() + "-USER";


    @BeforeClass
    public static void init() throws Exception {
        EMFSingleton.getInstance().initDatabase();
        m_requests = new TreqsRequestSet();
        // An existing row from an earlier run is ignored, so init can be run again.
        try {
            m_file_ctrl.create(new TreqsFile(FILENAME));
        } catch (PreexistingEntityException e) {

        }
        try {
            m_user_ctrl.create(new TreqsUser(USERNAME, "dummypassword"));
        } catch (PreexistingEntityException e) {

        }
    }

    @AfterClass
    public static void close() {
        try {
            // Failures to delete are ignored, so cleanup never fails the class.
            m_file_ctrl.destroy(FILENAME);
        } catch (NonexistentEntityException e) {
        }
        try {
            m_user_ctrl.destroy(USERNAME);
        } catch (IllegalOrphanException e) {
        } catch (NonexistentEntityException e) {
        }
    }

    @Before
    public void setUp() {
        // addRequest's size of 1 relies on this reload dropping requests that clearDB removed from
        // the database.
        m_requests.load();
    }

    @After
    public void clearDB() {
        // Deletes rows, not just cache entries, so fixed ids such as "1" to "5" in oldestRequests
        // do not collide between tests.
        for (TreqsRequest tr : m_req_ctrl.findTreqsRequestEntities()) {
            try {
                m_req_ctrl.destroy(tr.getId());
            } catch (NonexistentEntityException e) {
                e.printStackTrace();
            }
        }
    }

    @Test
    public void get() {
        final TreqsRequest newReq = buildRequest();
        assertTrue(m_requests.add(newReq));

        final TreqsRequest uReq = buildUpdatedRequest(newReq);
        // uReq has the same id as newReq, so the lookup finds the stored request and returns its
        // SUBMITTED status, not uReq's own ENDED.
        assertEquals(RequestStatus.SUBMITTED, m_requests.getACloneOf(uReq).getRequestStatus());

        // Modify a returned clone and verify that the modification has no impact
        final TreqsRequest clone = m_requests.getACloneOf(newReq);
        clone.setRequestStatus(RequestStatus.ENDED);
        assertEquals(RequestStatus.SUBMITTED, m_requests.getACloneOf(clone).getRequestStatus());
    }

    @Test
    public void addRequest() {
        final TreqsRequest newReq = buildRequest();

        assertTrue(m_requests.add(newReq));
        assertEquals(1, m_requests.size());
        assertTrue(m_requests.contains(newReq));

        final Iterator i = m_requests.iterator();
        assertTrue(i.hasNext());

        assertNotNull(m_req_ctrl.findTreqsRequest(newReq.getId()));
    }

    @Test(expected = NullPointerException.class)
    public void addNullRequest() {
        m_requests.add(null);
    }

    @Test
    public void addRequestTwice() {
        final TreqsRequest newReq = buildRequest();

        assertTrue(m_requests.add(newReq));
        // The same request added a second time is refused with false.
        assertFalse(m_requests.add(newReq));
    }

    @Test
    public void addDesynchAlreadyInDB() throws Exception {
        final TreqsRequest newReq = buildRequest();
        // The row already exists but the set was not told, yet add still returns true: the result
        // follows what the set holds, not the database.
        m_req_ctrl.create(newReq);
        assertTrue(m_requests.add(newReq));
        assertTrue(m_requests.contains(newReq));
    }

    @Test
    public void removeRequest() {
        final TreqsRequest newReq = buildRequest();

        assertTrue(m_requests.add(newReq));
        assertTrue(m_requests.contains(newReq));

        assertNotNull(m_req_ctrl.findTreqsRequest(newReq.getId()));

        assertTrue(m_requests.remove(newReq));
        assertFalse(m_requests.contains(newReq));

        // remove deletes the row as well as the cache entry.
        assertNull(m_req_ctrl.findTreqsRequest(newReq.getId()));
    }

    @Test
    public void cleanRequests() {
        final TreqsRequest newReq = buildRequest();
        newReq.setEndedDate(new Date());

        assertTrue(m_requests.add(newReq));
        assertTrue(m_requests.contains(newReq));
        assertNotNull(m_req_ctrl.findTreqsRequest(newReq.getId()));

        // A request ended just now must still be removed by clean(1, 0), from both the set and the
        // database.
        m_requests.clean(1, 0);
        assertFalse(m_requests.contains(newReq));
        assertNull(m_req_ctrl.findTreqsRequest(newReq.getId()));
    }

    @Test(expected = NullPointerException.class)
    public void removeNullRequest() {
        m_requests.remove(null);
    }

    @Test(expected = ClassCastException.class)
    public void removeNotARequest() {
        // Any argument that is not a TreqsRequest makes remove throw ClassCastException.
        m_requests.remove(this);
    }

    @Test
    public void removeRequestNotInCache() {
        final TreqsRequest newReq = buildRequest();
        // A request never added gives false, with no exception.
        assertFalse(m_requests.remove(newReq));
    }

    @Test
    public void removeRequestNotInDB() throws NonexistentEntityException {
        final TreqsRequest newReq = buildRequest();
        assertTrue(m_requests.add(newReq));
        // The row is deleted behind the set's back; remove still reports true because the set held
        // it.
        m_req_ctrl.destroy(newReq.getId());
        assertTrue(m_requests.remove(newReq));
    }

    @Test
    public void updateRequest() {
        final TreqsRequest newReq = buildRequest();
        assertTrue(m_requests.add(newReq));

        final TreqsRequest uReq = buildUpdatedRequest(newReq);

        m_requests.update(uReq);
        // update changes both the cached copy and the stored row.
        assertEquals(RequestStatus.ENDED, m_requests.getACloneOf(newReq).getRequestStatus());
        assertEquals(RequestStatus.ENDED, m_req_ctrl.findTreqsRequest(newReq.getId()).getRequestStatus());
    }

    @Test(expected = NullPointerException.class)
    public void updateNullRequest() {
        m_requests.update(null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void updateRequestNotInCache() {
        final TreqsRequest newReq = buildRequest();
        // Updating a request that the set does not hold throws IllegalArgumentException.
        m_requests.update(newReq);
    }

    @Test
    public void updateRequestNotInDB() throws NonexistentEntityException {
        final TreqsRequest newReq = buildRequest();
        assertTrue(m_requests.add(newReq));
        m_req_ctrl.destroy(newReq.getId());

        final TreqsRequest uReq = buildUpdatedRequest(newReq);
        try {
            // This time the request is in the set but its row is gone, and update must still
            // throw.
            m_requests.update(uReq);
            fail("Expected IllegalArgumentException");
        } catch (IllegalArgumentException iae) {
            // whatever, we get an Exception, test is OK
        }
    }

    @Test
    public void updateRequestInvalidOwner() throws NonexistentEntityException {
        final TreqsRequest newReq = buildRequest();
        assertTrue(m_requests.add(newReq));

        final TreqsRequest uReq = buildUpdatedRequest(newReq);
        // This owner was never created in the database, so the update must fail.
        uReq.setOwner(new TreqsUser("unknown"));
        try {
            m_requests.update(uReq);
            fail("Expected IllegalArgumentException");
        } catch (IllegalArgumentException iae) {
            // exception occured while updating, test is OK
        }
        // Neither the set nor the row keeps any part of the failed update.
        assertEquals(RequestStatus.SUBMITTED, m_requests.getACloneOf(newReq).getRequestStatus());
        assertEquals(RequestStatus.SUBMITTED, m_req_ctrl.findTreqsRequest(newReq.getId()).getRequestStatus());
    }

    @Test
    public void oldestRequests() throws Exception {
        // This request has no ended date, so it must never appear among ended requests.
        m_req_ctrl.create(buildRequest());
        for (int i = 1; i <= 5; i++) {
            final TreqsRequest newReq = buildRequest();
            final Calendar endedDate = Calendar.getInstance();
            // Request i ended i hours ago, so ids 1 to 5 ended 3600 to 18000 seconds ago.
            endedDate.add(Calendar.SECOND, -3600 * i);
            newReq.setId(Integer.toString(i));
            newReq.setEndedDate(endedDate.getTime());
            m_req_ctrl.create(newReq);
        }

        // The cutoff is 9000 s (2.5 h), so ids 3, 4 and 5 qualify; the limit of 2 keeps the oldest
        // first, giving 5 then 4. These rows were created after setUp loaded the set, so the
        // method must see rows the set did not load itself.
        List<TreqsRequest> oldest = m_requests.getOlderEndedRequests(2, 9000);
        assertEquals(2, oldest.size());
        assertEquals("5", oldest.get(0).getId());
        assertEquals("4", oldest.get(1).getId());

        // The cutoff is 12600 s (3.5 h), so only ids 4 and 5 qualify; the limit of 5 does not add
        // more.
        oldest = m_requests.getOlderEndedRequests(5, 12600);
        assertEquals(2, oldest.size());
        assertEquals("5", oldest.get(0).getId());
        assertEquals("4", oldest.get(1).getId());

        // The cutoff is 16200 s (4.5 h), so only id 5 qualifies.
        oldest = m_requests.getOlderEndedRequests(2, 16200);
        assertEquals(1, oldest.size());
        assertEquals("5", oldest.get(0).getId());
    }

    private TreqsRequest buildRequest() {
        final TreqsRequest req = new TreqsRequest();
        // Owner and file are fresh objects that carry only the names of the rows created in init.
        req.setOwner(new TreqsUser(USERNAME));
        // A random id keeps requests within one test from matching each other.
        req.setId(UUID.randomUUID().toString());
        req.setRequestStatus(RequestStatus.SUBMITTED);
        req.setSubmittedDate(new Date());
        req.setFile(new TreqsFile(FILENAME));
        req.setAccount("bcn");
        try {
            req.setRemoteAddress(InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException ex) {
            // Falls back to loopback when the local host address cannot be resolved.
            req.setRemoteAddress("127.0.0.1");
        }
        return req;
    }

    private TreqsRequest buildUpdatedRequest(final TreqsRequest initialReq) {
        // The clone keeps the id, so update and getACloneOf match it to the original request.
        final TreqsRequest req = initialReq.clone();
        req.setRequestStatus(RequestStatus.ENDED);
        req.setRequestSubStatus(RequestSubStatus.SUCCEEDED);
        return req;
    }
}
