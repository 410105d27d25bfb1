package com.lantalin.india;

import static com.lantalin.india.TestSupport.offline;
import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FoodCoupondetailsTest {

    @Test
    public void offlineShowsNotConnectedOverTheBareLayout() {
        offline();
        FoodCoupondetails activity = Robolectric.buildActivity(FoodCoupondetails.class).setup().get();
        assertEquals(" Not Connected ", ShadowToast.getTextOfLatestToast());
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.LinearLayout1);
        assertEquals(9, layout.getChildCount());
    }
}
