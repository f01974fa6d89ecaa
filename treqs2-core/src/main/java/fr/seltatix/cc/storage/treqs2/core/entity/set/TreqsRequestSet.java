/*
 * Keeps an in-memory set of requests that mirrors the request table: the constructor fills it from
 * the database, and add, remove, update and clean each change both the cache and the database. add
 * and update take their cache change back when the database call fails. update also checks that a
 * status change is an allowed workflow transition and, when the new status is final and an archive
 * module is connected, archives the request. getACloneOf and the iterator hand out clones, so
 * edits to them reach the store only through update. Mutating methods and reads of the cache are
 * synchronized on the instance.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.set;

import fr.seltatix.cc.storage.treqs2.archiving.ArchiveException;
import fr.seltatix.cc.storage.treqs2.archiving.ArchiveModule;
import fr.seltatix.cc.storage.treqs2.archiving.ArchiveModuleFactory;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsRequestJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Set of Requests. Acts as an interface with TreqsRequestJpaController
 * to manage calls to the database.
 * Archive a finished request if an archive module is functional.
 */
public class TreqsRequestSet implements Set<TreqsRequest> {

	/**
	 * Cache of requests; element equality decides what add treats as a duplicate and which entry
	 * remove and update replace.
	 */
	private Set<TreqsRequest> m_requests;
	/**
	 * Static, so every instance shares this one controller, built when the class loads from the
	 * factory held by EMFSingleton.
	 */
	private static TreqsRequestJpaController m_req_ctrl =new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
	private static final Logger LOGGER = LoggerFactory.getLogger(TreqsRequestSet.class);
	/**
	 * Set to null when connecting fails, so update then skips archiving and close skips
	 * disconnecting.
	 */
	private ArchiveModule archiver=null;

	public TreqsRequestSet(){
		m_requests= new HashSet<TreqsRequest>();
		// The cache holds every stored request before the archive module is tried; a failing
		// archive module does not stop construction and is only logged.
		load();
		try {
			archiver= ArchiveModuleFactory.getModule();
			archiver.connect();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
					LOGGER.error("Could not instantiate Archive module",e);
		} catch (ArchiveException e) {
					LOGGER.error("Could not connect to Archive module",e);
					archiver=null;
		}
	}
	
	@Override
	public synchronized boolean add(TreqsRequest req) {
		
		if (req==null) {
			throw new NullPointerException();
		}
		
		// The cache is changed before the database: an equal request already cached returns false
		// with no database call, and each failure path below takes the request out of the cache
		// again.
		if (!m_requests.add(req)) {
			return false;
		}
		try {
			m_req_ctrl.create(req);
			LOGGER.info("CREATED REQUEST " + req.toString());
		
		} catch (PreexistingEntityException e1) {
			// A row with the same id already exists, so the request is written over it with edit
			// and add still returns true.
			MDC.put("id", req.getId());
			LOGGER.warn("Request already in DB, updating");
			try {
				m_req_ctrl.edit(req);
			} catch (NonexistentEntityException e) {
				// If edit reports the row missing, the request leaves the cache and add returns
				// false instead of throwing.
				LOGGER.error("Could not update request in DB");
				m_requests.remove(req);
				return false;
			} catch (Exception e) {
				LOGGER.error("Could not update request in DB");
				m_requests.remove(req);
				throw new IllegalArgumentException(e);
			} finally {
				MDC.remove("id");
			}
			return true;
		} catch (Exception e) {
			// Any other creation failure is wrapped in IllegalArgumentException after the request
			// is taken back out of the cache.
			MDC.put("id", req.getId());
			LOGGER.error("Error when creating request in DB");
			m_requests.remove(req);
			throw new IllegalArgumentException(e);
		} finally {
			MDC.remove("id");
		}
		
		return true;
	}
	@Override
	public synchronized boolean remove(Object o) {
		if (o==null) {
			throw new NullPointerException();
		}
		if (!(o instanceof TreqsRequest)) {
			throw new ClassCastException();
		}
		TreqsRequest req=(TreqsRequest) o;
		// The row is deleted only when the request was cached; a missing row is only logged and
		// the request stays out of the cache.
		if(m_requests.remove(req)) {
			try {
				m_req_ctrl.destroy(req.getId());
			} catch (NonexistentEntityException e) {
				MDC.put("id", req.getId());
				LOGGER.warn("Request removed from cache but did not exist in DB");
				MDC.remove("id");
			}
			return true;
		}
		return false;
	}
	/**
	 * Deletes up to max requests found by getOlderEndedRequests; each is removed from the cache in
	 * the finally block even when its row was already gone, and any other exception from destroy
	 * ends the loop after that removal.
	 */
	public synchronized void clean(int max, int lifetimeInSec) {
		List<TreqsRequest> requests= getOlderEndedRequests(max,lifetimeInSec);
		LOGGER.trace("Found "+requests.size()+" requests to remove");
		for (TreqsRequest req:requests) {
			LOGGER.trace("removing "+req.getId());
			try {
				m_req_ctrl.destroy(req.getId());
			} catch (NonexistentEntityException e) {
				MDC.put("id", req.getId());
				LOGGER.warn("Request does not exist in DB anymore. Still trying to remove from cache.");
				MDC.remove("id");
			} finally {
				m_requests.remove(req);
			}
		}
	}
	
