/*
 * Receives JMS messages that create requests, cancel requests, files or tapes, and report file
 * status changes, and turns them into updates of the shared request set and file set. Each unit of
 * work runs as a Callable on a fixed pool, and a second task on the same pool waits for its result
 * with a timeout. A new request is linked to its file, the file's location is read from the HPSS
 * attributes, and the request either ends at once or the file is sent on MSG_DISPATCH_FILE. When a
 * file reaches ENDED, every open request on that filename is ended to match. A scheduled task
 * regularly drops old ended requests and files from the two sets.
 */
package fr.seltatix.cc.storage.treqs2.core.handler;

import fr.seltatix.cc.storage.treqs2.core.TreqsAbstractException;
import fr.seltatix.cc.storage.treqs2.core.TreqsCoreException;
import fr.seltatix.cc.storage.treqs2.core.TreqsProperties;
import fr.seltatix.cc.storage.treqs2.core.TreqsPropertiesObserver;
import fr.seltatix.cc.storage.treqs2.core.dispatcher.Dispatcher;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.set.TreqsFileSet;
import fr.seltatix.cc.storage.treqs2.core.entity.set.TreqsRequestSet;
import fr.seltatix.cc.storage.treqs2.core.messaging.MessagingManager;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.AbstractHPSS;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.HPSSFactory;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.HPSSFileAttributes;

import java.util.Calendar;
import java.util.Observable;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.Table;

import jersey.repackaged.com.google.common.util.concurrent.ThreadFactoryBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Single instance reached through getInstance; it listens on several destinations and reacts to
 * property reloads through update.
 */
public class TreqsRequestHandler implements MessageListener, TreqsPropertiesObserver {

    private final static Logger LOGGER = LoggerFactory.getLogger(TreqsRequestHandler.class);
    /**
     * Created lazily by getInstance; the constructor starts thread pools and sends messages, so
     * the first call has these side effects.
     */
    private static TreqsRequestHandler m_instance = null;

    private boolean isShutdown = false;

    /**
     * The shared state that every worker task, the cleaning task and the cancel paths read and
     * update; both are closed in shutdown and refreshed by reload.
     */
    private TreqsRequestSet m_requests;
    private TreqsFileSet m_files;

    public static final int DEFAULT_METADATA_LIFETIME = 7200;
    private static final String METADATA_LIFETIME_PROPERTY = "treqs.dynamic.file.metadata.lifetime";
    /**
     * Seconds a file's final state, other than CANCELLED or FAILED, stays reusable before its
     * metadata is fetched again; a non-numeric property value makes Integer.parseInt throw and
     * construction fail.
     */
    public int metadataLifetime = Integer.parseInt(TreqsProperties.getProperties()
            .getProperty(METADATA_LIFETIME_PROPERTY, Integer.toString(DEFAULT_METADATA_LIFETIME)));

    /**
     * Creation, cancellation and status tasks share these 8 threads with the tasks that wait on
     * them, so each waiting task holds a thread until its timeout ends.
     */
    private static final int REQUESTHANDLER_THREADS_POOL_SIZE = 8;
    /**
     * The three timeouts are in seconds and bound how long a waiting task blocks on Future.get for
     * a creation, a cancellation or a status update.
     */
    public static final int CREATION_TIMEOUT = 100;
    public static final int CANCELLATION_TIMEOUT = 3;
    public static final int STATUS_UPDATE_TIMEOUT = 3;

    private ExecutorService threadPool = null;
    private ScheduledExecutorService cleaningThreadPool = null;
    private ScheduledFuture<?> cleaningTaskFuture = null;

    /**
     * Requests that ended more than this many seconds ago may be dropped by CleaningTask; with the
     * default of 3600, a request that ended 2 hours ago can be removed.
     */
    private static final int DEFAULT_ENDED_REQUEST_LIFETIME = 1*60*60;  // 1 hour
    private static final String ENDED_REQUEST_LIFETIME_PROPERTY = "treqs.dynamic.history.request_lifetime";
    private int endedRequestLifetime = Integer.parseInt(TreqsProperties.getProperties()
            .getProperty(ENDED_REQUEST_LIFETIME_PROPERTY, Integer.toString(DEFAULT_ENDED_REQUEST_LIFETIME)));

    private static final int DEFAULT_ENDED_FILE_LIFETIME = 24*60*60;    // 1 day
    private static final String ENDED_FILE_LIFETIME_PROPERTY = "treqs.dynamic.history.file_lifetime";
    private int endedFileLifetime = Integer.parseInt(TreqsProperties.getProperties()
            .getProperty(ENDED_FILE_LIFETIME_PROPERTY, Integer.toString(DEFAULT_ENDED_FILE_LIFETIME)));

