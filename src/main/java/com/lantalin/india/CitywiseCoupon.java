/*
 * Shows a list of coupons fetched from a SOAP web service and fetches it again every five minutes
 * while the fragment lives. onCreate posts the refresh runnable on the fragment's Handler, and
 * each run starts a new Lists task. Lists calls MST_CouponsforHome off the main thread, then
 * parses the returned JSON array on the main thread into parallel arrays for ListViewAdapter.
 * Tapping a row stores that row's couponid entry in the default shared preferences and opens
 * FoodCoupondetails. couponid is state shared between the last parsed fetch and the click
 * listener, and onBackPressed or onDestroy remove the pending refresh.
 */
package com.lantalin.india;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class CitywiseCoupon extends Fragment{
	View rootView;
	Runnable refresh;
	/**
	 * Built during field initialisation, so it posts to the looper of the thread that creates the
	 * fragment; the AsyncTask.execute call inside refresh needs that thread to be the main thread.
	 */
	Handler handler = new Handler();
	public String Team1Name;
	public String Team2Name;
	private final String NAMESPACE = "http://tempuri.org/";
	private final String WSURL = "http://www.lantalin-service.example/LantaLin.asmx";
	private final String SOAP_ACTION = "http://tempuri.org/MST_CouponsforHome";
	private final String METHOD_NAME = "MST_CouponsforHome";
	/**
	 * Written by each background fetch; holds the last raw response, or an empty string when the
	 * call produced none.
	 */
	private String webResponse = "";
	/**
	 * Row-aligned ids from the latest parsed response. It starts empty and keeps its old contents
	 * when a fetch fails to parse, so clicks still match the rows on screen.
	 */
	public String[] couponid = new String[0];
	private ListView li;
	ImageView imgteam1logo, imgteam2logo;
	private TextView txt;
	Thread t;
	Activity mactivity;
	/**
	 * Keys used to read fields from each JSON object into list.
	 */
	private String 	CouponTitle = "CouponTitle";
	private String CouponCode = "CouponCode";
	private String Store = "Store";
	private String IsDineIn = "IsDineIn";
	private String IsDelivery = "IsDelivery";
	private String IsTakeAway = "IsTakeAway";

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		rootView = inflater.inflate(R.layout.citywisecoupon, container,false);
		
		return rootView;
		
		 

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(isOnline()== true){



			Lists lists = new Lists();

			lists.execute();

		}

		
		// The runnable reposts itself after 300000 ms (5 * 60 * 1000), so one fetch runs per cycle
		// until handler.removeCallbacks(refresh) is called in onBackPressed or onDestroy.
		refresh = new Runnable() {
			public void run() {
				Lists lists = new Lists();
				lists.execute();
				handler.postDelayed(refresh, 300000); // 5 minute 60sec*5
			}

		};

		// Runs refresh on the next turn of the looper, so a fetch starts right after onCreate
		// returns and each run schedules the next one.
		handler.post(refresh);
		
	}


	/**
	 * Each fetch builds a new instance, because an AsyncTask can be executed only once.
	 */
	private class Lists extends AsyncTask<String, Void, String> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			// Returns null without sending a request if the fragment has already lost its
			// activity.
			if (getActivity() == null) return null;
			// The request carries no parameters.
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			PreferenceManager.getDefaultSharedPreferences(getActivity());


			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(Request);
			HttpTransportSE androidHtpt = new HttpTransportSE(WSURL);
			// Network and XML errors are only logged, and the envelope is then left without a
			// usable response.
			try {
				androidHtpt.call(SOAP_ACTION, envelope);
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
			// A missing response becomes an empty string, which makes the JSONArray constructor in
			// onPostExecute throw, so a failed call ends with no parsed rows.
			webResponse = response == null ? "" : response.toString();
			return webResponse;
		}


		@SuppressLint({ "NewApi", "SimpleDateFormat" })
		@Override
		protected void onPostExecute(String result) {
			// The task can finish after the fragment is detached, and getResources and getActivity
			// below need an attached fragment.
			if (getActivity() == null) return;

			JSONArray jArr=null;
			try {
				jArr = new JSONArray(result);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			JSONObject jo=null;
			List<String> list=new ArrayList<String>();
			String[] couponName = new String[0];
			String[]couponcode = new String[0];
			String[] coupondate = new String[0];
			String[] cityname = new String[0];
			String[] storelogo = new String[0];
			int flag[] = new int[0];
			int storeIsDineIn[] = new int[0];
			int storeIsDelivery[] = new int[0];
			int storeIsTakeAway[] = new int[0];

			// The inner loop reuses i and leaves it at jArr.length(), so this body runs once. With
			// three objects, indices 0 to 2 are filled, the first object's fields go into list,
			// then i becomes 4 and the loop ends.
			for (int i=0;jArr!=null && i<jArr.length();i++){

				try {
					jo = jArr.getJSONObject(i);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				if(jArr!=null) {
					try {
						// Every array is sized to the response, so index i in each one refers to
						// the same coupon. couponid here replaces the field that the click
						// listener reads.
						couponid = new String[jArr.length()];
						couponName = new String[jArr.length()];
						couponcode = new String[jArr.length()];
						coupondate = new String[jArr.length()];
						cityname = new String[jArr.length()];
						storelogo = new String[jArr.length()];
						flag = new int[jArr.length()];
						storeIsDineIn = new int[jArr.length()];
						storeIsDelivery = new int[jArr.length()];
						storeIsTakeAway = new int[jArr.length()];


						for (i = 0; i < jArr.length(); i++) {

							couponid[i] = jArr.getJSONObject(i).getString("CouponID");
							couponName[i] = jArr.getJSONObject(i).getString("CouponTitle");
							couponcode[i] = jArr.getJSONObject(i).getString("CouponCode");
							coupondate[i] = jArr.getJSONObject(i).getString("CouponDate");
							cityname[i] = jArr.getJSONObject(i).getString("CityName");
							storelogo[i] = jArr.getJSONObject(i).getString("StoreLogoPath");
							// getIdentifier maps the Store string to a drawable id in this package
							// and gives 0 when no drawable has that name; the three service flags
							// below are looked up the same way.
							flag[i] = getResources().getIdentifier(jArr.getJSONObject(i).getString("Store"), "drawable", getActivity().getPackageName());
							storeIsDineIn[i] = getResources().getIdentifier(jArr.getJSONObject(i).getString("IsDineIn"), "drawable", getActivity().getPackageName());
							storeIsDelivery[i] = getResources().getIdentifier(jArr.getJSONObject(i).getString("IsDelivery"), "drawable", getActivity().getPackageName());
							storeIsTakeAway[i] = getResources().getIdentifier(jArr.getJSONObject(i).getString("IsTakeAway"), "drawable", getActivity().getPackageName());


						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A missing key stops parsing: rows before the failing one keep their
						// values, later entries stay null or 0, and the outer loop ends.
						break;
					}



				}

				try {

					// jo is the first object here, and a missing key stops adding the remaining
					// fields.
					list.add(jo.getString(CouponTitle));


					list.add(jo.getString(CouponCode));

					list.add(jo.getString(Store));

					list.add(jo.getString(IsDineIn));

					list.add(jo.getString(IsDelivery));

					list.add(jo.getString(IsTakeAway));


				} catch (JSONException e) {
					e.printStackTrace();
				}

			}


			li=(ListView)rootView.findViewById(R.id.list_allcoupons);
			// When parsing failed, the previous adapter, if any, stays in place, which matches
			// couponid, because that was also left unchanged.
			if (jArr != null) {
				li.setAdapter(new ListViewAdapter(getActivity(), couponName, couponcode, coupondate,
						cityname, storelogo, flag, storeIsDineIn, storeIsDelivery, storeIsTakeAway));
			}

			// The tapped coupon's id reaches FoodCoupondetails through the default preferences,
			// as in the other lists.
			li.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// position indexes couponid in the same order that the adapter received
				// couponName, so tapping row 2 stores couponid[2].
				public void onItemClick(AdapterView<?> parent, final View view,
										int position, long id) {
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
							.putString("CouponID", couponid[position]).commit();
					Intent  in  = new Intent(getActivity(),FoodCoupondetails.class);
					startActivity(in);
				}
			});




		}
	}
	
	
	public interface OnRefreshListener {
		public void onRefresh();
	}
	/**
	 * Stops the periodic refresh when the back stack is empty; otherwise it pops one entry and
	 * the refresh keeps running until the fragment is destroyed.
	 */
	public  void onBackPressed() {
		
		int fragments = getFragmentManager().getBackStackEntryCount();
		
		if(fragments == 0){
			handler.removeCallbacks(refresh);
		}else{
			getFragmentManager().popBackStack();
		}
    
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes only the pending post. A Lists task that is already running still completes, and
		// its onPostExecute returns early once the fragment has no activity.
		handler.removeCallbacks(refresh);
	}
	
	
	
	public final boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, and that case is handled like
		// a disconnected network.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {

			Toast.makeText(getActivity(), 
					"Please Wait...",
					Toast.LENGTH_SHORT).show();


		} else {
			Toast.makeText(getActivity(), 
					"Plaease Connect Internet",
					Toast.LENGTH_SHORT).show();
			return false;

		}
		return false;
	}

}
