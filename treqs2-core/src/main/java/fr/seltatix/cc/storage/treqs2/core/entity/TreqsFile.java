package fr.seltatix.cc.storage.treqs2.core.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import fr.seltatix.cc.storage.treqs2.hsm.hpss.HPSSFileAttributes;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *
 * @brief JPA entity related to a file. TreqsFile instance is associated to a tape and materialized in the database
 *        in a table named TREQSFILE. This entity may be serialized in XML or JSON format.
 *
 */
@Entity
@Table(schema = "PUBLIC", name = "TREQSFILE"
        , catalog = "TREQS"
)
@XmlRootElement
@NamedQueries({
        // findOrderedEnded returns files that ended before the cutoff, oldest first. Rows whose
        // endedDate is null never satisfy the comparison.
        @NamedQuery(name = "TreqsFile.findAll", query = "SELECT t FROM TreqsFile t")
        , @NamedQuery(name = "TreqsFile.findOrderedEnded", query = "SELECT t FROM TreqsFile t WHERE t.endedDate < :maxEndedDate ORDER BY t.endedDate ASC")
        , @NamedQuery(name = "TreqsFile.findByTape", query = "SELECT t FROM TreqsFile t WHERE t.tape = :tape")
        , @NamedQuery(name = "TreqsFile.findByFilename", query = "SELECT t FROM TreqsFile t WHERE t.filename = :filename")
        , @NamedQuery(name = "TreqsFile.findByFilesize", query = "SELECT t FROM TreqsFile t WHERE t.filesize = :filesize")
        , @NamedQuery(name = "TreqsFile.findByPositionOnTape", query = "SELECT t FROM TreqsFile t WHERE t.positionOnTape = :positionOnTape")
        , @NamedQuery(name = "TreqsFile.findByOffsetPositionOnTape", query = "SELECT t FROM TreqsFile t WHERE t.offsetPositionOnTape = :offsetPositionOnTape")
        , @NamedQuery(name = "TreqsFile.findByFileStatus", query = "SELECT t FROM TreqsFile t WHERE t.fileStatus = :fileStatus")
        , @NamedQuery(name = "TreqsFile.findByFileSubStatus", query = "SELECT t FROM TreqsFile t WHERE t.fileSubStatus = :fileSubStatus")
        , @NamedQuery(name = "TreqsFile.findByDispatchingDate", query = "SELECT t FROM TreqsFile t WHERE t.dispatchingDate = :dispatchingDate")
        , @NamedQuery(name = "TreqsFile.findByStartStagingDate", query = "SELECT t FROM TreqsFile t WHERE t.startStagingDate = :startStagingDate")
        , @NamedQuery(name = "TreqsFile.findByEndStagingDate", query = "SELECT t FROM TreqsFile t WHERE t.endStagingDate = :endStagingDate")
        , @NamedQuery(name = "TreqsFile.findByEndedDate", query = "SELECT t FROM TreqsFile t WHERE t.endedDate = :endedDate")})
@JsonPropertyOrder({"filename", "status", "sub_status", "dispatched_date", "staging_started_date", "staging_ended_date", "ended_date"})
public class TreqsFile extends TreqsEntity implements Serializable, Cloneable {

    /**
     * Enables saving/reloading of JPA entities.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * File name.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "FILENAME")
    @JsonProperty("filename")
    @JsonPropertyDescription("Filename (full path)")
    private String filename;
    
    /**
     * File size.
     */
    @Column(name = "FILESIZE")
    @JsonProperty("filesize")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private BigInteger filesize;

    /**
     * Integer indicating the position on tape.
     */
    @Column(name = "POSITION_ON_TAPE")
    @JsonProperty("position_on_tape")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Integer positionOnTape;

    /**
     * Integer indicating the position offset on tape.
     */
    @Column(name = "OFFSET_POSITION_ON_TAPE")
    @JsonProperty("offset_position_on_tape")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private BigInteger offsetPositionOnTape;

    /**
     * File status @see TreqsStatus.FileStatus
     */
    @Column(name = "FILE_STATUS")
    @Enumerated(EnumType.STRING)
    @JsonProperty("status")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private TreqsStatus.FileStatus fileStatus;
    
    /**
     * File substatus @see TreqsStatus.FileSubStatus
     */
    @Column(name = "FILE_SUB_STATUS")
    @Enumerated(EnumType.STRING)
    @JsonProperty("sub_status")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private TreqsStatus.FileSubStatus fileSubStatus;
    
