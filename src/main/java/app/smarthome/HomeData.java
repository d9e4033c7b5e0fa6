/*
 * Result of SmartHomeParser.parseHome: the household, devices and rooms with their counts. Strings
 * default to empty so that partly parsed entries still read as blank text.
 */
package app.smarthome;

public class HomeData {
    public int statusCode = 0, version = 0;
    public String message = "";
    public Household household;
    /**
     * deviceCount and roomCount equal their array lengths. propertyTotal is reassigned for each
     * device that has a properties array, so it ends with the last such device's count.
     */
    public int deviceCount = 0, roomCount = 0, propertyTotal = 0;
    public HomeDevice[] devices;
    public Room[] rooms;

    public static class Household {
        public String id = "", name = "";
    }

    public static class HomeDevice {
        public String id = "", name = "", type = "", room = "";
        public DeviceState state;
        public PropertyValue[] properties;
    }

    public static class DeviceState {
        public int stateCode = 0;
        public String stateName = "";
        public String instance = "";
        public boolean boolValue = false;
    }

    public static class PropertyValue {
        public int index = 0;
        public String propertyName = "", instance = "", valueText = "";
    }

    public static class Room {
        public String id = "", name = "";
    }
}
