/*
 * Tests FoodCoupondetails, the screen a coupon tap opens, and the two store screens its buttons
 * start, Stores and CitywiseStores. It also covers logo loading and the formateDate helpers of the
 * two list adapters. details() plays the part of a list tap by saving CouponID in the default
 * preferences before building the activity. The details screen then saves the coupon's store and
 * city into MyPref, which the Stores and CitywiseStores tests rely on, so those tests call details
 * first. Offline and unreachable cases check that the screens stay bare and send nothing.
 */
package com.lantalin.india;

import static com.lantalin.india.TestSupport.called;
import static com.lantalin.india.TestSupport.offline;
import static com.lantalin.india.TestSupport.service;
import static com.lantalin.india.TestSupport.texts;
import static com.lantalin.india.TestSupport.uncaught;
import static com.lantalin.india.TestSupport.unreachable;
import static com.lantalin.india.TestSupport.waitFor;
import static com.lantalin.india.TestSupport.wifiOnly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import couponservice.CouponService;

/** A coupon's details, the two store lists it leads to, the logos and the dates. */
@RunWith(RobolectricTestRunner.class)
public class FoodCoupondetailsTest {
    /**
     * Taken in setUp before each test; called(...) checks the requests it received.
     */
    CouponService service;

    @Before
    public void setUp() throws Exception {
        service = service();
    }

