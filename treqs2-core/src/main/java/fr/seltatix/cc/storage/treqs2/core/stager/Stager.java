package fr.seltatix.cc.storage.treqs2.core.stager;

import fr.seltatix.cc.storage.treqs2.core.TreqsProperties;
import fr.seltatix.cc.storage.treqs2.core.TreqsPropertiesObserver;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsDispatchedFiles;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTapeModel;
import fr.seltatix.cc.storage.treqs2.core.messaging.MessagingManager;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.AbstractHPSS;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.HPSSException;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.HPSSFactory;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import jersey.repackaged.com.google.common.util.concurrent.ThreadFactoryBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide stager. A scheduler thread wakes one Stager thread every eventSchedulerRate
 * seconds. That thread picks waiting tapes from the dispatched files map, within a per-tape-model
 * limit of simultaneous stagings, and hands each one to the staging pool. Status changes go back
 * to the Handler as MSG_STATUS_FILE JMS messages.
 */
public class Stager implements TreqsPropertiesObserver
{

    private static final Logger LOGGER = LoggerFactory.getLogger(Stager.class);

    // Single ScheduledExecutorService thread pool, used for the scheduling event and notifying Stagers
    private ScheduledExecutorService eventSchedulerThreadPool = null;
    // The future of the periodic task scheduler
    private ScheduledFuture<?> fixedRateTaskFuture = null;

    /**
     * Property giving the rate for the event scheduler that triggers every X (5 min by default) a list of actions to do
     */
    final static String EVENT_SCHEDULER_RATE_PROPERTY_NAME = "treqs.dynamic.stager.event_scheduler_rate";
    // default value (in seconds)
    private final static int DEFAULT_EVENT_SCHEDULER_RATE = 300;
    // currently used value (in seconds)
    private int eventSchedulerRate = DEFAULT_EVENT_SCHEDULER_RATE;

    /**
     * ExecutorService thread pool, used for staging files from tapes
     */
    private ExecutorService stagingThreadsPool = null;

    /**
     * Single thread of the Stager loop, started by startup
     */
    private ExecutorService stagerThreadPool = null;

    /*
     * Maximum number of simultaneous tape staging: used to size the pool of tape staging threads
     */
    private final static int GLOBAL_SIMULTANEOUS_TAPE_STAGING_MAX_COUNT = 64;

    // mutual exclusion lock
    private ReentrantLock reentrantLock = null;
    // conditions
    private Condition condition = null;

    /**
     * map of files to be staged
     * note: the map is a {@link ConcurrentHashMap} to avoid concurrent modifications since the Handler
     * thread can add new file to this map while the {@link Stager} is reading it
     */
    private ConcurrentHashMap<String, TreqsDispatchedFiles> treqsDispatchedFilesMap = null;

    /**
     * map between tape model and the number of possible simultaneous staging
     */
    private ConcurrentHashMap<String, SimultaneousStagingCount> simultaneousStagingCountMap = null;

    /**
     * Property giving the time needed to mount a tape in the drive
     * This will be used to compute a realistic timeout for a file staging operation
     */
    final static String TAPEMOUNT_EXTRA_TIMEOUT_PROPERTY_NAME = "treqs.dynamic.stager.tapemount_extra_timeout";
    // default value (in seconds)
    private final static int DEFAULT_TAPEMOUNT_EXTRA_TIMEOUT = 60;
    // currently used value (in seconds)
    private int tapeMountExtraTimeout = DEFAULT_TAPEMOUNT_EXTRA_TIMEOUT;

    /**
     * Property giving the time needed to position the tape at the right place, i.e. at the beginning of the file to stage
     * This will be also used to compute a realistic timeout for a file staging operation
     */
    final static String TAPEPOSITIONNING_EXTRA_TIMEOUT_PROPERTY_NAME = "treqs.dynamic.stager.tapepositionning_extra_timeout";
    // default value (in seconds)
    private final static int DEFAULT_TAPEPOSITIONNING_EXTRA_TIMEOUT = 120;
    // currently used value (in seconds)
    private int tapePositionningExtraTimeout = DEFAULT_TAPEPOSITIONNING_EXTRA_TIMEOUT;

    /**
     * True if the stager is shutdown
     */
    private boolean isShutdown = false;

    /**
     * Event scheduler can be temporarily deactivated (true by default)
     * Allow not to trigger a fixed rate task in the executorService
     */
    private boolean eventSchedulerEnabled = true;

    /**
     * Date of last event schedule
     */
    private Date lastEventSchedule = null;

    /**
     * map of files being staged
     * used to keep a trace of file staging operations in course
     * note: the map is a {@link ConcurrentHashMap} to avoid concurrent modifications since new files are added to this map
     * by staging threads, and removed when staging ends
     */
    private ConcurrentHashMap<String, TreqsFile> treqsStagingFilesMap = null;

    /**
     * This class implements the singleton design pattern with a lazy holder class
     * (for thread-safe singleton without using heavyweight synchronized keyword on getInstance() method)
     * 
     * @return instance of the singleton
     */
    public static Stager getInstance()
    {
        return StagerHolder.INSTANCE;
    }

    /**
     * Static holder for the singleton
     */
    private static class StagerHolder
    {

        /**
         * Built on the first getInstance call. The constructor already runs setup, so the
         * scheduler and staging pool threads exist before startup is called.
         */
        private static final Stager INSTANCE = new Stager();
    }

    /**
     * Protected constructor
     */
    protected Stager()
    {
        setup();

    }

    /**
     * Initialization of the dispatched files map
     * to be done explicitly in Treqs after instantiation of Handler
     * 
     * @param tdfMap dispatched files map that must have been correctly built by the Handler
     */
    public void init(ConcurrentHashMap<String, TreqsDispatchedFiles> tdfMap)
    {
        // Must be set before the first notification reaches doAction, because doAction and the
        // staging tasks read this map and fail on null. The Handler's map itself is kept, so
        // entries it adds later are seen at the next doAction.
        treqsDispatchedFilesMap = tdfMap;
    }

