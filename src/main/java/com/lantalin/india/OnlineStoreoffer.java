/*
 * Loads the coupons of one city from a SOAP web service and shows them in a ListView with an
 * optional Load More footer. A Handler posts refresh, which starts a Lists task and reposts
 * itself. Lists reads CityID from MyPref and calls the unpaged method. It parses the JSON text
 * into the ten parallel field arrays and builds a fresh ListViewAdapter, footer and row-click
 * handler. The footer starts Lists1, which advances the shared current_page, sends PageNo =
 * current_page * 10 and rebuilds the arrays and adapter from that response; it relies on li and
 * btnLoadMore having been set by an earlier Lists run, and onDestroy ends the refresh chain.
 */
package com.lantalin.india;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tab fragment that lists online-store coupons for the city stored under "CityID" in the "MyPref"
 * preferences. The list is reloaded on a timer, and a tapped row opens the coupon detail
 * screen.
 */
public class OnlineStoreoffer extends Fragment {
    /**
     * Layout inflated in onCreateView; both tasks find the progress bar and the list through it.
     */
    View rootView;
    /**
     * Replaced by a new ListViewAdapter after every load rather than updated in place.
     */
    ListViewAdapter adapter;
    private ProgressBar bar;
    ImageView imgteam1logo, imgteam2logo;
    public String Team1Name, Team2Name;
    /**
     * Footer created by Lists when a response holds more than six coupons. Lists removes the
     * previous one before adding a new one, and Lists1 hides it after its load.
     */
    Button btnLoadMore;
    /**
     * Self-rescheduling reload; this same instance must be passed to removeCallbacks to end the
     * chain.
     */
    Runnable refresh;
    Activity mactivity;
    ViewPager ViewPager;
    /**
     * NAMESPACE, SOAP_ACTION and METHOD_NAME must stay in step: the action is the namespace
     * followed by the method name.
     */
    private final String NAMESPACE = "http://tempuri.org/";
    /**
     * Endpoint shared by both tasks; only the action and method name differ between the full and
     * the paged request.
     */
    private final String WSURL = "http://www.coupons-service.example/LantaLin.asmx";
    private final String SOAP_ACTION = "http://tempuri.org/MST_CouponsByCityIDOnline";
    private final String METHOD_NAME = "MST_CouponsByCityIDOnline";
    /**
     * Paged pair used by Lists1, which sends PageNo alongside CityID.
     */
    private final String SOAP_ACTION1 = "http://tempuri.org/MST_CouponsByCityIDOnlineByPageNo";
    private final String METHOD_NAME1 = "MST_CouponsByCityIDOnlineByPageNo";

    /**
     * Written by whichever task's doInBackground ran last; each onPostExecute reads its own
     * parameter of the same name, not this field.
     */
    private String webResponse = "";
    /**
     * Parallel arrays: index i in each describes the same coupon, in the order of the last parsed
     * response. They start empty, and each successful parse replaces all ten at once with arrays
     * sized to that response.
     */
    public String[] couponid = new String[0];
    String[] coupontitle = new String[0];
    String[] couponcode = new String[0];
    String[] storelogo = new String[0];
    String[] coupondate = new String[0];
    String[] cityname = new String[0];
    /**
     * Drawable resource ids resolved from the Store, IsDineIn, IsDelivery and IsTakeAway names, 0
     * where no such drawable exists.
     */
    int[] flag = new int[0], delivery = new int[0], dinein = new int[0], takeaway = new int[0];


    Thread t;
    private ListView li;
    /**
     * Page counter shared by both tasks. Lists1 increments it before each request, so the first
     * tap sends PageNo 20 and the second 30; Lists never resets it, so the count keeps growing
     * across timer reloads.
     */
    public int current_page = 1;


    private TextView txt;

