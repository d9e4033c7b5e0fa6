// Stand-in for DivKit (not served here): only the type, which DivReporterHelpers names.
package com.yandex.div.core.view2.animations;

/** Hears what the transition comparator found. */
public interface DivComparatorReporter {}
