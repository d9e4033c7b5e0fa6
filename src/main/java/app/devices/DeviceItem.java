package app.devices;

/**
 * One socket or switch of the device list. SmartPlugFragment fills it from the smart-home
 * response and DeviceAdapter shows it; the readings are set only from a fresh fetch.
 */
public class DeviceItem {
    public String id = "", name = "", type = "", status = "", instance = "";
    public String homeName = "", roomName = "";
    public String voltage = "", current = "", power = "";
    public boolean on = false;
}