    /**
     * State file ; ie name of file status or name of file substatus if not null.
     */
    @Transient
    @JsonProperty("state")
    private String state;
    
    
    /**
     * Dispatching date.
     */
    @Column(name = "DISPATCHING_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonProperty("dispatched_date")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private Date dispatchingDate;

    /**
     * Start of staging date.
     */
    @Column(name = "START_STAGING_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonProperty("staging_started_date")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private Date startStagingDate;
    
    /**
     * End of staging date.
     */
    @Column(name = "END_STAGING_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonProperty("staging_ended_date")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private Date endStagingDate;

    /**
     * End of file processing date.
     */
    @Column(name = "ENDED_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonProperty("ended_date")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private Date endedDate;
    
    
    /**
     * Error message if any
     */
    @Column(name = "ERROR_MESSAGE")
    @JsonProperty("error_message")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String errorMessage;
    
        /**
     * Associated tape (may be null).
     */
    @JoinColumn(name = "TAPE", referencedColumnName = "TAPE_NAME")
    @ManyToOne
    @JsonProperty("tape")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private TreqsTape tape;
    
    /**
     * Staging run ID
     */
    @Column(name = "STAGING_RUN_ID")
    @JsonProperty("staging_run_id")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String stagingRunId;
    
    
    /**
     * List of requests related to this treqsfile.
     */
    @JsonProperty("requests")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @Transient
    private List<TreqsRequest> m_requests;
    
    /**
     * Constructor.
     */
    public TreqsFile() {
    }

    /**
     * Constructor.
     *
     * @param filename File full path.
     */
    public TreqsFile(String filename) {
        // Only the identifier is set. All other fields stay null, so getState returns null until a
        // status is set.
        this.filename = filename;
    }

    /**
     * @return File name.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @param filename new file name
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * @return File size.
     */
    public BigInteger getFilesize() {
        return filesize;
    }

    /**
     * @param filesize new file size
     */
    public void setFilesize(BigInteger filesize) {
        this.filesize = filesize;
    }

    /**
     * @return Postion on tape.
     */
    public Integer getPositionOnTape() {
        return positionOnTape;
    }

    /**
     * @param positionOnTape new value for file position on tape
     */
    public void setPositionOnTape(Integer positionOnTape) {
        this.positionOnTape = positionOnTape;
    }

    /**
     * @return Offset position on tape.
     */
    public BigInteger getOffsetPositionOnTape() {
        return offsetPositionOnTape;
    }

    /**
     * @param offsetPositionOnTape new value for offset position on tape.
     */
    public void setOffsetPositionOnTape(BigInteger offsetPositionOnTape) {
        this.offsetPositionOnTape = offsetPositionOnTape;
    }

    /**
     * @return File status.
     */
    public TreqsStatus.FileStatus getFileStatus() {
        return fileStatus;
    }

    /**
     * @param fileStatus new file status
     */
    public void setFileStatus(TreqsStatus.FileStatus fileStatus) {
        this.fileStatus = fileStatus;
    }

    /**
     * @return File substatus.
     */
    public TreqsStatus.FileSubStatus getFileSubStatus() {
        return fileSubStatus;
    }

    /**
     * @param fileSubStatus new file substatus
     */
    public void setFileSubStatus(TreqsStatus.FileSubStatus fileSubStatus) {
        this.fileSubStatus = fileSubStatus;
    }

    /**
     * @return Actual state of file ; ie name of file status or name of file substatus if not null.
     */
    public String getState() {
        // The substatus takes precedence over the status. A file ended as ALREADYONDISK reports
        // "ALREADYONDISK" rather than "ENDED", and null is returned only when both are null.
        if (fileSubStatus != null) {
            return fileSubStatus.name();
        } else if (fileStatus != null) {
            return fileStatus.name();
        } else {
            return null;
        }
    }

    /**
     * @param s This method does not do anything. Useful for serialization though... :(.
     */
    @JsonIgnore
    public void setState(String s) {
    }

    /**
     * @return Dispatching date.
     */
    public Date getDispatchingDate() {
        return dispatchingDate;
    }

    /**
     * @param dispatchingDate new dispatching date.
     */
    public void setDispatchingDate(Date dispatchingDate) {
        this.dispatchingDate = dispatchingDate;
    }

    /**
     * @return Start staging date.
     */
    public Date getStartStagingDate() {
        return this.startStagingDate;
    }

    /**
     * @param startStagingDate new start staging date
     */
        public void setStartStagingDate(Date startStagingDate) {
        this.startStagingDate = startStagingDate;
    }
        
    /**
     * @return End staging date.
     */
    public Date getEndStagingDate() {
        return endStagingDate;
    }

    /**
     * @param endStagingDate new end staging date.
     */
    public void setEndStagingDate(Date endStagingDate) {
        this.endStagingDate = endStagingDate;
    }

    /**
     * @return Staging rate in megabytes / seconds.
     */
    @JsonIgnore
    public long getStagingRate() {
        // Returns -1 while staging has not ended. Whenever endStagingDate is set, startStagingDate
        // and filesize must be set too, because both are dereferenced below without a null check.
        if (endStagingDate == null) {
            return -1;
        }
        
        // Milliseconds are converted to fractional seconds, so 1,500 ms becomes 1.5 s. A zero
        // interval returns -1 instead of dividing by zero.
        double interval = ((endStagingDate.getTime() - startStagingDate.getTime()) / 1000.0);
        if (interval == 0) {
            return -1;
        }

        // Filesize in bytes is divided by seconds times 1024*1024 bytes and rounded to the nearest
        // whole value. For example, 2,147,483,648 bytes staged in 16 s gives 2048 / 16 = 128.
        return Math.round(filesize.doubleValue() / (interval * 1024 * 1024));
    }

    /**
     * @return End of file processing date.
     */
    public Date getEndedDate() {
        return endedDate;
    }

    /**
     * @param endedDate New end of file processing date.
     */
    public void setEndedDate(Date endedDate) {
        this.endedDate = endedDate;
    }


    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return Tape.
     */
    public TreqsTape getTape() {
        return tape;
    }

    /**
     * @param tape New tape.
     */
    public void setTape(TreqsTape tape) {
        this.tape = tape;
    }

    public String getStagingRunId() {
        return stagingRunId;
    }

    public void setStagingRunId(String stagingRunId) {
        this.stagingRunId = stagingRunId;
    }



    /**
	 * @return the m_requests
	 */
	public List<TreqsRequest> getRequests() {
		return m_requests;
	}

	/**
	 * @param m_requests the m_requests to set
	 */
	public void setRequests(List<TreqsRequest> m_requests) {
		this.m_requests = m_requests;
	}

    // Refreshes this file from HSM attributes. The outcome is either ended as ALREADYONDISK or
    // reset to CREATED on the tape given by the metadata.
    public void updateMetadata(HPSSFileAttributes metadata) {
        /* Mandatory initialization with null to ensure that previous dates are cleared */
        setDispatchingDate(null);
        // The dates are cleared before branching so neither outcome keeps staging times from an
        // earlier run. getStagingRate then returns -1 until staging is recorded again.
        setStartStagingDate(null);
        setEndStagingDate(null);
        setFilesize(BigInteger.valueOf(metadata.getFilesize()));
        // In the on-disk branch, the position, offset and tape keep their previous values.
        // markAsEnded also overwrites the error message with null.
        if (metadata.isAlreadyOnDisk()) {
            /* File already on disk */
            markAsEnded(TreqsStatus.FileSubStatus.ALREADYONDISK);
        } else {
            /* File is on tape, record its position and tape */
            setEndedDate(null);
            // Clearing the substatus matters because getState prefers it. A leftover substatus
            // would otherwise hide CREATED.
            setFileStatus(TreqsStatus.FileStatus.CREATED);
            setFileSubStatus(null);
            setPositionOnTape(metadata.getRelPosition());
            setOffsetPositionOnTape(BigInteger.valueOf(metadata.getRelPositionOffset()));
            // Only the tape name is supplied here. The TAPE join column references TAPE_NAME.
            setTape(new TreqsTape(metadata.getTapeName()));
        }
        
    }

    /**
     * Marks a TreqsFile instance as ended with given substatus
     *
     * @param subStatus File SubStatus
     * @param errorMessage Optional error message
     */
    public void markAsEnded(TreqsStatus.FileSubStatus subStatus, String errorMessage) {
        // The error message is always overwritten, so passing null clears any earlier message.
        // endedDate is set to the current time.
        setFileSubStatus(subStatus);
        setEndedDate(new Date());
        setFileStatus(TreqsStatus.FileStatus.ENDED);
        setErrorMessage(errorMessage);
    }


    public void markAsEnded(TreqsStatus.FileSubStatus subStatus) {
        // Ends the file with no error message, which clears any message stored earlier.
        markAsEnded(subStatus, null);
    }
    
    
    // The hash uses only filename, the @Id, matching equals. A null filename hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (filename != null ? filename.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // The instanceof test also returns false for null.
        if (!(object instanceof TreqsFile)) {
            return false;
        }
        TreqsFile other = (TreqsFile) object;
        // Two files are equal exactly when their filenames are equal, including both being null.
        // Status, dates and tape are ignored.
        if ((this.filename == null && other.filename != null) || (this.filename != null && !this.filename.equals(other.filename))) {
            return false;
        }
        return true;

    }
    
    /**
     * Check whether a file is in some final state.
     *
     * @return True if the file is in a final state.
     */
    public boolean hasFinalState() {
        // A file with no status is never counted as final.
        return (this.getFileStatus() != null) && this.getFileStatus().isFinal();
    }

/**
 * Checks whether another file has the same status and substatus as this one.
 * @param other file to compare with
 * @return True if both files are in the same state.
 */    
    public boolean hasSameState(TreqsFile other) {
        // Status and substatus are compared as one pair. other must not be null.
        TreqsStatus.WorkflowState my_fs = new TreqsStatus.WorkflowState(this.getFileStatus(), this.getFileSubStatus());
        TreqsStatus.WorkflowState your_fs = new TreqsStatus.WorkflowState(other.getFileStatus(), other.getFileSubStatus());
        return your_fs.equals(my_fs);

    }

    /**
     *
     * @return shallow copy of current TreqsFile instance
     */
    @Override
    public TreqsFile clone() {
        // The copy is shallow, so the original and the clone share the tape, the request list and
        // the mutable Date objects.
        try {
            return (TreqsFile) super.clone();

        } catch (CloneNotSupportedException e) {
            // The checked exception is rethrown unchecked so that clone() declares no checked
            // exception.
            throw new RuntimeException();
        }
    }

}
