/*
 * Creates, edits, deletes, lists and counts TreqsRequest rows through the EntityManagerFactory
 * given to the constructor. Each public method opens its own EntityManager from getEntityManager
 * and closes it in finally, so entities come back detached. create and edit swap the request's
 * owner and file for references looked up by username and filename, so the request is linked to
 * existing rows. On failure, create and edit call findTreqsRequest with a separate manager to
 * choose the exception they throw.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.controller;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

public class TreqsRequestJpaController {
    
    public TreqsRequestJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    /**
     * The factory comes from the caller and is never closed here; it is only used to open a new
     * manager for each call.
     */
    private EntityManagerFactory emf = null;
    
    public EntityManager getEntityManager() {
        // Each call returns a new EntityManager that the caller owns and must close.
        return emf.createEntityManager();
    }
    
    public void create(TreqsRequest treqsRequest) throws PreexistingEntityException, Exception {

        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            TreqsUser owner = treqsRequest.getOwner();
            if (owner != null) {
                // getReference stands in for the detached owner, keyed on its username, so persist
                // links the request to that user's row instead of treating the user as new.
                owner = em.getReference(owner.getClass(), owner.getUsername());
                treqsRequest.setOwner(owner);
            }
            TreqsFile file = treqsRequest.getFile();
            if (file != null) {
                file = em.getReference(file.getClass(), file.getFilename());
                treqsRequest.setFile(file);
            }
            em.persist(treqsRequest);
            if (owner != null) {
                owner = em.merge(owner);
            }
            if (file != null) {
                file = em.merge(file);
            }
            em.getTransaction().commit();
        } catch (Exception ex) {
            // Any failure leads to a lookup of the id: if a request with that id is found, the
            // error becomes PreexistingEntityException; otherwise the original exception is
            // rethrown.
            if (findTreqsRequest(treqsRequest.getId()) != null) {
                throw new PreexistingEntityException("TreqsRequest " + treqsRequest + " already exists.", ex);
            } else {
                throw ex;
            }
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }
    
    public void edit(TreqsRequest treqsRequest) throws NonexistentEntityException, Exception {

        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            // find returns null for an unknown id, and the getOwner call on the next line then
            // throws; that exception is handled by the catch below.
            TreqsRequest persistentTreqsRequest = em.find(TreqsRequest.class, treqsRequest.getId());
            TreqsUser ownerOld = persistentTreqsRequest.getOwner();
            TreqsUser ownerNew = treqsRequest.getOwner();
            TreqsFile fileOld = persistentTreqsRequest.getFile();
            TreqsFile fileNew = treqsRequest.getFile();
            if (ownerNew != null) {
                ownerNew = em.getReference(ownerNew.getClass(), ownerNew.getUsername());
                treqsRequest.setOwner(ownerNew);
            }
            if (fileNew != null) {
                fileNew = em.getReference(fileNew.getClass(), fileNew.getFilename());
                treqsRequest.setFile(fileNew);
            }
            treqsRequest = em.merge(treqsRequest);
            // Old and new links are merged only when they differ (TreqsUser equality compares
            // usernames only), so an unchanged owner or file is not merged a second time.
            if (ownerOld != null && !ownerOld.equals(ownerNew)) {
                ownerOld = em.merge(ownerOld);
            }
            if (ownerNew != null && !ownerNew.equals(ownerOld)) {
                ownerNew = em.merge(ownerNew);
            }
            if (fileOld != null && !fileOld.equals(fileNew)) {
                fileOld = em.merge(fileOld);
            }
            if (fileNew != null && !fileNew.equals(fileOld)) {
                fileNew = em.merge(fileNew);
            }
            em.getTransaction().commit();
        } catch (Exception ex) {
            String msg = ex.getLocalizedMessage();
            // The existence check runs only for an exception with no message; if the id is then
            // missing, NonexistentEntityException is thrown, and any other failure is rethrown
            // unchanged.
            if (msg == null || msg.length() == 0) {
                String id = treqsRequest.getId();
                if (findTreqsRequest(id) == null) {
                    throw new NonexistentEntityException("The treqsRequest with id " + id + " no longer exists.");
                }
            }
            throw ex;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }
    
    public void destroy(String id) throws NonexistentEntityException {

        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            TreqsRequest treqsRequest;
            try {
                treqsRequest = em.getReference(TreqsRequest.class, id);
                // Reading the id touches the reference; an EntityNotFoundException from
                // getReference or from this access becomes NonexistentEntityException.
                treqsRequest.getId();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The treqsRequest with id " + id + " no longer exists.", enfe);
            }
            TreqsUser owner = treqsRequest.getOwner();
            if (owner != null) {
                owner = em.merge(owner);
            }
            TreqsFile file = treqsRequest.getFile();
            if (file != null) {
                file = em.merge(file);
            }
            em.remove(treqsRequest);
            em.getTransaction().commit();
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }
    
    public List<TreqsRequest> findTreqsRequestEntities() {
        // With all set to true the -1 values are ignored and no paging is applied.
        return findTreqsRequestEntities(true, -1, -1);
    }
    
    public List<TreqsRequest> findTreqsRequestEntities(int maxResults, int firstResult) {
        return findTreqsRequestEntities(false, maxResults, firstResult);
    }
    
    private List<TreqsRequest> findTreqsRequestEntities(boolean all, int maxResults, int firstResult) {

        EntityManager em = getEntityManager();
        try {
            CriteriaQuery cq = em.getCriteriaBuilder().createQuery();
            // No ordering is set, so the order of rows, and therefore of pages, is whatever the
            // database returns.
            cq.select(cq.from(TreqsRequest.class));
            Query q = em.createQuery(cq);
            if (!all) {
                // For example, maxResults 10 and firstResult 20 return the 21st to the 30th row;
                // JPA rejects negative values with IllegalArgumentException.
                q.setMaxResults(maxResults);
                q.setFirstResult(firstResult);
            }
            return q.getResultList();
        } finally {
            em.close();
        }
    }
    
    public TreqsRequest findTreqsRequest(String id) {

        EntityManager em = getEntityManager();
        try {
            // Returns null when no request has this id; the entity is detached once the manager
            // closes.
            return em.find(TreqsRequest.class, id);
        } finally {
            em.close();
        }
    }
    
    public int getTreqsRequestCount() {

        EntityManager em = getEntityManager();
        try {
            CriteriaQuery cq = em.getCriteriaBuilder().createQuery();
            Root<TreqsRequest> rt = cq.from(TreqsRequest.class);
            cq.select(em.getCriteriaBuilder().count(rt));
            Query q = em.createQuery(cq);
            // The count query yields a Long; intValue keeps only its low 32 bits, so counts above
            // Integer.MAX_VALUE come back wrong.
            return ((Long) q.getSingleResult()).intValue();
        } finally {
            em.close();
        }
    }
    
}
