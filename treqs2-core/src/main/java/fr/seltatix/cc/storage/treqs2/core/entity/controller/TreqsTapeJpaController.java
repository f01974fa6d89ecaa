/*
 * Gives JPA create, update, delete and read operations on TreqsTape rows, keyed by tape name. Each
 * call works in a fresh EntityManager from the shared factory and closes it in finally, so
 * returned tapes are detached and no state lasts between calls. Before writing, create and edit
 * swap the tape's model for a reference fetched by model name, which links the tape to a stored
 * model rather than to the object the caller built.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.controller;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaQuery;

public class TreqsTapeJpaController {

    public TreqsTapeJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    /**
     * If persisting or committing throws, findTreqsTape checks with another EntityManager whether
     * the name is now stored. A second create of the same tape name thus reports
     * PreexistingEntityException carrying the original failure, and any other failure is rethrown
     * unchanged.
     */
    public void create(TreqsTape treqsTape) throws PreexistingEntityException, Exception {

        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            TreqsTapeModel tapeModel = treqsTape.getTapeModel();
            if (tapeModel != null) {
                tapeModel = em.getReference(tapeModel.getClass(), tapeModel.getTapeModelName());
                treqsTape.setTapeModel(tapeModel);
            }
            em.persist(treqsTape);
            em.getTransaction().commit();
        } catch (Exception ex) {
            if (findTreqsTape(treqsTape.getTapeName()) != null) {
                throw new PreexistingEntityException("TreqsTape " + treqsTape + " already exists.", ex);
            } else {
                throw ex;
            }
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public void edit(TreqsTape treqsTape) throws NonexistentEntityException, Exception {

        EntityManager em = null;
        try {
            em = getEntityManager();
            String id = treqsTape.getTapeName();
            // The existence check runs before any transaction, so editing a tape name that is not
            // stored throws NonexistentEntityException without writing.
            if (em.find(TreqsTape.class, id) == null) {
                throw new NonexistentEntityException("The treqsTape with id " + id + " no longer exists.");
            }
            em.getTransaction().begin();
            TreqsTapeModel tapeModelNew = treqsTape.getTapeModel();
            if (tapeModelNew != null) {
                tapeModelNew = em.getReference(tapeModelNew.getClass(), tapeModelNew.getTapeModelName());
                // This overwrites the caller's model field with the reference, as create does.
                treqsTape.setTapeModel(tapeModelNew);
            }
            em.merge(treqsTape);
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
            TreqsTape treqsTape;
            try {
                treqsTape = em.getReference(TreqsTape.class, id);
                // getReference may return a lazy proxy, and touching the key loads it, so an
                // unknown name is reported as NonexistentEntityException before the transaction
                // begins.
                treqsTape.getTapeName();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The treqsTape with id " + id + " no longer exists.", enfe);
            }
            em.getTransaction().begin();
            em.remove(treqsTape);
            em.getTransaction().commit();
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public List<TreqsTape> findTreqsTapeEntities() {

        EntityManager em = getEntityManager();
        try {
            // This criteria query covers all TreqsTape rows, with no limit or order applied.
            CriteriaQuery cq = em.getCriteriaBuilder().createQuery();
            cq.select(cq.from(TreqsTape.class));
            Query q = em.createQuery(cq);
            return q.getResultList();
        } finally {
            em.close();
        }
    }

    public TreqsTape findTreqsTape(String id) {

        EntityManager em = getEntityManager();
        try {
            return em.find(TreqsTape.class, id);
        } finally {
            em.close();
        }
    }

}
