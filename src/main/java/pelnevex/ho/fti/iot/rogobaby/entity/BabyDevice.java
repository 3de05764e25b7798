/*
 * Holds one device record whose fields Gson matches to JSON keys of the same name. Only id and
 * label can be read back; the other fields are set through setters and are otherwise carried only
 * in serialised form.
 */
package pelnevex.ho.fti.iot.rogobaby.entity;

/**
 * One device of the account, as the cloud lists it. Gson writes and reads the fields by name.
 */
public class BabyDevice {
    private long id;
    private String label;
    private String description;
    /**
     * Kept exactly as sent, for example AA:BB:CC:DD:EE:FF in the tests.
     */
    private String macAddress;
    private int typeId;
    private int controlTypeId;
    private int manufacturerId;
    private long networkId;

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setControlTypeId(int controlTypeId) {
        this.controlTypeId = controlTypeId;
    }

    public void setManufacturerId(int manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public void setNetworkId(long networkId) {
        this.networkId = networkId;
    }
}