    /**
     * Setup of all parameters
     */
    void setup()
    {
        LOGGER.info("Start of setup method");

        // creates a lock and a condition
        reentrantLock = new ReentrantLock();
        condition = reentrantLock.newCondition();

        // Single ScheduledExecutorService thread pool, used for the scheduling event and triggering Stagers on time
        if (eventSchedulerThreadPool != null) {
            // When setup runs again (startup calls it), the previous scheduler is stopped,
            // interrupting a notification in progress, before a new one is created.
            eventSchedulerThreadPool.shutdownNow();
        }
        ThreadFactory eventSchedulerThreadFactory = new ThreadFactoryBuilder().setNameFormat("StagersTriggeringThread").
                build();
        eventSchedulerThreadPool = Executors.newSingleThreadScheduledExecutor(eventSchedulerThreadFactory);

        // schedule a regular task that the stager should do
        FixedRateTask fixedRateAction = new FixedRateTask();
        // Scheduled with the value held in eventSchedulerRate at this point; the rate property is
        // read only further down. The first notification comes after one full period, not at once.
        fixedRateTaskFuture = eventSchedulerThreadPool.scheduleAtFixedRate(
                fixedRateAction, eventSchedulerRate, eventSchedulerRate, TimeUnit.SECONDS);

        // ExecutorService thread pool, used for staging files from tapes (implicit staging queue instantiation)
        if (stagingThreadsPool != null) {
            // Interrupts staging tasks still running from a previous setup.
            stagingThreadsPool.shutdownNow();
        }
        ThreadFactory stagingThreadsFactory = new ThreadFactoryBuilder().
                setNameFormat("TapeStagingThread-%d").
                build();
        // Each tape being staged holds up to three pool threads at once: its StagingTapeTask, the
        // EndStagingTapeTask blocked on that task's future, and the StagingFileTask the tape task
        // is waiting on. 64 * 3 = 192 threads lets 64 tapes run together with all three of their
        // tasks started.
        int threadPoolSize = GLOBAL_SIMULTANEOUS_TAPE_STAGING_MAX_COUNT * 3;
        stagingThreadsPool = Executors.newFixedThreadPool(threadPoolSize, stagingThreadsFactory);

        // initialise map of simultaneous staging queues: each queue is associated to a given tape model,
        // its max size is the number of simultaneous staging for a given type for staging tapes
        if (simultaneousStagingCountMap != null) {
            // Clearing also empties the old map for anyone still holding it from
            // getSimultaneousStagingCountMap. The new map resets every per-model counter to zero.
            simultaneousStagingCountMap.clear();
        }
        simultaneousStagingCountMap = new ConcurrentHashMap<>();

        // is shutdown must be false of course!
        isShutdown = false;
        // event scheduler enabled also
        eventSchedulerEnabled = true;

        // initialise map of files being staged
        if (treqsStagingFilesMap != null) {
            treqsStagingFilesMap.clear();
        }
        treqsStagingFilesMap = new ConcurrentHashMap<>();

        // event scheduler rate for triggering staging tape events
        String eventSchedulerRateStr = TreqsProperties.getProperties().getProperty(
                Stager.EVENT_SCHEDULER_RATE_PROPERTY_NAME, Integer.toString(Stager.DEFAULT_EVENT_SCHEDULER_RATE));
        // A non-numeric value throws NumberFormatException out of setup. All three values are in
        // seconds.
        eventSchedulerRate = Integer.parseInt(eventSchedulerRateStr);

        // tape mount extra timeout value
        String tapeMountExtraTimeoutStr = TreqsProperties.getProperties().getProperty(
                Stager.TAPEMOUNT_EXTRA_TIMEOUT_PROPERTY_NAME, Integer.toString(Stager.DEFAULT_TAPEMOUNT_EXTRA_TIMEOUT));
        tapeMountExtraTimeout = Integer.parseInt(tapeMountExtraTimeoutStr);

        // tape positionning extra timeout value
        String tapePositionningExtraTimeoutStr = TreqsProperties.getProperties().getProperty(
                Stager.TAPEPOSITIONNING_EXTRA_TIMEOUT_PROPERTY_NAME, Integer.toString(
                        Stager.DEFAULT_TAPEPOSITIONNING_EXTRA_TIMEOUT));
        tapePositionningExtraTimeout = Integer.parseInt(tapePositionningExtraTimeoutStr);

        LOGGER.info("End of setup method");
    }

