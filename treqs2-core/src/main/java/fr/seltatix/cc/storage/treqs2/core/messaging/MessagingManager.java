package fr.seltatix.cc.storage.treqs2.core.messaging;

import fr.seltatix.cc.storage.treqs2.core.TreqsProperties;
import fr.seltatix.cc.storage.treqs2.core.dispatcher.Dispatcher;
import fr.seltatix.cc.storage.treqs2.core.handler.TreqsRequestHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one JMS connection and one non-transacted session. Every producer and consumer in this
 * class is created on that session. Destinations and their listeners are set up on the first
 * getProducer call, not in the constructor.
 */
public class MessagingManager {
    // logger
    private static final Logger LOGGER = LoggerFactory.getLogger(MessagingManager.class);

    /**
     * Property giving the ConnectionFactory class name. The default below is used when the
     * property is not set.
     */
    public static final String TREQS2_PROPERTY_JMS_CONNECTIONFACTORY = "treqs.jms.connectionfactory";  // JMS connection factory class name
    public static final String TREQS2_PROPERTY_JMS_CONNECTIONFACTORY_DEFAULT = "com.sun.messaging.ConnectionFactory"; // default connection factory

    /**
     * Each name is both the key in m_producers and the JMS destination name. NEW_REQUEST,
     * DISPATCH_FILE and UNDISPATCH_FILE are queues, where one consumer takes each message. The
     * CANCEL and STATUS names are topics, where every subscriber gets a copy.
     */
    public static final String MSG_NEW_REQUEST = "MSG_NEW_REQUEST";  // mesage queue name for init request
    public static final String MSG_CANCEL_REQUEST = "MSG_CANCEL_REQUEST";  // mesage queue name to cancel a request
    public static final String MSG_CANCEL_FILE = "MSG_CANCEL_FILE"; // mesage queue name to cancel requests for a file
    public static final String MSG_CANCEL_TAPE = "MSG_CANCEL_TAPE";  // mesage queue name to cancel requests for a tape
    public static final String MSG_STATUS_FILE = "MSG_STATUS_FILE"; // mesage queue name to get status of requests for a file
    public static final String MSG_DISPATCH_FILE = "MSG_DISPATCH_FILE"; // mesage queue to get a file from remote location in INit state
    public static final String MSG_UNDISPATCH_FILE = "MSG_UNDISPATCH_FILE"; // mesage queue to abort a file download being in Init state

    private static MessagingManager m_instance = null;

    // JMS connection and session
    private Session m_session;
    private Map<String, MessageProducer> m_producers;
    private Connection m_connection;

    /**
     * Constructor.
     * @throws JMSException when a JMS error occur
     */
    private MessagingManager() throws JMSException {
        try {
            // get JMS connection factory properties
            final String className = TreqsProperties.getProperties().getProperty(TREQS2_PROPERTY_JMS_CONNECTIONFACTORY, TREQS2_PROPERTY_JMS_CONNECTIONFACTORY_DEFAULT);
            // The cast is unchecked. The configured class must implement ConnectionFactory and
            // have a no-argument constructor reachable from here.
            @SuppressWarnings("unchecked")
        	Class<ConnectionFactory> clazz = (Class<ConnectionFactory>) Class.forName(className);

            String args = null; // @todo add support for arguments

            // instanciates connection factory class
            ConnectionFactory cf = null;

            if (args != null) {
            	final Constructor<ConnectionFactory> c = clazz.getDeclaredConstructor(String.class);
            	cf = c.newInstance(args);
            }
            else {
                cf = clazz.newInstance();
            }

            LOGGER.info("Instanciated JMS ConnectionFctory class {}", cf.getClass().getName());

            m_connection = cf.createConnection();
            // With no transaction and AUTO_ACKNOWLEDGE, each message is acknowledged by the
            // session itself, with no commit call.
            m_session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            m_producers = new HashMap<String, MessageProducer>();
            // The connection is already started when getProducer sets the listeners, so delivery
            // to each one begins as soon as it is registered.
            m_connection.start();            
        }
        catch (JMSException jmse) {
            LOGGER.error("Could not instantiate", jmse);
            if (m_connection != null) {
                m_connection.close();
            }
            throw jmse;
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            LOGGER.error("Could not instantiate", e);
            // Reflection failures come out as a JMSException carrying only the message text. The
            // full cause appears only in the log line above.
            throw new JMSException(e.getMessage());
        }
    }