    /** Opens the details of a coupon as a list's tap leaves it, and waits for them. */
    FoodCoupondetails details(String couponId) throws Exception {
        // This is the same key in the same preferences that CouponListsTest.tap reads after a row
        // tap.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CouponID", couponId).commit();
        FoodCoupondetails activity = Robolectric.buildActivity(FoodCoupondetails.class).setup().get();
        // The title is filled only once the background load has finished.
        waitFor(() -> text(activity, R.id.coupontitle).length() > 0);
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int resource(Activity activity, int id) {
        // Gives the id of the drawable resource the image was created from; -1 means it came from
        // no resource, as with a fetched bitmap.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static SharedPreferences myPref() {
        // MyPref is a separate preferences file from the default one that holds CouponID.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    @Test
    public void detailsShowTheChosenCouponAndKeepItsStoreAndCity() throws Exception {
        FoodCoupondetails activity = details("115");
        assertEquals("Buy 1 get 1 free on Tuesdays", text(activity, R.id.coupontitle));
        assertEquals("BOGOTUE", text(activity, R.id.couponcode));
        assertEquals("Buy 1 get 1 free on Tuesdays at Pizza Corner. Show code BOGOTUE at checkout.",
                text(activity, R.id.coupondescription));
        assertEquals("2026-12-09T05:30:00", text(activity, R.id.coupondate));
        // The expected day count is computed from the coupon date to today, so the assert holds
        // whatever day the test runs.
        long days = ChronoUnit.DAYS.between(LocalDate.of(2026, 12, 9), LocalDate.now());
        assertEquals(days + " days ago", text(activity, R.id.daysago));
        assertEquals("2 Stores in Pune", text(activity, R.id.storescity));
        assertEquals("All Stores in Pune", text(activity, R.id.othersstores));
        // storescity is shown for this coupon; for coupon 105 below it is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storescity).getVisibility());
        assertEquals(R.drawable.yes, resource(activity, R.id.dinein));
        assertEquals(R.drawable.yes, resource(activity, R.id.delivery));
        assertEquals(R.drawable.yes, resource(activity, R.id.takeaway));
        // The ad view is the tenth child of the layout; the offline test finds 9 children and no
        // ad.
        assertTrue(((LinearLayout) activity.findViewById(R.id.LinearLayout1)).getChildAt(9) instanceof AdView);

        // Opening the details saves the coupon's store and city into MyPref; these are the keys
        // Stores reads for its heading and request.
        assertEquals("http://images.couponservice.example/logos/pizzacorner.png", myPref().getString("StoreLogoPath", null));
        assertEquals("pizzacorner", myPref().getString("StorePath", null));
        assertEquals("Pizza Corner", myPref().getString("StoreName", null));
        assertEquals("City : Pune", myPref().getString("CityName", null));
        assertEquals("1", myPref().getString("CityID", null));
        assertEquals("1", myPref().getString("StoreID", null));

        FoodCoupondetails online = details("105");
        assertEquals(View.GONE, online.findViewById(R.id.storescity).getVisibility());
        assertEquals(R.drawable.no, resource(online, R.id.dinein));
        assertEquals(R.drawable.yes, resource(online, R.id.delivery));
        assertEquals(R.drawable.no, resource(online, R.id.takeaway));
        // Coupon 143 also shows the store-outlets button.
        assertEquals(View.VISIBLE, details("143").findViewById(R.id.storescity).getVisibility());
    }

    @Test
    public void detailsButtonsOpenTheStoreOutletsAndTheCityStores() throws Exception {
        // storescity starts Stores and othersstores starts CitywiseStores; each click's started
        // intent is taken in turn.
        FoodCoupondetails activity = details("115");
        activity.findViewById(R.id.storescity).performClick();
        assertEquals(Stores.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.othersstores).performClick();
        assertEquals(CitywiseStores.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cityStoresListTheStoresWithOutletsInTheCouponsCity() throws Exception {
        // details("115") runs first to fill MyPref with city 1 before the list screen is built.
        details("115");
        CitywiseStores activity = Robolectric.buildActivity(CitywiseStores.class).setup().get();
        // The heading drops the "City : " prefix that CityName holds.
        assertEquals("Pune City's Stores", text(activity, R.id.note));
        ListView list = (ListView) activity.findViewById(R.id.list_allstores);
        waitFor(() -> list.getAdapter() != null);
        // Two stores have outlets in this city; names, websites and phone numbers come back in the
        // same order.
        assertEquals(Arrays.asList("Pizza Corner", "Spice Garden"), texts(list, R.id.storename));
        assertEquals(Arrays.asList("www.pizzacorner.example", "www.spicegarden.example"), texts(list, R.id.website));
        assertEquals(Arrays.asList("1800-200-101", "1800-200-102"), texts(list, R.id.phoneno));
    }

    @Test
    public void storeOutletsListThatStoresOutletsInTheCity() throws Exception {
        details("115");
        Stores activity = Robolectric.buildActivity(Stores.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_allstores);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Pizza Corner, FC Road", "Pizza Corner, Koregaon Park"),
                texts(list, R.id.storename));
        assertEquals(Arrays.asList("020-2551-0101", "020-2551-0102"), texts(list, R.id.phoneno));
        // The request carries the StoreID and CityID saved by details("115"), both 1.
        assertTrue(called(service, "MST_CouponStoresByStoreID{CityID=1, StoreID=1}"));
    }

    @Test
    public void logosShowTheLoaderThenTheFetchedImage() throws Exception {
        FoodCoupondetails activity = details("115");
        ImageView logo = (ImageView) activity.findViewById(R.id.storelogo);
        // Loaded means a BitmapDrawable that was not created from any resource, that is, the
        // fetched image.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable
                && shadowOf(logo.getDrawable()).getCreatedFromResId() == -1);
        assertEquals(64, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

        ListView list = (ListView) Robolectric.buildActivity(Stores.class).setup().get()
                .findViewById(R.id.list_allstores);
        waitFor(() -> list.getAdapter() != null);
        ImageView row = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.flag);
        // A freshly built row shows the loader drawable before the fetch finishes.
        assertEquals(R.drawable.loader, shadowOf(row.getDrawable()).getCreatedFromResId());
        waitFor(() -> shadowOf(row.getDrawable()).getCreatedFromResId() != R.drawable.loader);
        assertEquals(64, ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void datesTurnIntoDayMonthYearAndOtherFormsThrow() throws Exception {
        // A timestamp with date, a T and a time becomes day/month/year, with the time dropped; the
        // two adapters' helpers agree.
        assertEquals("07/03/2015", ListViewAdapter.formateDate("2015-03-07T10:20:00"));
        assertEquals("07/03/2015", ListViewAdapterForCitywiseStores.formateDate("2015-03-07T10:20:00"));
        // Text already in day/month/year form and the empty string both throw ParseException
        // instead of passing through.
        for (String date : new String[] {"07/03/2015", ""}) {
            try {
                ListViewAdapter.formateDate(date);
                // Thrown only when formateDate returned normally; an AssertionError is not a
                // ParseException, so the catch below lets it fail the test.
                throw new AssertionError("ListViewAdapter took " + date);
            } catch (ParseException expected) {
            }
            try {
                ListViewAdapterForCitywiseStores.formateDate(date);
                throw new AssertionError("ListViewAdapterForCitywiseStores took " + date);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void offlineShowsNotConnectedOverTheBareLayout() {
        offline();
        FoodCoupondetails activity = Robolectric.buildActivity(FoodCoupondetails.class).setup().get();
        // The toast text has a space on each side.
        assertEquals(" Not Connected ", ShadowToast.getTextOfLatestToast());
        // Nine children means the bare layout, with no ad view added.
        assertEquals(9, ((LinearLayout) activity.findViewById(R.id.LinearLayout1)).getChildCount());
    }

    @Test
    public void cityStoresOfflineShowNotConnectedAndSendNoRequest() throws Exception {
        // No details screen runs here, so the city is saved directly, in the form details leaves
        // it.
        myPref().edit().putString("CityName", "City : Pune").putString("CityID", "1").commit();
        offline();
        Robolectric.buildActivity(CitywiseStores.class).setup();
        assertEquals(" Not Connected ", ShadowToast.getTextOfLatestToast());
        // The pause gives a background request time to arrive before the check that none did.
        Thread.sleep(200);
        assertFalse(called(service, "MST_CouponStoresByCityID{"));
    }

    @Test
    public void detailsOfAnUnknownCouponOrWithNoServiceStayBare() throws Exception {
        // A CouponID that the service has no coupon for.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CouponID", "999").commit();
        // Runs once with the service reachable and once unreachable; either way, creating the
        // screen throws nothing and the title stays empty.
        for (boolean reachable : new boolean[] {true, false}) {
            Activity[] shown = new Activity[1];
            assertEquals(Collections.emptyList(), uncaught(() -> {
                if (!reachable) {
                    unreachable();
                }
                shown[0] = Robolectric.buildActivity(FoodCoupondetails.class).setup().get();
            }));
            assertEquals("", text(shown[0], R.id.coupontitle));
        }
    }

    @Test
    public void onAWifiOnlyDeviceDetailsAndCityStoresLoad() throws Exception {
        // After wifiOnly(), the details and city stores must still load.
        wifiOnly();
        details("115");
        ListView list = (ListView) Robolectric.buildActivity(CitywiseStores.class).setup().get()
                .findViewById(R.id.list_allstores);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Pizza Corner", "Spice Garden"), texts(list, R.id.storename));
    }
}