	/**
	 * Reads the database, not the cache; the cutoff is now minus lifetimeInSec, e.g. 3600 gives
	 * one hour ago, and max caps the number of rows returned.
	 */
	List<TreqsRequest> getOlderEndedRequests(int max, int lifetimeInSec) {
		TypedQuery<TreqsRequest> query=m_req_ctrl.getEntityManager().createNamedQuery("TreqsRequest.findOrderedEnded",TreqsRequest.class);
		Calendar maxEndedDate=Calendar.getInstance();
		maxEndedDate.add(Calendar.SECOND, - lifetimeInSec);
		query.setParameter("maxEndedDate", maxEndedDate.getTime());
		query.setMaxResults(max);
		return query.getResultList();
	}
	
	/**
	 * Replaces the whole cache with every request in the database, dropping cached entries that
	 * have no row.
	 */
	public synchronized void load() {
		LOGGER.trace("Reloading from DB");
		m_requests.clear();
		m_requests.addAll(m_req_ctrl.findTreqsRequestEntities());
	}
	
	/**
	 * Linear scan with equals; returns a clone, so the caller cannot change the cached object, or
	 * null when nothing matches.
	 */
	public synchronized TreqsRequest getACloneOf(TreqsRequest reqToFind) {
		if (reqToFind == null) {
			throw new NullPointerException();
		}
		for(TreqsRequest req:m_requests) {
			if (req.equals(reqToFind)) {
				return req.clone();
			}
		}
		return null;
	}

