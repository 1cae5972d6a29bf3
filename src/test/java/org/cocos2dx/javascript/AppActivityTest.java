/*
 * Builds AppActivity through create, start and resume with Robolectric and checks that it stores
 * itself in the static _activity field and holds an empty RelativeLayout for banners.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startSetsActivityAndHoldsEmptyBannerContainer() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertSame(activity, AppActivity._activity);
        // Looked up by raw resource id; findViewById returns null if no view carries that id.
        RelativeLayout container = activity.findViewById(2131230821);
        assertNotNull(container);
        assertEquals(0, container.getChildCount());
    }
}
