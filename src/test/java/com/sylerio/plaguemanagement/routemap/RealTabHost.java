/*
 * Registered by RouteMapTestSupport's Config for TabHost and, through the nested RealTabSpec,
 * TabHost.TabSpec, neither declaring methods of its own.
 */
package com.sylerio.plaguemanagement.routemap;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under Robolectric, whose default shadow neither keeps a tab
 * widget nor starts an intent tab's activity, which the route map's tab needs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
