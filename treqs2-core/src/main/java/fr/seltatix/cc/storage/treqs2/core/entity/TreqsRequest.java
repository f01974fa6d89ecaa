package fr.seltatix.cc.storage.treqs2.core.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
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

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @paragraph JPA entity related to a request. A TreqsRequest is associated to an owner (TreqsUser) and a file (TreqsFile),
 * and materialized in database in a table named TREQSREQUEST.
 * This entity may be serialized in a JSON or XML format.
 *
 */
@Entity
@Table(schema = "PUBLIC", name = "TREQSREQUEST"
        , catalog = "TREQS"
)
@XmlRootElement
@NamedQueries({
        // findOrderedEnded returns requests that ended before the cutoff, oldest first. Rows with
        // a null endedDate never match.
        @NamedQuery(name = "TreqsRequest.findAll", query = "SELECT t FROM TreqsRequest t")
        , @NamedQuery(name = "TreqsRequest.findById", query = "SELECT t FROM TreqsRequest t WHERE t.id = :id")
        , @NamedQuery(name = "TreqsRequest.findByFile", query = "SELECT t FROM TreqsRequest t WHERE t.file = :file")
        , @NamedQuery(name = "TreqsRequest.findByRequestStatus", query = "SELECT t FROM TreqsRequest t WHERE t.requestStatus = :requestStatus")
        , @NamedQuery(name = "TreqsRequest.findOrderedEnded", query = "SELECT t FROM TreqsRequest t WHERE t.endedDate < :maxEndedDate ORDER BY t.endedDate ASC")
        , @NamedQuery(name = "TreqsRequest.findByRequestSubStatus", query = "SELECT t FROM TreqsRequest t WHERE t.requestSubStatus = :requestSubStatus")
        , @NamedQuery(name = "TreqsRequest.findBySubmittedDate", query = "SELECT t FROM TreqsRequest t WHERE t.submittedDate = :submittedDate")
        , @NamedQuery(name = "TreqsRequest.findByEndedDate", query = "SELECT t FROM TreqsRequest t WHERE t.endedDate = :endedDate")})
@JsonPropertyOrder({"id", "status", "sub_status", "submitted_date"})
public class TreqsRequest extends TreqsEntity implements Serializable, Cloneable {

    /**
     * Enables saving / reloading entities from this class to database.
     */
    private static final long serialVersionUID = 1L;
    
        /**
     * Logger obj
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TreqsRequest.class);
    

    /**
     * Request identifier
     */
    @Id
    @Basic(optional = false)
    @Column(name = "ID")
    @JsonProperty("id")
    private String id;
    
    
    /**
     * Current request status @see TreqsStatus.RequestStatus
     */
    @Column(name = "REQUEST_STATUS")
    @Enumerated(EnumType.STRING)
    @JsonProperty("status")
    private TreqsStatus.RequestStatus requestStatus;
  
    /**
     * Current request substatus @see  TreqsStatus.RequestSubStatus
     */
    @Column(name = "REQUEST_SUB_STATUS")
    @Enumerated(EnumType.STRING)
    @JsonProperty("sub_status")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private TreqsStatus.RequestSubStatus requestSubStatus;
    
