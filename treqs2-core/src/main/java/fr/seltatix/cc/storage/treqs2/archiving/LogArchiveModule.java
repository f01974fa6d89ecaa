/*
 * Archives a request by writing its toString form as one info-level slf4j log line, with the MDC
 * key "id" set to "ARCHIVE" so that logging patterns or filters can pick these lines out. Connect
 * and disconnect do nothing, so the module needs no setup or teardown.
 */
package fr.seltatix.cc.storage.treqs2.archiving;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Implementation of an archive module that stores request into a LOG (slf4j) file.
 *
 */
public class LogArchiveModule implements ArchiveModule {
        private static final Logger LOGGER = LoggerFactory.getLogger(LogArchiveModule.class);

        /* (non-Javadoc)
         * @see fr.seltatix.cc.storage.treqs2.archiving.ArchiveModule#archive(fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest)
         */
        @Override
        public void archive(TreqsRequest req) throws ArchiveException {
                MDC.put("id", "ARCHIVE");
                LOGGER.info(req.toString());
                // The key is removed right after the log call, so lines logged later on the same
                // thread carry no "id" entry.
                MDC.remove("id");
        }

        /* (non-Javadoc)
         * @see fr.seltatix.cc.storage.treqs2.archiving.ArchiveModule#connect()
         */
        @Override
        public void connect() throws ArchiveException {
        }

        /* (non-Javadoc)
         * @see fr.seltatix.cc.storage.treqs2.archiving.ArchiveModule#disconnect()
         */
        @Override
        public void disconnect() throws ArchiveException {

        }
}
