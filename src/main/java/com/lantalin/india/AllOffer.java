/*
 * Shows a scrolling list of coupons for city ID 1. The coupons arrive as a JSON array carried in
 * the string response of an ASMX SOAP web service. A Handler-posted Runnable starts a Lists task
 * at once and then repeatedly. Lists calls MST_CouponsByCityID off the UI thread, then on the UI
 * thread splits each JSON object's fields into parallel arrays that ListViewAdapter reads. When
 * more than six coupons arrive, a Load More footer starts Lists1, which raises current_page, calls
 * MST_CouponsByCityIDPageNo and refills the same arrays and adapter. Tapping a row saves its
 * CouponID in default SharedPreferences and opens FoodCoupondetails.
 */
package com.lantalin.india;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
 * Both AsyncTask inner classes write this fragment's fields directly, so whichever onPostExecute
 * runs last decides what the list shows.
 */
public class AllOffer extends Fragment {


	View rootView;
	/**
	 * Each SOAP_ACTION is NAMESPACE followed by its METHOD_NAME. Lists uses the unnumbered pair
	 * and Lists1 uses the pair ending in 1.
	 */
	private final String NAMESPACE = "http://tempuri.org/";
	private final String WSURL = "http://www.coupon-service.example/LantaLin.asmx";
	private final String SOAP_ACTION = "http://tempuri.org/MST_CouponsByCityID";
	private final String METHOD_NAME = "MST_CouponsByCityID";
	private final String SOAP_ACTION1 = "http://tempuri.org/MST_CouponsByCityIDPageNo";
	private final String METHOD_NAME1 = "MST_CouponsByCityIDPageNo";
	/**
	 * Raw text of the last response from either task; it is set in doInBackground and is empty
	 * when no primitive response came back.
	 */
	private String webResponse = "";
	ListViewAdapter adapter;
	Button btnLoadMore;
	/**
	 * Parallel arrays indexed by list position: entry i of each holds a field of the i-th object
	 * of the last parsed response. The empty initial arrays give the adapter valid input before
	 * any load.
	 */
	String[] coupontitle = new String[0];
	String[] couponcode = new String[0];
	String[] coupondate = new String[0];
	String[] cityname = new String[0];
	String[] storelogo = new String[0];
	/**
	 * Drawable resource IDs looked up by name from the Store, IsDineIn, IsDelivery and IsTakeAway
	 * fields; Resources.getIdentifier gives 0 when no drawable has that name.
	 */
	int[] flag = new int[0];
	int[] delivery = new int[0];
	int[] dinein = new int[0];
	int[] takeaway = new int[0];
	ImageView imgteam1logo, imgteam2logo;
	private ProgressBar bar;
	private ListView li;
	public String Team1Name, Team2Name;
	private TextView txt;
	Activity mactivity;
	/**
	 * Page counter for Lists1. It starts at 1 and is raised before each Load More request; nothing
	 * here resets it when a periodic reload runs.
	 */
	public int current_page = 1;
	/**
	 * Coupon IDs in list order. The item click listener reads couponid[position], so this array
	 * must keep the same length and order as the arrays handed to the adapter.
	 */
	public String[] couponid = new String[0];
	/**
	 * Bound to the Looper of the thread that constructs the fragment, so refresh and the tasks it
	 * starts are posted from that thread.
	 */
	Handler handler;
	Runnable refresh;
	Thread t;

	/**
	 * JSON keys read through json_data in the per-row collection step; they match the literal keys
	 * used in the array-filling loop.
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

	public AllOffer() {
		this.handler = new Handler();
	}

	/**
	 * rootView is the only view reference the tasks use to find the progress bar and the list.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.alloffers, container, false);
		return rootView;
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (isOnline()) {
			Lists task = new Lists();
			task.execute();
			bar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		}

		// reloads the coupon list now and then every five minutes
		refresh = new Runnable() {

			@Override
			public void run() {
				Lists task = new Lists();
				task.execute();
				// Reposts itself, so the list reloads every 300000 ms (5 minutes) until
				// onBackPressed or onDestroy removes the callback.
				handler.postDelayed(refresh, 300000);
			}
		};

		// Posting, rather than calling run directly, defers the first Lists task until the current
		// main-thread message, including this onCreate, has finished.
		handler.post(refresh);
	}

	public void onBackPressed() {
		int count = getFragmentManager().getBackStackEntryCount();

		// Periodic reloads stop when the back stack is empty. Otherwise this call just pops a
		// fragment.
		if (count == 0) {
			handler.removeCallbacks(refresh);
		} else {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(refresh);
	}

	/**
	 * Shows "Please Wait..." when the active network reports connected, and a connect prompt when
	 * there is no active network or it is not connected.
	 */
	public final boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getActivity()
				.getSystemService(getActivity().CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			Toast.makeText(getActivity(), "Please Wait...",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), "Plaease Connect Internet",
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * Loads the first page of coupons and builds the list, footer and click handling from it.
	 */
	private class Lists extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the progress bar before the network call; onPostExecute hides it unless the
			// fragment has detached first.
			rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}