    /**
     * JSON key names used when copying the current object's fields into list1. The array-filling
     * loops spell the same keys as literals, so a renamed key must change in both places.
     */
    private String CouponID = "CouponID";
    private String CouponTitle = "CouponTitle";
    private String StoreLogoPath = "StoreLogoPath";
    private String CouponCode = "CouponCode";
    private String CouponDate = "CouponDate";
    private String CityName = "CityName";
    private String Store = "Store";
    private String IsDineIn = "IsDineIn";
    private String IsDelivery = "IsDelivery";
    private String IsTakeAway = "IsTakeAway";
    /**
     * No-argument Handler bound to the looper of the thread that constructs the fragment; refresh
     * runs and reschedules itself there.
     */
    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.onlinestoreoffer, container, false);
        return rootView;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isOnline() == true) {
            Lists obj = new Lists();
            obj.execute();
            bar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        }



        // reloads the list every five minutes
        refresh = new Runnable() {
            public void run() {
                Lists obj = new Lists();
                obj.execute();
                handler.postDelayed(refresh, 300000);
            }
        };

        // post rather than postDelayed, so the first load starts on the next turn of the looper
        // instead of after five minutes; each run then schedules exactly one successor, keeping a
        // single chain.
        handler.post(refresh);
    }
    /**
     * The timer is stopped when the back stack is empty. Otherwise one entry is popped and the
     * refresh keeps running until the fragment is destroyed.
     */
    public void onBackPressed()
    {
        // Not a Fragment callback, so it runs only when the host calls it explicitly.
        int count = getFragmentManager().getBackStackEntryCount();

        if (count == 0) {
            handler.removeCallbacks(refresh);

        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ending the chain here stops new loads for a destroyed fragment. A task already in flight
        // still completes, and its onPostExecute returns early once getActivity() is null.
        handler.removeCallbacks(refresh);
    }

    /**
     * Reports connectivity through a toast: an active, connected network shows Please Wait..., and
     * anything else, including no active network at all, shows the connect message.
     */
    public final boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            Toast.makeText(getActivity(), "Please Wait...", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Plaease Connect Internet", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Full reload for the stored city: runs the unpaged SOAP method on a background thread, then
     * rebuilds the list, footer and click handler on the main thread.
     */
    private class Lists extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            // Shown here and hidden at the start of onPostExecute, even when the response then
            // fails to parse.
            rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... arg0) {
            // Returns null when the fragment is detached; onPostExecute checks getActivity() again
            // before touching any view.
            if (getActivity() == null) return null;


            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // The city id comes from the private MyPref file, not from the default preferences
            // that a row click writes to.
            SharedPreferences pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            PropertyInfo fromProp = new PropertyInfo();
            fromProp.setName("CityID");
            fromProp.setValue(pref.getString("CityID", null));
            // The stored string is sent as the CityID parameter, declared as an Integer.
            fromProp.setType(Integer.class);
            request.addProperty(fromProp);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 encode the body the way ASP.NET .asmx services expect, with the
            // parameters in the service namespace.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(WSURL);
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            SoapPrimitive response = null;
            try {
                // A plain string result is expected here, which is then parsed as JSON. A failed
                // call leaves response null, and the task returns an empty string.
                response = (SoapPrimitive) envelope.getResponse();
            } catch (SoapFault e) {
                e.printStackTrace();
            }

            // An empty string rather than null, so onPostExecute always gets text to hand to
            // JSONArray.
            webResponse = response == null ? "" : response.toString();


            return webResponse;
        }

        @SuppressLint({"NewApi", "SimpleDateFormat"})
        @Override
        protected void onPostExecute(String webResponse) {
            // The task can outlive the fragment's attachment; returning here avoids using a null
            // activity for resources and for the adapter.
            if (getActivity() == null) return;
            rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);

            JSONArray jsonArray = null;
            try {
                // The response must be a JSON array of coupon objects. If parsing fails,
                // jsonArray stays null and the list is left as it was.
                jsonArray = new JSONArray(webResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonArray == null) return;
            JSONObject object = null;
            // With zero entries the loop below never runs, so the arrays keep the previous load's
            // coupons and the adapter is rebuilt from them.
            int size = jsonArray.length();

            List<String> list1 = new ArrayList<String>();

            for (int i = 0; i < size; i++) {
                try {

                    // On the first pass this is entry 0. The inner loop then drives i to size, so
                    // object is still the first coupon when list1 is filled.
                    object = jsonArray.getJSONObject(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonArray != null) {
                    try {

                        // The arrays are sized and filled from the whole response in one pass, so
                        // each load replaces the previous rows instead of adding to them.
                        couponid = new String[jsonArray.length()];
                        coupontitle = new String[jsonArray.length()];
                        couponcode = new String[jsonArray.length()];
                        storelogo = new String[jsonArray.length()];
                        coupondate = new String[jsonArray.length()];
                        cityname = new String[jsonArray.length()];
                        flag = new int[jsonArray.length()];
                        dinein = new int[jsonArray.length()];
                        delivery = new int[jsonArray.length()];
                        takeaway = new int[jsonArray.length()];




                        // reuses the outer index, so the outer loop ends once all entries are filled
                        for (i = 0; i < jsonArray.length(); i++) {
                            couponid[i] = jsonArray.getJSONObject(i).getString("CouponID");
                            coupontitle[i] = jsonArray.getJSONObject(i).getString("CouponTitle");
                            couponcode[i] = jsonArray.getJSONObject(i).getString("CouponCode");
                            storelogo[i] = jsonArray.getJSONObject(i).getString("StoreLogoPath");
                            coupondate[i] = jsonArray.getJSONObject(i).getString("CouponDate");
                            cityname[i] = jsonArray.getJSONObject(i).getString("CityName");
                            // getIdentifier turns the name found in the response into a drawable
                            // id from this app's package, giving 0 when no drawable has that name.
                            flag[i] = getResources().getIdentifier(jsonArray.getJSONObject(i).getString("Store"), "drawable", getActivity().getPackageName());
                            dinein[i] = getResources().getIdentifier(jsonArray.getJSONObject(i).getString("IsDineIn"), "drawable", getActivity().getPackageName());
                            delivery[i] = getResources().getIdentifier(jsonArray.getJSONObject(i).getString("IsDelivery"), "drawable", getActivity().getPackageName());
                            takeaway[i] = getResources().getIdentifier(jsonArray.getJSONObject(i).getString("IsTakeAway"), "drawable", getActivity().getPackageName());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing key also stops the outer loop. The arrays keep their full
                        // length, the rows from the failing one onward stay null or 0, and the
                        // adapter is still built from them.
                        break;
                    }
                }
                try {

                    // Copies entry 0's fields, as traced above; the first missing key is logged
                    // and the keys after it are skipped.
                    list1.add(object.getString(CouponID));
                    list1.add(object.getString(CouponTitle));
                    list1.add(object.getString(CouponCode));
                    list1.add(object.getString(CouponDate));
                    list1.add(object.getString(StoreLogoPath));
                    list1.add(object.getString(CityName));
                    list1.add(object.getString(Store));
                    list1.add(object.getString(IsDineIn));
                    list1.add(object.getString(IsDelivery));
                    list1.add(object.getString(IsTakeAway));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }



            li = (ListView) rootView.findViewById(R.id.list_allcoupons);
            // A reload replaces the footer of the last load, so the list keeps one Load More.
            li.removeFooterView(btnLoadMore);
            // More than six coupons, for example seven, adds the Load More footer; six or fewer
            // leaves the list without one.
            if (jsonArray.length() > 6) {
                btnLoadMore = new Button(getActivity());
                btnLoadMore.setBackgroundColor(getResources().getColor(R.color.light_background));
                btnLoadMore.setGravity(Gravity.CENTER);
                btnLoadMore.setTextColor(getResources().getColor(R.color.black));
                btnLoadMore.setText("Load More...");
                li.addFooterView(btnLoadMore);
                btnLoadMore.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each tap starts a new Lists1, which advances current_page once.
                        new Lists1().execute();
                    }
                });
            }
            // All ten arrays are passed in the same order on every load, so the adapter reads row
            // i from index i of each.
            adapter = new ListViewAdapter(getActivity(), coupontitle, couponcode, coupondate, cityname, storelogo,flag,dinein,delivery,takeaway);

            li.setAdapter(adapter);

            li.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // couponid is read from the field at tap time, so the position maps onto
                    // whichever load ran last.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("CouponID", couponid[position]);
                    // commit writes synchronously, so the id is stored before the detail activity
                    // starts.
                    editor.commit();
                    Intent in = new Intent(getActivity(), FoodCoupondetails.class);
                    startActivity(in);
                }
            });
        }

    }

    /**
     * Load More task: sends PageNo = current_page * 10 with the same city id and rebuilds the list
     * from that response. It uses li and btnLoadMore as set by a prior Lists run, which holds
     * because only that run's footer starts it.
     */
    private class Lists1 extends AsyncTask<String, Void, String> {
        ProgressDialog progDailog;

        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(getActivity(), "Please Wait...", Toast.LENGTH_SHORT).show();
        }

        protected String doInBackground(String... arg0) {
            if (getActivity() == null) return null;
            // Advanced before the request, so the value sent matches the one onPostExecute
            // recomputes: 1 becomes 2, giving PageNo 20.
            current_page += 1;

            int Pageno = current_page * 10;

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME1);
            SharedPreferences pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            PropertyInfo fromProp = new PropertyInfo();
            fromProp.setName("CityID");
            fromProp.setValue(pref.getString("CityID", null));
            fromProp.setType(Integer.class);
            request.addProperty(fromProp);
            PropertyInfo fromProp1 = new PropertyInfo();
            fromProp1.setName("PageNo");
            fromProp1.setValue(Pageno);
            fromProp1.setType(Integer.class);
            request.addProperty(fromProp1);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(WSURL);
            try {
                androidHttpTransport.call(SOAP_ACTION1, envelope);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            SoapPrimitive response = null;
            try {
                response = (SoapPrimitive) envelope.getResponse();
            } catch (SoapFault e) {
                e.printStackTrace();
            }

            webResponse = response == null ? "" : response.toString();


            return webResponse;
        }

        @SuppressLint({"NewApi", "SimpleDateFormat"})
        @Override
        protected void onPostExecute(String webResponse) {
            if (getActivity() == null) return;
            // Recomputed from the shared counter, giving the PageNo just sent unless another tap
            // advanced it meanwhile.
            int Pageno = current_page * 10;

            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(webResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonArray == null) return;
            JSONObject object = null;
            int size = jsonArray.length();

            List<String> list1 = new ArrayList<String>();

            for (int i = 0; i < size; i++) {
                try {

                    object = jsonArray.getJSONObject(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonArray != null) {
                    try {

                        // Same parse as in Lists: the arrays are rebuilt from this response alone,
                        // so rows that came only from the earlier load are dropped.
                        couponid = new String[jsonArray.length()];
                        coupontitle = new String[jsonArray.length()];
                        couponcode = new String[jsonArray.length()];
                        storelogo = new String[jsonArray.length()];
                        coupondate = new String[jsonArray.length()];
                        cityname = new String[jsonArray.length()];
                        flag = new int[jsonArray.length()];
                        dinein = new int[jsonArray.length()];
                        delivery = new int[jsonArray.length()];
                        takeaway = new int[jsonArray.length()];



                        // reuses the outer index, so the outer loop ends once all entries are filled
                        for (i = 0; i < jsonArray.length(); i++) {
                            couponid[i] = jsonArray.getJSONObject(i).getString("CouponID");
                            coupontitle[i] = jsonArray.getJSONObject(i).getString("CouponTitle");
                            couponcode[i] = jsonArray.getJSONObject(i).getString("CouponCode");
                            storelogo[i] = jsonArray.getJSONObject(i).getString("StoreLogoPath");
                            coupondate[i] = jsonArray.getJSONObject(i).getString("CouponDate");
                            cityname[i] = jsonArray.getJSONObject(i).getString("CityName");
                            flag[i] = getResources().getIdentifier(jsonArray.getJSONObject(i).getString("Store"), "drawable", getActivity().getPackageName());
                            dinein[i] = getResources().getIdentifier(jsonArray.getJSONObject(i).getString("IsDineIn"), "drawable", getActivity().getPackageName());
                            delivery[i] = getResources().getIdentifier(jsonArray.getJSONObject(i).getString("IsDelivery"), "drawable", getActivity().getPackageName());
                            takeaway[i] = getResources().getIdentifier(jsonArray.getJSONObject(i).getString("IsTakeAway"), "drawable", getActivity().getPackageName());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                try {

                    list1.add(object.getString(CouponID));
                    list1.add(object.getString(CouponTitle));
                    list1.add(object.getString(CouponCode));
                    list1.add(object.getString(CouponDate));
                    list1.add(object.getString(StoreLogoPath));
                    list1.add(object.getString(CityName));
                    list1.add(object.getString(Store));
                    list1.add(object.getString(IsDineIn));
                    list1.add(object.getString(IsDelivery));
                    list1.add(object.getString(IsTakeAway));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }





            // Captured before the adapter swap, because a new adapter starts the list back at the
            // top.
            int currentPosition = li.getFirstVisiblePosition();


            // When at least PageNo coupons come back, for example 20 or more after the first tap,
            // the list is scrolled to one row below its previous first visible row; otherwise it
            // stays at the top. Both branches hide the footer with INVISIBLE, which keeps its
            // space in the list.
            if (jsonArray.length() >= Pageno) {


                adapter = new ListViewAdapter(getActivity(), coupontitle, couponcode, coupondate, cityname, storelogo,flag,dinein,delivery,takeaway);
                adapter.notifyDataSetChanged();
                li.setAdapter(adapter);
                li.setSelectionFromTop(currentPosition + 1, 0);
                btnLoadMore.setVisibility(View.INVISIBLE);

            } else {
                adapter = new ListViewAdapter(getActivity(), coupontitle, couponcode, coupondate, cityname, storelogo,flag,dinein,delivery,takeaway);
                adapter.notifyDataSetChanged();
                li.setAdapter(adapter);
                btnLoadMore.setVisibility(View.INVISIBLE);
            }
        }


    }
}