	public synchronized void update(TreqsRequest reqToUpdate) {
		boolean toArchive=false;
		if (reqToUpdate == null) {
			throw new NullPointerException();
		}
		// The previous state is read from the database by id, not from the cache, and is also what
		// the cache is rolled back to if the edit fails.
		TreqsRequest old = m_req_ctrl.findTreqsRequest(reqToUpdate.getId());
		if (old==null){
			throw new IllegalArgumentException("Request not in cache");
		}
		
		TreqsStatus.WorkflowState old_s=new TreqsStatus.WorkflowState(old.getRequestStatus(),old.getRequestSubStatus());
		TreqsStatus.WorkflowState new_s=new TreqsStatus.WorkflowState(reqToUpdate.getRequestStatus(),reqToUpdate.getRequestSubStatus());
		
		// An unchanged status/sub-status pair skips the transition check and leaves toArchive
		// false, so re-saving a request already in a final status does not archive it again.
		if ( new_s.equals(old_s)) {
			LOGGER.trace("Status will not change: "+reqToUpdate.getId());
		} else {
			
			LOGGER.trace("Status changed: "+reqToUpdate.getId());
			TreqsStatus.WorkflowStateTransition fst = new TreqsStatus.WorkflowStateTransition(old_s, new_s, null);
			// A pair not in ALLOWED_REQUEST_STATE_TRANSITIONS aborts the update before the cache
			// or the database is touched.
			if (!TreqsStatus.ALLOWED_REQUEST_STATE_TRANSITIONS.contains(fst)){
				throw new IllegalArgumentException("Illegal RequestStateTransition: "+fst.toString());
			}
			
			// Archiving depends on the new status only, and happens only after the database edit
			// succeeds.
			toArchive=reqToUpdate.getRequestStatus().isFinal();
		}
		
		// Remove then add is needed because HashSet.add keeps an existing equal element, so adding
		// alone would leave the old object cached.
		if (!m_requests.remove(reqToUpdate)) {
			throw new IllegalArgumentException("Request not in cache");
		}
		if (!m_requests.add(reqToUpdate)) {
			throw new IllegalArgumentException("Could not add Request to cache");
		}
		try {
			m_req_ctrl.edit(reqToUpdate);
		} catch (NonexistentEntityException e) {
			// After a missing row the request is dropped from the cache, not restored.
			if (!m_requests.remove(reqToUpdate)) {
				MDC.put("id", reqToUpdate.getId());
				LOGGER.error("Could not remove request from internal Set");
				MDC.remove("id");
			}
			throw new IllegalArgumentException("Could not update Request in DB (not exists), removing from internal set");
		} catch (Exception e) {
			MDC.put("id", reqToUpdate.getId());
			LOGGER.error("Error when updating request in DB:" + e.getMessage());
			MDC.remove("id");
			if (!m_requests.remove(reqToUpdate)) {
				MDC.put("id", reqToUpdate.getId());
				LOGGER.error("Could not remove request from internal Set");
				MDC.remove("id");
			}
			// Puts the database copy read at the start back in place of the failed update.
			if (!m_requests.add(old)) {
				MDC.put("id", reqToUpdate.getId());
				LOGGER.error("Could not rollback to previous Request from internal Set");
				MDC.remove("id");
			}
			throw new IllegalArgumentException(e);
		}
		// An archive failure is only logged; the database update is kept.
		if (toArchive && archiver != null) {
			LOGGER.trace("Archiving "+reqToUpdate.getId());
			try {
				archiver.archive(reqToUpdate);				
			} catch (ArchiveException e) {
				MDC.put("id", reqToUpdate.getId());
				LOGGER.error("Could not archive",e);
				MDC.remove("id");
			}
		}
	}
	
	/**
	 * Not synchronized; only disconnects the archive module and leaves the cache and the shared
	 * controller as they are.
	 */
	public void close() {
		if (archiver!=null) {
			try {
				archiver.disconnect();
			} catch (ArchiveException e) {
				LOGGER.warn("Error when disconnecting archive",e);
			}
		}
	}
	
	@Override
	public synchronized Iterator<TreqsRequest> iterator() {
		return new Iterator<TreqsRequest>(){

			// The iterator works on an array snapshot taken when iterator() is called, so later
			// changes to the set do not affect it and no lock is held while iterating.
			private TreqsRequest[] arrayList= m_requests.toArray(new TreqsRequest[m_requests.size()]);
			private int currentIndex=0;
			private int currentSize = arrayList.length;
			@Override
			public boolean hasNext() {
				return currentIndex < currentSize && arrayList[currentIndex] != null;
			}
			@Override
			public TreqsRequest next() {
				// Each element is cloned, so changes to returned requests do not reach the cache.
				return arrayList[currentIndex++].clone();
			}
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}};
	}


	/**
	 * Bulk changes and clear always throw; changes are made one request at a time through add,
	 * remove, update and clean.
	 */
	@Override
	public boolean addAll(Collection<? extends TreqsRequest> c) {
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
		return m_requests.size();
	}


	@Override
	public synchronized boolean isEmpty() {
		return m_requests.isEmpty();
	}


	@Override
	public synchronized boolean contains(Object o) {
		return m_requests.contains(o);
	}


	/**
	 * Unlike the iterator, both toArray methods return the cached objects themselves, not clones.
	 */
	@Override
	public synchronized Object[] toArray() {
		return m_requests.toArray();
	}


	@Override
	public synchronized <T> T[] toArray(T[] a) {
		return m_requests.toArray(a);
	}


	@Override
	public synchronized boolean containsAll(Collection<?> c) {
		return m_requests.containsAll(c);
	}
}
