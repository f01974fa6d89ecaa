/*
 * Handles JPA persistence of TreqsTapeModel rows, whose key is the model name. Every operation
 * takes a new EntityManager from the constructor's factory and closes it before returning, which
 * leaves results detached. Models have no linked entity to resolve, so create and edit write the
 * object as given. Listing comes in two public forms that share one private query method.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.controller;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaQuery;

public class TreqsTapeModelJpaController {

    public TreqsTapeModelJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    /**
     * A failed persist or commit is followed by a lookup of the model name. When a row with that
     * name exists, the failure is reported as PreexistingEntityException; otherwise it is
     * rethrown.
     */
    public void create(TreqsTapeModel treqsTapeModel) throws PreexistingEntityException, Exception {

        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            em.persist(treqsTapeModel);
            em.getTransaction().commit();
        } catch (Exception ex) {
            if (findTreqsTapeModel(treqsTapeModel.getTapeModelName()) != null) {
                throw new PreexistingEntityException("TreqsTapeModel " + treqsTapeModel + " already exists.", ex);
            } else {
                throw ex;
            }
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public void edit(TreqsTapeModel treqsTapeModel) throws NonexistentEntityException, Exception {

        EntityManager em = null;
        try {
            em = getEntityManager();
            String id = treqsTapeModel.getTapeModelName();
            // Existence is tested outside the transaction, so a missing model name stops the edit
            // with NonexistentEntityException.
            if (em.find(TreqsTapeModel.class, id) == null) {
                throw new NonexistentEntityException("The treqsTapeModel with id " + id + " no longer exists.");
            }
            em.getTransaction().begin();
            em.merge(treqsTapeModel);
            em.getTransaction().commit();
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
            TreqsTapeModel treqsTapeModel;
            try {
                treqsTapeModel = em.getReference(TreqsTapeModel.class, id);
                // Reading the name forces the possibly lazy reference to load, so a missing row
                // raises EntityNotFoundException here rather than later.
                treqsTapeModel.getTapeModelName();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The treqsTapeModel with id " + id + " no longer exists.", enfe);
            }
            em.getTransaction().begin();
            em.remove(treqsTapeModel);
            em.getTransaction().commit();
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public List<TreqsTapeModel> findTreqsTapeModelEntities() {
        // all is true, so the two -1 arguments are never applied to the query.
        return findTreqsTapeModelEntities(true, -1, -1);
    }

    public List<TreqsTapeModel> findTreqsTapeModelEntities(int maxResults, int firstResult) {
        return findTreqsTapeModelEntities(false, maxResults, firstResult);
    }

    /**
     * When all is false, the window is applied: maxResults 10 and firstResult 20 return at most
     * ten rows starting after the first twenty. The query has no ordering, so the database decides
     * which rows fall in a window.
     */
    private List<TreqsTapeModel> findTreqsTapeModelEntities(boolean all, int maxResults, int firstResult) {

        EntityManager em = getEntityManager();
        try {
            CriteriaQuery cq = em.getCriteriaBuilder().createQuery();
            cq.select(cq.from(TreqsTapeModel.class));
            Query q = em.createQuery(cq);
            if (!all) {
                q.setMaxResults(maxResults);
                q.setFirstResult(firstResult);
            }
            return q.getResultList();
        } finally {
            em.close();
        }
    }

    public TreqsTapeModel findTreqsTapeModel(String id) {

        EntityManager em = getEntityManager();
        try {
            return em.find(TreqsTapeModel.class, id);
        } finally {
            em.close();
        }
    }

}
