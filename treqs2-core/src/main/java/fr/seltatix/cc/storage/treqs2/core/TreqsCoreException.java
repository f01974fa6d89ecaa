package fr.seltatix.cc.storage.treqs2.core;

/**
 * The TreqsCoreException root implementation for Core modules.
 *
 */
public class TreqsCoreException extends TreqsAbstractException {
        private static final long serialVersionUID = 1L;

        /**
         * Main constructor
         * @param _string the error message
         */
        public TreqsCoreException(String _string) {
                super(_string);
        }

        /**
         * @param code the error code
         * @param _string the error message
         */
        public TreqsCoreException(int code, String _string) {
                super(code, _string);
        }
        
        /**
         * @param error the known error, which gives the code
         * @param _string the error message
         */
        public TreqsCoreException(Error error, String _string) {
                super(error, _string);
        }
        
        @Override
        public String getType() {
                // Type label for core exceptions. refreshProperties also throws this type, with an
                // empty message, to mean nothing changed.
                return "Core";
        }

}
