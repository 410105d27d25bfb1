/*
 * Tests MainActivity itself: the first tab it opens, switching to a menu fragment and back, and
 * how the back key and leaving a screen stop each list's timed refresh. setup() runs the activity
 * through create, start and resume before each test, and tabList is the first coupon list in the
 * pager. waitFor polls until background loads land. service.calls, cleared or searched with
 * called(...), shows which requests were sent.
 */
package com.lantalin.india;

import static com.lantalin.india.TestSupport.called;
import static com.lantalin.india.TestSupport.service;
import static com.lantalin.india.TestSupport.texts;
import static com.lantalin.india.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import couponservice.CouponService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Titles of the first ten coupons for city 1, in list order, as the All Offers tab shows them.
     */
    static final List<String> CITY_1_FIRST_10 = Arrays.asList("Buy 1 get 1 free on Tuesdays",
            "Flat 20% off on large pizzas", "Extra 5% off with wallet", "40% off on home decor",
            "Free drink with any pasta", "Free shipping on all orders", "25% off on fashion",
            "Rs 500 off on flights", "Free cookie with any latte", "Rs 100 off family combos");
    /**
     * The first ten Home titles; CouponListsTest expects the city coupons screen to show the same.
     */
    static final List<String> HOME_FIRST_10 = Arrays.asList("Buy 1 get 1 free on Tuesdays",
            "Rs 99 off first order", "35% off on watches", "25% off on party orders",
            "Free pizza on your birthday", "Rs 120 off on kitchenware", "Rs 60 off on sides",
            "Rs 50 off on sandwiches", "Flat 20% off on large pizzas", "Rs 30 off on tea");

    CouponService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ListView tabList;

    @Before
    public void start() throws Exception {
        service = service();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // findViewById returns the first list_allcoupons in the pager's view tree; the first test
        // checks that it holds the All Offers rows.
        tabList = (ListView) activity.findViewById(R.id.pager).findViewById(R.id.list_allcoupons);
    }

    void firstTabLoaded() throws Exception {
        waitFor(() -> texts(tabList, R.id.coupontitle).size() == 10);
    }

    @Test
    public void startShowsCityOnesFirstTenCouponsOnTheAllOffersTab() throws Exception {
        firstTabLoaded();
        assertEquals(0, activity.pager.getCurrentItem());
        assertTrue(activity.adapter.instantiateItem(activity.pager, 0) instanceof AllOffer);
        assertEquals(CITY_1_FIRST_10, texts(tabList, R.id.coupontitle));
    }

    @Test
    public void menuOpensHomeInPlaceOfTheTabsAndBackReturnsToThem() throws Exception {
        firstTabLoaded();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // onOptionsItemSelected returns true when it handles the item.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menu_home)));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Home);
        ListView homeList = (ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container).getView().findViewById(R.id.list_allcoupons);
        waitFor(() -> texts(homeList, R.id.coupontitle).size() == 10);
        assertEquals(HOME_FIRST_10, texts(homeList, R.id.coupontitle));

        // With Home on the back stack, back pops it and returns to the tabs without finishing.
        activity.onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) == null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAtTheTabsStopsTheShownTabsRefreshAndFinishes() throws Exception {
        firstTabLoaded();
        // At the tabs, back lets AllOffer stop its refresh and then finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Clearing the calls first makes the checks below see only requests made during the six
        // minutes.
        service.calls.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // The tab beside it still refreshes, which shows that the clock moved far enough.
        waitFor(() -> called(service, "MST_CouponsByCityIDOnline{"));
        // The brace ends the method name, so this does not match the online tab's
        // MST_CouponsByCityIDOnline call.
        assertFalse(called(service, "MST_CouponsByCityID{"));
    }

    @Test
    public void aListsRefreshStopsWhenItsScreenIsGone() throws Exception {
        firstTabLoaded();
        AllOffer first = (AllOffer) activity.adapter.instantiateItem(activity.pager, 0);
        // Jumping to tab 2 drops tab 0 from the activity, and its pending refresh must go with it.
        activity.pager.setCurrentItem(2, false);
        waitFor(() -> first.getActivity() == null);
        assertFalse(first.handler.hasCallbacks(first.refresh));

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_city_coupons));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        CitywiseCoupon city = (CitywiseCoupon) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        ListView cityList = (ListView) city.getView().findViewById(R.id.list_allcoupons);
        waitFor(() -> texts(cityList, R.id.coupontitle).size() == 10);
        // Back pops the city coupons fragment, which must also cancel its refresh.
        activity.onBackPressed();
        waitFor(() -> city.getActivity() == null);
        assertFalse(city.handler.hasCallbacks(city.refresh));

        OnlineStoreoffer online = (OnlineStoreoffer) activity.adapter.instantiateItem(activity.pager, 1);
        LocalStoreoffer local = (LocalStoreoffer) activity.adapter.instantiateItem(activity.pager, 2);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Only after the activity is destroyed are the online and local tabs expected to have no
        // refresh pending.
        controller.pause().stop().destroy();
        assertFalse(online.handler.hasCallbacks(online.refresh));
        assertFalse(local.handler.hasCallbacks(local.refresh));
    }

    @Test
    public void aTabLeftBeforeItsListHasLoadedDoesNotStopTheApp() throws Exception {
        // Exceptions from background threads land in this list instead of ending the test run; the
        // old handler is restored in finally.
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // Switching tabs before the first load finishes means loads complete for fragments
            // that may no longer be shown.
            activity.pager.setCurrentItem(1, false);
            activity.pager.setCurrentItem(2, false);
            activity.pager.setCurrentItem(0, false);
            AllOffer first = (AllOffer) activity.adapter.instantiateItem(activity.pager, 0);
            ListView firstList = (ListView) first.getView().findViewById(R.id.list_allcoupons);
            waitFor(() -> texts(firstList, R.id.coupontitle).size() == 10);
            assertEquals(CITY_1_FIRST_10, texts(firstList, R.id.coupontitle));
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
