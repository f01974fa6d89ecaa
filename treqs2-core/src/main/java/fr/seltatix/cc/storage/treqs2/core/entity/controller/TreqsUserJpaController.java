/*
 * Stores, updates, deletes and reads TreqsUser rows, keyed by user name, through JPA. Each method
 * opens its own EntityManager from the shared factory and closes it in finally, so returned users
 * are detached. destroy refuses to remove a user who still owns requests and reports every such
 * request at once, while create and edit write the user as given.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.controller;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsUser;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.IllegalOrphanException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaQuery;

public class TreqsUserJpaController {

    public TreqsUserJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    /**
     * On a failed persist or commit, the user name is looked up afresh. Finding it turns the
     * failure into PreexistingEntityException, for instance on a second create of the same name;
     * any other failure is rethrown as is.
     */
    public void create(TreqsUser treqsUser) throws PreexistingEntityException, Exception {

        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            em.persist(treqsUser);
            em.getTransaction().commit();
        } catch (Exception ex) {
            if (findTreqsUser(treqsUser.getUsername()) != null) {
                throw new PreexistingEntityException("TreqsUser " + treqsUser + " already exists.", ex);
            } else {
                throw ex;
            }
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public void edit(TreqsUser treqsUser) throws NonexistentEntityException, Exception {

        EntityManager em = null;
        try {
            em = getEntityManager();
            String id = treqsUser.getUsername();
            // This check runs before the transaction begins, so an unknown user name ends the edit
            // with NonexistentEntityException and writes nothing.
            if (em.find(TreqsUser.class, id) == null) {
                throw new NonexistentEntityException("The treqsUser with id " + id + " no longer exists.");
            }
            em.getTransaction().begin();
            em.merge(treqsUser);
            em.getTransaction().commit();
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public void destroy(String id) throws IllegalOrphanException, NonexistentEntityException {

        EntityManager em = null;
        try {
            em = getEntityManager();
            TreqsUser treqsUser;
            try {
                treqsUser = em.getReference(TreqsUser.class, id);
                // Forces the lazily returned reference to load, so a missing user fails here
                // rather than at remove.
                treqsUser.getUsername();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The treqsUser with id " + id + " no longer exists.", enfe);
            }
            // A request cannot lose its owner
            List<String> illegalOrphanMessages = new ArrayList<String>();
            // Each request whose owner is this user adds one message. Two owned requests give two
            // messages, both carried by a single IllegalOrphanException, and the user stays.
            List<TreqsRequest> ownedRequests = em.createQuery("SELECT t FROM TreqsRequest t WHERE t.owner = :owner", TreqsRequest.class)
                    .setParameter("owner", treqsUser).getResultList();
            for (TreqsRequest ownedRequest : ownedRequests) {
                illegalOrphanMessages.add("This TreqsUser (" + id + ") cannot be destroyed since the TreqsRequest " + ownedRequest.getId() + " has it as owner.");
            }
            if (!illegalOrphanMessages.isEmpty()) {
                throw new IllegalOrphanException(illegalOrphanMessages);
            }
            // The transaction opens only after both checks pass, so a refused delete changes
            // nothing.
            em.getTransaction().begin();
            em.remove(treqsUser);
            em.getTransaction().commit();
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public List<TreqsUser> findTreqsUserEntities() {

        EntityManager em = getEntityManager();
        try {
            // This untyped criteria query returns every user, unpaged and unordered.
            CriteriaQuery cq = em.getCriteriaBuilder().createQuery();
            cq.select(cq.from(TreqsUser.class));
            Query q = em.createQuery(cq);
            return q.getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * Returns null when no user has that name, and the login module relies on this to refuse
     * unknown users.
     */
    public TreqsUser findTreqsUser(String id) {

        EntityManager em = getEntityManager();
        try {
            return em.find(TreqsUser.class, id);
        } finally {
            em.close();
        }
    }

}