    private static final int DEFAULT_HISTORY_DROP_MAX = 50;
    private static final String HISTORY_DROP_MAX_PROPERTY = "treqs.dynamic.history.drop_max";
    /**
     * Upper bound on how many entries each set drops in one cleaning run; it is read on each run,
     * so a reload takes effect at the next run.
     */
    private int historyDropMax = Integer.parseInt(TreqsProperties.getProperties()
            .getProperty(HISTORY_DROP_MAX_PROPERTY, Integer.toString(DEFAULT_HISTORY_DROP_MAX)));

    private static final int DEFAULT_HISTORY_DROP_RATE = 300;   // 300 seconds (5 min)
    private static final String HISTORY_DROP_RATE_PROPERTY = "treqs.dynamic.history.drop_rate";
    /**
     * Seconds between cleaning runs and also the delay before the first run; scheduleAtFixedRate
     * rejects a period of zero or less, so this must be positive.
     */
    private int historyDropRate = Integer.parseInt(TreqsProperties.getProperties()
            .getProperty(HISTORY_DROP_RATE_PROPERTY, Integer.toString(DEFAULT_HISTORY_DROP_RATE)));

    /**
     * The pools are created first and the sets are built before sendDispatchMessageAtStartup runs,
     * since that method iterates m_files.
     */
    protected TreqsRequestHandler() {
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("RequestHandler").build();
        if (threadPool != null) {
            threadPool.shutdownNow();
        }
        threadPool = Executors.newFixedThreadPool(REQUESTHANDLER_THREADS_POOL_SIZE, threadFactory);

        ThreadFactory cleaningThreadFactory = new ThreadFactoryBuilder().setNameFormat("RequestHandler-Cleaner").build();
        if (cleaningThreadPool != null) {
            cleaningThreadPool.shutdownNow();
        }
        cleaningThreadPool = Executors.newSingleThreadScheduledExecutor(cleaningThreadFactory);
        CleaningTask cleaningTask = new CleaningTask();
        // With the default rate of 300 the first cleaning runs 300 s after construction and then
        // every 300 s, well after the sets below are assigned.
        cleaningTaskFuture = cleaningThreadPool.scheduleAtFixedRate(cleaningTask, historyDropRate, historyDropRate, TimeUnit.SECONDS);

        m_requests = new TreqsRequestSet();
        m_files = new TreqsFileSet();
        isShutdown = false;

        sendDispatchMessageAtStartup();
    }

    /** Re-sends a MSG_DISPATCH_FILE message for every file in DISPATCHED state */
    protected void sendDispatchMessageAtStartup() {
        try {
            // Uses the session owned by MessagingManager rather than a new one, and leaves the
            // producer and consumer open after the method returns.
            Session session = MessagingManager.getInstance().getSession();
            Destination destination = session.createQueue(MessagingManager.MSG_DISPATCH_FILE);
            MessageProducer prod = session.createProducer(destination);
            // Messages are not kept by the broker; DISPATCHED files are instead re-sent from the
            // file set each time the handler is constructed.
            prod.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

            /* creating a local consumer for the Dispatcher...
             * AFAIK, there is no way to send messages locally, so creating
             * this local consumer ensures that any message added in the
             * destination queue will also be passed to the Dispatcher, at no
             * inconvenience for JMS queues in other JVMs.
             */
            session.createConsumer(destination).setMessageListener(Dispatcher.getInstance());

            // Only files in DISPATCHED state are re-sent; a send failure for one file is logged
            // under its filename and the loop goes on to the next.
            for(TreqsFile f : m_files) {
                if(TreqsStatus.FileStatus.DISPATCHED.equals(f.getFileStatus())) {
                    try {
                        ObjectMessage message = session.createObjectMessage(TreqsFile.class);
                        message.setObject(f);
                        prod.send(message);
                        LOGGER.trace("Sent MSG_DISPATCH_FILE for "+f.getFilename());
                    } catch (JMSException e) {
                        MDC.put("id", f.getFilename());
                        LOGGER.error("Could not send MSG_DISPATCH_FILE", e);
                        MDC.remove("id");
                    }
                }
            }
        } catch (JMSException jmse) {
            // Reached when the session, queue, producer or consumer cannot be created, in which
            // case no file is re-sent.
            LOGGER.error("Could not send MSG_DISPATCH_FILE messages", jmse);
        }
    }

    public static TreqsRequestHandler getInstance() {
        // No locking surrounds the null check; the instance is built by the first caller.
        if (m_instance == null)
            m_instance = new TreqsRequestHandler();
        return m_instance;
    }

