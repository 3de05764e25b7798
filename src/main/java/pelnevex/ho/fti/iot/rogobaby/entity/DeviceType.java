/*
 * Maps each device kind to a fixed integer code and resolves codes back to kinds, falling back to
 * UNKNOWN.
 */
package pelnevex.ho.fti.iot.rogobaby.entity;

public enum  DeviceType {
    UNKNOWN(-1),
    SPEAKER(1),
    SWITCH(3),
    LIGHT(2),
    HUB(4),
    BEACON(5),
    BEACON_SENSOR(6),
    TAG(7),
    BUTTON(8),
    PIR(9),
    DOOR_SENSOR(10),
    TV(11),
    ROGOBABY(12),
    IR(1000);

    public int deviceTypeCode;
    DeviceType(int deviceTypeCode){
        this.deviceTypeCode = deviceTypeCode;
    }

    public int getDeviceTypeCode(){
        return deviceTypeCode;
    }

    /**
     * Does a linear scan over all constants: code 2 gives LIGHT, and any unmatched code such as 13
     * gives UNKNOWN.
     */
    public static DeviceType getDeviceType(int typeCode){
        for (DeviceType deviceType : DeviceType.values()){
            if(deviceType.getDeviceTypeCode() == typeCode)
                return deviceType;
        }
        return UNKNOWN;
    }


}
