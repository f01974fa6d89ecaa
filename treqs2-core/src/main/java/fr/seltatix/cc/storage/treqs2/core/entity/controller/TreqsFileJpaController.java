/*
 * Creates, updates, deletes and reads TreqsFile rows, keyed by file name, through JPA. Every
 * method opens its own EntityManager from the factory given at construction and closes it in a
 * finally block, so returned entities are detached and nothing is kept between calls. Before
 * writing, create and edit replace the file's tape with a reference looked up by tape name, so the
 * file is linked to a stored tape.
 */
package fr.seltatix.cc.storage.treqs2.core.entity.controller;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.PreexistingEntityException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaQuery;

public class TreqsFileJpaController {

    public TreqsFileJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    /**
     * On any failure the name is looked up again with a fresh EntityManager. If a row with that
     * name exists, as when the same file name is created twice, the failure becomes a
     * PreexistingEntityException with the original cause; otherwise the original exception is
     * rethrown.
     */
    public void create(TreqsFile treqsFile) throws PreexistingEntityException, Exception {

        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            TreqsTape tape = treqsFile.getTape();
            if (tape != null) {
                tape = em.getReference(tape.getClass(), tape.getTapeName());
                // The caller's object is changed too: afterwards it holds this reference rather
                // than the tape it was given.
                treqsFile.setTape(tape);
            }
            em.persist(treqsFile);
            em.getTransaction().commit();
        } catch (Exception ex) {
            if (findTreqsFile(treqsFile.getFilename()) != null) {
                throw new PreexistingEntityException("TreqsFile " + treqsFile + " already exists.", ex);
            } else {
                throw ex;
            }
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public void edit(TreqsFile treqsFile) throws NonexistentEntityException, Exception {

        EntityManager em = null;
        try {
            em = getEntityManager();
            String id = treqsFile.getFilename();
            // This check runs before the transaction starts, so an unknown file name ends with
            // NonexistentEntityException and nothing is written.
            if (em.find(TreqsFile.class, id) == null) {
                throw new NonexistentEntityException("The treqsFile with id " + id + " no longer exists.");
            }
            em.getTransaction().begin();
            TreqsTape tapeNew = treqsFile.getTape();
            if (tapeNew != null) {
                tapeNew = em.getReference(tapeNew.getClass(), tapeNew.getTapeName());
                treqsFile.setTape(tapeNew);
            }
            em.merge(treqsFile);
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
            TreqsFile treqsFile;
            try {
                treqsFile = em.getReference(TreqsFile.class, id);
                // getReference may hand back an unloaded proxy. Reading a field forces the load,
                // so a missing name fails here as EntityNotFoundException instead of at remove.
                treqsFile.getFilename();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The treqsFile with id " + id + " no longer exists.", enfe);
            }
            em.getTransaction().begin();
            em.remove(treqsFile);
            em.getTransaction().commit();
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public List<TreqsFile> findTreqsFileEntities() {

        EntityManager em = getEntityManager();
        try {
            // An untyped criteria query selects every TreqsFile, with no paging or ordering.
            CriteriaQuery cq = em.getCriteriaBuilder().createQuery();
            cq.select(cq.from(TreqsFile.class));
            Query q = em.createQuery(cq);
            return q.getResultList();
        } finally {
            em.close();
        }
    }

    public TreqsFile findTreqsFile(String id) {

        EntityManager em = getEntityManager();
        try {
            return em.find(TreqsFile.class, id);
        } finally {
            em.close();
        }
    }

}