    /**
     * Current request state, ie main status or substatus depending which on one is not null @see TreqsStatus classes
     */
    @Transient
    @JsonProperty("state")
    private String state;
    
    
    /**
     * submitted date
     */
    @Column(name = "SUBMITTED_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonProperty("submitted_date")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private Date submittedDate;

    /**
     * End date
     */
    @Column(name = "ENDED_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonProperty("ended_date")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private Date endedDate;
    
    /**
     * Associated owner.
     */
    @JoinColumn(name = "OWNER", referencedColumnName = "USERNAME")
    @ManyToOne(optional = false)
    @JsonProperty("owner")
    private TreqsUser owner;
    
    /**
     * Associated file.
     */
    @JoinColumn(name = "FILE", referencedColumnName = "FILENAME")
    @ManyToOne
    @JsonProperty("file")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private TreqsFile file;
    /**
     * Account.
     */
    @Column(name = "ACCOUNT")
    @JsonProperty("account")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String account;
    
    /**
     * Remote address (HTTP).
     */
    @Column(name = "REMOTE_ADDRESS")
    @JsonProperty("remote_address")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String remoteAddress;

    public TreqsRequest() {
    }

    public TreqsRequest(String id) {
        this.id = id;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TreqsStatus.RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(TreqsStatus.RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public TreqsStatus.RequestSubStatus getRequestSubStatus() {
        return requestSubStatus;
    }

    public void setRequestSubStatus(TreqsStatus.RequestSubStatus requestSubStatus) {
        this.requestSubStatus = requestSubStatus;
    }

    // The substatus takes precedence over the status. A request ended as CANCELLED reports
    // "CANCELLED" rather than "ENDED".
    public String getState() {
        if (requestSubStatus != null) {
            return requestSubStatus.name();
        } else if (requestStatus != null) {
            return requestStatus.name();
        } else {
            return null;
        }
    }

    // state is always derived from status and substatus, and any value passed here is dropped.
    @JsonIgnore
    public void setState(String s) {
    }


    public Date getSubmittedDate() {
        return submittedDate;
    }

    public void setSubmittedDate(Date submittedDate) {
        this.submittedDate = submittedDate;
    }

    public Date getEndedDate() {
        return endedDate;
    }

    public void setEndedDate(Date endedDate) {
        this.endedDate = endedDate;
    }

    public TreqsUser getOwner() {
        return owner;
    }

    public void setOwner(TreqsUser owner) {
        this.owner = owner;
    }

    public TreqsFile getFile() {
        return file;
    }

    public void setFile(TreqsFile file) {
        this.file = file;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    // The hash uses only id, the @Id, matching equals. A null id hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TreqsRequest)) {
            return false;
        }
        TreqsRequest other = (TreqsRequest) object;
        // Two requests are equal exactly when their ids are equal, including both being null. The
        // owner, file and status are ignored.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;

    }
    
    /**
     * @return True if the request is in a final state.
     */
    public boolean hasFinalState() {
        // A request with no status is never counted as final.
        return (this.getRequestStatus() != null) && this.getRequestStatus().isFinal();
    }



    /**
     * Marks TreqsRequest as cancelled.
     *
     * @throws Exception
     */
    public void markAsCancelled() throws Exception {
        // The throws clause obliges callers to catch or declare Exception.
        markAsEnded(TreqsStatus.RequestSubStatus.CANCELLED);
    }

    /**
     * Marks TreqsRequest as succeeded
     *
     * @throws Exception
     */
    public void markAsSucceeded() throws Exception {
        markAsEnded(TreqsStatus.RequestSubStatus.SUCCEEDED);
    }

    /**
     * Marks TreqsRequest as failed
     *
     * @throws Exception
     */
    public void markAsFailed() throws Exception {
        markAsEnded(TreqsStatus.RequestSubStatus.FAILED);
    }

    /**
     * Marks a TreqsRequest as ended with given subStatus
     *
     * @param subStatus
     * @throws Exception
     */
    public void markAsEnded(TreqsStatus.RequestSubStatus subStatus) throws Exception {
        // Sets the substatus, stamps the current time as endedDate, and sets status ENDED. No
        // error message is recorded for requests.
        setRequestSubStatus(subStatus);
        setEndedDate(new Date());
        setRequestStatus(TreqsStatus.RequestStatus.ENDED);
    }

    /**
     *
     * @return shallow copy of current TreqsRequest instance
     */
    @Override
    public TreqsRequest clone() {
        // The copy is shallow, so the original and the clone share the owner, the file and the
        // Date objects.
        try {
            return (TreqsRequest) super.clone();

        } catch (CloneNotSupportedException e) {
            LOGGER.error(e.getMessage());
            throw new RuntimeException();
        }
    }
    
    /**
     * Returns a comma separated values string representation of this request object
     * 
     * @param fields	List of fields to include in the response.
     * 					For inner fields the dotted notation is used ('file.tape.model.<field>')
     * 			
     * 
     */
    public String toCSV(List<String> fields) throws JsonProcessingException, ParseException 
	{
		// Uses a comma separator. Values are appended as they are, without quoting.
		return (toCSV(fields, ","));
	}
	
	/**
     * Returns a separated values string representation of this request object
     * 
     * @param fields	List of fields to include in the response.
     * 					For inner fields the dotted notation is used ('file.tape.model.<field>')
     * 			
     * @param separator	Separator for the CSV representation
     * 
     */
    public String toCSV(List<String> fields, String separator) throws JsonProcessingException, ParseException{
    	// The request is serialized to JSON and parsed back, so fields are looked up by their JSON
    	// property names, such as "status" or "submitted_date", not by Java field names. Dates
    	// come out in the JSON date pattern.
    	JSONParser parser = new JSONParser();
    	JSONObject jRequest = (JSONObject) parser.parse(m_mapper.writeValueAsString(this));
		int ndx;
    	StringBuffer sb = new StringBuffer();
    	for (ndx=0; ndx<fields.size(); ndx++) {
    		// A separator precedes every field except the first, so n fields always give n-1
    		// separators even when values are empty. With fields id, status, file.filesize and no
    		// filesize, the result is "r1,ENDED,".
    		if (ndx != 0)
    			sb.append(separator);
    		// Any missing object or key at any level yields null. The resulting
    		// NullPointerException leaves that column empty instead of aborting the row.
    		try {
    			String f1 = fields.get(ndx);
				if (!f1.contains(".")) {
    				sb.append(jRequest.get(f1).toString());
    			} else {
					// Only the prefixes file., file.tape., file.tape.model. and owner. are
					// resolved. Any other dotted name appends nothing, leaving an empty column.
					if (f1.startsWith("file.")) {
						String f2 = f1.replace("file.", "");
						JSONObject jFile = (JSONObject) jRequest.get("file");
						if (f2.startsWith("tape.")) {
							String f3 = f2.replace("tape.", "");
							JSONObject jTape = (JSONObject) jFile.get("tape");
							if (f3.startsWith("model.")) {
								String f4 = f3.replace("model.", "");
								JSONObject jModel = (JSONObject) jTape.get("model");
								// file.tape.model.<field> is the deepest supported level, and the
								// remaining name is used as a single key.
								sb.append(jModel.get(f4).toString());
							} else {
								sb.append(jTape.get(f3).toString());
							}
						} else {
							sb.append(jFile.get(f2).toString());
						}
					} else if (f1.startsWith("owner.")) {
						String f2 = f1.replace("owner.", "");
						JSONObject jOwner = (JSONObject) jRequest.get("owner");
						sb.append(jOwner.get(f2).toString());
					}
				}
    		} catch (NullPointerException npe) {
    			// Missing fields are left empty
    		}
    	}
    	return(sb.toString());
    }

}