    @Override
    public void update(Observable o, Object arg) {
        LOGGER.trace("reloading properties");
        Properties newProps = (Properties) arg;
        metadataLifetime = Integer.parseInt(newProps.getProperty(METADATA_LIFETIME_PROPERTY, Integer.toString(DEFAULT_METADATA_LIFETIME)));
        endedRequestLifetime = Integer.parseInt(newProps.getProperty(ENDED_REQUEST_LIFETIME_PROPERTY, Integer.toString(DEFAULT_ENDED_REQUEST_LIFETIME)));
        endedFileLifetime = Integer.parseInt(newProps.getProperty(ENDED_FILE_LIFETIME_PROPERTY, Integer.toString(DEFAULT_ENDED_FILE_LIFETIME)));
        historyDropMax = Integer.parseInt(newProps.getProperty(HISTORY_DROP_MAX_PROPERTY, Integer.toString(DEFAULT_HISTORY_DROP_MAX)));
        // Only a changed rate reschedules the cleaning task; changes to the lifetimes or the drop
        // maximum are picked up by the running task at its next run.
        int newRate = Integer.parseInt(newProps.getProperty(HISTORY_DROP_RATE_PROPERTY, Integer.toString(DEFAULT_HISTORY_DROP_RATE)));
        if (historyDropRate != newRate) {
            historyDropRate = newRate;
            if (cleaningTaskFuture != null) {
                // cancel(false) lets a cleaning run already in progress finish; the new task then
                // starts after a full new period, e.g. 600 s after the reload if the rate became
                // 600.
                cleaningTaskFuture.cancel(false);
            }
            CleaningTask cleaningTask = new CleaningTask();
            cleaningTaskFuture = cleaningThreadPool.scheduleAtFixedRate(cleaningTask, historyDropRate, historyDropRate, TimeUnit.SECONDS);
            LOGGER.info("A new history cleaning task has been scheduled with initial delay {} s and period {} s"
                    , historyDropRate, historyDropRate);
        }
    }

