/*
 * Reads and writes tapes and tape models through two JPA controllers built from the shared entity
 * manager factory, reached through one lazily created instance. Lookups by name throw
 * NonexistentEntityException when nothing matches, which getOrCreateTape relies on to create a
 * missing tape under an existing model. The create methods fill in an ENABLED status when none is
 * set, and deleteTapeModel removes a model together with its tapes in one transaction. Methods
 * that write are synchronized on the instance; the reads are not.
 */
package fr.seltatix.cc.storage.treqs2.core.handler;

import fr.seltatix.cc.storage.treqs2.core.TreqsDBException;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsTapeJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsTapeModelJpaController;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.IllegalOrphanException;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.exceptions.NonexistentEntityException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Interface to read/update/create/delete informations on Tapes and TapeModels.
 */
public class TreqsInfrastructureHandler {

	private static final Logger LOGGER=LoggerFactory.getLogger(TreqsInfrastructureHandler.class);
	/**
	 * Each controller is created once per instance from the factory held by EMFSingleton.
	 */
	private TreqsTapeJpaController t_ctrl =new TreqsTapeJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
	private TreqsTapeModelJpaController tm_ctrl =new TreqsTapeModelJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
	private static TreqsInfrastructureHandler m_instance=null;
	
	private TreqsInfrastructureHandler(){
		
	}
	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized TreqsInfrastructureHandler getInstance(){
		if(m_instance==null){
			m_instance= new TreqsInfrastructureHandler();
		}
		return m_instance;
	}

	public TreqsTape getTape(String tapename) throws NonexistentEntityException{
		TreqsTape t = t_ctrl.findTreqsTape(tapename);
		if(t == null){
			// The tape name is put in the logging context only for this trace line.
			MDC.put("id", tapename);
			LOGGER.trace("Not found");
			MDC.remove("id");
			throw new NonexistentEntityException ("Tape not found: "+tapename);
		}
		return t;
	}
	public List<TreqsTape> getTapes(){
		return t_ctrl.findTreqsTapeEntities();
	}
	public List<TreqsTape> getTapesOfModel(String modelName){
		// The model is not looked up first: a new model object carrying the name, with the other
		// two constructor arguments zero, is the query parameter, and the result may be empty.
		TypedQuery<TreqsTape> query=t_ctrl.getEntityManager().createNamedQuery("TreqsTape.findByTapeModel",TreqsTape.class);
		query.setParameter("tapeModel", new TreqsTapeModel(modelName,0,0));
		return query.getResultList();
	}
	
	public TreqsTapeModel getTapeModel(String modelname) throws NonexistentEntityException{
		TreqsTapeModel t = tm_ctrl.findTreqsTapeModel(modelname);
		if(t == null){
			throw new NonexistentEntityException ("Tape Model not found: "+modelname);
		}
		return t;
	}
	public List<TreqsTapeModel> getTapeModels(){
		return tm_ctrl.findTreqsTapeModelEntities();
	}
	
	public synchronized void createTape(TreqsTape tape) throws Exception{
		// Only the model reference is checked here; any other constraint is left to the
		// controller's create.
		if (tape.getTapeModel()==null){
			throw new Exception("TapeModel is null");
		}
		if (tape.getTapeStatus()==null){
			tape.setTapeStatus(TreqsStatus.TapeStatus.ENABLED);
		}
		t_ctrl.create(tape);
		LOGGER.info("CREATED TAPE "+tape.toString());
	}
	public synchronized void createTapeModel(TreqsTapeModel tapemodel) throws Exception{
		tapemodel.checkModelAttributes();
		if(tapemodel.getTapeModelStatus()==null){
			tapemodel.setTapeModelStatus(TreqsStatus.TapeModelStatus.ENABLED);
		}
		tm_ctrl.create(tapemodel);
		LOGGER.info("CREATED TAPEMODEL "+tapemodel.toString());
	}
	
	/**
	 * Synchronized like the create methods, so within this instance two callers cannot both find
	 * the tape missing and create it twice. The model must already exist; a missing model and any
	 * create failure both end as TreqsDBException, the latter keeping only the message.
	 */
	public synchronized TreqsTape getOrCreateTape(String tapename, String tapemodel) throws TreqsDBException{
		LOGGER.trace("Searching for tape "+tapename);
		try {
			return getTape(tapename);
		} catch (NonexistentEntityException nee1) {
			LOGGER.trace("Need to create tape: "+tapename);
			TreqsTape tape = new TreqsTape();
			tape.setTapeName(tapename);
			try {
				tape.setTapeModel(getTapeModel(tapemodel));
			} catch (NonexistentEntityException nee2) {
				throw new TreqsDBException("Could not create tape because model does not exists:"+tapemodel);
			}	
			try{
				createTape(tape);
				return tape;
			} catch(Exception e) {
					throw new TreqsDBException(e.getMessage());
			}
		}
	}
	
	public synchronized void updateTape(TreqsTape tape) throws Exception{
		t_ctrl.edit(tape);
		LOGGER.info("UPDATED TAPE "+tape.toString());
	}
	public synchronized void updateTapeModel(TreqsTapeModel tapemodel) throws Exception{
		// Same attribute check as createTapeModel, but no default status is filled in.
		tapemodel.checkModelAttributes();
		tm_ctrl.edit(tapemodel);
		LOGGER.info("UPDATED TAPE "+tapemodel.toString());
	}
	/**
	 * Deletes every tape of the model, then the model, in one transaction: when one delete is
	 * refused, none is done. A missing entity is rethrown as is.
	 */
	public synchronized void deleteTapeModel(String modelName) throws Exception {
		// This one entity manager carries both the tape deletions and the model deletion in its
		// transaction.
		EntityManager em = tm_ctrl.getEntityManager();
		try {
			// The existence check runs before the transaction begins, so a missing model throws
			// without opening one.
			TreqsTapeModel model = em.find(TreqsTapeModel.class, modelName);
			if (model == null) {
				throw new NonexistentEntityException("The treqsTapeModel with id " + modelName + " no longer exists.");
			}
			em.getTransaction().begin();
			// Tapes listed by getTapesOfModel are re-obtained as references in em so their removal
			// joins this transaction; they go before the model so no tape is left pointing at it.
			for (TreqsTape t:getTapesOfModel(modelName)){
				em.remove(em.getReference(TreqsTape.class, t.getTapeName()));
				LOGGER.info("DELETED TAPE "+t.toString());
			}
			em.remove(model);
			em.getTransaction().commit();
			LOGGER.info("DELETED MODEL "+modelName);
		} catch(NonexistentEntityException e){
			MDC.put("id", modelName);
			LOGGER.warn("Not able to delete : does not exist");
			MDC.remove("id");
			throw e;
		} catch (Exception e) {
			// Any other failure is reported as an IllegalOrphanException with this fixed message,
			// whatever its cause; the cause goes to the log.
			List<String> errors=new ArrayList<String>(){{
				add("at least one tape is still referenced by a TreqsFile");
			}};
			MDC.put("id", modelName);
			LOGGER.warn("Not able to delete : "+errors.get(0), e);
			MDC.remove("id");
			throw new IllegalOrphanException(errors);
		} finally {
			// Rolls back only when the transaction is still open, such as after a failed remove,
			// so no deletion is kept; em is closed on every path.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}
}
