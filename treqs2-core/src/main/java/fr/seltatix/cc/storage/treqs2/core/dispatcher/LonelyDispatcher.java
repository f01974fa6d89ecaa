/*
 * Stands in for a Dispatcher by only writing a debug log line that names the file, so nothing is
 * sent. getInstance returns one shared instance.
 */
package fr.seltatix.cc.storage.treqs2.core.dispatcher;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LonelyDispatcher extends Dispatcher {
	private final static Logger LOGGER = LoggerFactory.getLogger(LonelyDispatcher.class);

	public static LonelyDispatcher getInstance() {
		return LonelyDispatcherHolder.INSTANCE;
	}

	/**
	 * The holder class is loaded, and INSTANCE built, only on the first getInstance call. JVM
	 * class initialization makes that creation happen once across threads.
	 */
	private static class LonelyDispatcherHolder {

		private final static LonelyDispatcher INSTANCE = new LonelyDispatcher();
	}

	protected LonelyDispatcher() {
	}

	@Override
	protected void sendMessage(TreqsFile treqsFile) {
		LOGGER.debug("Fake send of a JMS message for file {}", treqsFile.getFilename());
	}
}
