/*
 * Turns smart-home JSON text into HomeData, DeviceInfo or CommandResponse objects using org.json.
 * Each method follows the same pattern. Top-level keys and arrays are required, and a failure
 * there makes the method return null. Each array element is parsed inside its own try, so a bad
 * entry leaves a null or partly filled slot and the loop moves on. Property values are cut to at
 * most five characters, and no state is kept between calls.
 */
package app.smarthome;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartHomeParser {
    /**
     * Reads the households, devices and rooms arrays. All three must exist and households must
     * have at least one entry, or the outer catch returns null. Only the first household's name is
     * taken, so the household id stays empty.
     */
    public HomeData parseHome(String jsonText) {
        try {
            HomeData result = new HomeData();
            JSONObject root = new JSONObject(jsonText);
            
            JSONArray householdsArr = root.getJSONArray("households");
            result.household = new HomeData.Household();
            JSONObject household = householdsArr.getJSONObject(0);
            result.household.name = household.getString("name");
            
            JSONArray devicesArr = root.getJSONArray("devices");
            int totalDevices = devicesArr.length();
            result.devices = new HomeData.HomeDevice[totalDevices];
            result.deviceCount = totalDevices;
            
            if (totalDevices > 0) {
                for (int i = 0; i < totalDevices; i++) {
                    // A failure here affects only this device. If getJSONObject fails the slot
                    // stays null; otherwise fields read before the failing key keep their values.
                    try {
                        JSONObject device = devicesArr.getJSONObject(i);
                        result.devices[i] = new HomeData.HomeDevice();
                        result.devices[i].name = device.getString("name");
                        result.devices[i].id = device.getString("id");
                        result.devices[i].room = device.getString("room");
                        result.devices[i].type = device.getString("type");
                        
                        // State is created before the capability lookup, so a device without
                        // capabilities still gets a DeviceState holding empty and false. Only the
                        // first capability is read.
                        result.devices[i].state = new HomeData.DeviceState();
                        try {
                            JSONArray capabilities = device.getJSONArray("capabilities");
                            JSONObject capState = capabilities.getJSONObject(0);
                            JSONObject capInner = capState.getJSONObject("state");
                            result.devices[i].state.instance = capInner.getString("instance");
                            result.devices[i].state.boolValue = capInner.getBoolean("value");
                        } catch (Exception e) {}
                        
                        try {
                            JSONArray properties = device.getJSONArray("properties");
                            int propCount = properties.length();
                            result.devices[i].properties = new HomeData.PropertyValue[propCount];
                            result.propertyTotal = propCount;
                            
                            if (propCount > 0) {
                                for (int j = 0; j < propCount; j++) {
                                    try {
                                        // The entry is created before its JSON is read, so a
                                        // property that fails to parse still appears as a blank
                                        // PropertyValue rather than a null slot.
                                        result.devices[i].properties[j] = new HomeData.PropertyValue();
                                        JSONObject prop = properties.getJSONObject(j);
                                        JSONObject propInner = prop.getJSONObject("state");
                                        result.devices[i].properties[j].instance = propInner.getString("instance");
                                        
                                        String val = propInner.getString("value");
                                        // Text longer than five characters keeps only its first
                                        // five: "21.375" becomes "21.37", while "on" stays as is.
                                        if (val.length() > 5) val = val.substring(0, 5);
                                        result.devices[i].properties[j].valueText = val;
                                    } catch (Exception e) {}
                                }
                            }
                        } catch (Exception e) {}
                    } catch (Exception e) {}
                }
            }
            
            // Rooms are read after devices, so a missing rooms array still discards the whole
            // result, including the devices already parsed.
            JSONArray roomsArr = root.getJSONArray("rooms");
            int totalRooms = roomsArr.length();
            result.rooms = new HomeData.Room[totalRooms];
            result.roomCount = totalRooms;
            
            if (totalRooms > 0) {
                for (int i = 0; i < totalRooms; i++) {
                    try {
                        JSONObject room = roomsArr.getJSONObject(i);
                        result.rooms[i] = new HomeData.Room();
                        result.rooms[i].name = room.getString("name");
                        result.rooms[i].id = room.getString("id");
                    } catch (Exception e) {}
                }
            }
            return result;
        } catch (Exception e) {
            // Covers malformed JSON and any missing required key or array, so callers must handle
            // null.
            return null;
        }
    }
    
    /**
     * id, name, type, state and room, plus the capabilities and properties arrays, are required;
     * if any is missing the method returns null.
     */
    public DeviceInfo parseDevice(String jsonText) {
        try {
            DeviceInfo result = new DeviceInfo();
            JSONObject root = new JSONObject(jsonText);
            result.id = root.getString("id");
            result.name = root.getString("name");
            result.type = root.getString("type");
            result.state = root.getString("state");
            result.room = root.getString("room");
            
            JSONArray caps = root.getJSONArray("capabilities");
            int cc = caps.length();
            result.capabilities = new DeviceInfo.DeviceCapability[cc];
            
            if (cc > 0) {
                for (int i = 0; i < cc; i++) {
                    try {
                        JSONObject cap = caps.getJSONObject(i);
                        JSONObject st = cap.getJSONObject("state");
                        // The capability is created only after both the entry and its state are
                        // found, so an entry without state leaves a null slot. An entry whose
                        // instance or value fails keeps a capability with partial state.
                        result.capabilities[i] = new DeviceInfo.DeviceCapability();
                        result.capabilities[i].state = new DeviceInfo.CapabilityState();
                        result.capabilities[i].state.instance = st.getString("instance");
                        result.capabilities[i].state.boolValue = st.getBoolean("value");
                    } catch (Exception e) {}
                }
            }
            
            JSONArray props = root.getJSONArray("properties");
            int pc = props.length();
            result.properties = new DeviceInfo.DeviceProperty[pc];
            result.propertyCount = pc;
            if (pc > 0) {
                for (int i = 0; i < pc; i++) {
                    try {
                        JSONObject p = props.getJSONObject(i);
                        // Unlike capabilities, the property object exists before its state is
                        // read, so a property without state is non-null but has a null nameState.
                        result.properties[i] = new DeviceInfo.DeviceProperty();
                        JSONObject ps = p.getJSONObject("state");
                        result.properties[i].nameState = new DeviceInfo.DeviceName();
                        result.properties[i].nameState.key = ps.getString("instance");
                        
                        String val = ps.getString("value");
                        if (val.length() > 5) val = val.substring(0, 5);
                        result.properties[i].nameState.value = val;
                    } catch (Exception e) {}
                }
            }
            
            return result;
        } catch (Exception e) {
            return null;
        }
    }
    
    public CommandResponse parseCommandResponse(String jsonText) {
        try {
            CommandResponse result = new CommandResponse();
            JSONObject root = new JSONObject(jsonText);
            result.statusText = root.getString("status");
            
            try {
                result.message = root.getString("message");
            } catch (Exception e) {
                result.message = "";
            }
            
            result.requestIdValue = root.getString("request_id");
            
            JSONArray devs = root.getJSONArray("devices");
            int dc = devs.length();
            result.devices = new CommandResponse.ResponseDevice[dc];
            result.deviceCount = dc;
            
            // Only the first device's capabilities are read, and the other devices add only to the
            // count. An empty devices array makes getJSONObject(0) throw, so the method returns
            // null.
            JSONArray devCaps = devs.getJSONObject(0).getJSONArray("capabilities");
            int cc = devCaps.length();
            result.capabilities = new CommandResponse.CapabilityResult[cc];
            
            if (cc > 0) {
                for (int i = 0; i < cc; i++) {
                    try {
                        JSONObject cap = devCaps.getJSONObject(i);
                        JSONObject st = cap.getJSONObject("state");
                        // Created only once state is found, so an entry without state leaves a
                        // null slot in capabilities.
                        result.capabilities[i] = new CommandResponse.CapabilityResult();
                        result.capabilities[i].detail = new CommandResponse.CapabilityDetail();
                        // instanceName is set before action_result is looked up. An entry missing
                        // action_result therefore keeps its instance name and an ActionResult
                        // whose status is still empty.
                        result.capabilities[i].detail.instanceName = st.getString("instance");
                        result.capabilities[i].detail.result = new CommandResponse.ActionResult();
                        JSONObject ar = st.getJSONObject("action_result");
                        result.capabilities[i].detail.result.status = ar.getString("status");
                    } catch (Exception e) {}
                }
            }
            return result;
        } catch (Exception e) {
            // Malformed JSON, or a missing status, request_id or devices key, yields null rather
            // than a partial response.
            return null;
        }
    }
}
