/*
 * Defines the status enums for files, requests, dispatched files, tapes, tape models and users,
 * plus two fixed sets of allowed file and request state transitions. File and request statuses
 * implement the WorkflowMainStatus and WorkflowSubStatus interfaces, so a WorkflowState can pair a
 * main status with an optional sub status, and a WorkflowStateTransition can pair an initial state
 * with a final one. Both types base equality on status names only. A transition built at runtime
 * from two states can therefore be looked up in the sets that the static block fills once, when
 * the class is initialised.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * Groups all status used for files and requests and checks the workflow state transitions.
 */
public class TreqsStatus {

    /**
     * Represent the workflow state of a Treqs entity divided in main status and sub status.
     */
    public interface WorkflowMainStatus extends WorkflowStatus {
        /**
         * True only for the main status that ends the workflow. In both implementations that
         * status is ENDED, found by comparing the stored label with ENDED.name().
         */
        boolean isFinal();
    }

    public interface WorkflowSubStatus extends WorkflowStatus {
    }

    /**
     * Each enum's built-in name() satisfies this method. WorkflowState uses it to build the text
     * that its equality compares.
     */
    public interface WorkflowStatus {
        String name();
    }

    /**
     * The main status for files.
     */
    public enum FileStatus implements WorkflowMainStatus {
        /**
         * Each label passed to the constructor is the same as the constant's name, so toString()
         * and name() give the same text. isFinal depends on this to recognise ENDED.
         */
        CREATED("CREATED"), DISPATCHED("DISPATCHED"), STAGING("STAGING"), ENDED("ENDED"), SUSPENDED("SUSPENDED");

        private final String status;

        private FileStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return this.status;
        }

