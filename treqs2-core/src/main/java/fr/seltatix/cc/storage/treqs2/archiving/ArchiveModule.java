package fr.seltatix.cc.storage.treqs2.archiving;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;

/**
 * Interface defining all required methods for an archiving daemon.
 *
 */
public interface ArchiveModule {
        /**
         * Archive a given {@link TreqsRequest} in an Archiving module.
         * Basically :
         * <ul>
         * <li>a database implementation would save the request in a dedicated table
         * <li>a log implementation would format the request and log it into a separate log file or console 
         * <li>an email module would format the request and send it by a mail.
         * </ul>
         * @see TreqsRequest
         * @param req The request to archive
         * @throws ArchiveException Generic archive exception
         */
        void archive(TreqsRequest req) throws ArchiveException;
        /**
         * Connect and prepare the Archive module for dialogs 
         * @throws ArchiveException Generic exception
         */
        void connect() throws ArchiveException;
        /**
         * Disconnect and release all resources from the Archive module
         * @throws ArchiveException Generic exception
         */
        void disconnect() throws ArchiveException;
}
