/*
 * Stubs out message sending for the request handler: nothing is dispatched at startup, and each
 * send is only logged. The one exception is a single file name taken once from the HPSS simulator,
 * for which every send throws TreqsCoreException carrying a JMS-style message, so the error path
 * can be driven without a broker.
 */
package fr.seltatix.cc.storage.treqs2.core.handler;

import fr.seltatix.cc.storage.treqs2.core.TreqsCoreException;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.HPSSException;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.HPSSFactory;
import fr.seltatix.cc.storage.treqs2.hsm.hpss.SimulatedHPSS;

import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreqsRequestHandlerWithoutJMS extends TreqsRequestHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(TreqsRequestHandlerWithoutJMS.class);
    /**
     * Stays null when the simulator lookup fails; then equals(null) is false for every file name,
     * so no send ever fails.
     */
    private static String fileErrorJMS = null;

    static {
        try {
            // Takes the first name from the simulator's FROM_SEVERAL_TAPES list; this runs once,
            // at class load.
            fileErrorJMS = ((SimulatedHPSS) HPSSFactory.getHPSS()).getFilesList(SimulatedHPSS.FILES_CLASSIFICATION.FROM_SEVERAL_TAPES, 1).get(0);
            LOGGER.debug(fileErrorJMS);
        } catch (HPSSException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            LOGGER.error("Could not use HPSS simulator", e);
        }
    }

    @Override
    protected void sendDispatchMessageAtStartup() {
        // on purpose
    }

    @Override
    protected void sendMessage(String dest, TreqsFile file) throws TreqsCoreException {
        LOGGER.trace("sending " + dest);
        if (file.getFilename().equals(fileErrorJMS)) {
            // The JMSException is built only for its message text; the exception object itself is
            // not kept as a cause.
            throw new TreqsCoreException(new JMSException("This is a fake JMSException").getMessage());
        }
    }

}