    public void shutdown() {
        LOGGER.info("SHUTDOWN in progress");
        if (threadPool != null) {
            boolean interrupted = false;
            // Polls every second until no pool thread is busy, so tasks already running finish
            // first; an interrupt ends the wait and restores the interrupt flag.
            while ((((ThreadPoolExecutor) threadPool).getActiveCount() > 0) && !interrupted) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    interrupted = true;
                    Thread.currentThread().interrupt();
                }
            }
            // No new tasks are accepted from here; queued ones still run, bounded by the 10 s wait
            // below.
            threadPool.shutdown();
            try {
                threadPool.awaitTermination(10, TimeUnit.SECONDS);
            } catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
            } finally {
                // Set in finally, so the flag becomes true even if the wait timed out or was
                // interrupted.
                isShutdown = true;
            }
        }
        if (cleaningThreadPool != null) {
            // shutdownNow interrupts a cleaning run in progress and drops the scheduled ones.
            cleaningThreadPool.shutdownNow();
            try {
                cleaningThreadPool.awaitTermination(30, TimeUnit.SECONDS);
            } catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        // The sets are closed only after both pools are stopped, so no task should still be
        // updating them.
        m_requests.close();
        m_files.close();
        LOGGER.trace("SHUTDOWN OK");
    }

    /**
     * Synchronized so two reloads do not interleave; requests are reloaded before files.
     */
    public synchronized void reload() {
        m_requests.load();
        m_files.load();
    }

    /**
     * Routes by destination name and casts the object payload to the type that destination
     * carries; any exception, including a failed cast or the "Request not in cache" error from
     * cancelRequest, is only logged.
     */
    public void onMessage(Message message) {
        try {
            Destination d = message.getJMSDestination();
            String destName;
            if (d instanceof Queue) {
                destName = ((Queue)d).getQueueName();
            } else {
                // Any destination that is not a Queue is treated as a Topic.
                destName = ((Topic)d).getTopicName();
            }

            ObjectMessage m = (ObjectMessage) message;
            LOGGER.debug("received "+destName+": "+m.getJMSMessageID());
            Object o = m.getObject();
            if (destName.equals(MessagingManager.MSG_NEW_REQUEST)) {
                createNewRequest((TreqsRequest)o);
            } else if (destName.equals(MessagingManager.MSG_CANCEL_REQUEST)) {
                cancelRequest((TreqsRequest)o);
            } else if (destName.equals(MessagingManager.MSG_CANCEL_FILE)) {
                cancelFile((TreqsFile)o);
            } else if (destName.equals(MessagingManager.MSG_CANCEL_TAPE)) {
                cancelTape((TreqsTape)o);
            } else if (destName.equals(MessagingManager.MSG_STATUS_FILE)) {
                MDC.put("id", ((TreqsFile)o).getFilename());
                LOGGER.trace("handling MSG_STATUS_FILE with status="+((TreqsFile)o).getFileStatus()+"/"+((TreqsFile)o).getFileSubStatus());
                MDC.remove("id");
                updateFileStatus((TreqsFile)o);
             } else {
                MDC.put("id", m.getJMSMessageID());
                LOGGER.warn("Destination not supported: "+destName);
                MDC.remove("id");
            }
        } catch (Exception e) {
            LOGGER.error("Unable to handle message", e);
        }
    }

    /**
     * Returns at once after submitting work; the request is created on a pool thread and a second
     * task waits up to CREATION_TIMEOUT seconds for it.
     */
    void createNewRequest(TreqsRequest req) {
        // A request without an id, a file or a filename is rejected before any task is submitted.
        if (req.getId() == null || req.getFile() == null || req.getFile().getFilename() == null) {
            LOGGER.error("Malformed Request: {}", req);
            return;
        }
        final String reqId = req.getId();
        final Future<TreqsRequest> future = threadPool.submit(new Creation(req));
        // If creation fails with an exception or takes longer than 100 s, this task interrupts it
        // and fails the request's file, so later requests on that file do not wait for a creation
        // that will not finish.
        threadPool.submit(new Runnable() {
            public void run() {
                TreqsRequest createdRequest = null;
                try {
                    createdRequest = future.get(CREATION_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    // the request is failed below: the creation must not go on
                    future.cancel(true);
                    MDC.put("id", reqId);
                    LOGGER.error("Unable to create new Request", e);
                    MDC.remove("id");
                    // The request is looked up by id in the set; if creation failed before adding
                    // it, nothing is found and nothing more is done.
                    createdRequest = m_requests.getACloneOf(new TreqsRequest(reqId));
                    if (createdRequest != null) {
                        TreqsFile failedFile = createdRequest.getFile();
                        // The file status passes through updateFileStatus, which persists it and
                        // ends every open request on the same filename as FAILED.
                        failedFile.markAsEnded(TreqsStatus.FileSubStatus.FAILED, e.getMessage());

                        try {
                            updateFileStatus(failedFile);
                        } catch (Exception e1) {
                            MDC.put("id", createdRequest.getFile().getFilename());
                            LOGGER.error("Unable to create new Request", e1);
                            MDC.remove("id");
                        }
                    }
                }
            }
        });
    }

    /**
     * Does the actual creation; errors caught here are logged and the method returns null or the
     * request, so only errors that escape reach the waiting task as an ExecutionException.
     */
    class Creation implements Callable<TreqsRequest> {
        private TreqsRequest req;

        public Creation(TreqsRequest reqToCreate) {
            req = reqToCreate;
        }

        public TreqsRequest call() {
            TreqsFile requestedFile = req.getFile();
            MDC.put("id", req.getId());
            LOGGER.trace("Handling new request on file "+requestedFile.getFilename());
            MDC.remove("id");

            // The status is set before the add, so a newly added file is stored as CREATED.
            requestedFile.setFileStatus(TreqsStatus.FileStatus.CREATED);
            boolean needsMetadata = false;
            try {
                // A false result is treated as the file already being tracked, and the request is
                // then attached to the stored copy so it sees the existing status.
                if (m_files.add(requestedFile)) {
                    needsMetadata = true;
                } else {
                    requestedFile = m_files.getACloneOf(requestedFile);
                }
            } catch (Exception e) {
                MDC.put("id", requestedFile.getFilename());
                LOGGER.error("Error when creating file: ", e);
                MDC.remove("id");
                return null;
            }

            try {
                req.setRequestStatus(TreqsStatus.RequestStatus.SUBMITTED);
                req.setFile(requestedFile);
                // The request is stored as SUBMITTED before any metadata lookup, so a cancel
                // message can find it while the lookup runs.
                m_requests.add(req);
            } catch (Exception e) {
                MDC.put("id", req.getId());
                LOGGER.error("Error when creating request: ", e);
                MDC.remove("id");
                return null;
            }

            // A known file that is not in a final state is already being processed by an earlier
            // request; this one stays SUBMITTED and ends when the file reaches ENDED through
            // updateRequestsFromFile.
            if (!needsMetadata && !requestedFile.hasFinalState()) {
                MDC.put("id", req.getId());
                LOGGER.trace("File will be handled in another thread... exiting");
                MDC.remove("id");
                return req;
            }

            if(requestedFile.hasFinalState()) {
                // CANCELLED and FAILED results are never reused: a new request on such a file
                // always fetches metadata again.
                if (TreqsStatus.FileSubStatus.CANCELLED.equals(requestedFile.getFileSubStatus())) {
                    LOGGER.trace("Status of "+requestedFile.getFilename()+" is CANCELLED: need to check metadata again");
                    needsMetadata = true;
                } else if (TreqsStatus.FileSubStatus.FAILED.equals(requestedFile.getFileSubStatus())) {
                    LOGGER.trace("Status of "+requestedFile.getFilename()+" is FAILED: need to check metadata again");
                    needsMetadata = true;
                } else {
                    LOGGER.trace("Status of " + requestedFile.getFilename() + " is final, must check lifetime (" + metadataLifetime + "s)");
                    Calendar lifetimeLimit = Calendar.getInstance();
                    // For other final states the result is reused only while fresh; e.g. with 7200
                    // s, at 12:30 the limit is 10:30, so a file ended at 10:00 gets fresh metadata
                    // and one ended at 11:00 does not.
                    lifetimeLimit.add(Calendar.SECOND, -metadataLifetime);
                    Calendar ended = Calendar.getInstance();
                    ended.setTime(requestedFile.getEndedDate());
                    if (ended.before(lifetimeLimit)) {
                        MDC.put("id", requestedFile.getFilename());
                        LOGGER.trace("ENDED status lifetime has expired");
                        MDC.remove("id");
                        needsMetadata = true;
                    }
                }
            }

            if(!needsMetadata) {
                MDC.put("id", requestedFile.getFilename());
                LOGGER.trace("No need to get metadata");
                MDC.remove("id");

                try {
                    // A reused result ends the request as succeeded only when the file was
                    // ALREADYONDISK or STAGED; any other final sub-status ends it as failed.
                    if (TreqsStatus.FileSubStatus.ALREADYONDISK.equals(requestedFile.getFileSubStatus())
                            || TreqsStatus.FileSubStatus.STAGED.equals(requestedFile.getFileSubStatus())) {
                        req.markAsSucceeded();
                    } else {
                        req.markAsFailed();
                    }
                    m_requests.update(req);
                } catch (Exception e) {
                    MDC.put("id", req.getId());
                    LOGGER.error("Could not mark request as ended:", e);
                    MDC.remove("id");
                }
                return req;
            }

            HPSSFileAttributes metadata;
            try {
                AbstractHPSS hpss = HPSSFactory.getHPSS();
                LOGGER.trace("Retrieving metadata of "+requestedFile.getFilename());
                metadata = hpss.getFileAttributes(requestedFile.getFilename());
                // A file that is not on disk must come with a tape name, otherwise the lookup is
                // treated as a metadata error.
                if (!metadata.isAlreadyOnDisk() && (metadata.getTapeName()==null || metadata.getTapeName().isEmpty())) {
                    throw new TreqsCoreException("Metadata error: tape is missing");
                }
            } catch (TreqsAbstractException te) {
                MDC.put("id", requestedFile.getFilename());
                LOGGER.warn("Metadata error: {}", te.getMessage());
                MDC.remove("id");
                requestedFile.markAsEnded(TreqsStatus.FileSubStatus.FAILED, te.getMessage());
                m_files.update(requestedFile);
                try {
                    req.markAsFailed();
                    m_requests.update(req);
                } catch (Exception e) {
                    MDC.put("id", req.getId());
                    LOGGER.error("Could not mark as failed", e);
                    MDC.remove("id");
                }
                return req;
            } catch (Exception e) {
                MDC.put("id", requestedFile.getFilename());
                LOGGER.error("Metadata error", e);
                MDC.remove("id");
                handleException(new TreqsCoreException("Metadata error: " + e), requestedFile, req);
                return req;
            }

            /* we have the metadata and we know where the file is (on disk or
             * on a tape). A file already on disk ends the request; otherwise
             * a message is sent to the MSG_DISPATCH_FILE queue, which is
             * processed by the Dispatcher.
             */
            LOGGER.info("GET METADATA "+metadata);
            // The fetched attributes are copied into the file before either branch, so both the
            // on-disk and the tape paths store them.
            requestedFile.updateMetadata(metadata);
            // A file already on disk needs no staging: the file is stored and the request ends as
            // succeeded without involving the Dispatcher.
            if (metadata.isAlreadyOnDisk()) {
                MDC.put("id", requestedFile.getFilename());
                LOGGER.trace("is on disk");
                MDC.remove("id");
                try {
                    m_files.update(requestedFile);
                    LOGGER.info("UPDATED FILE "+requestedFile);
                    req.markAsSucceeded();
                    m_requests.update(req);
                    LOGGER.info("UPDATED REQUEST "+req);
                } catch (Exception e) {
                    MDC.put("id", req.getId());
                    LOGGER.error("Could not mark Request as OK", e);
                    MDC.remove("id");
                }
                return req;
            }

            TreqsTape tape;
            try {
                // On failure the tape reference is cleared before the file is marked FAILED and
                // stored.
                tape = TreqsInfrastructureHandler.getInstance().getOrCreateTape(metadata.getTapeName(), metadata.getTapemodelName());
            } catch (TreqsAbstractException e) {
                requestedFile.setTape(null);
                handleException(e, requestedFile, req);
                return req;
            }

            requestedFile.setTape(tape);

            try {
                // A disabled tape or tape model fails the request here instead of sending the file
                // to the Dispatcher.
                if (TreqsStatus.TapeStatus.DISABLED.equals(tape.getTapeStatus())) {
                    throw new TreqsCoreException(TreqsAbstractException.Error.TAPE_IS_DISABLED,
                            "Tape is DISABLED:"+tape.getTapeName());
                }
                if (TreqsStatus.TapeModelStatus.DISABLED.equals(tape.getTapeModel().getTapeModelStatus())) {
                    throw new TreqsCoreException(TreqsAbstractException.Error.TAPEMODEL_IS_DISABLED,
                            "Tape model is DISABLED:"+tape.getTapeModel().getTapeModelName());
                }

                // The file, now linked to its tape, is stored before the dispatch message is sent;
                // a send failure throws TreqsCoreException and fails the file and request below.
                m_files.update(requestedFile);
                LOGGER.trace("Successfully updated");
                sendMessage(MessagingManager.MSG_DISPATCH_FILE, requestedFile);
            } catch (TreqsAbstractException treqse) {
                handleException(treqse, requestedFile, req);
                return req;
            }

            // On the dispatch path the request stays SUBMITTED; it ends later when a status
            // message brings the file to ENDED.
            return req;
        }
    }

    /**
     * Works on a copy taken from the set; an unknown request throws, and onMessage logs it.
     */
    void cancelRequest(TreqsRequest reqToCancel) throws Exception {
        TreqsRequest req = m_requests.getACloneOf(reqToCancel);
        if (req == null) {
            throw new Exception("Request not in cache");
        }
        final String reqId = req.getId();
        final Future<TreqsRequest> future = threadPool.submit(new RequestCancellation(req));
        // Unlike creation, a cancellation that exceeds CANCELLATION_TIMEOUT is only logged and
        // left running.
        threadPool.submit(new Runnable() {
            public void run() {
                try {
                    future.get(CANCELLATION_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    MDC.put("id", reqId);
                    LOGGER.error("Unable to cancel Request", e);
                    MDC.remove("id");
                }
            }
        });
    }

    /**
     * Cancels one request and cancels its file only when no other request still needs that file.
     */
    class RequestCancellation implements Callable<TreqsRequest> {
        private TreqsRequest req;

        public RequestCancellation(TreqsRequest reqToCancel) {
            req = reqToCancel;
        }

        public TreqsRequest call() {
            try {
                // The request is stored as cancelled first, so the loop below does not count it as
                // an open request on the file.
                req.markAsCancelled();
                m_requests.update(req);

                // Any other request on an equal file that is not ENDED keeps the file alive; e.g.
                // two SUBMITTED requests on one file, cancelling one leaves the file untouched.
                for (TreqsRequest tr : m_requests) {
                    if(tr.equals(req)) continue;
                    if(tr.getFile().equals(req.getFile()) && !TreqsStatus.RequestStatus.ENDED.equals(tr.getRequestStatus())) {
                        MDC.put("id", req.getId());
                        LOGGER.trace("Found request "+tr.getId()+" on file "+req.getFile().getFilename()+" => File will not be cancelled");
                        MDC.remove("id");
                        return req;
                    }
                }

                // The file is stored directly here, not through updateFileStatus, because the loop
                // above found no other open request to update; a DISPATCHED file is left to the
                // Dispatcher through the undispatch message.
                TreqsFile fileToCancel = m_files.getACloneOf(req.getFile());
                if (cancelOrUndispatchFile(fileToCancel)) {
                    MDC.put("id", req.getId());
                    LOGGER.trace("Cancelling file "+fileToCancel.getFilename());
                    MDC.remove("id");
                    m_files.update(fileToCancel);
                 }
            } catch (Exception e) {
                MDC.put("id", req.getId());
                LOGGER.error("Error cancelling", e);
                MDC.remove("id");
                return null;
            }
            return req;
        }
    }

    /**
     * Runs on the caller's thread up to the submit, so the comparison with the stored copy happens
     * before any task is queued.
     */
    void updateFileStatus(TreqsFile fileToUpdate) throws Exception {
        String fileName = fileToUpdate.getFilename();
        TreqsFile old_f = m_files.getACloneOf(fileToUpdate);
        // A file not present in the set is logged and its status is dropped.
        if (old_f == null) {
            MDC.put("id", fileName);
            LOGGER.error("Could not get clone");
            MDC.remove("id");
            return ;
        }
        // A status equal to the stored one is skipped, so repeated status messages do not requeue
        // work or touch the requests.
        if (fileToUpdate.hasSameState(old_f)) {
            LOGGER.trace("Status of "+fileToUpdate.getFilename()+" will not change");
            return;
        }
        // The update runs on the pool and the waiting task only logs a failure or a timeout after
        // STATUS_UPDATE_TIMEOUT seconds.
        final Future<TreqsFile> future = threadPool.submit(new FileStatusUpdate(fileToUpdate));
        threadPool.submit(new Runnable() {
            public void run() {
                try {
                    future.get(STATUS_UPDATE_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    MDC.put("id", fileName);
                    LOGGER.error("Unable to cancel Request", e);
                    MDC.remove("id");
                }
            }
        });
    }

    /**
     * Stores the new file state first and then ends the matching requests; an error in either step
     * is logged and null is returned.
     */
    class FileStatusUpdate implements Callable<TreqsFile> {
        private TreqsFile m_new;

        public FileStatusUpdate(TreqsFile fileToUpdate) {
            m_new = fileToUpdate;
        }

        public TreqsFile call() {
            try {
                m_files.update(m_new);
                updateRequestsFromFile(m_new);
                return m_new;
            } catch (Exception e) {
                MDC.put("id", m_new.getFilename());
                LOGGER.error(e.getMessage());
                MDC.remove("id");
                return null;
            }
        }
    }

    /**
     * A DISPATCHED file only gets an undispatch message; any other file is marked CANCELLED and
     * passed through updateFileStatus so its open requests end as CANCELLED.
     */
    void cancelFile(TreqsFile fileToCancel) throws Exception {
        TreqsFile clone = m_files.getACloneOf(fileToCancel);
        if (cancelOrUndispatchFile(clone)) {
            updateFileStatus(clone);
        }
    }

    /**
     * A null or empty tape name is rejected before any file is touched.
     */
    void cancelTape(TreqsTape tapeToCancel) throws Exception {
        String tapename = tapeToCancel.getTapeName();
        if (tapename == null || tapename.length()==0) {
            LOGGER.warn("Cannot cancel tape: name is null or empty. "+tapeToCancel);
            return;
        }
        LOGGER.trace("Cancelling all files on tape "+tapename);
        // Files are matched by tape name, and files with no tape are skipped; each match is
        // cancelled or undispatched like a single file.
        for (TreqsFile file : m_files) {
            if (file.getTape() == null) continue;
            if (tapename.equals(file.getTape().getTapeName())) {
                LOGGER.trace(tapename+" -> cancelling file "+file.getFilename());
                if (cancelOrUndispatchFile(file)) {
                    updateFileStatus(file);
                }
            }
        }
        MDC.put("id", tapeToCancel.getTapeName());
        LOGGER.info("Cancelled");
        MDC.remove("id");
    }

    /**
     * Called after a file state has been stored; only an ENDED file changes its requests.
     */
    void updateRequestsFromFile(TreqsFile file) throws Exception {
        TreqsStatus.FileStatus status = file.getFileStatus();

        LOGGER.trace("Status of "+file.getFilename()+" changed, so all requests must be updated");
    	if (TreqsStatus.FileStatus.ENDED.equals(status)) {
            TreqsStatus.RequestSubStatus newReqSubStatus;
            // Sub-status mapping, e.g. a file ENDED/FAILED gives requests ENDED/FAILED,
            // ENDED/CANCELLED gives ENDED/CANCELLED, and any other ended file, such as STAGED,
            // gives ENDED/SUCCEEDED.
            if (TreqsStatus.FileSubStatus.FAILED.equals(file.getFileSubStatus())) {
                newReqSubStatus = TreqsStatus.RequestSubStatus.FAILED;
            } else if (TreqsStatus.FileSubStatus.CANCELLED.equals(file.getFileSubStatus())) {
                newReqSubStatus = TreqsStatus.RequestSubStatus.CANCELLED;
            } else {
                // file cannot be SUCCEEDED because success is only a TreqsRequestSubStatus
                newReqSubStatus = TreqsStatus.RequestSubStatus.SUCCEEDED;
            }
            TreqsStatus.RequestStatus newReqStatus = TreqsStatus.RequestStatus.ENDED;

            for (TreqsRequest req : m_requests){
                // Requests already in a final state, or with no file or filename, are left alone.
                if(req.hasFinalState() || req.getFile()==null || req.getFile().getFilename()==null) continue;
                // Requests are matched by filename rather than by file equality.
                boolean sameFile = req.getFile().getFilename().equals(file.getFilename());
                if (sameFile) {
                    TreqsStatus.WorkflowState newState = new TreqsStatus.WorkflowState(newReqStatus, newReqSubStatus);
                    TreqsStatus.WorkflowState oldState = new TreqsStatus.WorkflowState(req.getRequestStatus(), req.getRequestSubStatus());
                    // Requests whose state already equals the target are not stored again; a
                    // failed store of one request is logged and the loop goes on.
                    if (!newState.equals(oldState)) {
                        req.markAsEnded(newReqSubStatus);
                        try {
                            LOGGER.trace("Changing status: "+new TreqsStatus.WorkflowStateTransition(oldState, newState, "").toString()); // TODO Put details here
                            m_requests.update(req);
                        } catch (Exception e) {
                            MDC.put("id", req.getId());
                            LOGGER.error("Error when updating Request: ", e);
                            MDC.remove("id");
                        }
                    } else {
                        LOGGER.debug("Status of "+req.getId()+" unchanged");
                    }
                }
            }
        } else {
            LOGGER.debug("FileStatus ignored: "+status);
        }

        return;
    }

    /**
     * Marks the file as {@link TreqsStatus.FileStatus#ENDED} / CANCELLED if it is not in
     * DISPATCHED state, otherwise sends a MSG_UNDISPATCH_FILE message for it.
     * @return
     *      true if the file has been marked as cancelled,
     *      false if an undispatch message was sent instead
     * @throws TreqsCoreException
     *      in case of JMS error
     */
    private synchronized boolean cancelOrUndispatchFile(final TreqsFile fileToCancel) throws TreqsCoreException {
        // The method is synchronized on the handler, so a cancel from one pool thread and one from
        // another never decide for the same file at the same time.
        if (TreqsStatus.FileStatus.DISPATCHED.equals(fileToCancel.getFileStatus())) {
            // There may be a semaphore acquired for this file, so we MUST ensure this file gets to ENDED state
            sendMessage(MessagingManager.MSG_UNDISPATCH_FILE, fileToCancel);
            return false;
        }
        fileToCancel.markAsEnded(TreqsStatus.FileSubStatus.CANCELLED);
        return true;
    }

    /**
     * Logs under the filename, stores the file as FAILED with the exception message, then marks
     * and stores the request as failed; only the request step is guarded, so an exception from the
     * file update reaches the caller.
     */
    private void handleException(TreqsAbstractException treqse, TreqsFile requestedFile, TreqsRequest req) {
        MDC.put("id", requestedFile.getFilename());
        LOGGER.error(treqse.getMessage(), treqse);
        MDC.remove("id");

        requestedFile.markAsEnded(TreqsStatus.FileSubStatus.FAILED, treqse.getMessage());
        m_files.update(requestedFile);
        try {
            req.markAsFailed();
            m_requests.update(req);
        } catch (Exception e) {
            MDC.put("id", req.getId());
            LOGGER.error("Could not mark Request as Failed: ", e);
            MDC.remove("id");
        }
    }

    /**
     * Uses the producer MessagingManager keeps for the destination; a new session is opened only
     * to build the ObjectMessage and is always closed in finally.
     */
    protected void sendMessage(String dest, TreqsFile file) throws TreqsCoreException {
        Session session = null;
        try {
            MessageProducer prod = MessagingManager.getInstance().getProducer(dest);
            session = MessagingManager.getInstance().getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
            ObjectMessage message = session.createObjectMessage(TreqsFile.class);
            message.setObject(file);
            prod.send(message);
            LOGGER.trace("Sent "+dest+" for "+file.getFilename());
        } catch (JMSException jmse) {
            MDC.put("id", file.getFilename());
            LOGGER.error("Could not send "+dest, jmse);
            MDC.remove("id");
            // JMS errors are turned into TreqsCoreException so callers can handle them together
            // with the other module errors.
            throw new TreqsCoreException(jmse.getMessage());
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (JMSException jmse) {
                    LOGGER.error("Could not close session", jmse);
                }
            }
        }
    }

    /**
     * Reads the lifetimes and the drop maximum on each run, so values changed by update are used
     * without rescheduling; with defaults it drops at most 50 requests ended over 3600 s ago and
     * 50 files ended over 86400 s ago.
     */
    class CleaningTask implements Runnable {
        public void run() {
            LOGGER.trace("Cleaning at most " + historyDropMax + " requests ended more than " + endedRequestLifetime + " seconds ago...");
            m_requests.clean(historyDropMax, endedRequestLifetime);
            LOGGER.trace("Cleaning at most " + historyDropMax + " files ended more than " + endedFileLifetime + " seconds ago...");
            m_files.clean(historyDropMax, endedFileLifetime);
        }
    }

    /** Deletes from database the TreqsTape entries no longer referenced by any file. */
    public static void cleanTreqsTapes(){
        // Table names come from the @Table annotations, so the native SQL follows the tables the
        // entities map to.
        EntityManager em = null;
        try{
            EntityManagerFactory emf = EMFSingleton.getInstance().getEntityManagerFactory();
            em = emf.createEntityManager();
            // The "is not null" filter matters: in SQL, NOT IN against a subquery that yields a
            // NULL matches no rows, so without it no tape would ever be deleted.
            StringBuilder query = new StringBuilder()
                    .append("delete from ")
                    .append(TreqsTape.class.getAnnotation(Table.class).name())
                    .append(" where tape_name not in ")
                    .append("(")
                    .append("SELECT tape FROM ")
                    .append(TreqsFile.class.getAnnotation(Table.class).name())
                    .append(" where tape is not null ")
                    .append(")");
            Query q1 = em.createNativeQuery(query.toString());
            // The delete runs in its own transaction; failures are logged with the CLEANING id and
            // only the message is kept.
            em.getTransaction().begin();
            LOGGER.debug("Cleaning TreqsTape (which are no more referenced) using native SQL request '{}'", query.toString());
            int deletedCount = q1.executeUpdate();
            LOGGER.trace("{} entries have been removed from TreqsTape", deletedCount);
            em.getTransaction().commit();
        }catch(Exception ex){
            MDC.put("id", "CLEANING");
            LOGGER.error(ex.getMessage());
            MDC.remove("id");
        } finally {
            if (em != null) {
                // A transaction still active here means the commit was not reached, so it is
                // rolled back before the manager is closed.
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
        }
    }
}
