package fr.seltatix.cc.storage.treqs2.core;

/**
 * The TreqsDBException root implementation for DB modules.
 *
 */
public class TreqsDBException extends TreqsAbstractException {
        private static final long serialVersionUID = 1L;

        /**
         * Main constructor
         * @param _string the error message
         */
        public TreqsDBException(String _string) {
                super(_string);
        }

        /**
         * @param code the error code
         * @param _string the error message
         */
        public TreqsDBException(int code, String _string) {
                super(code, _string);
        }
        
        @Override
        public String getType() {
                // Type label marking this exception as coming from database modules.
                return "DB";
        }

}
