/*
 * Lists the stores of a city chosen earlier, loaded from a SOAP web service. onCreate reads the
 * city name from the MyPref preferences for the heading, checks connectivity, and only when online
 * starts a Lists task and styles the action bar. The task sends the stored CityID to
 * MST_CouponStoresByCityID off the main thread. Back on the main thread, it parses the JSON array
 * into parallel arrays for ListViewAdapterForCitywiseStores. The storeid and storecount fields
 * keep the ids and counts of the last parsed response.
 */
package com.lantalin.india;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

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

public class CitywiseStores extends Activity{
	TextView CityName;
	ImageView StorePath;

	public String Team1Name;
	public String Team2Name;
	private final String NAMESPACE = "http://tempuri.org/";
	private final String WSURL = "http://www.lantalin-service.example/LantaLin.asmx";
	private final String SOAP_ACTION = "http://tempuri.org/MST_CouponStoresByCityID";
	private final String METHOD_NAME =  "MST_CouponStoresByCityID";
	private String webResponse = "";
	/**
	 * Stays empty here, because nothing in this activity assigns it.
	 */
	public String[] couponid ={};
	private String StoreID = "StoreID";
	private String StoreName="StoreName";
	private String StoreLogoPath="StoreLogoPath";
	private String Website="Website";
	private String CustomerCareNumber="CustomerCareNumber";
	private String Store="Store";
	private String StoreCount="StoreCount";
	public String storeid[] = {};
	public String storecount[]={};

	ListView list;
	ImageView imgteam1logo, imgteam2logo;