        @Override
        public boolean isFinal() {
            // Compares labels, not identity. For ENDED the label is "ENDED", which equals
            // ENDED.name(), so only ENDED returns true.
            return status.equals(ENDED.name());
        }
    };

    /**
     * The sub (end) status for files.
     */
    public enum FileSubStatus implements WorkflowSubStatus {
        /**
         * In the transition set these sub statuses appear only paired with FileStatus.ENDED.
         * States with any other main status carry a null sub status.
         */
        STAGED("STAGED"), ALREADYONDISK("ALREADYONDISK"), FAILED("FAILED"), CANCELLED("CANCELLED");

        private final String status;

        private FileSubStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return this.status;
        }

    };

    /**
     * The main status for requests.
     */
    public enum RequestStatus implements WorkflowMainStatus {

        /**
         * A request has no sub status while SUBMITTED and gets one of the RequestSubStatus values
         * when it moves to ENDED, as the transition set shows.
         */
        SUBMITTED("SUBMITTED"), ENDED("ENDED"), SUSPENDED("SUSPENDED");

        private final String status;

        private RequestStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return this.status;
        }

        @Override
        public boolean isFinal() {
            return status.equals(ENDED.name());
        }
    };

    /**
     * The sub (end) status for requests.
     */
    public enum RequestSubStatus implements WorkflowSubStatus {
        SUCCEEDED("SUCCEEDED"), FAILED("FAILED"), CANCELLED("CANCELLED");

        private final String status;

        private RequestSubStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return this.status;
        }
    };

    /**
     * The main status for dispatched files.
     */
    public enum DispatchedFilesStatus {
        /**
         * This enum does not implement WorkflowMainStatus, so its values cannot be put into a
         * WorkflowState. isFinal is declared here directly and works the same way as in
         * FileStatus.
         */
        WAITING("WAITING"), RUNNING("RUNNING"), ENDED("ENDED"), SUSPENDED("SUSPENDED");

        private final String status;

        private DispatchedFilesStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return this.status;
        }

        public boolean isFinal() {
            return status.equals(ENDED.name());
        }
    };

    /**
     * The sub (end) status for dispatched files.
     */
    public enum DispatchedFilesSubStatus {
        STAGED("STAGED"), FAILED("FAILED"), CANCELLED("CANCELLED");

        private final String status;

        private DispatchedFilesSubStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return this.status;
        }
    };

    /**
     * The status for Tapes.
     */
    public enum TapeStatus {
        ENABLED("ENABLED"), DISABLED("DISABLED");

        private final String status;

        private TapeStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return this.status;
        }
    }

    /**
     * The status for Tape Models.
     */
    public enum TapeModelStatus {
        ENABLED("ENABLED"), DISABLED("DISABLED");

        private final String status;

        private TapeModelStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return this.status;
        }
    }

    /**
     * The status for Users.
     */
    public enum UserStatus {
        ENABLED("ENABLED"), DISABLED("DISABLED");

        private final String status;

        private UserStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return this.status;
        }
    }

    /**
     * Each workflow attribute is represented by the mainStatus/subStatus couple.
     */
    public static class WorkflowState {
        /**
         * Either field may be null. A null sub status is the normal case for non-ended states such
         * as CREATED or DISPATCHED.
         */
        private WorkflowMainStatus m_main_status;
        private WorkflowSubStatus m_sub_status;

        /**
         * Nothing here checks that the sub status belongs to the same family as the main status.
         */
        public WorkflowState(WorkflowMainStatus mainStatus, WorkflowSubStatus subStatus) {
            this.m_main_status = mainStatus;
            this.m_sub_status = subStatus;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WorkflowState)) {
                return false;
            }

            WorkflowState other = (WorkflowState) o;

            // Equality goes through the name text, so two states match when their main and sub
            // names match, whichever enums they come from. For example, FileStatus.ENDED with
            // FileSubStatus.FAILED and RequestStatus.ENDED with RequestSubStatus.FAILED both give
            // "ENDED/FAILED".
            return other.toString().equals(this.toString());
        }

        @Override
        public int hashCode() {
            int hash = 0;
            // The main status hash is multiplied by 10 and added to the sub status hash. A null
            // part adds 0, and int overflow simply wraps.
            hash += 10 * (this.m_main_status != null ? this.m_main_status.hashCode() : 0);
            hash += (this.m_sub_status != null ? this.m_sub_status.hashCode() : 0);
            return hash;
        }

        @Override
        public String toString() {
            // A null part prints as "-", so a new file gives "CREATED/-" and a staged file gives
            // "ENDED/STAGED".
            return (this.m_main_status != null ? this.m_main_status.name() : "-") + "/" + (this.m_sub_status != null ? this.m_sub_status.name() : "-");
        }
    };

    /**
     * Represents a workflow attribute transition. Contains the final and initial states the description of the use case
     * triggering the transition.
     */
    public static class WorkflowStateTransition {
        /**
         * Only the two states take part in equals and hashCode. m_useCase is descriptive text,
         * read back through getUseCase.
         */
        private WorkflowState m_initialState;
        private WorkflowState m_finalState;
        private String m_useCase;

        public WorkflowStateTransition(WorkflowState initialState, WorkflowState finalState, String useCase) {
            this.m_finalState = finalState;
            this.m_initialState = initialState;
            this.m_useCase = useCase;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WorkflowStateTransition)) {
                return false;
            }

            WorkflowStateTransition other = (WorkflowStateTransition) o;

            // The use case is ignored, so two transitions between the same states are equal even
            // when their descriptions differ. Adding the second one to a HashSet leaves the first
            // in place.
            return m_initialState.equals(other.m_initialState) && m_finalState.equals(other.m_finalState);
        }

        @Override
        public String toString() {
            // Prints, for example, "CREATED/- -> DISPATCHED/-".
            return m_initialState + " -> " + m_finalState;
        }

        @Override
        public int hashCode() {
            int hash = 0;
            // The initial state hash is multiplied by 100 and added to the final state hash,
            // matching equals, which also compares only these two states.
            hash += 100 * (this.m_initialState != null ? this.m_initialState.hashCode() : 0);
            hash += (this.m_finalState != null ? this.m_finalState.hashCode() : 0);
            return hash;
        }

        public String getUseCase() {
            return this.m_useCase;
        }
    };

    // ------------------- SPECIFIC ALLOWED TRANSITIONS -------------------

    public static final Set<WorkflowStateTransition> ALLOWED_REQUEST_STATE_TRANSITIONS;
    public static final Set<WorkflowStateTransition> ALLOWED_FILE_STATE_TRANSITIONS;

    // initialize
    static {
        // Every request transition starts from SUBMITTED with no sub status and ends in ENDED with
        // one of the three request sub statuses. No request transition leaves ENDED.
        ALLOWED_REQUEST_STATE_TRANSITIONS = new HashSet<WorkflowStateTransition>();
        ALLOWED_REQUEST_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(RequestStatus.SUBMITTED, null), new WorkflowState(
                RequestStatus.ENDED, RequestSubStatus.SUCCEEDED), "Request is finished OK"));
        ALLOWED_REQUEST_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(RequestStatus.SUBMITTED, null), new WorkflowState(
                RequestStatus.ENDED, RequestSubStatus.FAILED), "Request is finished unsuccessfully"));
        ALLOWED_REQUEST_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(RequestStatus.SUBMITTED, null), new WorkflowState(
                RequestStatus.ENDED, RequestSubStatus.CANCELLED), "Request is finished by a cancellation"));

        // File transitions follow the path CREATED -> DISPATCHED -> STAGING -> ENDED. There are
        // also shortcuts from CREATED and from DISPATCHED straight to ENDED.
        ALLOWED_FILE_STATE_TRANSITIONS = new HashSet<WorkflowStateTransition>();
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.CREATED, null), new WorkflowState(
                FileStatus.DISPATCHED, null), "File is handled by the dispatcher"));
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.CREATED, null), new WorkflowState(FileStatus.ENDED,
                FileSubStatus.ALREADYONDISK), "File is already on disk"));
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.CREATED, null), new WorkflowState(FileStatus.ENDED,
                FileSubStatus.CANCELLED), "File is cancelled before dispacthed"));
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.CREATED, null), new WorkflowState(FileStatus.ENDED,
                FileSubStatus.FAILED), "File was already failed when request arrived"));

        // An ENDED file can move on from here. STAGED can go back to CREATED or DISPATCHED,
        // ALREADYONDISK can go back to CREATED, and both can switch to ENDED with another sub
        // status. CANCELLED and FAILED files can only go back to CREATED.
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.ENDED, FileSubStatus.STAGED), new WorkflowState(
                FileStatus.CREATED, null), "File was staged but the lifetime has expired"));
        // This entry has the same use case text as the previous one, but the two stay distinct in
        // the set because their final states differ.
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.ENDED, FileSubStatus.STAGED), new WorkflowState(
                FileStatus.DISPATCHED, null), "File was staged but the lifetime has expired"));
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.ENDED, FileSubStatus.STAGED), new WorkflowState(
                FileStatus.ENDED, FileSubStatus.ALREADYONDISK), "File was staged but the lifetime has expired. File is still on HPSS disk."));
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.ENDED, FileSubStatus.ALREADYONDISK),
                new WorkflowState(FileStatus.CREATED, null), "File was already ondisk but the lifetime has expired"));

        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.ENDED, FileSubStatus.STAGED),
                new WorkflowState(FileStatus.ENDED, FileSubStatus.FAILED),
                "File was staged but the lifetime has expired. Then it was not possible to get metadata again."));
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.ENDED, FileSubStatus.ALREADYONDISK), new WorkflowState(
                FileStatus.ENDED, FileSubStatus.FAILED),
                "File was already ondisk but the lifetime has expired. Then it was not possible to get metadata again."));

        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.ENDED, FileSubStatus.CANCELLED), new WorkflowState(
                FileStatus.CREATED, null), "File was cancelled but a new request arrived"));
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.ENDED, FileSubStatus.FAILED), new WorkflowState(
                FileStatus.CREATED, null), "File was failed because of a tape or tape model DISABLED and a new request arrived. Maybe the tape is ENABLED now?"));

        // Only a DISPATCHED file can enter STAGING, and STAGING can only end as STAGED or FAILED.
        // Cancelling is listed only from CREATED or DISPATCHED, before staging starts.
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.DISPATCHED, null), new WorkflowState(
                FileStatus.STAGING, null), "File staging has started"));
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.DISPATCHED, null), new WorkflowState(FileStatus.ENDED,
                FileSubStatus.CANCELLED), "File is cancelled after being dispatched but before staging starts"));
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.DISPATCHED, null), new WorkflowState(FileStatus.ENDED,
                FileSubStatus.FAILED), "No attempt to stage to file has occured because there was an error beforewards"));

        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.STAGING, null), new WorkflowState(FileStatus.ENDED,
                FileSubStatus.STAGED), "File staging has successfully finished"));
        ALLOWED_FILE_STATE_TRANSITIONS.add(new WorkflowStateTransition(new WorkflowState(FileStatus.STAGING, null), new WorkflowState(FileStatus.ENDED,
                FileSubStatus.FAILED), "File staging has failed"));
    }
}
