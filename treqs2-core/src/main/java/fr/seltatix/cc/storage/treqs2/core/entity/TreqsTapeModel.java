/*
 * Maps a row of the TREQSTAPEMODEL table to a JPA entity, also written as JSON, that holds a
 * status, a maximum number of parallel stagings and a reading rate. As with TreqsTape, the model
 * name alone decides equals and hashCode. checkModelAttributes tests the two numeric fields
 * against fixed inclusive bounds and reports the first bad field as a TreqsDBException.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import fr.seltatix.cc.storage.treqs2.core.TreqsDBException;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "TREQSTAPEMODEL", catalog = "TREQS", schema = "PUBLIC")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "TreqsTapeModel.findAll", query = "SELECT t FROM TreqsTapeModel t")
        , @NamedQuery(name = "TreqsTapeModel.findByTapeModelName", query = "SELECT t FROM TreqsTapeModel t WHERE t.tapeModelName = :tapeModelName")
        , @NamedQuery(name = "TreqsTapeModel.findByTapeModelStatus", query = "SELECT t FROM TreqsTapeModel t WHERE t.tapeModelStatus = :tapeModelStatus") })
public class TreqsTapeModel extends TreqsEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "TAPE_MODEL_NAME")
    @JsonProperty("name")
    private String tapeModelName;
    // Status, parallel staging and reading rate are non-optional columns. The no-argument
    // constructor leaves them null, so they must be set before the row is written.
    @Basic(optional = false)
    @Column(name = "TAPE_MODEL_STATUS")
    @Enumerated(EnumType.STRING)
    @JsonProperty("status")
    private TreqsStatus.TapeModelStatus tapeModelStatus;
    @Basic(optional = false)
    @Column(name = "MAX_PARALLEL_STAGING")
    @JsonProperty("max_parallel_staging")
    private Integer maxParallelStaging;
    @Basic(optional = false)
    @Column(name = "READING_RATE")
    @JsonProperty("reading_rate")
    private Integer readingRate;

    public TreqsTapeModel() {
    }

    // New models start ENABLED. The numeric values are not checked here, so checkModelAttributes
    // has to be called separately to validate them.
    public TreqsTapeModel(String tapeModelName, Integer maxParallelStaging, Integer readingRate) {
        this.tapeModelName = tapeModelName;
        this.maxParallelStaging = maxParallelStaging;
        this.readingRate = readingRate;
        this.tapeModelStatus = TreqsStatus.TapeModelStatus.ENABLED;
    }

    public String getTapeModelName() {
        return tapeModelName;
    }

    public void setTapeModelName(String tapeModelName) {
        this.tapeModelName = tapeModelName;
    }

    public TreqsStatus.TapeModelStatus getTapeModelStatus() {
        return tapeModelStatus;
    }

    public void setTapeModelStatus(TreqsStatus.TapeModelStatus tapeModelStatus) {
        this.tapeModelStatus = tapeModelStatus;
    }

    public Integer getMaxParallelStaging() {
        return maxParallelStaging;
    }

    public void setMaxParallelStaging(Integer maxParallelStaging) {
        this.maxParallelStaging = maxParallelStaging;
    }

    public Integer getReadingRate() {
        return readingRate;
    }

    public void setReadingRate(Integer readingRate) {
        this.readingRate = readingRate;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (tapeModelName != null ? tapeModelName.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are
        // not set
        if (!(object instanceof TreqsTapeModel)) {
            return false;
        }
        TreqsTapeModel other = (TreqsTapeModel) object;
        // Two models are equal when both names are null or the names are equal. Status and numeric
        // fields are ignored.
        if ((this.tapeModelName == null && other.tapeModelName != null) || (this.tapeModelName != null && !this.tapeModelName.equals(other.tapeModelName))) {
            return false;
        }
        return true;
    }

    // The bounds are inclusive: max_parallel_staging must lie in 1..100 and reading_rate in
    // 100..500.
    public static final Integer MAX_PARALLEL_STAGING_MIN_VALUE = 1;
    public static final Integer READING_RATE_MIN_VALUE = 100;

    public static final Integer MAX_PARALLEL_STAGING_MAX_VALUE = 100;
    public static final Integer READING_RATE_MAX_VALUE = 500;

    // Checks max_parallel_staging before reading_rate, so when both are out of range only the
    // first message is thrown. For example, values 0 and 600 give "max_parallel_staging not in
    // range 1-100". A null field makes intValue() throw NullPointerException instead of a
    // TreqsDBException.
    public void checkModelAttributes() throws TreqsDBException {

        // A value of 1 or 100 passes; 0 or 101 fails.
        if ((this.getMaxParallelStaging().intValue() < MAX_PARALLEL_STAGING_MIN_VALUE.intValue())
                || (this.getMaxParallelStaging().intValue() > MAX_PARALLEL_STAGING_MAX_VALUE.intValue())) {
            throw new TreqsDBException("max_parallel_staging not in range " + MAX_PARALLEL_STAGING_MIN_VALUE + "-" + MAX_PARALLEL_STAGING_MAX_VALUE);
        }

        // A rate of 100 or 500 passes; 99 or 501 fails.
        if ((this.getReadingRate().intValue() < READING_RATE_MIN_VALUE.intValue())
                || (this.getReadingRate().intValue() > READING_RATE_MAX_VALUE.intValue())) {
            throw new TreqsDBException("reading_rate not in range " + READING_RATE_MIN_VALUE + "-" + READING_RATE_MAX_VALUE);
        }
    }

}
