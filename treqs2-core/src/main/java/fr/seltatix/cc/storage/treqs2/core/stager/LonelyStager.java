package fr.seltatix.cc.storage.treqs2.core.stager;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsDispatchedFiles;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class "simply" implements the two protected methods 
 * {@link #sendMessage(TreqsFile)} and {@link #sendMessage(TreqsDispatchedFiles)}
 * with dummy calls that only log.
 *
 */
public class LonelyStager extends Stager {

	private static final Logger LOGGER = 
			LoggerFactory.getLogger(LonelyStager.class);
	
	/**
	 * Lazy holder idiom: the JVM initialises LonelyStagerHolder only on the first call, and class
	 * initialisation is thread-safe, so the one instance is built without locking.
	 */
	public static LonelyStager getInstance(){
		
		return LonelyStagerHolder.INSTANCE;
		
	}
	
	private static class LonelyStagerHolder 
	{ 
		private static final LonelyStager INSTANCE = new LonelyStager();
	}

	/**
	 * Protected rather than private so that subclasses can still be created.
	 */
	protected LonelyStager(){
		
	}
	
	
	/**
	 * Fakes a send of a JMS message!!!
	 * @param treqsFile
	 */
	@Override
	protected void sendMessage(TreqsFile treqsFile){
		
		LOGGER.debug("Fake send of a JMS message for file {}", treqsFile.getFilename());
	}
	
	/**
	 * Fakes a send of a JMS message!!!
	 * @param treqsDispatchedFiles
	 */
	@Override
	protected void sendMessage(TreqsDispatchedFiles treqsDispatchedFiles){
		
		LOGGER.debug("Fake send of a JMS message for files from treqsDispatchedFiles ");
	}

	
	
}
