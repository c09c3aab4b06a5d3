// Stands in for the guide overlay library's direction (com.sbingo.guide.a.b, as the app names it):
// where a guide view sits beside its target.
package com.sbingo.guide.a;

public enum b {
    /** Below the target, reaching out to its left. */
    LEFT_BOTTOM,
    /** Above the target, centred on it. */
    TOP
}
