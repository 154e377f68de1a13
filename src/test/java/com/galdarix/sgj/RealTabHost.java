package com.galdarix.sgj;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up, named in robolectric.properties: Robolectric's own TabHost and TabSpec shadows take
 * over addTab, setIndicator and setCurrentTab, so no tab bar is drawn. These shadows replace them
 * and shadow nothing of their own (a view's shadow must be a ShadowView), so Android's real
 * TabHost runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