	Activity mactivity;
	private AdView adView;
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citywisestores);
		// Precondition: an earlier screen has stored CityName in MyPref, since the value is used
		// directly below.
		SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);

		String city = pref.getString("CityName", null);

		CityName = (TextView)findViewById(R.id.note);
		// Drops the "City : " prefix, so a stored "City : Pune" gives the heading "Pune City's
		// Stores".
		String replaceString = city.replace("City : ","");
		CityName.setText(replaceString+" City's"+" Stores");
		


		// When offline, no fetch starts and the list stays empty; the toast from isOnline is the
		// only feedback.
		if(isOnline()== true){
			Lists lists = new Lists();
			lists.execute();
			ActionBar actionbar = getActionBar();
			actionbar.setTitle("food coupons");
			actionbar.setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#04458C")));

		}

	}



	/**
	 * Checks the mobile and Wi-Fi networks one by one instead of the active network, and shows a
	 * toast with the outcome.
	 */
	public final boolean isOnline() {
		boolean isConnect = false;
		ConnectivityManager connec = (ConnectivityManager) getBaseContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A connecting network already counts as online here. A type that the device lacks, such as
		// mobile on a Wi-Fi-only tablet, has no info and counts as disconnected.
		NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE),
				wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State mobileState = mobile == null ? NetworkInfo.State.DISCONNECTED : mobile.getState();
		NetworkInfo.State wifiState = wifi == null ? NetworkInfo.State.DISCONNECTED : wifi.getState();
		if (mobileState == android.net.NetworkInfo.State.CONNECTED
				|| mobileState == android.net.NetworkInfo.State.CONNECTING
				|| wifiState == android.net.NetworkInfo.State.CONNECTING
				|| wifiState == android.net.NetworkInfo.State.CONNECTED) {
			// if connected with internet

			Toast.makeText(this, " Please Wait... ", Toast.LENGTH_LONG).show();
			isConnect = true;

		} else if (mobileState == android.net.NetworkInfo.State.DISCONNECTED
				|| wifiState == android.net.NetworkInfo.State.DISCONNECTED) {


			Toast.makeText(this, " Not Connected ", Toast.LENGTH_LONG).show();


			isConnect = false;
		}
		// Stays false with no toast when neither branch matches, for example when both networks
		// report SUSPENDED.
		return isConnect;


	}


	/**
	 * onCreate creates one instance for its single fetch.
	 */
	private class Lists extends AsyncTask<String, Void, String> {
		ProgressDialog progDailog;


		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			// Reads the same MyPref file that onCreate used; getSharedPreferences belongs to the
			// enclosing activity.
			SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
			PropertyInfo cityid = new PropertyInfo();

			cityid.setName("CityID");
			// The stored string is sent as the CityID parameter, with its type declared as
			// Integer.
			cityid.setValue(pref.getString("CityID",null));
			cityid.setType(Integer.class);
			Request.addProperty(cityid);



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
			// An empty string fails JSON parsing in onPostExecute, which leaves every array empty,
			// so the adapter shows no rows.
			webResponse = response == null ? "" : response.toString();
			return webResponse;
		}


		@SuppressLint({ "NewApi", "SimpleDateFormat" })
		@Override
		protected void onPostExecute(String result) {

			JSONArray jArr=null;
			String storeName[] ={};
			String storeLogopath []={};
			String storeWebsite[] ={};
			String storePhoneNo[] ={};

			try {
				jArr = new JSONArray(result);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			JSONObject jo=null;
			List<String> list=new ArrayList<String>();

			// The inner loop reuses i and leaves it at jArr.length(), so this body runs once. With
			// two stores, indices 0 and 1 are filled, then i becomes 3 and the loop ends.
			for (int i=0;jArr!=null && i<jArr.length();i++){

				try {
					jo = jArr.getJSONObject(i);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				int[] flag={};

				if(jArr!=null) {
					try {
						// storeid and storecount are fields, so after the task ends they hold the
						// ids and counts of the last parsed response, with index i matching
						// adapter row i.
						storeid = new String[jArr.length()];
						storeName = new String[jArr.length()];
						storeWebsite = new String[jArr.length()];
						storePhoneNo = new String[jArr.length()];
						storeLogopath = new String[jArr.length()];
						storecount= new String[jArr.length()];


						flag = new int[jArr.length()];


						for (i = 0; i < jArr.length(); i++) {

							storeid[i] = jArr.getJSONObject(i).getString("StoreID");
							storeName[i] = jArr.getJSONObject(i).getString("StoreName");
							storeLogopath[i] = jArr.getJSONObject(i).getString("StoreLogoPath");
							storeWebsite[i] = jArr.getJSONObject(i).getString("Website");
							storePhoneNo[i] = jArr.getJSONObject(i).getString("CustomerCareNumber");
							// getIdentifier gives 0 when no drawable is named after the Store
							// value.
							flag[i] = getResources().getIdentifier(jArr.getJSONObject(i).getString("Store"), "drawable", getPackageName());
							storecount[i]=jArr.getJSONObject(i).getString("StoreCount");

						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A missing key stops parsing, and rows from the failing one on stay null
						// in the arrays passed to the adapter.
						break;
					}

				}

				try {

					// jo is the first object of the array at this point, and a missing key stops
					// adding the remaining fields.
					list.add(jo.getString(StoreID));
					list.add(jo.getString(StoreName));
					list.add(jo.getString(StoreLogoPath));
					list.add(jo.getString(Website));
					list.add(jo.getString(CustomerCareNumber));
					list.add(jo.getString(Store));
					list.add(jo.getString(StoreCount));



				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// Qualified with CitywiseStores.this to reach the activity's ListView field, because
			// the local variable list in this method is the List of strings.
			CitywiseStores.this.list=(ListView)findViewById(R.id.list_allstores);
			// Takes names, websites, phone numbers and logo paths in matching order. With no
			// parsed data, these are the empty arrays from the top of the method, so the list is
			// empty.
			ListViewAdapterForCitywiseStores adapter = new ListViewAdapterForCitywiseStores(CitywiseStores.this, storeName, storeWebsite, storePhoneNo,storeLogopath);
			CitywiseStores.this.list.setAdapter(adapter);

		}



	}

}
