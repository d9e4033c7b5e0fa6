/*
 * Builds a new AccessibilityEvent of the given type through one static call.
 */
package accessibility;

import android.view.accessibility.AccessibilityEvent;

public abstract class AccessibilityEventFactory {

    public static AccessibilityEvent createEvent(int eventType) {
        return new AccessibilityEvent(eventType);
    }
}
