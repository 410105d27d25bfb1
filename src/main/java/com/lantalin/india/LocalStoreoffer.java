/*
 * Shows the local coupons for the city stored under CityID in the "MyPref" preferences, loaded
 * from a SOAP web service whose response is a JSON array carried as a string. onCreate posts a
 * Runnable on the main-thread Handler that starts a Lists task at once and again every 300000 ms
 * until its callbacks are removed. Each task calls the service in doInBackground. Its
 * onPostExecute parses the array into parallel field arrays, builds a ListViewAdapter from them
 * and wires a Load More footer that runs Lists1 for a paged request. Both tasks overwrite the same
 * field arrays and webResponse, so the task that finishes last decides what the list shows.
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
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class LocalStoreoffer extends Fragment {
	View rootView;
	/**
	 * Namespace, endpoint and the unpaged operation used by Lists; SOAP_ACTION is the action sent
	 * with METHOD_NAME.
	 */
	private final String NAMESPACE = "http://tempuri.org/",
			WSURL = "http://www.coupon-service.example/LantaLin.asmx",
			SOAP_ACTION = "http://tempuri.org/MST_CouponsByCityIDLocal",
			METHOD_NAME = "MST_CouponsByCityIDLocal";

	/**
	 * Paged operation used by Lists1, which sends PageNo in addition to CityID.
	 */
	private final String SOAP_ACTION1 = "http://tempuri.org/MST_CouponsByCityIDLocalByPageNo",
			METHOD_NAME1 = "MST_CouponsByCityIDLocalByPageNo";

	/**
	 * Raw text of the latest response, written by whichever task finished its background call
	 * last; an empty string stands for no response.
	 */
	private String webResponse = "";
	private ListView li;
	Button btnLoadMore;
	private ProgressBar bar;
	ListViewAdapter adapter;
	/**
	 * Parallel arrays with one slot per coupon of the last parsed response: index i in each refers
	 * to the same coupon, and the adapter and the click handler rely on that alignment. They start
	 * empty and each load replaces them whole instead of appending.
	 */
	String[] coupontitle = new String[] {};
	String[] couponcode = new String[] {};
	String[] coupondate = new String[] {};
	String[] cityname = new String[] {};
	String[] storelogo = new String[] {};
	private TextView txt;
	/**
	 * Drawable resource ids looked up by name from each coupon's Store, IsDineIn, IsDelivery and
	 * IsTakeAway strings; 0 where no drawable has that name.
	 */
	int[] flag = new int[] {};
	int[] delivery = new int[] {};
	int[] dinein = new int[] {};
	int[] takeaway = new int[] {};
	ViewPager ViewPager;
	public String Team1Name, Team2Name;

	ImageView imgteam1logo, imgteam2logo;
	/**
	 * Page counter for Load More. Lists1 increments it before each request, and Lists never resets
	 * it, so a periodic reload keeps the advanced value.
	 */
	public int current_page = 1;
	public String[] couponid = new String[] {};
	Thread t;
	Activity mactivity;
	Runnable refresh;

	/**
	 * JSON keys read into list1 for each record; they match the literal keys used to fill the
	 * arrays.
	 */
	private String CouponID = "CouponID", CouponTitle = "CouponTitle",
			StoreLogoPath = "StoreLogoPath", CouponCode = "CouponCode",
			CouponDate = "CouponDate", CityName = "CityName", Store = "Store",
			IsDineIn = "IsDineIn", IsDelivery = "IsDelivery",
			IsTakeAway = "IsTakeAway";
	/**
	 * Created during field initialisation on the main thread, so refresh runs there and can start
	 * AsyncTasks.
	 */
	Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.localstoreoffer, container, false);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isOnline()) {

			Lists task = new Lists();
			task.execute();
			bar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		}
		// Reschedules itself after each run, giving one load every 300000 ms (five minutes) for as
		// long as the callback stays posted.
		refresh = new Runnable() {

			public void run() {
				Lists task = new Lists();
				task.execute();

				handler.postDelayed(refresh, 300000L);
			}
		};
		// post runs the first load on the next pass of the main loop, without the five-minute
		// delay.
		handler.post(refresh);
	}

	/**
	 * Periodic refreshing stops when the back stack is empty. Otherwise one entry is popped and
	 * the timer keeps running until the fragment is destroyed.
	 */
	public void onBackPressed() {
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
		// Stops the periodic loads so no new task is started for a destroyed fragment.
		handler.removeCallbacks(refresh);
	}

	/**
	 * First-page load: fetches the city's local coupons and rebuilds the list, its footer and its
	 * item click handling.
	 */
	private class Lists extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground, so the bar shows while the request is
			// in flight; onPostExecute hides it again.
			rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// A detached fragment has no activity to read preferences from, so the task returns
			// null without calling the service.
			if (getActivity() == null) return null;

			// CityID is read as a string from the "MyPref" preferences but is declared to the
			// service as Integer.
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			SharedPreferences pref = getActivity().getSharedPreferences("MyPref",
					Context.MODE_PRIVATE);
			PropertyInfo fromProp = new PropertyInfo();
			fromProp.setName("CityID");
			fromProp.setValue(pref.getString("CityID", null));
			fromProp.setType(Integer.class);
			request.addProperty(fromProp);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapSerializationEnvelope.VER11);
			// dotNet makes ksoap2 encode the request in the form ASP.NET services expect.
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
				response = (SoapPrimitive) envelope.getResponse();
			} catch (SoapFault e) {
				e.printStackTrace();
			}
			// A missing response becomes an empty string, which JSONArray rejects, so
			// onPostExecute returns without changing the list.
			webResponse = response == null ? "" : response.toString();
			return webResponse;
		}

		@SuppressLint({ "NewApi", "SimpleDateFormat" })
		@Override
		protected void onPostExecute(String result) {
			// The task can finish after the fragment has left its activity, and getResources and
			// getActivity below need it attached.
			if (getActivity() == null) return;

			rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// On malformed or empty text the previous adapter stays in place, with the progress
			// bar already hidden.
			if (jsonArray == null) return;
			List<String> list1 = new ArrayList<String>();
			JSONObject jo = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					jo = jsonArray.getJSONObject(i);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsonArray != null) {
					try {

						// Each array is sized to the whole response, so 9 coupons give 9 slots,
						// and the arrays from the previous load are dropped.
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
						// reuses the outer index, so the outer loop ends after this pass
						for (i = 0; i < jsonArray.length(); i++) {
							couponid[i] = jsonArray.getJSONObject(i).getString(
									"CouponID");
							coupontitle[i] = jsonArray.getJSONObject(i)
									.getString("CouponTitle");
							couponcode[i] = jsonArray.getJSONObject(i)
									.getString("CouponCode");
							storelogo[i] = jsonArray.getJSONObject(i)
									.getString("StoreLogoPath");
							coupondate[i] = jsonArray.getJSONObject(i)
									.getString("CouponDate");
							cityname[i] = jsonArray.getJSONObject(i).getString(
									"CityName");
							// getIdentifier turns the Store string into a drawable id in this
							// app's package and returns 0 when no drawable has that name.
							flag[i] = getResources().getIdentifier(
									jsonArray.getJSONObject(i).getString(
											"Store"), "drawable",
									getActivity().getPackageName());
							dinein[i] = getResources().getIdentifier(
									jsonArray.getJSONObject(i).getString(
											"IsDineIn"), "drawable",
									getActivity().getPackageName());
							delivery[i] = getResources().getIdentifier(
									jsonArray.getJSONObject(i).getString(
											"IsDelivery"), "drawable",
									getActivity().getPackageName());
							takeaway[i] = getResources().getIdentifier(
									jsonArray.getJSONObject(i).getString(
											"IsTakeAway"), "drawable",
									getActivity().getPackageName());
						}

					} catch (JSONException e) {
						e.printStackTrace();
						// A missing key stops parsing. The arrays keep the slots filled so far,
						// with null or 0 in the rest, and the adapter below is still built from
						// them.
						break;
					}

				}

				try {

					list1.add(jo.getString(CouponID));
					list1.add(jo.getString(CouponTitle));
					list1.add(jo.getString(CouponCode));

					list1.add(jo.getString(CouponDate));
					list1.add(jo.getString(StoreLogoPath));
					list1.add(jo.getString(CityName));
					list1.add(jo.getString(Store));
					list1.add(jo.getString(IsDineIn));
					list1.add(jo.getString(IsDelivery));
					list1.add(jo.getString(IsTakeAway));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			li = (ListView) rootView.findViewById(R.id.list_allcoupons);
			// A reload replaces the footer of the last load, so the list keeps one Load More.
			li.removeFooterView(btnLoadMore);
			// Load More is added only when the response holds more than 6 coupons, so 7 or more.
			// It is added before setAdapter, which older Android versions require for footers.
			if (jsonArray.length() > 6) {
				btnLoadMore = new Button(getActivity());
				btnLoadMore.setBackgroundColor(getResources().getColor(
						R.color.light_background));
				btnLoadMore.setGravity(Gravity.CENTER);
				btnLoadMore.setTextColor(getResources().getColor(R.color.black));
				btnLoadMore.setText("Load More...");
				li.addFooterView(btnLoadMore);
				btnLoadMore.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new Lists1().execute();
					}
				});
			}
			// The arrays themselves were replaced, so a fresh adapter is built over them instead
			// of notifying the old one.
			adapter = new ListViewAdapter(getActivity(), coupontitle,
					couponcode, coupondate, cityname, storelogo, flag, dinein,
					delivery, takeaway);
			li.setAdapter(adapter);
			li.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The chosen coupon's id goes to FoodCoupondetails through the default shared
					// preferences, not "MyPref". commit writes synchronously, so the value is
					// stored before the activity is started.
					SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = pref.edit();
					// position indexes couponid directly because no header view sits above the
					// coupons.
					editor.putString("CouponID", couponid[position]);
					editor.commit();
					Intent in = new Intent(getActivity(),
							FoodCoupondetails.class);
					startActivity(in);

				}
			});
		}
	}

	/**
	 * Shows "Please Wait..." when the active network is connected and a connect prompt otherwise;
	 * it calls getActivity, so the fragment must be attached.
	 */
	public final boolean isOnline() {

		ConnectivityManager connMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {

			Toast.makeText(getActivity(), "Please Wait...", Toast.LENGTH_SHORT).show();
		} else {

			Toast.makeText(getActivity(), "Plaease Connect Internet", Toast.LENGTH_SHORT)
					.show();
		}

		return false;
	}

	/**
	 * Next-page load started from the Load More footer. It replaces the list with the paged
	 * response and hides the footer when the response is shorter than the threshold.
	 */
	private class Lists1 extends AsyncTask<String, Void, String> {
		ProgressDialog progDailog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(getActivity(), "Please Wait...", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(String... params) {
			if (getActivity() == null) return null;
			// Incremented on the background thread before the request, so the first click moves
			// the counter from 1 to 2.
			current_page += 1;
			// The PageNo sent is current_page times 8: 16 on the first click, 24 on the second.
			int pageNo = current_page * 8;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME1);
			SharedPreferences pref = getActivity().getSharedPreferences("MyPref",
					Context.MODE_PRIVATE);

			// PageNo is added before CityID, so the request carries the two parameters in that
			// order.
			PropertyInfo fromProp1 = new PropertyInfo();
			fromProp1.setName("PageNo");
			fromProp1.setValue(pageNo);
			fromProp1.setType(Integer.class);
			request.addProperty(fromProp1);

			PropertyInfo fromProp = new PropertyInfo();
			fromProp.setName("CityID");
			fromProp.setValue(pref.getString("CityID", null));
			fromProp.setType(Integer.class);
			request.addProperty(fromProp);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapSerializationEnvelope.VER11);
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

		@SuppressLint({ "NewApi", "SimpleDateFormat" })
		@Override
		protected void onPostExecute(String result) {
			if (getActivity() == null) return;

			// The threshold for keeping Load More is current_page times 7, giving 14 after the
			// first click and 21 after the second.
			int pageNo = current_page * 7;

			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonArray == null) return;
			List<String> list1 = new ArrayList<String>();
			JSONObject jo = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					jo = jsonArray.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsonArray != null) {
					try {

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
						// reuses the outer index, so the outer loop ends after this pass
						for (i = 0; i < jsonArray.length(); i++) {
							couponid[i] = jsonArray.getJSONObject(i).getString(
									"CouponID");
							coupontitle[i] = jsonArray.getJSONObject(i)
									.getString("CouponTitle");
							couponcode[i] = jsonArray.getJSONObject(i)
									.getString("CouponCode");
							storelogo[i] = jsonArray.getJSONObject(i)
									.getString("StoreLogoPath");
							coupondate[i] = jsonArray.getJSONObject(i)
									.getString("CouponDate");
							cityname[i] = jsonArray.getJSONObject(i).getString(
									"CityName");
							flag[i] = getResources().getIdentifier(
									jsonArray.getJSONObject(i).getString(
											"Store"), "drawable",
									getActivity().getPackageName());
							dinein[i] = getResources().getIdentifier(
									jsonArray.getJSONObject(i).getString(
											"IsDineIn"), "drawable",
									getActivity().getPackageName());
							delivery[i] = getResources().getIdentifier(
									jsonArray.getJSONObject(i).getString(
											"IsDelivery"), "drawable",
									getActivity().getPackageName());
							takeaway[i] = getResources().getIdentifier(
									jsonArray.getJSONObject(i).getString(
											"IsTakeAway"), "drawable",
									getActivity().getPackageName());
						}

					} catch (JSONException e) {
						e.printStackTrace();
						break;
					}

				}

				try {

					list1.add(jo.getString(CouponID));
					list1.add(jo.getString(CouponTitle));
					list1.add(jo.getString(CouponCode));

					list1.add(jo.getString(CouponDate));
					list1.add(jo.getString(StoreLogoPath));
					list1.add(jo.getString(CityName));
					list1.add(jo.getString(Store));
					list1.add(jo.getString(IsDineIn));
					list1.add(jo.getString(IsDelivery));
					list1.add(jo.getString(IsTakeAway));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Read before the adapter is swapped so the list can be returned near where the user
			// was.
			int currentPosition = li.getFirstVisiblePosition();
			// With current_page at 2, a response of 14 or more coupons keeps the footer and shows
			// the row after the old first visible one at the top; fewer than 14 hides the footer.
			if (jsonArray.length() >= pageNo) {
				adapter = new ListViewAdapter(getActivity(), coupontitle,
						couponcode, coupondate, cityname, storelogo, flag,
						dinein, delivery, takeaway);
				adapter.notifyDataSetChanged();
				li.setAdapter(adapter);
				li.setSelectionFromTop(currentPosition + 1, 0);
			} else {
				adapter = new ListViewAdapter(getActivity(), coupontitle,
						couponcode, coupondate, cityname, storelogo, flag,
						dinein, delivery, takeaway);
				adapter.notifyDataSetChanged();
				li.setAdapter(adapter);
				// INVISIBLE hides the footer and stops its clicks but keeps its space; the next
				// Lists reload removes it.
				btnLoadMore.setVisibility(Button.INVISIBLE);
			}
		}
	}

}
