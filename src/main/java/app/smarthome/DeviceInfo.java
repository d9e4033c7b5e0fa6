/*
 * Plain holder for one device as filled by SmartHomeParser.parseDevice. A capability slot whose
 * JSON entry lacked a usable state stays null.
 */
package app.smarthome;

public class DeviceInfo {
    public String id, name, type, state, room;
    public int propertyCount;
    public DeviceCapability[] capabilities;
    public DeviceProperty[] properties;

    public static class CapabilityState {
        public String instance;
        public boolean boolValue;
    }

    public static class DeviceCapability {
        public CapabilityState state;
    }

    public static class DeviceName {
        public String key, value;
    }

    public static class DeviceProperty {
        public DeviceName nameState;
    }
}
