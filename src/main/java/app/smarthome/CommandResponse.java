package app.smarthome;

/**
 * Filled by parseCommandResponse. The JSON "status" goes to statusText and "request_id" to
 * requestIdValue; status and requestId stay empty.
 */
public class CommandResponse {
    public String status = "", requestId = "", message = "", statusText = "", requestIdValue = "";
    public int deviceCount = 0;
    /**
     * Sized to the device count, but the parser never fills its slots.
     */
    public ResponseDevice[] devices;
    public CapabilityResult[] capabilities;

    public static class ActionResult {
        public String status = "";
    }

    public static abstract class ResponseDevice {}

    public static class CapabilityDetail {
        public int code = 0;
        public ActionResult result;
        /**
         * instanceName holds the capability's "instance"; instance and boolValue are never set.
         */
        public String instance = "", instanceName = "";
        public boolean boolValue = false;
    }

    public static class CapabilityResult {
        public int statusCode = 0;
        public String name = "";
        public CapabilityDetail detail;
    }
}
