/*
 * Maps a row of the TREQSTAPE table to a JPA entity that is also serialised to JSON as name,
 * status and model, in that order. The tape name is the primary key and the only basis for equals
 * and hashCode. The model is a many-to-one reference to a TreqsTapeModel row.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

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
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "TREQSTAPE", catalog = "TREQS", schema = "PUBLIC")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "TreqsTape.findAll", query = "SELECT t FROM TreqsTape t")
        , @NamedQuery(name = "TreqsTape.findByTapeName", query = "SELECT t FROM TreqsTape t WHERE t.tapeName = :tapeName")
        , @NamedQuery(name = "TreqsTape.findByTapeModel", query = "SELECT t FROM TreqsTape t WHERE t.tapeModel = :tapeModel")
        , @NamedQuery(name = "TreqsTape.findByTapeStatus", query = "SELECT t FROM TreqsTape t WHERE t.tapeStatus = :tapeStatus") })
@JsonPropertyOrder({ "name", "status", "model" })
public class TreqsTape extends TreqsEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    // Primary key, and the only field that equals and hashCode use.
    @Id
    @Basic(optional = false)
    @Column(name = "TAPE_NAME")
    @JsonProperty("name")
    private String tapeName;
    // Stored as the enum name text (ENABLED or DISABLED) rather than its ordinal, so reordering
    // the constants does not change stored values.
    @Column(name = "TAPE_STATUS")
    @Enumerated(EnumType.STRING)
    @JsonProperty("status")
    private TreqsStatus.TapeStatus tapeStatus;
    // The TAPE_MODEL column holds the TAPE_MODEL_NAME of the referenced model, so many tapes can
    // share one model.
    @JoinColumn(name = "TAPE_MODEL", referencedColumnName = "TAPE_MODEL_NAME")
    @ManyToOne
    @JsonProperty("model")
    private TreqsTapeModel tapeModel;

    public TreqsTape() {
    }

    // Status and model stay null until they are set.
    public TreqsTape(String tapeName) {
        this.tapeName = tapeName;
    }

    public String getTapeName() {
        return tapeName;
    }

    public void setTapeName(String tapeName) {
        this.tapeName = tapeName;
    }

    public TreqsStatus.TapeStatus getTapeStatus() {
        return tapeStatus;
    }

    public void setTapeStatus(TreqsStatus.TapeStatus tapeStatus) {
        this.tapeStatus = tapeStatus;
    }

    public TreqsTapeModel getTapeModel() {
        return tapeModel;
    }

    public void setTapeModel(TreqsTapeModel tapeModel) {
        this.tapeModel = tapeModel;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (tapeName != null ? tapeName.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are
        // not set
        if (!(object instanceof TreqsTape)) {
            return false;
        }
        TreqsTape other = (TreqsTape) object;
        // Two tapes are equal when both names are null or the names are equal. Status and model
        // are not compared.
        if ((this.tapeName == null && other.tapeName != null) || (this.tapeName != null && !this.tapeName.equals(other.tapeName))) {
            return false;
        }
        return true;
    }

}
