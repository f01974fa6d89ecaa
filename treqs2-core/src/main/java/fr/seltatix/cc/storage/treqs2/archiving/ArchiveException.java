package fr.seltatix.cc.storage.treqs2.archiving;

import fr.seltatix.cc.storage.treqs2.core.TreqsAbstractException;

/**
 * This is the root exception class for the archiving daemon.
 *
 */
public class ArchiveException extends TreqsAbstractException {
        /**
         * Fixed serialization version; change it only if the serialized form stops being
         * compatible.
         */
        private static final long serialVersionUID = 1L;

        /**
         * A new instance with a short cause description string
         * <br>
         * For more details see {@link TreqsAbstractException#TreqsAbstractException(String)}
         * @param _message new instance message
         */
        public ArchiveException(final String _message) {
                super(_message);
        }
        /**
         * Instanciate a new instance
         * @see TreqsAbstractException#TreqsAbstractException(int,String)
         *
         * @param _code the error code
         * @param _message the error string
         */
        public ArchiveException(final int _code, final String _message) {
                super(_code, _message);
        }
        /**
         * Label marking this exception family as coming from the archiving daemon.
         */
        @Override
        public String getType() {
                return "Archiving";
        }
}
