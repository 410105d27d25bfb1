/*
 * Shows a list of coupons fetched from a SOAP web service and lets the user page through more of
 * them. A Handler runs the refresh Runnable, which starts a Lists task when the network check
 * passes. Lists calls the home method, parses the JSON array text in the reply into parallel
 * per-field arrays held in fields, and binds them to a ListViewAdapter. When more than six coupons
 * arrive, a Load More footer is added; its clicks run Lists1, which asks for a page derived from
 * current_page and rebinds the list from the new reply. Tapping a row stores that coupon's id in
 * default SharedPreferences and opens FoodCoupondetails.
 */
package com.lantalin.india;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class Home extends Fragment {
	/**
	 * Set in onCreateView; both tasks' main-thread callbacks look up the progress bar and the list
	 * through it.
	 */
	View rootView;
	public String Team1Name, Team2Name;
	ImageView imgteam1logo, imgteam2logo;

	private final String NAMESPACE = "http://tempuri.org/";

	/**
	 * Both tasks post to this endpoint and differ only in SOAP action and method name.
	 */
	private final String WSURL = "http://www.couponservice.example/LantaLin.asmx";
	// Initialize SOAP action
	private final String SOAP_ACTION = "http://tempuri.org/MST_CouponsforHome";
	// Initialize soap method
	private final String METHOD_NAME = "MST_CouponsforHome";

	/**
	 * Paged method used by Lists1, which sends one integer PageNo parameter.
	 */
	private final String SOAP_ACTION1 = "http://tempuri.org/MST_CouponsforHomeByPageNo";
	private final String METHOD_NAME1 = "MST_CouponsforHomeByPageNo";
	/**
	 * Holds the last raw reply from either task, or an empty string when no response came back; it
	 * is written on the worker thread.
	 */
	private String webResponse = "";

	/**
	 * Parallel arrays with one slot per coupon in the latest reply, so index i in each array
	 * describes the same coupon and a list position maps straight onto it. Both tasks replace them
	 * wholesale; they start empty so an adapter built from them reports zero rows.
	 */
	String[] coupontitle = new String[0];
	String[] couponcode = new String[0];
	String[] coupondate = new String[0];
	String[] cityname = new String[0];
	String[] storelogo = new String[0];
	/**
	 * Drawable resource ids looked up by the name in each record's Store field; getIdentifier
	 * gives 0 when no drawable of that name exists.
	 */
	int[] flag = new int[0];
	/**
	 * Same name-to-drawable lookup, applied to the IsDelivery, IsDineIn and IsTakeAway fields.
	 */
	int[] delivery = new int[0];
	int[] dinein = new int[0];
	int[] takeaway = new int[0];
	private ListView li;
	private TextView txt;
	ListViewAdapter adapter;
	Runnable refresh;
	private ProgressBar bar;
	Activity mactivity;
	Button btnLoadMore;
	/**
	 * Starts at 1 and is bumped by each Lists1 run before its request, so the first Load More asks
	 * for page 2.
	 */
	public int current_page = 1;
	public String[] couponid = new String[0];
	/**
	 * JSON keys of a coupon record; CouponID is also the SharedPreferences key a tapped row's id
	 * is written under.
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
	Thread t;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.home, container, false);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isOnline()) {
			Lists lists = new Lists();
			lists.execute();
			bar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		}
		// Each run checks the network with isOnline1, which shows an exit dialog when offline, and
		// starts a fresh Lists task when connected.
		refresh = new Runnable() {
			public void run() {
				if (isOnline1()) {
					Lists lists = new Lists();
					lists.execute();
				}
				// Reposts itself whether or not a load started; 900000000 ms is about 10.4 days
				// between runs.
				handler.postDelayed(refresh, 900000000);
			}
		};
		// Posting instead of calling run() directly defers the first run to a later message on
		// this thread's looper.
		handler.post(refresh);
	}

	/**
	 * Bound to the looper of the thread that creates the fragment, so refresh and the task starts
	 * it makes run on that thread.
	 */
	Handler handler = new Handler();

	/**
	 * With an empty back stack, the periodic refresh is cancelled. Otherwise only the top entry is
	 * popped and refresh stays scheduled until the fragment is destroyed.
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
		// Drops the pending refresh so it cannot start a task after the fragment is destroyed.
		handler.removeCallbacks(refresh);
	}

	/**
	 * Loads the home coupon list: the SOAP call runs on a worker thread, and onPostExecute
	 * rebuilds the arrays and the list on the main thread. An AsyncTask instance runs only once,
	 * which is why every refresh creates a new one.
	 */
	private class Lists extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... urls) {
			// getActivity is null once the fragment is detached; onPostExecute makes the same
			// check before it touches any views.
			if (getActivity() == null) return null;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapSerializationEnvelope.VER11);
			// Makes ksoap2 encode the request in the form ASP.NET services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(WSURL);

			// Transport and XML errors are only logged, and execution goes on to read whatever
			// response the envelope holds.
			try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			SoapPrimitive response = null;
			try {
				// The reply is read as one primitive value holding the JSON text; a SOAP fault is
				// logged and leaves response null.
				response = (SoapPrimitive) envelope.getResponse();
			} catch (SoapFault e) {
				e.printStackTrace();
			}

			// A null response becomes an empty string. That string fails JSON parsing in
			// onPostExecute, which then returns without touching the list.
			webResponse = response == null ? "" : response.toString();

			return webResponse;
		}

		@SuppressLint({ "NewApi", "SimpleDateFormat" }) @Override
		protected void onPostExecute(String webRes) {
			if (getActivity() == null) return;
			// Hidden before parsing, so the bar disappears even when the reply cannot be used.
			rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			
			JSONArray obj = null;
			try {
				obj = new JSONArray(webRes);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			if (obj == null) return;
			JSONObject jo = null;
			
			List<String> list = new ArrayList<String>();
			// The inner loop below reuses i. After filling every slot it leaves i at obj.length(),
			// so this loop ends after its first pass.
			for (int i = 0; i < obj.length(); i++) {
				try {
					jo = obj.getJSONObject(i);
				} catch (JSONException e1) {
					
					e1.printStackTrace();
				}
				try {

					// Every array is reallocated at the reply's length, so rows from an earlier
					// load are dropped rather than kept.
					if (obj != null) {
						couponid = new String[obj.length()];
						coupontitle = new String[obj.length()];
						couponcode = new String[obj.length()];
						storelogo = new String[obj.length()];
						coupondate = new String[obj.length()];
						cityname = new String[obj.length()];
						flag = new int[obj.length()];
						dinein = new int[obj.length()];
						delivery = new int[obj.length()];
						takeaway = new int[obj.length()];

						for (i = 0; i < obj.length(); i++) {
							couponid[i] = obj.getJSONObject(i).getString(
									"CouponID");

							coupontitle[i] = obj.getJSONObject(i).getString(
									"CouponTitle");

							couponcode[i] = obj.getJSONObject(i).getString(
									"CouponCode");

							storelogo[i] = obj.getJSONObject(i).getString(
									"StoreLogoPath");
							coupondate[i] = obj.getJSONObject(i).getString(
									"CouponDate");

							cityname[i] = obj.getJSONObject(i).getString(
									"CityName");

							// The field's text is resolved as a drawable name in this app's
							// package.
							flag[i] = getResources().getIdentifier(
									obj.getJSONObject(i).getString("Store"),
									"drawable",
									getActivity().getPackageName());

							dinein[i] = getResources().getIdentifier(
									obj.getJSONObject(i).getString("IsDineIn"),
									"drawable",
									getActivity().getPackageName());

							delivery[i] = getResources().getIdentifier(
									obj.getJSONObject(i)
											.getString("IsDelivery"),
									"drawable",
									getActivity().getPackageName());

							takeaway[i] = getResources().getIdentifier(
									obj.getJSONObject(i).getString("IsTakeAway"),
									"drawable",
									getActivity().getPackageName());
						}

					}
					// A missing key anywhere in this block is logged and ends the loop through the
					// break. Arrays keep the rows filled before the failing record and hold null
					// or 0 after it.
					list.add(jo.getString(CouponID));
					list.add(jo.getString(CouponTitle));
					list.add(jo.getString(CouponCode));
					list.add(jo.getString(CouponDate));
					list.add(jo.getString(StoreLogoPath));
					list.add(jo.getString(CityName));
					list.add(jo.getString(Store));
					list.add(jo.getString(IsDineIn));
					list.add(jo.getString(IsDelivery));
					list.add(jo.getString(IsTakeAway));
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			}

			li = (ListView)rootView. findViewById(R.id.list_allcoupons);
			// A reload replaces the footer of the last load, so the list keeps one Load More.
			li.removeFooterView(btnLoadMore);

			// More than six coupons earns a Load More footer: a reply of 7 adds it, while a reply
			// of 6 does not.
			if (obj.length() > 6) {
				// Adding Load More button to lisview at bottom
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
				// Added before setAdapter below, because older ListView versions require footers
				// to be added before the adapter is set.
				li.addFooterView(btnLoadMore);

				btnLoadMore.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						// Starting a new async task
						new Lists1()
								.execute();
					}
				});
			} else {
				adapter = new ListViewAdapter(getActivity(), coupontitle,
						couponcode, coupondate, cityname, storelogo, flag,
						dinein, delivery, takeaway);
			}
			li.setAdapter(adapter);
			// registering click event on li
			
			li.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	            	
	            	// The chosen id travels through default SharedPreferences rather than the
	            	// Intent; commit writes it synchronously before the activity starts.
	            	SharedPreferences sp=PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor ed = sp.edit();
					ed.putString(CouponID,couponid[position]);
					ed.commit();
					
					Intent in =new Intent(getActivity(), FoodCoupondetails.class);
		            startActivity(in);
	            }
	        });

			

			// This adapter and listener replace the ones just set. They are built from the same
			// arrays, so the rows shown are the same.
			adapter = new ListViewAdapter(getActivity(), coupontitle, couponcode,
					coupondate, cityname, storelogo, flag, dinein, delivery,
					takeaway);
			li.setAdapter(adapter);
			
			li.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	            	
	            	SharedPreferences sp=PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor ed = sp.edit();
					ed.putString(CouponID,couponid[position]);
					ed.commit();
					Intent in =new Intent(getActivity(), FoodCoupondetails.class);
		            startActivity(in);
	            }
	        });



		}

	}
	
	//asynctask to load more coupons when user clicks on loadmore button
	
	private class Lists1 extends AsyncTask<String, Void, String> {
		 ProgressDialog progDailog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(getActivity(), "Please Wait...", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(String... urls) {
			// Runs on Load More clicks: it advances current_page, sends a PageNo derived from it,
			// and then swaps the list to the arrays parsed from the reply.
			if (getActivity() == null) return null;
			// Incremented on the worker thread before the request, so a failed call still advances
			// the page.
			current_page += 1;
			// For example, current_page 2 gives PageNo 20 and current_page 3 gives 30.
			int Pageno = current_page * 10;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME1);
			SharedPreferences sp=PreferenceManager
					.getDefaultSharedPreferences(getActivity());
		
			PropertyInfo fromProp = new PropertyInfo();
			fromProp.setName("PageNo");
			fromProp.setValue(Pageno);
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

		@SuppressLint({ "NewApi", "SimpleDateFormat" }) @Override
		protected void onPostExecute(String webRes) {
			if (getActivity() == null) return;
			// Threshold for keeping Load More, which is current_page times 7 (14 on page 2),
			// unlike the request's times-10 value.
			int Pageno = current_page * 7;
			
			JSONArray obj = null;
			try {
				obj = new JSONArray(webRes);
			} catch (JSONException e3) {
				e3.printStackTrace();
			}
			if (obj == null) return;
			JSONObject jo = null;
			
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < obj.length(); i++) {
				try {
					jo = obj.getJSONObject(i);
				} catch (JSONException e1) {
					
					e1.printStackTrace();
				}
				try {

					if (obj != null) {
						// As in Lists, the reply replaces all arrays, so the list shows only the
						// rows this response holds.
						couponid = new String[obj.length()];
						coupontitle = new String[obj.length()];
						couponcode = new String[obj.length()];
						storelogo = new String[obj.length()];
						coupondate = new String[obj.length()];
						cityname = new String[obj.length()];
						flag = new int[obj.length()];
						dinein = new int[obj.length()];
						delivery = new int[obj.length()];
						takeaway = new int[obj.length()];

						for (i = 0; i < obj.length(); i++) {
							couponid[i] = obj.getJSONObject(i).getString(
									"CouponID");
							coupontitle[i] = obj.getJSONObject(i).getString(
									"CouponTitle");
							couponcode[i] = obj.getJSONObject(i).getString(
									"CouponCode");
							storelogo[i] = obj.getJSONObject(i).getString(
									"StoreLogoPath");
							coupondate[i] = obj.getJSONObject(i).getString(
									"CouponDate");
							cityname[i] = obj.getJSONObject(i).getString(
									"CityName");

							flag[i] = getResources().getIdentifier(
									obj.getJSONObject(i).getString("Store"),
									"drawable",
									getActivity().getPackageName());

							dinein[i] = getResources().getIdentifier(
									obj.getJSONObject(i).getString("IsDineIn"),
									"drawable",
									getActivity().getPackageName());

							delivery[i] = getResources().getIdentifier(
									obj.getJSONObject(i)
											.getString("IsDelivery"),
									"drawable",
									getActivity().getPackageName());

							takeaway[i] = getResources()
									.getIdentifier(
											obj.getJSONObject(i).getString(
													"IsTakeAway"), "drawable",
											getActivity().getPackageName());
						}

					}
					list.add(jo.getString(CouponID));
					list.add(jo.getString(CouponTitle));
					list.add(jo.getString(CouponCode));
					list.add(jo.getString(CouponDate));
					list.add(jo.getString(StoreLogoPath));
					list.add(jo.getString(CityName));
					list.add(jo.getString(Store));
					list.add(jo.getString(IsDineIn));
					list.add(jo.getString(IsDelivery));
					list.add(jo.getString(IsTakeAway));
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			}

			// Saved before setAdapter, so the view can be placed back near where the user was.
			int currentPosition = li.getFirstVisiblePosition();
			// A reply with at least Pageno rows keeps the button and scrolls five rows past the
			// saved position. On page 2, a reply of 15 rows keeps the button and a reply of 13
			// hides it.
			if (obj.length() >= Pageno) {
				

				adapter = new ListViewAdapter(getActivity(), coupontitle,
						couponcode, coupondate, cityname, storelogo, flag,
						dinein, delivery, takeaway);
				adapter.notifyDataSetChanged();
				li.setAdapter(adapter);
				li.setSelectionFromTop(currentPosition + 5, 0);
			} else {
				adapter = new ListViewAdapter(getActivity(), coupontitle, couponcode,
						coupondate, cityname, storelogo, flag, dinein, delivery,
						takeaway);

				adapter.notifyDataSetChanged();

				li.setAdapter(adapter);
				// INVISIBLE keeps the footer's space in the list and only hides the button.
				btnLoadMore.setVisibility(View.INVISIBLE);

			}
			

						}

	}

	/**
	 * Reports the active network's state with a toast.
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
	 * Returns true only when an active network is connected or connecting, available, and
	 * connected. Otherwise it shows a non-cancelable dialog whose single Exit button ends the
	 * process.
	 */
	public final boolean isOnline1() {
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			isConnected = true;
			Toast.makeText(getActivity(), "Please Wait...", Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());

			// set title
			alertDialogBuilder.setTitle("Please Check Internet Connection");

			// set dialog message
			alertDialogBuilder
					.setMessage("Click to exit!")
					.setCancelable(false)

					.setNegativeButton("Exit",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// Exit stops the whole app process, not just the current
									// activity.
									android.os.Process
											.killProcess(android.os.Process.myPid());
									System.exit(1);
								}
							});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();

		}
		return isConnected;
	}

}
