package fr.seltatix.cc.storage.treqs2.core;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The root of the project's exceptions: a message, an error code and a type label given by each
 * subclass.
 *
 */
public abstract class TreqsAbstractException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * Known errors, each with its own code.
         */
        public enum Error {
                TAPE_IS_DISABLED(1001), TAPEMODEL_IS_DISABLED(1002);

                private final int code;

                private Error(int code) {
                        this.code = code;
                }
        }

        private int m_code;

        /**
         * Main constructor
         * @param _message the error message
         */
        public TreqsAbstractException(String _message) {
                super(_message);
        }

        /**
         * @param _code the error code
         * @param _message the error message
         */
        public TreqsAbstractException(int _code, String _message) {
                super(_message);
                m_code = _code;
        }

        /**
         * @param _error the known error, which gives the code
         * @param _message the error message
         */
        public TreqsAbstractException(Error _error, String _message) {
                this(_error.code, _message);
        }

        @JsonIgnore
        public int getCode() {
                return m_code;
        }

        public void setCode(int _code) {
                m_code = _code;
        }

        /**
         * @return the label of the exception family
         */
        public abstract String getType();
}