    /**
     * Startup the stager
     */
    public void startup()
    {
        LOGGER.info("Starting stager ... ");

        // setup the stager
        setup();

        // Each loop turn is one wait followed by one doAction. isShutdown is checked only after
        // doAction, so the notification sent by shutdown causes one last doAction. Tape tasks
        // started then stop before their first file because they check isShutdown.
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("Stager").build();
        // a single thread executor is needed to work on notifications
        if (stagerThreadPool != null) {
            stagerThreadPool.shutdownNow();
        }
        stagerThreadPool = Executors.newFixedThreadPool(1, namedThreadFactory);
        stagerThreadPool.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // while stager is not in shutdown state, then just process stagings
                while (!isShutdown) {
                    /*
                     * wait a notification: this will be done by the
                     * scheduler event, or if an external event requires immediate action
                     */
                    doWait();

                    // a failing pass is logged, and the next notification makes a new one
                    try {
                        doAction();
                    } catch (RuntimeException ex) {
                        LOGGER.error("Exception within doAction (exception was {})", ex.toString());
                    }

                } // while stager is not in shutdown state...
            } // run()
        }); // end of executors
    }

    /**
     * Stop stagers
     */
    public void shutdown()
    {
        // Order matters. The flag is raised first. The Stager thread is then woken so it leaves
        // its loop after one last pass. The scheduler stops next. The staging pool is shut down
        // only after its active count has stayed at zero. A running tape finishes its current file
        // and starts no further file.
        LOGGER.info("Shutdown stager ... ");

        // update global shutdown: this flag is checked when processing stagings, allowing to stop them when true.
        // the flag is updated first to prevent new stage to be added to staging queues
        isShutdown = true;

        // notify stagers to force them to stop, seek LOGGER.trace("Exiting from doAction method")
        doNotify();
        // its thread ends once the Stager loop has left
        if (stagerThreadPool != null) {
            stagerThreadPool.shutdown();
        }

        /**
         * Shutdown the scheduler event
         * Do not force shutdown of fixed rate task by canceling fixedRateTaskFuture
         * If fixedRateTaskFuture.cancel(true) is called, then when calling fixedRateTaskFuture.isCancelled()
         * will return "true" after future object has been successfully cancelled
         */
        LOGGER.trace("Shutdown stager >  shutdown eventSchedulerThreadPool ... ");
        if (eventSchedulerThreadPool != null) {
            // shutdown() on a ScheduledExecutorService drops periodic tasks by default, so no new
            // notification is queued. awaitTermination waits up to 30 s for one already in
            // progress.
            eventSchedulerThreadPool.shutdown();
            try {
                eventSchedulerThreadPool.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                LOGGER.error("Exception occured with eventSchedulerThreadPool, while shutdown (exception was {})", ex.
                        getMessage());
                Thread.currentThread().interrupt();
            }
        }
        LOGGER.trace("Shutdown stager > eventSchedulerThreadPool stopped ");

        /**
         * Shutdown the staging thread pool.
         * Wait until all tape staging operations have ended.
         * stagingThreadsPool.shutdown() must be done only when all running tape staging tasks are done, so first
         * wait until getActiveCount() reaches 0, then wait again to be sure that all active tape staging tasks have ended
         */
        LOGGER.trace("Shutdown stager >  shutdown stagingThreadsPool ... ");
        if (stagingThreadsPool != null && stagingThreadsPool instanceof ThreadPoolExecutor) {
            boolean interrupted = false;
            // Polls once a second while any pool thread is busy. An interrupt ends this wait
            // early.
            while (((ThreadPoolExecutor) stagingThreadsPool).getActiveCount() > 0 && !interrupted) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    LOGGER.error("Exception occured with stagingThreadsPool, while shutdown (exception was {})", ex.
                            getMessage());
                    interrupted = true;
                    Thread.currentThread().interrupt();
                }
            }
            /*
             * Wait 5 more times, just to be sure that all active staging tasks have ended
             */
            int checkCount = 0;
            interrupted = false;
            // Each 200 ms check that finds the pool idle counts once. Five such checks are needed,
            // not necessarily in a row, so this waits at least 1 s, and longer while tasks are
            // still active.
            while (checkCount < 5 && !interrupted) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    // stop waiting
                    interrupted = true;
                    Thread.currentThread().interrupt();
                }
                if (((ThreadPoolExecutor) stagingThreadsPool).getActiveCount() == 0) {
                    checkCount++;
                }
            }
            // Tasks already queued still run after shutdown(), and termination is awaited for at
            // most 30 s.
            stagingThreadsPool.shutdown();
            try {
                stagingThreadsPool.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            LOGGER.trace("Shutdown stager > stagingThreadsPool stopped ");
        }
    }

    /**
     * Return true if stager is shutdown
     */
    public boolean isShutdown()
    {
        return isShutdown;
    }

    /**
     * Return active threads count for stagingThreadsPool
     *
     * @return stagingThreadsPool.getActiveCount()
     */
    public int getStagingThreadsPoolActiveCount()
    {
        // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor. The
        // pool exists from construction, since the constructor runs setup.
        return ((ThreadPoolExecutor) stagingThreadsPool).getActiveCount();
    }

    /**
     * Method that waits a notification
     */
    void doWait()
    {
        LOGGER.trace("Waiting for a notification");
        try {
            // lock the acquired lock. Once a thread obtains a lock, It blocks other threads from obtaining the same lock!
            reentrantLock.lock();
            // Blocks until doNotify signals. A signal sent while this thread is busy in doAction
            // is not stored, so that wake-up is lost and the thread waits for the next one. An
            // interrupt returns early with the interrupt status set again.
            condition.await();
        } catch (InterruptedException ex) {
            // set this thread's interrupted status to true
            Thread.currentThread().interrupt();
            // do nothing and just wait for next event scheduler notification
            return;
        } finally {
            // unlock the acquired lock.
            reentrantLock.unlock();
            LOGGER.trace("Notification has been received");
        }
    }

    /**
     * Method that sends a notification
     */
    public void doNotify()
    {
        LOGGER.trace("Sending  a notification");
        try {
            reentrantLock.lock();
            // Condition.signal requires the lock to be held, and it wakes at most one waiting
            // thread.
            condition.signal();
        } finally {
            reentrantLock.unlock();
            LOGGER.trace("Notification has been sent");
        }
    }

    /**
     * @return the map of simultaneous staging count
     */
    public ConcurrentHashMap<String, SimultaneousStagingCount> getSimultaneousStagingCountMap()
    {
        return this.simultaneousStagingCountMap;
    }

    /**
     * Enables event scheduler
     */
    public void enableEventScheduler()
    {
        this.eventSchedulerEnabled = true;
        LOGGER.info("Event scheduler has been enabled");
    }

    /**
     * Disables event scheduler
     */
    public void disableEventScheduler()
    {
        this.eventSchedulerEnabled = false;
        LOGGER.info("Event scheduler has been disabled");
    }

    /**
     * @return the eventSchedulerEnabled status
     */
    public boolean isEventSchedulerEnabled()
    {
        return this.eventSchedulerEnabled;
    }

    /**
     * @return the current event scheduler rate value
     */
    public int getEventSchedulerRate()
    {
        return this.eventSchedulerRate;
    }

    /**
     * @return the date of last event schedule
     */
    public Date getLastEventSchedule()
    {
        return this.lastEventSchedule;
    }

    /**
     * @return the current tape mount extra timeout value
     */
    public int getTapeMountExtraTimeout()
    {
        return this.tapeMountExtraTimeout;
    }

    /**
     * @return the  current tape positionning extra timeout value
     */
    public int getTapePositionningExtraTimeout()
    {
        return this.tapePositionningExtraTimeout;
    }

    public TreqsFile getStagingTreqsFile(String tapename)
    {
        // Returns the file currently being staged from that tape, or null between files or when
        // the tape is idle.
        return this.treqsStagingFilesMap.get(tapename);
    }

    /**
     * Class implementing a fixed rate task: this task will trigger doAction() method
     */
    private class FixedRateTask implements Runnable
    {

        @Override
        public void run()
        {
            // When disabled, the periodic task still fires but sends nothing. doNotify called from
            // elsewhere still wakes the Stager thread.
            if (eventSchedulerEnabled) {
                doNotify();
            }
        }
    }

    /**
     * Method that filters the dispatchedFilesMap and add new stages in staging queues (if free slots)
     * Usually triggered by the ScheduledExecutorService
     */
    public void doAction()
    {
        // get the treqsDispatchedFilesMap
        LOGGER.trace("Entering into doAction method with a treqsDispatchedFilesMap size of {} ",
                treqsDispatchedFilesMap.size());

        // set date of last event schedule in the stager
        lastEventSchedule = Calendar.getInstance().getTime();

        /*
         * adds only new tapes according to the per tapemodel 'available slots'
         *
         * Manage different types of tapes: one tape type of STK and one tape type
         * of IBM so stage separately into available slots of each type of stage
         * i.e. tapemodel
         *
         */
        /* sort the map according to TreqsDispatchedFiles objects creation dates
         * useful to prioritize old stages versus new ones
         * the sorted list will contain (tapename, TreqsDispatchedFiles) Map entries
         */
        List<Map.Entry<String, TreqsDispatchedFiles>> sortedList = new LinkedList<>(treqsDispatchedFilesMap.entrySet());
        // The order comes from TreqsDispatchedFiles.compareTo. Tapes earlier in the list take the
        // free slots of their model first. Sorting a copy of the entries lets the Handler keep
        // adding to the map during this pass. Entries added after the copy wait for the next
        // doAction.
        Collections.sort(sortedList, new Comparator<Map.Entry<String, TreqsDispatchedFiles>>()
        {
            @Override
            public int compare(Map.Entry<String, TreqsDispatchedFiles> t1, Map.Entry<String, TreqsDispatchedFiles> t2)
            {
                TreqsDispatchedFiles tdf1 = t1.getValue();
                TreqsDispatchedFiles tdf2 = t2.getValue();
                // let compareTo do the job!
                return tdf1.compareTo(tdf2);
            }

        });

        /*
         * Build a temporary queue including only the waiting tapes whose tape model has free slots
         */
        ConcurrentLinkedQueue<String> tapenamesQueue = new ConcurrentLinkedQueue<>();
        // All models together stage at most GLOBAL_SIMULTANEOUS_TAPE_STAGING_MAX_COUNT tapes, the
        // number the staging pool is sized for
        int stagingTapesCount = 0;
        for (SimultaneousStagingCount simultaneousStagingCount : simultaneousStagingCountMap.values()) {
            stagingTapesCount += simultaneousStagingCount.getCurrentCount();
        }
        Iterator<Map.Entry<String, TreqsDispatchedFiles>> iterator = sortedList.iterator();
        while (iterator.hasNext()) {

            Map.Entry<String, TreqsDispatchedFiles> next = iterator.next();
            String tapename = next.getKey();
            TreqsDispatchedFiles treqsDispatchedFiles = next.getValue();
            // Every map entry must have a tape with a tape model, or this pass throws.
            String tapemodelName = treqsDispatchedFiles.getTreqsTape().getTapeModel().getTapeModelName();
            int maxParallelStaging = treqsDispatchedFiles.getTreqsTape().getTapeModel().getMaxParallelStaging();

            // define the simultaneous staging count information, if not previously done for this tape model
            SimultaneousStagingCount newSimultaneousStagingCount = new SimultaneousStagingCount(tapemodelName,
                    maxParallelStaging);
            // put the new information if it was not previously mapped for this tape model
            SimultaneousStagingCount previousSimultaneousStagingCount = simultaneousStagingCountMap.putIfAbsent(
                    tapemodelName, newSimultaneousStagingCount);
            // get the max count mapped for this tape model and update it (can be dynamically changed)
            if (previousSimultaneousStagingCount != null) {
                // The first tape of a model creates its counter. Every later tape of that model
                // only refreshes the limit, so the limit follows the latest value from the tape
                // model.
                previousSimultaneousStagingCount.setMaxCount(maxParallelStaging);
            }
            // A slot is reserved while the tape is selected, before its task is submitted, so
            // tapes later in this loop see the reduced remaining count. The slot is only released
            // by EndStagingTapeTask when the tape's task ends.
            LOGGER.trace("simultaneousStagingCountMap has been updated for model {}", tapemodelName);

            // if current tape is waiting and there is at least one available slot for its tape model
            if (treqsDispatchedFiles.getDispatchedFilesStatus().equals(TreqsStatus.DispatchedFilesStatus.WAITING) && simultaneousStagingCountMap.get(
                    tapemodelName).getRemainingCount() > 0 && stagingTapesCount < GLOBAL_SIMULTANEOUS_TAPE_STAGING_MAX_COUNT) {

                // then add new tape
                tapenamesQueue.add(tapename);
                stagingTapesCount++;
                // increment current count (size) of tape model staging queue
                simultaneousStagingCountMap.get(tapemodelName).incCurrentCount();

            } // end of if current tape is waiting

        } // end of while for each tape with waiting files
        // clear the sorted list
        sortedList.clear();

        /*
         * With the queue of staging tapenames prepared, just do new dispatched staging for files of tapes in queue
         */
        // for each tapename to dispatch in queue, submit a staging task
        for (String tapename : tapenamesQueue) {
            /* first, retrieve the tape model to which this tapename belongs to */
            String tapemodelName = treqsDispatchedFilesMap.get(tapename).getTreqsTape().getTapeModel().
                    getTapeModelName();

            LOGGER.info("Initiate a new staging task for tape {} of tapemodel {}, ", tapename, tapemodelName);
            LOGGER.trace("For tape model {}, simultaneous staging current count is {} (max count is {})",
                    tapemodelName, simultaneousStagingCountMap.get(tapemodelName).getCurrentCount(),
                    simultaneousStagingCountMap.get(tapemodelName).getMaxCount());

            // Prepare staging task of files for the next tape in queue and add it to stagingThreadsPool
            StagingTapeTask stagingTapeTask = new StagingTapeTask(treqsDispatchedFilesMap.get(tapename));
            // The tape task and its EndStagingTapeTask share this pool, and the second one blocks
            // on the first one's future.
            Future<TreqsDispatchedFiles> future = stagingThreadsPool.submit(stagingTapeTask);

            // create a worker in charge of waiting for end of Future.
            EndStagingTapeTask endStagingTapeTask = new EndStagingTapeTask(tapename, tapemodelName, future);
            stagingThreadsPool.submit(endStagingTapeTask);

        } // for each tapename to dispatch in queue

        LOGGER.trace("Exiting from doAction method");
    }

    /**
     * Inner class that is in charge of staging files from a given tape.
     * The stager will instantiate use class StagingTapeTask and use a Future<V>
     */
    class StagingTapeTask implements Callable<TreqsDispatchedFiles>
    {

        protected TreqsDispatchedFiles treqsDispatchedFiles = null;

        // internal identification of the staging run
        String stagingRunId = null;

        /**
         * Constructor
         * 
         * @param dispatchedFiles the TreqsDispatchedFiles object
         */
        public StagingTapeTask(TreqsDispatchedFiles dispatchedFiles)
        {
            this.treqsDispatchedFiles = dispatchedFiles;
            this.stagingRunId = UUID.randomUUID().toString();
        }

        /**
         * Method to be executed by this Callable
         * Execution time highly depends on whether or not the tape is mounted in a drive.
         */
        @Override
        public TreqsDispatchedFiles call()
        {
            // A null result is passed by EndStagingTapeTask to sendMessage, which ignores null.
            if (treqsDispatchedFiles == null)
                return null;

            LOGGER.info("Start staging files from tape {} of tapemodel {} ",
                    treqsDispatchedFiles.getTreqsTape().getTapeName(), treqsDispatchedFiles.getTreqsTape().
                    getTapeModel().getTapeModelName());

            boolean prev_file_staging_failed = false;
            boolean current_file_staging_failed = false;
            boolean tape_staging_aborted = false;
            boolean is_first_file = true;

            // instantiate a new AbstractHPSS
            AbstractHPSS hpss = null;
            try {
                // One HPSS instance per tape, shared by all of its file tasks. If it cannot be
                // obtained, the catch below applies: no file is staged, and all files stay in
                // treqsDispatchedFiles to be cancelled by EndStagingTapeTask.
                hpss = HPSSFactory.getHPSS();

                // run the staging task for each TreqsFile of this treqsDispatchedFiles,
                TreqsFile treqsFile = null;

                // Stops on shutdown, after two consecutive failures, or when pollFirst finds no
                // file left. Files never polled stay in treqsDispatchedFiles, are returned, and
                // EndStagingTapeTask reports them as cancelled.
                while (!isShutdown() && !tape_staging_aborted && (treqsFile = treqsDispatchedFiles.pollFirst()) != null) {
                    /* compute staging timeout for current TreqsFile in this TreqsDispatchedFiles */
                    int file_staging_timeout = computeTimeout(treqsFile.getFilesize().longValue(),
                            treqsDispatchedFiles.getTreqsTape().getTapeModel(), is_first_file);

                    // Only the first file of this run gets the mount extra. The flag is cleared
                    // only after the timeout has been computed with it.
                    if (is_first_file) {
                        is_first_file = false;
                    }

                    String filename = treqsFile.getFilename();
                    // The map holds one entry per tape, and each file of the same tape overwrites
                    // it. The removal below uses remove(key, value), which leaves the entry alone
                    // if another file has replaced it.
                    String tapename = treqsFile.getTape().getTapeName();
                    // record the TreqsFile being staged for this tapename
                    treqsStagingFilesMap.put(tapename, treqsFile);

                    // Prepare the staging task for the file and add it to stagingThreadsPool
                    StagingFileTask stagingFileTask = new StagingFileTask(hpss, treqsFile);
                    // The file is staged on a separate pool thread so this thread can bound the
                    // wait with a timeout and cancel the staging.
                    Future<TreqsFile> future = stagingThreadsPool.submit(stagingFileTask);

                    // blocking call to wait for Future which represents the file staging operation
                    TreqsFile treqsFileForJMS = null;
                    try {
                        Date d1 = Calendar.getInstance().getTime();
                        /*
                         * Blocks until end of staging operation or timeout of 'file_staging_timeout' seconds
                         * Returns a "treqsFile" for which status and subStatus informs of errors
                         */
                        treqsFileForJMS = future.get(file_staging_timeout, TimeUnit.SECONDS);
                        Date d2 = Calendar.getInstance().getTime();
                        long diff = d2.getTime() - d1.getTime();
                        LOGGER.info("Normal end of staging file {} for tape {}, it tooks {} s", filename, tapename,
                                TimeUnit.MILLISECONDS.toSeconds(diff));

                        // treqsFileForJMS here is the same TreqsFile that StagingFileTask updated.
                        // The run id is set only on this path, so the failure copies below do not
                        // carry it.
                        treqsFileForJMS.setStagingRunId(stagingRunId);
                        // no error for this stage
                        current_file_staging_failed = false;
                    } catch (TimeoutException ex) {
                        // cancel(true) interrupts the thread running StagingFileTask. That task
                        // may still finish later and change the original TreqsFile.
                        LOGGER.error(
                                "Abnormal end of staging file {} for tape {}, timeout of {} s reached (exception was {})",
                                filename, tapename, file_staging_timeout, ex.getMessage());
                        // Attempts to cancel execution of the file staging task.
                        future.cancel(true);

                        // is created a treqsFile object informing about this failure for being sent to Handler
                        String errorMsg = "Staging failed due to timeout";
                        // A separate copy is sent because the original TreqsFile may still be
                        // changed by the cancelled task.
                        treqsFileForJMS = stagingFileTask.createTreqsFileForJMS(errorMsg);

                        // this is an error for this stage
                        current_file_staging_failed = true;
                    } catch (InterruptedException | ExecutionException ex) {
                        // ExecutionException wraps a runtime failure thrown inside
                        // StagingFileTask.call. Its HPSS and interrupt failures are handled there
                        // and come back as a normal result.
                        LOGGER.error("Abnormal end of staging file {} for tape {} (exception was {})", filename,
                                tapename, ex.getMessage());
                        // is created a treqsFile object informing about this failure for being sent to Handler
                        String errorMsg = "staging failed";
                        treqsFileForJMS = stagingFileTask.createTreqsFileForJMS(errorMsg);

                        // this is an error for this stage
                        current_file_staging_failed = true;
                    } finally {
                        // send the treqsFile entity to the Handler as a JMS MSG_STATUS_FILE message in queue

                        // cancels staging process after 2 consecutive errors
                        if (prev_file_staging_failed && current_file_staging_failed) {
                            // Two failures in a row abort the tape. Fail, fail stops after the
                            // second file's message is sent. Fail, ok, fail keeps going, because a
                            // success resets prev_file_staging_failed. The abort takes effect at
                            // the next loop check.
                            tape_staging_aborted = true;
                            LOGGER.error(
                                    "Tape staging was aborted due to staging and|or timeout errors on 2 consecutive files");
                        }

                        if (treqsFileForJMS != null) {
                            LOGGER.trace("Sending JMS message at end of staging file {}", treqsFileForJMS.
                                    getFilename());
                            // send current treqsFileForJMS to the Handler via a JMS message in queue MSG_STATUS_FILE.
                            sendMessage(treqsFileForJMS);
                        }

                        // Carries this file's outcome into the next file's check.
                        prev_file_staging_failed = current_file_staging_failed;
                        // remove current file staged from the map since is has been treated
                        treqsStagingFilesMap.remove(tapename, treqsFile);

                    }

                } // while there are files in treqsDispatchedFiles

            } // try
            catch (ClassNotFoundException | InstantiationException | IllegalAccessException | HPSSException ex) {
                // Covers failures of HPSSFactory and HPSSException. Returning the map still lets
                // the remaining files be cancelled.
                LOGGER.error("Exception within StagingTapeTask (exception was {})", ex.getMessage());
                /*
                 * Do not return null treqsDispatchedFiles: the TreqsFile entity is sent now for every staged file
                 * and remain in queue is already cancelled
                 */
            }

            // Returns the same object, either drained or still holding the files not staged.
            return treqsDispatchedFiles;
        }

        /**
         * Compute the timeout (seconds) for a given TreqsFile of filesize filesize (bytes)
         * Uses the IO rate specific to this tape model and add extra times to take into account the time needed to
         * mount the tape in the drive in case this is the first file staged for this tape, and also the time needed
         * to position on the tape where is located the file
         * 
         * @param filesize  filesize in bytes
         * @param treqsTapeModel the information about tape model is used here
         * @param is_first_file true if this is the first file staged for this tape
         * @return timeout value
         */
        int computeTimeout(long filesize, TreqsTapeModel treqsTapeModel, boolean is_first_file)
        {
            int IORate = treqsTapeModel.getReadingRate();
            // 1 MegaBytes = 1 048 576 Bytes
            int timeout = (int) Math.ceil(filesize / (1024 * 1024 * 1.0) / IORate);
            LOGGER.debug("Computed a timeout of {} s (filesize is {}, IORate for tape model {} set to {} MB/s",
                    timeout, filesize, treqsTapeModel.getTapeModelName(), IORate);

            // first multiply timeout with safety margin
            timeout = (int) Math.ceil(timeout * 1.2);

            // limit (lower bound) to 5 sec in any case
            timeout = Math.max(5, timeout);

            // if this is the first file of tape to stage, it means that the tape needs to be mounted in the drive
            if (is_first_file) {
                timeout += tapeMountExtraTimeout;
            }

            // now add time needed to put the tape at the right place
            timeout += tapePositionningExtraTimeout;

            LOGGER.debug(
                    "After correction (mount | positionning duration, minimal value, safety margin), timeout is now {} s",
                    timeout);

            return timeout;
        }

    }

    /**
     * Inner class that is in charge of staging a given file
     * The StagingTapeTask instantiate use class StagingFileTask and use a Future<V>
     * in order to call future.cancel(true) if timeout occured.
     * The timeout value is computed according to file size and IO rate, and taking into account whether
     * tape is mounted or not.
     */
    class StagingFileTask implements Callable<TreqsFile>
    {

        AbstractHPSS hpss;
        TreqsFile treqsFile = null;

        public StagingFileTask(AbstractHPSS hpss, TreqsFile treqsFile)
        {
            this.treqsFile = treqsFile;
            this.hpss = hpss;
        }

        @Override
        public TreqsFile call()
        {
            try {
                LOGGER.trace(
                        "Staging filename {} from tape {} of model {}, simultaneous staging current count is {} (max count is {}) ",
                        treqsFile.getFilename(), treqsFile.getTape().getTapeName(), treqsFile.getTape().getTapeModel().
                        getTapeModelName(),
                        getSimultaneousStagingCountMap().get(treqsFile.getTape().getTapeModel().getTapeModelName()).
                        getCurrentCount(), getSimultaneousStagingCountMap().get(treqsFile.getTape().getTapeModel().
                                getTapeModelName()).getMaxCount());

                // set start date for staging of current file
                treqsFile.setStartStagingDate(Calendar.getInstance().getTime());
                // update status for current file
                treqsFile.setFileStatus(TreqsStatus.FileStatus.STAGING);
                LOGGER.trace("Sending JMS message at start staging file {}", treqsFile.getFilename());
                // The STAGING status is sent before the blocking stage call, so the Handler sees
                // the file in progress while the tape is read.
                sendMessage(treqsFile);

                LOGGER.info("HPSS staging file {} of size {}, this may take a while ...", treqsFile.getFilename(),
                        treqsFile.getFilesize());
                // Blocks for the whole read. A cancel(true) from StagingTapeTask arrives as an
                // interrupt.
                hpss.stage(treqsFile.getFilename(), treqsFile.getFilesize().longValue());
                // An interrupt that hpss.stage did not turn into an exception is caught here, and
                // the file is marked FAILED instead of STAGED.
                if (!Thread.currentThread().isInterrupted()) {
                    LOGGER.debug("Success staging filename {} from tape {} (FPOT={})",
                            treqsFile.getFilename(), treqsFile.getTape().getTapeName(), treqsFile.getPositionOnTape());
                    // update status for current file
                    treqsFile.markAsEnded(TreqsStatus.FileSubStatus.STAGED);
                    treqsFile.setEndStagingDate(Calendar.getInstance().getTime());
                    LOGGER.trace("status {}, substatus {} for {} ", treqsFile.getFileStatus(), treqsFile.getFileSubStatus(),
                            treqsFile.getFileStatus());
                } else {
                    LOGGER.error(
                            "Failure staging filename {} from tape {} (Staging task was cancelled (currentThread().isInterrupted() was true))",
                            treqsFile.getFilename(), treqsFile.getTape().getTapeName());
                    String msg = "Staging task was cancelled (currentThread().isInterrupted() was true)";
                    treqsFile.markAsEnded(TreqsStatus.FileSubStatus.FAILED, msg);
                    treqsFile.setEndStagingDate(Calendar.getInstance().getTime());
                }

            } catch (HPSSException | InterruptedException ex) {
                LOGGER.error("Failure staging filename {} from tape {} (exception was {})", treqsFile.getFilename(),
                        treqsFile.getTape().getTapeName(), ex.getMessage());
                // update status for current file
                treqsFile.markAsEnded(TreqsStatus.FileSubStatus.FAILED, ex.getMessage());
                treqsFile.setEndStagingDate(Calendar.getInstance().getTime());
            }

            // The TreqsFile passed in is updated in place and returned.
            return treqsFile;
        }

        /**
         * Build and initialize a TreqsFile object to be sent to the handler. This new TreqsFile object is needed
         * because when staging fails (hpss was unable to do it for any reason including timeout), the float
         * positionning process in TreqsFile may have failed and so, the TreqsFile cannot anymore be used.
         * 
         * @param errorMsg the error message to set on the new TreqsFile
         * @return a new TreqsFile with the needed information initialized
         */
        TreqsFile createTreqsFileForJMS(String errorMsg)
        {
            // The copy is always marked FAILED with the caller's message, whatever the original's
            // status. Dates are copied as they stand at this moment.
            TreqsFile tf = new TreqsFile();
            tf.setFilename(treqsFile.getFilename());
            tf.setFilesize(treqsFile.getFilesize());
            tf.setPositionOnTape(treqsFile.getPositionOnTape());
            tf.setOffsetPositionOnTape(treqsFile.getOffsetPositionOnTape());
            tf.setTape(treqsFile.getTape());

            /* Three information are needed for updating the SQL storage by the Handler.
             * Otherwise, Handler would have considered this file as NOT_STAGED in its eternity
             */
            // requested date
            tf.setDispatchingDate(treqsFile.getDispatchingDate());
            // set start staging date
            tf.setStartStagingDate(treqsFile.getStartStagingDate());
            // set end stagingdate
            tf.setEndStagingDate(treqsFile.getEndStagingDate());
            // set status and substatus and optionally an error message
            tf.markAsEnded(TreqsStatus.FileSubStatus.FAILED, errorMsg);

            return tf;
        }

    }

    /**
     * Inner class used to track whether the Callable<TreqsDispatchedFiles> has completed or not
     * The drawback of the Future is that we cannot do anything once we have called Future <TreqsDispatchedFiles> future
     * = stagingThreadsPool.submit(stagingTask1); except being blocked over future.get)
     * 
     * Another strategy is to set a Listener on the future. The drawback is that implementing the listener
     * is extra lines of code in the Controller (the Stager here)
     * 
     * So use a Runnable wrapper of the Callable !!
     */
    class EndStagingTapeTask implements Runnable
    {

        String tapename = null;
        String tapemodel_name = null;
        Future<TreqsDispatchedFiles> future = null;

        private EndStagingTapeTask(String tapename, String tapemodel_name, Future<TreqsDispatchedFiles> future)
        {
            this.tapename = tapename;
            this.tapemodel_name = tapemodel_name;
            this.future = future;
        }

        @Override
        public void run()
        {

            TreqsDispatchedFiles treqsDispatchedFiles = null;
            try {
                // The slot reserved in doAction is released in the finally below, so it is freed
                // exactly once however this task ends.
                LOGGER.trace("Waiting end of staging files for tape {}", tapename);

                // future.get has no timeout, so this thread is held for the whole tape run.
                Date d1 = Calendar.getInstance().getTime();
                /*
                 * Blocks until end of staging operation,
                 * or immediate if the treqsDispatchedFiles queue is already empty (after have been cancelled)
                 * Returns a "remaining unstaged" map of TreqsFile for a given tape. After cancel of all tasks, this
                 * map should be empty and all treqsFile have been created and send to the handler
                 */
                treqsDispatchedFiles = future.get();
                Date d2 = Calendar.getInstance().getTime();
                long diff = d2.getTime() - d1.getTime();
                LOGGER.info("End of staging tape {}, it tooks {} s", tapename, TimeUnit.MILLISECONDS.toSeconds(diff));

            } catch (InterruptedException | ExecutionException ex) {
                // The finally still runs after this return: the slot is released, and sendMessage
                // gets null and returns.
                future.cancel(true);
                LOGGER.info("Abnormal end of staging tape {}, (exception was {})", tapename, ex.getMessage());
                // do nothing
                return;
            } finally {
                // decrement current count in stagingCountMap (size) of tape model staging queue
                simultaneousStagingCountMap.get(tapemodel_name).decCurrentCount();

                // send to Handler a message MSG_STATUS_FILE if the returned treqsDispatchedfiles is not empty
                if (!isShutdown) {
                    // During shutdown, files left in the collection are not reported.
                    sendMessage(treqsDispatchedFiles);
                }
            }

        }

    }

    /**
     * Inner class to keep track of information about simultaneous staging queues per tapemodel
     * 
     */
    class SimultaneousStagingCount
    {

        /**
         * Per-tape-model counters. currentCount stays within [0, maxCount], and remainingCount is
         * maxCount - currentCount as of the last inc, dec or setMaxCount.
         */
        private String tapeModelName = null;
        // prefer to use AtomicInteger rather than a standard int variable since this allows thread-safe operations
        private AtomicInteger maxCount = null;
        private AtomicInteger currentCount = null;
        private AtomicInteger remainingCount = null;

        /**
         * Constructor
         * 
         * @param tapemodelName the name of the tapemodel
         * @param max_count     the maximum number of simultaneous staging
         */
        public SimultaneousStagingCount(String tapemodelName, int max_count)
        {
            this.tapeModelName = tapemodelName;
            this.maxCount = new AtomicInteger(max_count);
            this.currentCount = new AtomicInteger(0);
            // A new tape model starts with all of its slots free.
            this.remainingCount = new AtomicInteger(max_count);
        }

        public String getTapeModelName()
        {

            return this.tapeModelName;
        }

        public int getMaxCount()
        {
            return this.maxCount.get();
        }

        public synchronized void setMaxCount(int max_count)
        {
            // Never set below the number of stagings already running, so maxCount >= currentCount
            // even when the limit is lowered mid-run. remainingCount follows the new limit at once.
            this.maxCount.set(Math.max(this.currentCount.get(), max_count));
            this.remainingCount.set(Math.max(0, this.maxCount.get() - this.currentCount.get()));
        }

        public int getCurrentCount()
        {
            return this.currentCount.get();
        }

        // inc, dec and setMaxCount are synchronized: each reads and then sets the counters
        public synchronized void incCurrentCount()
        {
            // The increment is clamped back to maxCount. With max 2 and current 2, incrementAndGet
            // reaches 3 and is set back to 2, so currentCount never exceeds maxCount.
            this.currentCount.set(Math.min(this.currentCount.incrementAndGet(), this.maxCount.get()));
            // remainingCount is derived only here and in decCurrentCount. For example, max 4 and
            // current 3 give 1. It never goes below 0.
            this.remainingCount.set(Math.max(0, this.maxCount.get() - this.currentCount.get()));
        }

        public synchronized void decCurrentCount()
        {
            // Floored at zero, so an extra decrement leaves 0 instead of -1.
            this.currentCount.set(Math.max(0, this.currentCount.decrementAndGet()));
            this.remainingCount.set(Math.max(0, this.maxCount.get() - this.currentCount.get()));
        }

        public int getRemainingCount()
        {
            return this.remainingCount.get();
        }

    }

    /**
     * Method that sends a JMS message to the Handler/Pooler module.
     * For file status updates. Note that this can also be a failure state !
     * 
     * @param treqsFile the file status must be updated accordingly before sending the message
     */
    protected void sendMessage(TreqsFile treqsFile)
    {
        // Null is ignored, so failure paths can pass results straight through.
        if (treqsFile == null) {
            return;
        }

        Session session = null;
        try {
            MessageProducer messageProducer = MessagingManager.getInstance().getProducer(MessagingManager.MSG_STATUS_FILE);

            // Each call opens its own session. JMS sessions are single-threaded, and this method
            // runs on many pool threads.
            session = MessagingManager.getInstance().getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);

            ObjectMessage objectMessage = session.createObjectMessage(TreqsFile.class);
            objectMessage.setObject(treqsFile);

            messageProducer.send(objectMessage);

            LOGGER.trace("Sent MSG_STATUS_FILE for " + treqsFile.getFilename());

            session.close();

        } catch (JMSException ex) {
            LOGGER.error("JMSException while sending file {}, (exception was {})", treqsFile.getFilename(), ex.
                    getMessage());
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (JMSException ex) {
                    LOGGER.error("JMSException while closing session, (exception was {})", ex.getMessage());
                }
            }
        }
    }

    /**
     * Method that sends a MSG_STATUS_FILE JMS message to the Handler module upon unwanted exit
     * Send the treqsDispatchedFiles (remaining files which are marked as CANCELLED)
     */
    protected void sendMessage(TreqsDispatchedFiles treqsDispatchedFiles)
    {

        // Null or empty returns without opening a session.
        if (treqsDispatchedFiles == null || treqsDispatchedFiles.isEmpty()) {
            return;
        }

        TreqsFile treqsFile = null;
        Session session = null;
        try {
            LOGGER.trace("Sending JMS message to Handler with remaining unstaged files");
            session = MessagingManager.getInstance().getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer messageProducer = MessagingManager.getInstance().getProducer(MessagingManager.MSG_STATUS_FILE);

            ObjectMessage objectMessage = session.createObjectMessage();

            // update status and substatus for all remaining files
            String msg = "Unstaged remaining files were cancelled";
            // Draining removes each polled file from the collection before it is sent. After a JMS
            // failure, the files not yet polled stay in the collection.
            while ((treqsFile = treqsDispatchedFiles.pollFirst()) != null) {
                treqsFile.markAsEnded(TreqsStatus.FileSubStatus.CANCELLED, msg);

                // Reusing one ObjectMessage works because setObject stores a snapshot of the
                // object at the time of the call.
                objectMessage.setObject(treqsFile);
                LOGGER.debug("{} {}", msg, treqsFile.getFilename());
                messageProducer.send(objectMessage);
            }

        } catch (JMSException ex) {
            // treqsFile is still null if the failure occurred before the first file was polled
            LOGGER.error("JMSException while sending file {}, (exception was {})",
                    treqsFile != null ? treqsFile.getFilename() : null, ex.getMessage());
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (JMSException ex) {
                    LOGGER.error("JMSException while closing session, (exception was {})", ex.getMessage());
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable o, Object arg)
    {
        // arg should be the new properties object for TreqsProperties
        Properties properties = (Properties) arg;
        // check if value for treqs.dynamic.stager.event_scheduler_rate property has changed
        String newEventSchedulerRateValue = properties.getProperty(Stager.EVENT_SCHEDULER_RATE_PROPERTY_NAME,
                Integer.toString(Stager.DEFAULT_EVENT_SCHEDULER_RATE));
        // A non-numeric value throws NumberFormatException, and the remaining properties are then
        // not checked in this call.
        int newEventSchedulerRate = Integer.parseInt(newEventSchedulerRateValue);
        if (newEventSchedulerRate != eventSchedulerRate) {
            eventSchedulerRate = newEventSchedulerRate;
            LOGGER.info("Taking into account new value {} for parameter {}", eventSchedulerRate,
                    EVENT_SCHEDULER_RATE_PROPERTY_NAME);
            // cancel old fixedRateFuture 
            if (fixedRateTaskFuture != null) {
                // cancel(false) lets a notification in progress finish. The new task waits one
                // full new period before its first notification. Rescheduling happens only when a
                // task already exists.
                fixedRateTaskFuture.cancel(false);
                // schedule a new fixed rate action
                FixedRateTask fixedRateAction = new FixedRateTask();
                // add new fixed rate task with new event rate
                fixedRateTaskFuture = eventSchedulerThreadPool.
                        scheduleAtFixedRate(fixedRateAction, eventSchedulerRate, eventSchedulerRate, TimeUnit.SECONDS);
                LOGGER.info(
                        "A new 'event scheduler' task has been scheduled with initial delay {} s and period {} s",
                        eventSchedulerRate, eventSchedulerRate);

            }
        }

        // check if value for treqs.dynamic.stager.tapemount_extra_timeout property has changed
        String newTapeMountExtraTimeoutValue = properties.getProperty(Stager.TAPEMOUNT_EXTRA_TIMEOUT_PROPERTY_NAME,
                Integer.toString(Stager.DEFAULT_TAPEMOUNT_EXTRA_TIMEOUT));
        // The new value is used by the next computeTimeout call. Files already waiting on their
        // future keep the timeout they started with.
        int newTapeMountExtraTimeout = Integer.parseInt(newTapeMountExtraTimeoutValue);
        if (newTapeMountExtraTimeout != tapeMountExtraTimeout) {
            tapeMountExtraTimeout = newTapeMountExtraTimeout;
            LOGGER.info("Taking into account new value {} for parameter {}", tapeMountExtraTimeout,
                    TAPEMOUNT_EXTRA_TIMEOUT_PROPERTY_NAME);
        }

        // check if value for treqs.dynamic.stager.tapepositionning_extra_timeout property has changed
        String newTapePositionningExtraTimeoutValue = properties.getProperty(
                Stager.TAPEPOSITIONNING_EXTRA_TIMEOUT_PROPERTY_NAME,
                Integer.toString(Stager.DEFAULT_TAPEPOSITIONNING_EXTRA_TIMEOUT));
        // Same rule as the mount extra: only timeouts computed from now on include the new value.
        int newTapePositionningExtraTimeout = Integer.parseInt(newTapePositionningExtraTimeoutValue);
        if (newTapePositionningExtraTimeout != tapePositionningExtraTimeout) {
            tapePositionningExtraTimeout = newTapePositionningExtraTimeout;
            LOGGER.info("Taking into account new value {} for parameter {}", tapePositionningExtraTimeout,
                    TAPEPOSITIONNING_EXTRA_TIMEOUT_PROPERTY_NAME);
        }
    }

}