		protected String doInBackground(String... args) {
			// getActivity() is null once the fragment is detached; the same check at the start of
			// onPostExecute then stops any view work.
			if (getActivity() == null) return null;

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getActivity());

			// CityID is fixed at 1. The value is a string but is given the Integer type for ksoap2
			// serialization.
			PropertyInfo fromProp1 = new PropertyInfo();
			fromProp1.setName("CityID");
			fromProp1.setValue("1");
			fromProp1.setType(Integer.class);
			request.addProperty(fromProp1);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// dotNet makes ksoap2 write the parameters in the namespace-qualified form an ASMX
			// service expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE httpTransport = new HttpTransportSE(WSURL);

			// Transport and XML failures are only logged, and the code goes on to read whatever
			// response the envelope holds.
			try {
				httpTransport.call(SOAP_ACTION, envelope);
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
			// A missing response becomes the empty string. The JSONArray constructor rejects it,
			// so onPostExecute hides the progress bar, returns early and leaves the previous list
			// on screen.
			webResponse = response == null ? "" : response.toString();
			return webResponse;
		}

		@SuppressLint({ "NewApi", "SimpleDateFormat" })
		protected void onPostExecute(String result) {
			if (getActivity() == null) return;
			rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			JSONArray jArr = null;
			try {
				jArr = new JSONArray(result);
			} catch (JSONException e) {

				e.printStackTrace();
			}
			if (jArr == null) return;

			JSONObject json_data = null;
			List<String> list1 = new ArrayList<String>();
			for (int i = 0; i < jArr.length(); i++) {
				try {
					json_data = jArr.getJSONObject(i);
				} catch (JSONException e) {

					e.printStackTrace();
				}
				try {
					if (jArr != null) {
						// Each array is reallocated to the response length, so a reload replaces
						// the earlier rows instead of appending to them. Example: a 12-object
						// response yields twelve-element arrays indexed 0 to 11.
						couponid = new String[jArr.length()];
						coupontitle = new String[jArr.length()];
						couponcode = new String[jArr.length()];
						storelogo = new String[jArr.length()];
						coupondate = new String[jArr.length()];
						cityname = new String[jArr.length()];
						flag = new int[jArr.length()];
						dinein = new int[jArr.length()];
						delivery = new int[jArr.length()];
						takeaway = new int[jArr.length()];
						for (i = 0; i < jArr.length(); i++) {
							couponid[i] = jArr.getJSONObject(i).getString(
									"CouponID");
							coupontitle[i] = jArr.getJSONObject(i).getString(
									"CouponTitle");
							couponcode[i] = jArr.getJSONObject(i).getString(
									"CouponCode");
							storelogo[i] = jArr.getJSONObject(i).getString(
									"StoreLogoPath");
							coupondate[i] = jArr.getJSONObject(i).getString(
									"CouponDate");
							cityname[i] = jArr.getJSONObject(i).getString(
									"CityName");
							// The Store string is used as a drawable name; an unknown name stores
							// 0.
							flag[i] = getResources().getIdentifier(
									jArr.getJSONObject(i).getString("Store"),
									"drawable",
									getActivity().getPackageName());
							dinein[i] = getResources().getIdentifier(
									jArr.getJSONObject(i).getString("IsDineIn"),
									"drawable",
									getActivity().getPackageName());
							delivery[i] = getResources().getIdentifier(
									jArr.getJSONObject(i)
											.getString("IsDelivery"),
									"drawable",
									getActivity().getPackageName());
							takeaway[i] = getResources()
									.getIdentifier(
											jArr.getJSONObject(i).getString(
													"IsTakeAway"), "drawable",
											getActivity().getPackageName());
						}
					}
				} catch (JSONException e) {

					// A missing key in any object ends the parse. The arrays keep the entries
					// filled so far and hold null or 0 in the rest.
					e.printStackTrace();
					break;
				}
				try {
					list1.add(json_data.getString(CouponID));
					list1.add(json_data.getString(CouponTitle));
					list1.add(json_data.getString(CouponCode));
					list1.add(json_data.getString(CouponDate));
					list1.add(json_data.getString(StoreLogoPath));
					list1.add(json_data.getString(CityName));
					list1.add(json_data.getString(Store));
					list1.add(json_data.getString(IsDineIn));
					list1.add(json_data.getString(IsDelivery));
					list1.add(json_data.getString(IsTakeAway));
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			li = (ListView) rootView.findViewById(R.id.list_allcoupons);
			// A reload replaces the footer of the last load, so the list keeps one Load More.
			li.removeFooterView(btnLoadMore);
			// Only responses with more than six rows get a Load More footer. Example: 7 coupons
			// add the button; 6 do not.
			if (jArr.length() > 6) {
				btnLoadMore = new Button(getActivity());
				btnLoadMore.setBackgroundColor(getResources().getColor(
						R.color.light_background));
				btnLoadMore.setGravity(Gravity.CENTER);
				btnLoadMore.setTextColor(getResources().getColor(R.color.black));
				btnLoadMore.setText("Load More...");

				adapter = new ListViewAdapter(getActivity(), coupontitle,
						couponcode, coupondate, cityname, storelogo, flag,
						dinein, delivery, takeaway);

				li.setTextFilterEnabled(true);
				li.addFooterView(btnLoadMore);
				btnLoadMore.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Each tap starts a new Lists1, so quick repeated taps raise current_page
						// more than once.
						new Lists1().execute();
					}
				});

			} else {
				adapter = new ListViewAdapter(getActivity(), coupontitle,
						couponcode, coupondate, cityname, storelogo, flag,
						dinein, delivery, takeaway);
			}
			li.setAdapter(adapter);

