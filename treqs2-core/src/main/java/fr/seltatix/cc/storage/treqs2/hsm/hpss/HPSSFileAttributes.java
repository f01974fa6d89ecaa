/*
 * Holds one HPSS file's name, size, tape name, position and offset on tape, disk-cache state and
 * tape model name. Jackson serialises it as JSON under the given property names, and leaves out
 * the tape name and model when they are null. The six-argument constructor fills every field and
 * looks up the model name from the tape name through TapemodelsProperties. The no-argument
 * constructor and the setters leave each field at its default or at whatever was last set.
 */
package fr.seltatix.cc.storage.treqs2.hsm.hpss;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fr.seltatix.cc.storage.treqs2.core.entity.TreqsEntity;

public class HPSSFileAttributes extends TreqsEntity {

    // hpss filename
    @JsonProperty("filename")
    private String filename = null;

    // hpss filesize
    @JsonProperty("filesize")
    private long filesize = 0;

    // hpss tapename
    @JsonProperty("tapename")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String tapeName = null;

    // hpss file tape relative position
    @JsonProperty("position_on_tape")
    private int relPosition = 0;

    // hpss file tape relative position offset
    @JsonProperty("offset_position_on_tape")
    private long relPositionOffset = 0;

    // is file on disk cache ?
    @JsonProperty("on_disk")
    private boolean alreadyOnDisk = false;

    // hpss tape model name
    @JsonProperty("model")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String tapemodelName = null;

    // constructor
    public HPSSFileAttributes() {

    }

    public HPSSFileAttributes(String p_filename, long p_filesize, String p_tape_name, int p_rel_position, long p_rel_position_offset, boolean p_alreadyOnDisk) {
        filename = p_filename;
        filesize = p_filesize;
        tapeName = p_tape_name;
        relPosition = p_rel_position;
        relPositionOffset = p_rel_position_offset;
        alreadyOnDisk = p_alreadyOnDisk;

        // getInstance() is called first and its result is dropped; the model name is then looked
        // up through a static call on the tape name.
        TapemodelsProperties.getInstance();
        tapemodelName = TapemodelsProperties.getTapeModelName(p_tape_name);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String p_filename) {
        filename = p_filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long p_filesize) {
        filesize = p_filesize;
    }

    public String getTapeName() {
        return tapeName;
    }

    /**
     * The tape model name is worked out only in the constructor, so changing the tape here leaves
     * the old model until setTapemodelName is called.
     */
    public void setTapeName(String p_tapeName) {
        tapeName = p_tapeName;
    }

    public int getRelPosition() {
        return relPosition;
    }

    public void setRelPosition(int p_relPosition) {
        relPosition = p_relPosition;
    }

    public long getRelPositionOffset() {
        return relPositionOffset;
    }

    public void setRelPositionOffset(long p_relPosition_offset) {
        relPositionOffset = p_relPosition_offset;
    }

    /**
     * With filesize 0 and the stored flag false this returns true, and the stored flag itself
     * stays false.
     */
    public boolean isAlreadyOnDisk() {
        // file of zero bytes size are already on disk...
        return alreadyOnDisk || (filesize == 0);
    }

    public void setAlreadyOnDisk(boolean p_alreadyOnDisk) {
        alreadyOnDisk = p_alreadyOnDisk;
    }

    public String getTapemodelName() {
        return tapemodelName;
    }

    public void setTapemodelName(String p_tapemodelName) {
        tapemodelName = p_tapemodelName;
    }
}
