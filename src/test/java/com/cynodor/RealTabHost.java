/*
 * Declares empty Robolectric shadows for TabHost and its nested TabSpec; having no methods of
 * their own, they leave the framework's tab code to run as written.
 */
package com.cynodor;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code under Robolectric, whose default shadows put
 * the tab indicators into the host instead of its TabWidget (no tab bar, no tab clicks). Both are
 * named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
