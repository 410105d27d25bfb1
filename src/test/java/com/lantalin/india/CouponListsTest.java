/*
 * Drives the coupon lists that MainActivity shows against the CouponService that
 * TestSupport.service() returns: the three pager tabs, plus the Home and city-coupon fragments
 * that the menu puts in R.id.container. Each test saves a CityID when it needs one, builds the
 * activity, and finds a fragment through the pager adapter or the container. It then polls with
 * waitFor until the background loads have filled the list. Row counts come from the coupon titles
 * the rows show, and called(...) checks which requests reached the service.
 */
package com.lantalin.india;

import static com.lantalin.india.TestSupport.called;
import static com.lantalin.india.TestSupport.offline;
import static com.lantalin.india.TestSupport.service;
import static com.lantalin.india.TestSupport.texts;
import static com.lantalin.india.TestSupport.uncaught;
import static com.lantalin.india.TestSupport.unreachable;
import static com.lantalin.india.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import couponservice.CouponService;

/** The coupon lists as MainActivity hosts them, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CouponListsTest {
    /**
     * Taken in setUp before each test; tests add to its coupons or inspect its recorded calls.
     */
    CouponService service;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        service = service();
    }

    void launch(String cityId) {
        // A null cityId leaves MyPref without a CityID, and the online and local tabs then load
        // nothing. The value is saved before the activity is built, so the fragments find it when
        // they load.
        if (cityId != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                    .edit().putString("CityID", cityId).commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Fragment tab(int position) {
        // Looks a tab up the same way MainActivity.onBackPressed does.
        return (Fragment) activity.adapter.instantiateItem(activity.pager, position);
    }

    Fragment open(int menuItem) throws Exception {
        // The real menu is inflated into a RoboMenu so findItem can find the id. The fragment
        // transaction commits asynchronously, hence the wait before reading the container.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(menuItem));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static ListView list(Fragment fragment) {
        // All four list screens use the same list_allcoupons id.
        return (ListView) fragment.getView().findViewById(R.id.list_allcoupons);
    }

    static void waitForRows(ListView list, int rows) throws Exception {
        // Rows are counted by their coupon titles, so this waits until exactly that many rows are
        // shown.
        waitFor(() -> texts(list, R.id.coupontitle).size() == rows);
    }

    /** Taps a row and gives the coupon that it hands on to the details screen it starts. */
    String tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FoodCoupondetails.class.getName(), started.getComponent().getClassName());
        // The coupon is read from the default shared preferences, not MyPref; that is where the
        // tap leaves the CouponID for the details screen.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("CouponID", null);
    }

    @Test
    public void allOffersLoadMoreUntilFewerThanTheThresholdComeBackAndTapOpensTheCoupon() throws Exception {
        launch(null);
        AllOffer allOffer = (AllOffer) tab(0);
        ListView list = list(allOffer);
        waitForRows(list, 10);
        allOffer.btnLoadMore.performClick();
        waitForRows(list, 20);
        assertEquals(View.VISIBLE, allOffer.btnLoadMore.getVisibility());
        // Pages come back ten at a time: 10, then 20, then 24 when the third page holds only 4.
        // The button stays visible after that short page and disappears only on the next press,
        // which adds no rows.
        allOffer.btnLoadMore.performClick();
        waitForRows(list, 24);
        assertEquals(View.VISIBLE, allOffer.btnLoadMore.getVisibility());
        allOffer.btnLoadMore.performClick();
        waitFor(() -> allOffer.btnLoadMore.getVisibility() == View.INVISIBLE);
        assertEquals(24, texts(list, R.id.coupontitle).size());

        // The five-minute reload shows the first page again, with one Load More to press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitForRows(list, 10);
        // One footer means the reload did not add a second Load More button to the list.
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(View.VISIBLE, allOffer.btnLoadMore.getVisibility());
        assertEquals("105", tap(list, 2));
    }

    @Test
    public void onlineAndLocalTabsListTheChosenCitysCouponsAndLoadMore() throws Exception {
        // CityID 2 makes every row of both tabs show "City : Mumbai" in the daysago field.
        launch("2");
        activity.pager.setCurrentItem(1);
        OnlineStoreoffer online = (OnlineStoreoffer) tab(1);
        LocalStoreoffer local = (LocalStoreoffer) tab(2);
        waitForRows(list(online), 10);
        waitForRows(list(local), 10);
        assertEquals(Collections.nCopies(10, "City : Mumbai"), texts(list(online), R.id.daysago));
        assertEquals(Collections.nCopies(10, "City : Mumbai"), texts(list(local), R.id.daysago));
        // Online rows take one of two store drawables as their flag; local rows never use either.
        for (int i = 0; i < 10; i++) {
            assertTrue(Arrays.asList(R.drawable.shopkart, R.drawable.traveldeals).contains(online.flag[i]));
            assertFalse(Arrays.asList(R.drawable.shopkart, R.drawable.traveldeals).contains(local.flag[i]));
        }
        assertEquals("125", tap(list(online), 0));

        // A single press adds 2 rows online and 1 locally, and each tab sends CityID 2 with its
        // own PageNo.
        online.btnLoadMore.performClick();
        local.btnLoadMore.performClick();
        waitForRows(list(online), 12);
        waitForRows(list(local), 11);
        assertTrue(called(service, "MST_CouponsByCityIDOnlineByPageNo{CityID=2, PageNo=20}"));
        assertTrue(called(service, "MST_CouponsByCityIDLocalByPageNo{CityID=2, PageNo=16}"));
    }

    @Test
    public void onlineAndLocalWithNoCityChosenShowNoRows() throws Exception {
        launch(null);
        activity.pager.setCurrentItem(1);
        // Waiting for the local call and for both adapters makes sure the loads have finished
        // before the empty counts are checked.
        waitFor(() -> called(service, "MST_CouponsByCityIDLocal{")
                && list(tab(2)).getAdapter() != null && list(tab(1)).getAdapter() != null);
        assertEquals(0, list(tab(1)).getAdapter().getCount());
        assertEquals(0, list(tab(2)).getAdapter().getCount());
    }

    @Test
    public void homeLoadsMoreAndTapOpensTheCoupon() throws Exception {
        launch(null);
        ListView list = list(open(R.id.menu_home));
        waitForRows(list, 10);
        ((Home) activity.getSupportFragmentManager().findFragmentById(R.id.container)).btnLoadMore.performClick();
        waitForRows(list, 20);
        assertEquals("143", tap(list, 3));
    }

    @Test
    public void homeOfflineShowsTheDialogAndSendsNoRequest() throws Exception {
        // offline() is called before launch, so Home already sees no connection when it is
        // created.
        offline();
        launch(null);
        open(R.id.menu_home);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Please Check Internet Connection",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The pause gives any background request time to reach the service before the check that
        // none did.
        Thread.sleep(200);
        assertFalse(called(service, "MST_CouponsforHome{"));
    }

    @Test
    public void cityCouponsListTheHomeCouponsAndTapHandsOnTheCoupon() throws Exception {
        launch(null);
        ListView list = list(open(R.id.menu_city_coupons));
        waitForRows(list, 10);
        // The city coupons screen lists the same first ten titles as Home.
        assertEquals(MainActivityTest.HOME_FIRST_10, texts(list, R.id.coupontitle));
        assertEquals("125", tap(list, 1));
    }

    @Test
    public void aCouponLackingAFieldIsListedAndTheListsGoOn() throws Exception {
        // The copy gets a new CouponID, StoreID, title and CouponDate, then loses IsTakeAway, and
        // goes first in the service's list.
        JSONObject coupon = new JSONObject(service.coupons.get(0).toString()).put("CouponID", 199)
                .put("StoreID", 3).put("CouponTitle", "No take-away field").put("CouponDate", "2026-12-12T00:00:00");
        coupon.remove("IsTakeAway");
        service.coupons.add(0, coupon);
        try {
            launch("1");
            activity.pager.setCurrentItem(1);
            Home home = (Home) open(R.id.menu_home);
            // The coupon must be the first row on the All Offers tab, the online tab for city 1
            // and Home, and Home's next page must still load.
            for (ListView list : new ListView[] {list(tab(0)), list(tab(1)), list(home)}) {
                waitForRows(list, 10);
                assertEquals("No take-away field", texts(list, R.id.coupontitle).get(0));
            }
            home.btnLoadMore.performClick();
            waitForRows(list(home), 20);
        } finally {
            // Removed in finally so the service's coupon list ends as it began, even if an assert
            // fails.
            service.coupons.remove(coupon);
        }
    }

    @Test
    public void listsStayAsTheyWereWhenTheServiceCannotBeReached() throws Exception {
        launch("2");
        activity.pager.setCurrentItem(1);
        Home home = (Home) open(R.id.menu_home);
        Fragment[] lists = {tab(0), tab(1), tab(2), home};
        for (Fragment fragment : lists) {
            waitForRows(list(fragment), 10);
        }
        // uncaught collects exceptions thrown while the block runs. With the service unreachable,
        // Load More on every list and a five-minute refresh must throw none.
        List<Throwable> thrown = uncaught(() -> {
            unreachable();
            ((AllOffer) tab(0)).btnLoadMore.performClick();
            ((OnlineStoreoffer) tab(1)).btnLoadMore.performClick();
            ((LocalStoreoffer) tab(2)).btnLoadMore.performClick();
            home.btnLoadMore.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        });
        assertEquals(Collections.emptyList(), thrown);
        // Each list keeps its 10 rows, and its progress bar ends hidden.
        for (Fragment fragment : lists) {
            assertEquals(10, texts(list(fragment), R.id.coupontitle).size());
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.progressBar).getVisibility());
        }

        // A one-element array lets the lambda hand the opened fragment out.
        Fragment[] opened = new Fragment[1];
        assertEquals(Collections.emptyList(), uncaught(() -> opened[0] = open(R.id.menu_home)));
        assertEquals(View.GONE, opened[0].getView().findViewById(R.id.progressBar).getVisibility());
        // A Home opened while the service is unreachable shows no rows and no spinner.
        assertEquals(Collections.emptyList(), texts(list(opened[0]), R.id.coupontitle));
    }
}
