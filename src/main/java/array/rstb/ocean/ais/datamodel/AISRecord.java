/*
 * Shared base state for AIS records: a database id, an MMSI and a modified flag that subclasses
 * and the list code set as records are read from rows, built empty or changed.
 */
package array.rstb.ocean.ais.datamodel;

public abstract class AISRecord {
    protected int id;
    protected int mmsi; // Maritime Mobile Service Identity
    protected boolean modified;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMMSI() {
        return mmsi;
    }

    public void setMMSI(int mmsi) {
        this.mmsi = mmsi;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
