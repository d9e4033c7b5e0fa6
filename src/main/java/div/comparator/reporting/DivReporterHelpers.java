/*
 * Static transition-reporting entry points for DivComparatorReporter, all with empty bodies, so a
 * call with any reporter, null included, returns at once without touching it or keeping any state.
 */
package div.comparator.reporting;

import com.yandex.div.core.view2.animations.DivComparatorReporter;

// No-op reporting hooks.
public abstract class DivReporterHelpers {

    /**
     * Callers may invoke these in any order and any number of times.
     */
    public static void reportTransitionStart(DivComparatorReporter reporter) {}

    public static void reportTransitionEnd(DivComparatorReporter reporter) {}
    public static void reportChangeBounds(DivComparatorReporter reporter) {}
    public static void reportFade(DivComparatorReporter reporter) {}
    public static void reportSlide(DivComparatorReporter reporter) {}
    public static void reportScale(DivComparatorReporter reporter) {}
    public static void reportVisibility(DivComparatorReporter reporter) {}
    public static void reportTranslation(DivComparatorReporter reporter) {}
    public static void reportRotation(DivComparatorReporter reporter) {}
}
