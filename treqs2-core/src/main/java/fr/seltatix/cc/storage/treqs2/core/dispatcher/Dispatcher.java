package fr.seltatix.cc.storage.treqs2.core.dispatcher;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsDispatchedFiles;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.messaging.MessagingManager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import jersey.repackaged.com.google.common.util.concurrent.ThreadFactoryBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The Dispatcher catches TReqS DISPATCH JMS messages to dispatch requests in a staging FIFO queue per tape.
 */
public class Dispatcher implements MessageListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(Dispatcher.class);

	/** Pool of threads to dispatch requests. */
	private static final int DISPATCHER_THREADS_POOL_SIZE = 8;
	private ExecutorService dispatchedThreadsPool = null;

	/** Scheduled thread for cleaning. */
	private ScheduledExecutorService cleaningThreadPool = null;
	private static final int CLEANNING_SCHEDULER_RATE = 900;

	/** Timeout for dispatching a file. */
	private static final int DISPATCHING_TIMEOUT = 3;
	private static final int UNDISPATCHING_TIMEOUT = 3;

	/** The in memory map of dispatched requests, key is tape name. */
	private ConcurrentHashMap<String, TreqsDispatchedFiles> dispatchedFilesMap = null;

	private boolean isShutdown = false;

	/**
	 * Initialization-on-demand holder idiom.
	 * @return the singleton instance.
	 */
	public static Dispatcher getInstance () {
		return DispatcherHolder.INSTANCE;
	}

	private static class DispatcherHolder {
		private static final Dispatcher INSTANCE = new Dispatcher();
	}

	/**
	 * Protected constructor of the singleton.
	 */
	protected Dispatcher() {
		startup();
	}

	/**
	 * Start the dispatcher.
	 * Launch the thread pool executing the dispatch requests.
	 */
	public void startup() {
		LOGGER.info("Starting dispatcher ... ");

		// create fixed ThreadPool
		if (dispatchedThreadsPool != null) {
			dispatchedThreadsPool.shutdownNow();
		}
		ThreadFactory dispatcherThreadFactory = new ThreadFactoryBuilder().setNameFormat("Dispatcher").build();
		dispatchedThreadsPool = Executors.newFixedThreadPool(DISPATCHER_THREADS_POOL_SIZE, dispatcherThreadFactory);

		if (dispatchedFilesMap != null) {
			dispatchedFilesMap.clear();
		}

		// create cleaning threadTimer
		if (cleaningThreadPool != null) {
			cleaningThreadPool.shutdownNow();
		}
		ThreadFactory cleaningThreadFactory = new ThreadFactoryBuilder().setNameFormat("Cleaner").build();
		cleaningThreadPool = Executors.newSingleThreadScheduledExecutor(cleaningThreadFactory);
		CleaningTask cleaningTask = new CleaningTask();
		cleaningThreadPool.scheduleAtFixedRate(cleaningTask, CLEANNING_SCHEDULER_RATE, CLEANNING_SCHEDULER_RATE, TimeUnit.SECONDS);

		if (dispatchedFilesMap != null) {
			dispatchedFilesMap.clear();
		}
		dispatchedFilesMap = new ConcurrentHashMap<>();

		isShutdown = false;
	}

	/**
	 * Shutdown the dispatcher.
	 * Shutdown the thread pool executing the dispatch requests.
	 */
	public void shutdown () {
		LOGGER.info("Shutdown dispatcher ... ");

		LOGGER.trace("Shutdown dispatcher >  shutdown dispatchedThreadsPool ... ");
		if (dispatchedThreadsPool != null) {
			// wait a while until all threads are idle
			boolean interrupted = false;
			while ( ((ThreadPoolExecutor)dispatchedThreadsPool).getActiveCount() > 0 && !interrupted) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					interrupted = true;
					Thread.currentThread().interrupt();
				}
			}

			// if still active, try again a little later
			int checkCount = 0;
			interrupted = false;
			while ( (checkCount < 5) && !interrupted) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					interrupted = true;
					Thread.currentThread().interrupt();
				}
				if ( ((ThreadPoolExecutor)dispatchedThreadsPool).getActiveCount() == 0 ) {
					checkCount++;
				}
			}

			// leave and stop now
			dispatchedThreadsPool.shutdown();
			try {
				dispatchedThreadsPool.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				LOGGER.error("Exception occured with dispatchedThreadsPool, while shutdown (exception was {})", ex.getMessage());
				Thread.currentThread().interrupt();
			} finally {
				isShutdown = true;
			}
		}
		LOGGER.trace("Shutdown dispatcher > dispatchedThreadsPool stopped ");

		LOGGER.trace("Shutdown dispatcher >  shutdown cleaningThreadPool ... ");
		if (cleaningThreadPool != null) {
			cleaningThreadPool.shutdownNow();
			try {
				cleaningThreadPool.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				LOGGER.error("Exception occured with cleaningThreadPool, while shutdown (exception was {})", ex.getMessage());
				Thread.currentThread().interrupt();
			}
		}
		LOGGER.trace("Shutdown dispatcher > cleaningThreadPool stopped ");
	}

	// ----------------------------------------------------------------------------------
	// getter

	/**
	 * Get the dispatched files map tape name => dispatched files
	 * @return The map: tape name => dispatched files.
	 */
	public ConcurrentHashMap<String, TreqsDispatchedFiles> getDispatchedFilesMap () {
		return dispatchedFilesMap;
	}

	/**
	 * Get the current number of active dispatch threads.
	 * @return the number of active dispatch threads
	 */
	public int getDispatchedThreadsPoolActiveCount () {
		return ((ThreadPoolExecutor)dispatchedThreadsPool).getActiveCount();
	}

	/**
	 * Check if the dispatcher is shut down.
	 * @return true if the dispatcher is shut down
	 */
	public boolean isShutdown () {
		return isShutdown;
	}

	// ----------------------------------------------------------------------------------
	// consume dispatch messages

	/**
	 * Called when data from JMS queue arrives.
	 *
	 * @param jmsMsg JMS message received from the reception queue
	 */
	@Override
	public void onMessage(Message jmsMsg) {
		try {
			Destination destination = jmsMsg.getJMSDestination();
			if (destination instanceof Queue) {
				String queue_name = ((Queue)destination).getQueueName();
				ObjectMessage objMsg = (ObjectMessage)jmsMsg;
				LOGGER.trace("Received message on queue "+queue_name);
				switch(queue_name) {
				  case MessagingManager.MSG_DISPATCH_FILE:
						dispatchTreqsFile((TreqsFile) objMsg.getObject());
						break;
				  case MessagingManager.MSG_UNDISPATCH_FILE:
						unDispatchTreqsFile((TreqsFile) objMsg.getObject());
						break;
				  default:
						throw new UnsupportedOperationException(" Queue " + queue_name + " is not supported yet.");
				}
			}
		} catch (JMSException ex) {
			LOGGER.error("JMSException while receiving message (exception was {})", ex.getMessage());
		}
	}

	/**
	 * Load a file descriptor in the in-memory dispatch FIFO.
	 * Adds the received TreqsFile object to the relevant pending (fifo) queue
	 * of the relevant tape in the map.
	 *
	 * @param treqsFile The received TreqsFile object to add to the relevant waiting queue.
	 */
	public void dispatchTreqsFile (final TreqsFile treqsFile) {

		// preconditions check
		if (treqsFile == null || treqsFile.getTape() == null || treqsFile.getTape().getTapeName() == null) {
			return;
		}

		final String filename = treqsFile.getFilename();

		// try to dispatch the TreqsFile into the correct waiting queue
		DispatchTreqsFile dispatchTreqsFile = new DispatchTreqsFile(treqsFile);
		final Future<TreqsFile> future = dispatchedThreadsPool.submit(dispatchTreqsFile);

		// the runnable object used for starting a thread that checks if Callable object finished
		dispatchedThreadsPool.submit(new Runnable() {
			public void run() {
				TreqsFile treqsFileForJMS = null;
				try {
					treqsFileForJMS = future.get(DISPATCHING_TIMEOUT, TimeUnit.SECONDS);
				} catch (TimeoutException ex) {
					future.cancel(true);
					LOGGER.error("Abnormal end while dispatching file {}, timeout of {} s reached (exception was {})",
							filename, DISPATCHING_TIMEOUT, ex.getMessage());
					String errorMsg = "dispatching failed due to timeout";
					treqsFileForJMS = dispatchTreqsFile.createTreqsFileForJMS(errorMsg);
				} catch (InterruptedException | ExecutionException ex) {
					LOGGER.error("Abnormal end of dispatching file {} (exception was {})", filename, ex.getMessage());
					String errorMsg = "dispatching failed";
					treqsFileForJMS = dispatchTreqsFile.createTreqsFileForJMS(errorMsg);
				} finally {
					LOGGER.trace("Sending JMS message after dispatching file {}", treqsFileForJMS.getFilename());
					sendMessage(treqsFileForJMS);
				}
			}
		});
	}

	/**
	 * Implements the TReqS callable object in charge of dispatching a file request.
	 *
	 * After calling, the caller can check the result of the dispatching method
	 * though the TreqsFile status
	*/
	private class DispatchTreqsFile implements Callable<TreqsFile> {
		protected TreqsFile treqsFile = null;

		/**
		 * Construct the Callable object for dispatching.
		 *
		 * @param treqsFile The treqsFile to dispatch.
		 */
		public DispatchTreqsFile(TreqsFile treqsFile) {
			this.treqsFile = treqsFile;
		}

		/**
		 * Dispatch a TreqsFile
		 *
		 * @return the dispatched TreqsFile
		 */
		@Override
		public TreqsFile call() throws Exception {

			LOGGER.trace("Start dispatching TreqsFile object (filename={}, tapename={})", treqsFile.getFilename(), treqsFile.getTape().getTapeName());

			// building the new TreqsDispatchedFiles object; compute runs atomically for the tape, so
			// no other dispatch nor the cleaner acts on its entry in between
			String tapename = treqsFile.getTape().getTapeName();
			dispatchedFilesMap.compute(tapename, (name, previousTreqsDispatchedFiles) -> {
				if (previousTreqsDispatchedFiles == null) {
					TreqsDispatchedFiles newTreqsDispatchedFiles = new TreqsDispatchedFiles(treqsFile.getTape());
					newTreqsDispatchedFiles.add(treqsFile);
					return newTreqsDispatchedFiles;
				}
				if (previousTreqsDispatchedFiles.getDispatchedFilesStatus() == TreqsStatus.DispatchedFilesStatus.ENDED) {
					previousTreqsDispatchedFiles.reset(treqsFile.getTape());
				}
				previousTreqsDispatchedFiles.add(treqsFile);
				return previousTreqsDispatchedFiles;
			});

			MDC.put("id", treqsFile.getFilename());
			LOGGER.info("Dispatched,tapename={}", treqsFile.getTape().getTapeName());
			MDC.remove("id");

			return treqsFile;
		}

		TreqsFile createTreqsFileForJMS( String errorMsg ){
			TreqsFile tf = new TreqsFile(treqsFile.getFilename());
			tf.setTape(treqsFile.getTape());
			tf.markAsEnded(TreqsStatus.FileSubStatus.FAILED, errorMsg);
			return tf;
		}
	}

	/**
	 * Remove a file descriptor from the in-memory dispatch FIFO.
	 * The dispatch request was canceled and is no longer needed to be staged.
	 * This method do not deal with file already being staged (pining or in tape system staging queue).
	 *
	 * @param treqsFile The received TreqsFile object to remove from the relevant waiting queue.
	 */
	public void unDispatchTreqsFile (final TreqsFile treqsFile) {

		// preconditions check
		if (treqsFile == null || treqsFile.getTape() == null || treqsFile.getTape().getTapeName() == null) {
			return;
		}

		final String filename = treqsFile.getFilename();

		// try to remove the TreqsFile from the correct waiting queue
		UndispatchTreqsFile undispatchTreqsFile = new UndispatchTreqsFile(treqsFile);
		final Future<TreqsFile> future = dispatchedThreadsPool.submit(undispatchTreqsFile);

		// the runnable object used for starting a thread that checks if Callable object finished
		dispatchedThreadsPool.submit(new Runnable() {
			public void run() {
				TreqsFile treqsFileForJMS = null;
				try {
					treqsFileForJMS = future.get(UNDISPATCHING_TIMEOUT, TimeUnit.SECONDS);
				} catch (TimeoutException ex) {
					future.cancel(true);
					LOGGER.error("Abnormal end while UNdispatching file {}, timeout of {} s reached, (exception was {})",
							filename, UNDISPATCHING_TIMEOUT, ex);
					String errorMsg = "undispatching (cancel) failed due to timeout";
					treqsFileForJMS = undispatchTreqsFile.createTreqsFileForJMS(errorMsg);
				} catch (InterruptedException | ExecutionException ex) {
					LOGGER.error("Abnormal end of UNdispatching file {} (exception was {})", filename, ex.getMessage());
					String errorMsg = "undispatching (cancel) failed";
					treqsFileForJMS = undispatchTreqsFile.createTreqsFileForJMS(errorMsg);
				} finally {
					LOGGER.trace("Sending JMS message after unDispatching file {}", treqsFileForJMS.getFilename());
					sendMessage(treqsFileForJMS);
				}
			}
		});
	}

	/**
	 * Implements the TReqS callable object in charge of deleting a dispatched file request.
	 *
	 * After calling, the caller can check the result of the undispatching method
	 * though the TreqsFile status
	  */
	private class UndispatchTreqsFile extends DispatchTreqsFile {

		/**
		 * Construct the callable object for undispatching request.
		 *
		 * @param treqsFile The treqsFile to cancel / undispatch
		 */
		public UndispatchTreqsFile(TreqsFile treqsFile) {
			super(treqsFile);
		}

		/**
		 * Undispatch a TreqsFile
		 *
		 * @return the treqsFile to undispatch
		 */
		@Override
		public TreqsFile call() throws Exception {

			LOGGER.trace("Start UNdispatching TreqsFile object (filename={}, tapename={})", treqsFile.getFilename(), treqsFile.getTape().getTapeName());

			// getting the existing TreqsDispatchedFiles object
			String tapename = treqsFile.getTape().getTapeName();
			TreqsDispatchedFiles treqsDispatchedFiles = dispatchedFilesMap.get(tapename);
			if (treqsDispatchedFiles == null) {
				throw new Exception("TreqsFile object not found");
			}

			// the removing from the map will occur ONLY if the file to remove is currently
			// in the waiting queue, if it has already been staged or is being staged
			// it will not be possible to cancel it.
			boolean done = treqsDispatchedFiles.remove(treqsFile);
			if (done) {
				MDC.put("id", treqsFile.getFilename());
				LOGGER.info("Undispatched,tapename={}", treqsFile.getTape().getTapeName());
				MDC.remove("id");
				treqsFile.markAsEnded(TreqsStatus.FileSubStatus.CANCELLED);
			}
			else {
				LOGGER.error("TreqsFile object (filename={} , tapename={}) has NOT been removed from dispatched files list (file already or currently being staged)", treqsFile.getFilename(), treqsFile.getTape().getTapeName());
			}

			return treqsFile;
		}
	}

	/**
	 * Periodically called to remove no-longer needed TreqsDispatchedFiles objects (ENDED ones).
	 */
	class CleaningTask implements Runnable {

		/**
		 * Method invoked when the Runnable task runs.
		 */
		@Override
		public void run() {

			// deleting ended dispatched files object
			LOGGER.trace("Cleaning the map of useless objects");
			Iterator<Map.Entry<String, TreqsDispatchedFiles>> iter = dispatchedFilesMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, TreqsDispatchedFiles> entry = iter.next();
				// computeIfPresent checks and removes at once, so a file dispatched meanwhile stays
				dispatchedFilesMap.computeIfPresent(entry.getKey(), (tapename, treqsDispatchedFiles) -> {
					if (treqsDispatchedFiles.getDispatchedFilesStatus().equals(TreqsStatus.DispatchedFilesStatus.ENDED)) {
						LOGGER.trace("Removing ENDED TreqsDispatchedFiles object for tape {}", tapename);
						return null;
					}
					return treqsDispatchedFiles;
				});
			}
		}
	}

	// ----------------------------------------------------------------------------------
	// producing functions
	
	/**
	 * Send status a message on queue MSG_STATUS_FILE.
	 * @param treqsFile The TreqsFile object to send.
	 */
	protected void sendMessage (TreqsFile treqsFile) {
		if (treqsFile != null) {
			Session session = null;
			try {
				// send message in reply queue, using a new session with the JMS server
				MessageProducer producer = MessagingManager.getInstance().getProducer(MessagingManager.MSG_STATUS_FILE);
				session = MessagingManager.getInstance().getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);

				// create message of type object
				ObjectMessage message = session.createObjectMessage(TreqsFile.class);
				message.setObject(treqsFile);
				producer.send(message);
				LOGGER.trace("Sent MSG_STATUS_FILE for "+treqsFile.getFilename());

				// end of JMS message producing session
				session.close();
			} catch (JMSException ex) {
				LOGGER.error("JMSException while sending file {}, (exception was {})", treqsFile.getFilename(), ex);
			} finally {
				try {
					if (session != null) session.close();
				} catch (JMSException ex) {
					LOGGER.error("JMSException while closing session, (exception was {})", ex.getMessage());
				}
			}
		}
	}
}