			li.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The detail screen receives the chosen coupon through this SharedPreferences
					// entry. commit writes synchronously, so the value is stored before the
					// activity starts.
					final SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					Editor editor = pref.edit();

					editor.putString("CouponID", couponid[position]);
					editor.commit();

					Intent in = new Intent(getActivity(),
							FoodCoupondetails.class);
					startActivity(in);
				}
			});

			adapter = new ListViewAdapter(getActivity(), coupontitle,
					couponcode, coupondate, cityname, storelogo, flag, dinein,
					delivery, takeaway);
			li.setAdapter(adapter);
			li.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					final SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					Editor editor = pref.edit();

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
	 * Handles the Load More footer: it fetches a page by number and rebuilds the adapter from the
	 * arrays it refills.
	 */
	private class Lists1 extends AsyncTask<String, Void, String> {
		ProgressDialog progDailog;

		/**
		 * Shows only a toast; unlike Lists, this task leaves the progress bar untouched.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(getActivity(), "Please Wait...",
					Toast.LENGTH_SHORT).show();
		}

		protected String doInBackground(String... args) {
			if (getActivity() == null) return null;

			// current_page is raised on the background thread before the request is built.
			// Example: the first tap moves it from 1 to 2 and sends PageNo 20.
			current_page++;
			int Pageno = current_page * 10;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME1);
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getActivity());

			PropertyInfo fromProp1 = new PropertyInfo();
			fromProp1.setName("PageNo");
			fromProp1.setValue(Pageno);
			fromProp1.setType(Integer.class);
			request.addProperty(fromProp1);

			PropertyInfo fromProp2 = new PropertyInfo();
			fromProp2.setName("CityID");
			fromProp2.setValue("1");
			fromProp2.setType(Integer.class);
			request.addProperty(fromProp2);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE httpTransport = new HttpTransportSE(WSURL);

			try {
				httpTransport.call(SOAP_ACTION1, envelope);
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
		protected void onPostExecute(String result) {
			if (getActivity() == null) return;
			// This threshold uses 7 per page and reads current_page after doInBackground has
			// raised it. Example: on page 2, the footer stays when at least 14 rows arrive and is
			// hidden otherwise.
			int Pageno = current_page * 7;
			JSONArray jArr = null;
			try {
				jArr = new JSONArray(result);
			} catch (JSONException e) {

				e.printStackTrace();
			}
			if (jArr == null) return;

			JSONObject json_data = null;
			List<String> list1 = new ArrayList<String>();
			for (int i = 0; i < jArr.length(); i++) {
				try {
					json_data = jArr.getJSONObject(i);
				} catch (JSONException e) {

					e.printStackTrace();
				}
				try {
					if (jArr != null) {
						// As in Lists, the arrays are replaced by this response's contents, so the
						// rows this page returns become the whole list shown afterwards.
						couponid = new String[jArr.length()];
						coupontitle = new String[jArr.length()];
						couponcode = new String[jArr.length()];
						storelogo = new String[jArr.length()];
						coupondate = new String[jArr.length()];
						cityname = new String[jArr.length()];
						flag = new int[jArr.length()];
						dinein = new int[jArr.length()];
						delivery = new int[jArr.length()];
						takeaway = new int[jArr.length()];
						for (i = 0; i < jArr.length(); i++) {
							couponid[i] = jArr.getJSONObject(i).getString(
									"CouponID");
							coupontitle[i] = jArr.getJSONObject(i).getString(
									"CouponTitle");
							couponcode[i] = jArr.getJSONObject(i).getString(
									"CouponCode");
							storelogo[i] = jArr.getJSONObject(i).getString(
									"StoreLogoPath");
							coupondate[i] = jArr.getJSONObject(i).getString(
									"CouponDate");
							cityname[i] = jArr.getJSONObject(i).getString(
									"CityName");
							flag[i] = getResources().getIdentifier(
									jArr.getJSONObject(i).getString("Store"),
									"drawable",
									getActivity().getPackageName());
							dinein[i] = getResources().getIdentifier(
									jArr.getJSONObject(i).getString("IsDineIn"),
									"drawable",
									getActivity().getPackageName());
							delivery[i] = getResources().getIdentifier(
									jArr.getJSONObject(i)
											.getString("IsDelivery"),
									"drawable",
									getActivity().getPackageName());
							takeaway[i] = getResources()
									.getIdentifier(
											jArr.getJSONObject(i).getString(
													"IsTakeAway"), "drawable",
											getActivity().getPackageName());
						}
					}
				} catch (JSONException e) {

					e.printStackTrace();
					break;
				}
				try {
					list1.add(json_data.getString(CouponID));
					list1.add(json_data.getString(CouponTitle));
					list1.add(json_data.getString(CouponCode));
					list1.add(json_data.getString(CouponDate));
					list1.add(json_data.getString(StoreLogoPath));
					list1.add(json_data.getString(CityName));
					list1.add(json_data.getString(Store));
					list1.add(json_data.getString(IsDineIn));
					list1.add(json_data.getString(IsDelivery));
					list1.add(json_data.getString(IsTakeAway));
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
			// Recorded before the new adapter is set so that the view can be scrolled back near
			// where the user was.
			int currentPosition = li.getFirstVisiblePosition();
			if ((jArr.length() >= Pageno)) {
				adapter = new ListViewAdapter(getActivity(), coupontitle,
						couponcode, coupondate, cityname, storelogo, flag,
						dinein, delivery, takeaway);
				adapter.notifyDataSetChanged();
				li.setAdapter(adapter);
				// Moves the list to five rows past the row that was first visible and places that
				// row at the top edge.
				li.setSelectionFromTop(currentPosition + 5, 0);

			} else {
				adapter = new ListViewAdapter(getActivity(), coupontitle,
						couponcode, coupondate, cityname, storelogo, flag,
						dinein, delivery, takeaway);
				adapter.notifyDataSetChanged();
				li.setAdapter(adapter);
				// INVISIBLE hides the button but keeps its space; the footer stays attached until
				// the next Lists load removes it.
				btnLoadMore.setVisibility(View.INVISIBLE);

			}
		}
	}
}