    /**
     * Get singleton MessagingManager instance.
     * @return the single allowed MessagingManager instance
     * @throws JMSException
     */
    public static synchronized MessagingManager getInstance() throws JMSException {
        // If construction throws, m_instance stays null, so the next call tries again.
        if (m_instance == null) {
            m_instance = new MessagingManager();
        }

        return m_instance;
    }

    /**
     * The same session is shared by all producers and consumers built by this class.
     */
    public Session getSession() {
        return m_session;
    }

    public Connection getConnection() {
        return m_connection;
    }

    /**
     * Synchronized so the setup block runs once, even when several threads ask at the same time.
     * The first call creates all seven producers and consumers, whatever name is requested. If
     * setup throws partway, the map is no longer empty, so later calls skip setup. Names that were
     * never added then return null.
     */
    public synchronized MessageProducer getProducer(String p_queueName) throws JMSException {
        // An empty map is the only sign that setup has not run yet.
        if (m_producers.isEmpty()) {
            // add producer for new request
            final Destination dest_newReq = m_session.createQueue(MSG_NEW_REQUEST);
            m_producers.put(MSG_NEW_REQUEST, m_session.createProducer(dest_newReq));
            // The consumer runs in this same process, so messages sent here are handled locally by
            // TreqsRequestHandler. The consumer object is not kept. It is closed together with the
            // session.
            m_session.createConsumer(dest_newReq).setMessageListener(TreqsRequestHandler.getInstance());

            // add producer for cancel request
            final Destination dest_cancelReq = m_session.createTopic(MSG_CANCEL_REQUEST);
            m_producers.put(MSG_CANCEL_REQUEST, m_session.createProducer(dest_cancelReq));
            m_session.createConsumer(dest_cancelReq).setMessageListener(TreqsRequestHandler.getInstance());

            // add producer for cancel file
            final Destination dest_cancelFile = m_session.createTopic(MSG_CANCEL_FILE);
            m_producers.put(MSG_CANCEL_FILE, m_session.createProducer(dest_cancelFile));
            m_session.createConsumer(dest_cancelFile).setMessageListener(TreqsRequestHandler.getInstance());

            // add producer for cancel tape
            final Destination dest_cancelTape = m_session.createTopic(MSG_CANCEL_TAPE);
            m_producers.put(MSG_CANCEL_TAPE, m_session.createProducer(dest_cancelTape));
            m_session.createConsumer(dest_cancelTape).setMessageListener(TreqsRequestHandler.getInstance());

            // add producer for status file
            final Destination dest_statusFile = m_session.createTopic(MSG_STATUS_FILE);
            m_producers.put(MSG_STATUS_FILE, m_session.createProducer(dest_statusFile));
            m_session.createConsumer(dest_statusFile).setMessageListener(TreqsRequestHandler.getInstance());

            // add producer for file dispatching to remote location
            final Destination dest_dispatchFile = m_session.createQueue(MSG_DISPATCH_FILE);
            m_producers.put(MSG_DISPATCH_FILE, m_session.createProducer(dest_dispatchFile));
            // Dispatch and undispatch messages go to Dispatcher, not to TreqsRequestHandler.
            m_session.createConsumer(dest_dispatchFile).setMessageListener(Dispatcher.getInstance());

            // add producer for file undispatching from remote location
            final Destination dest_undispatchFile = m_session.createQueue(MSG_UNDISPATCH_FILE);
            m_producers.put(MSG_UNDISPATCH_FILE, m_session.createProducer(dest_undispatchFile));
            m_session.createConsumer(dest_undispatchFile).setMessageListener(Dispatcher.getInstance());
        }

        // Returns null for any name other than the seven constants.
        return m_producers.get(p_queueName);
    }

    /**
     * Producers are closed first, then the session, then the connection.
     */
    public void close() throws JMSException {
        for(Map.Entry<String, MessageProducer> producerEntry: m_producers.entrySet()) {
            producerEntry.getValue().close();
        }

        m_session.close();
        m_connection.close();
    }
}
