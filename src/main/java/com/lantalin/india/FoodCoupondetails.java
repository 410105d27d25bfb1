/*
 * Shows the details of one food coupon fetched from a SOAP web service. onCreate checks
 * connectivity and, only when online, starts the background task, titles the action bar and adds a
 * banner ad. The task reads a coupon id from the default shared preferences and sends it to the
 * service, which replies with a string. That string is parsed as a JSON array, and one object from
 * it fills the text views, icons and buttons. Store and city values from that object are written
 * to the separate "MyPref" preferences, and two buttons open other screens.
 */
package com.lantalin.india;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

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
 * Activity whose view fields and public store and city fields are filled in onPostExecute on the
 * UI thread once the service replies.
 */
public class FoodCoupondetails extends Activity {
	TextView coupontitles,couponcodes,coupondetail,coupondate,daysago;
	ImageView storelogo,dinein,delivery,takeaway;
	Activity mactivity;
	Button storeswisecity,citystore;
	/**
	 * Set from the coupon JSON in onPostExecute; they stay null until a reply parses and keep that
	 * state if a key is missing.
	 */
	public String storepath,cityid,storeid,storename,cityname,storecount;
	
	private AdView adView;	
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	private final String NAMESPACE = "http://tempuri.org/";
    private final String WSURL = "http://api.example/LantaLin.asmx";
    private final String SOAP_ACTION = "http://tempuri.org/MST_CouponsByCouponID";
    private final String METHOD_NAME = "MST_CouponsByCouponID";
    /**
     * Overwritten by doInBackground; onPostExecute reads its own parameter of the same name, which
     * shadows this field.
     */
    private String webResponse = "";
    
    /**
     * JSON key names read from each coupon object; each string equals its field name, for example
     * CouponTitle holds "CouponTitle".
     */
    private String CouponID = "CouponID",
			CityID = "CityID",
			StoreID = "StoreID",
			CouponTitle = "CouponTitle",
			CouponDetails = "CouponDetails",
			CouponCode = "CouponCode",
			CouponDate = "CouponDate",
			StoresCityWise = "StoresCityWise",
			CityWiseStore = "CityWiseStore",
			DaysAgo = "DaysAgo",
			Store = "Store",
			StoreLogoPath = "StoreLogoPath",
			StoreName="StoreName",
			CityName="CityName",
			IsDineIn="IsDineIn",
			IsDelivery="IsDelivery",
			IsTakeAway="IsTakeAway",
			StoreCount="StoreCount";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupondetails);
		
		// When offline, nothing loads and the layout keeps its default content, with no title
		// change and no ad.
		if (isOnline()) {
			Lists storelists = new Lists();
		    // execute runs doInBackground on a worker thread and then onPostExecute on the UI
		    // thread, so the views are touched only after the network call ends.
		    storelists.execute();          
        
		    ActionBar actionbar=getActionBar();
		    actionbar.setTitle("food coupons");
		    actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#04458C")));
	
	//ad view
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(AD_UNIT_ID);
	
		// The ad view is appended as the last child of LinearLayout1, below whatever the layout
		// already holds.
		LinearLayout layout = (LinearLayout)findViewById(R.id.LinearLayout1); 		
		layout.addView(adView); 
	
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		}
	}
	 /**
	  * Checks the mobile and Wi-Fi networks, and a connection that is still CONNECTING counts as
	  * online. Shows a toast either way, so it has a visible side effect on each call.
	  */
	 public final boolean isOnline() {
	    	boolean networkStatus = false;
	    	ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	// A type that the device lacks, such as mobile on a Wi-Fi-only tablet, has no info and
	    	// counts as disconnected.
	    	NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE),
	    			wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    	NetworkInfo.State mobileState = mobile == null ? NetworkInfo.State.DISCONNECTED : mobile.getState();
	    	NetworkInfo.State wifiState = wifi == null ? NetworkInfo.State.DISCONNECTED : wifi.getState();
	    	if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING
	    	        || wifiState == NetworkInfo.State.CONNECTING || wifiState == NetworkInfo.State.CONNECTED) {
	    	    	networkStatus = true;
	    	    	Toast.makeText(this, " Please Wait... ",Toast.LENGTH_LONG).show();
	    	 } 
	    	else if (mobileState == NetworkInfo.State.DISCONNECTED || wifiState == NetworkInfo.State.DISCONNECTED) {
	    	    	networkStatus = false;
	    	    	Toast.makeText(this, " Not Connected ",Toast.LENGTH_LONG).show();
	    	}
	    	return networkStatus;
	    }
	
	 /**
	  * Background task that performs the SOAP call, then parses the reply and binds it to the
	  * screen.
	  */
	 private class Lists extends AsyncTask<String, Void, String> {
			@Override
	        protected void onPreExecute() {
	            super.onPreExecute();	            
	        }

			@Override
			protected String doInBackground(String... params) {
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				
				SharedPreferences sh_Pref = PreferenceManager.getDefaultSharedPreferences(FoodCoupondetails.this);
				// Returns null when no coupon id has been saved, and that null is then sent as the
				// parameter value.
				String Couponid = sh_Pref.getString("CouponID", null);
			    PropertyInfo CouponId=new PropertyInfo();
		        CouponId.setName("CouponID");
		        CouponId.setValue(Couponid);
		        // The value is still the stored string; the type only tells ksoap2 which XML type
		        // to declare for the parameter.
		        CouponId.setType(Integer.class);
		        request.addProperty(CouponId);
	
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// Makes ksoap2 build and read the envelope in the form that .NET ASMX services
				// use.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
		        HttpTransportSE httpTransport = new HttpTransportSE(WSURL);    
		        // Network and parse errors are only printed, and the code still goes on to read
		        // whatever response the envelope holds.
		        try {
		        httpTransport.call(SOAP_ACTION, envelope);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (XmlPullParserException e1) {
					e1.printStackTrace();
				}
				SoapPrimitive response = null;
				try {
				// The cast expects the method to return a single primitive value, here the JSON
				// text.
				response = (SoapPrimitive) envelope.getResponse();
				} catch (SoapFault e) {
					e.printStackTrace();
				}
				
				// A missing response becomes "", which JSONArray cannot parse, so onPostExecute
				// leaves the screen unchanged.
				webResponse = response == null ? "" : response.toString();
				return webResponse;
	
			}
			@SuppressLint({ "NewApi", "SimpleDateFormat" })
			@Override
			    protected void onPostExecute(String webResponse) {		
			   JSONArray jsarray = null;
				try {
					// A reply that is not a JSON array leaves jsarray null, so the loop below runs
					// zero times.
					jsarray = new JSONArray(webResponse);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONObject jo = null;
				// After the loop, jo holds the last array element that parsed, so only one coupon
				// is shown even if several come back. With none, the screen stays bare.
				for (int i = 0; jsarray != null && i < jsarray.length(); i++) {
					try {
						jo = jsarray.getJSONObject(i);
					} catch (JSONException e) {						
						e.printStackTrace();
					}
			   }	
			   // Returning here skips every view update and every preference write.
			   if (jo == null) return;
			   coupontitles = (TextView) findViewById(R.id.coupontitle);
			   try {
				// Each key is read in its own try, so a missing key leaves only that one view
				// unchanged and the rest still fill.
				coupontitles.setText(jo.getString(CouponTitle));
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			   
			   couponcodes = (TextView) findViewById(R.id.couponcode);
			   try {
				couponcodes.setText(jo.getString(CouponCode));
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			   coupondetail = (TextView) findViewById(R.id.coupondescription);
			   try {
				coupondetail.setText(jo.getString(CouponDetails));
			} catch (JSONException e) {			
				e.printStackTrace();
			}
			   coupondate = (TextView) findViewById(R.id.coupondate);
			   try {
				coupondate.setText(jo.getString(CouponDate));
			} catch (JSONException e) {			
				e.printStackTrace();
			}
			//preference
			   
				int loader = R.drawable.loader;
				// Stays "" when StoreLogoPath is absent, and the loader below is then called with
				// that empty string.
				String image_url="";
				
				ImageView image = (ImageView) findViewById(R.id.storelogo);
				try {
					image_url = jo.getString(StoreLogoPath);
					// commit writes synchronously on the UI thread; each value goes into "MyPref",
					// not the default preferences the coupon id came from.
					SharedPreferences settings = getSharedPreferences("MyPref",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("StoreLogoPath", image_url);
					editor.commit();
				
				} catch (JSONException e) {			
					e.printStackTrace();
				}
				// Loads the logo from the URL into the storelogo view, passing the loader drawable
				// as its placeholder.
				ImageLoader imgLoader = new ImageLoader(getApplicationContext());							
				imgLoader.DisplayImage(image_url, loader, image);
			   storelogo = (ImageView) findViewById(R.id.storelogo);
		  	   try {
					// The same storelogo view is then given a drawable resource named by the Store
					// value; getIdentifier returns 0 when no drawable has that name.
					storelogo.setImageResource(getResources().getIdentifier(
							jo.getString(Store), "drawable",
							getPackageName()));
					storepath = jo.getString(Store);
					SharedPreferences settings = getSharedPreferences("MyPref",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("StorePath", storepath);
					editor.commit();
				} catch (JSONException e) {				
					e.printStackTrace();
				}
		  	   dinein = (ImageView) findViewById(R.id.dinein);
		  	  	   try {
		  			// The IsDineIn value is used as a drawable name, so the service chooses which
		  			// icon appears; IsDelivery and IsTakeAway below work the same way.
		  			dinein.setImageResource(getResources().getIdentifier(
		  					jo.getString(IsDineIn), "drawable",
		  					getPackageName()));
		  		} catch (JSONException e) {			
		  			e.printStackTrace();
		  		}
			   delivery = (ImageView) findViewById(R.id.delivery);
				try {
					delivery.setImageResource(getResources().getIdentifier(
							jo.getString(IsDelivery), "drawable",
							getPackageName()));
				} catch (JSONException e) {			
					e.printStackTrace();
				}
				takeaway = (ImageView) findViewById(R.id.takeaway);
				try {
					takeaway.setImageResource(getResources().getIdentifier(
							jo.getString(IsTakeAway), "drawable",
							getPackageName()));
				} catch (JSONException e) {			
					e.printStackTrace();
				}
				daysago = (TextView) findViewById(R.id.daysago);
				try {
					daysago.setText(jo.getString(DaysAgo));
				} catch (JSONException e) {			
					e.printStackTrace();
				}
				storeswisecity = (Button) findViewById(R.id.storescity);
				try {
					storeswisecity.setText(jo.getString(StoresCityWise));
				} catch (JSONException e) {			
					e.printStackTrace();
				}
				citystore = (Button) findViewById(R.id.othersstores);
				try {
					citystore.setText(jo.getString(CityWiseStore));
				} catch (JSONException e) {			
					e.printStackTrace();
				}
				try {
					storename = jo.getString(StoreName);
					SharedPreferences settings = getSharedPreferences("MyPref",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("StoreName", storename);
					editor.commit();
				} catch (JSONException e) {			
					e.printStackTrace();
				}
				try {
					// A missing StoreCount leaves storecount null in a fresh activity, and the
					// check below then shows the button.
					storecount = jo.getString(StoreCount);
				} catch (JSONException e) {			
					e.printStackTrace();
				}
				// A count of "0" hides the stores-in-city button; other values show it.
				if("0".equals(storecount))
					storeswisecity.setVisibility(View.GONE);
				else
					storeswisecity.setVisibility(View.VISIBLE);
				
				// City name, city id and store id are each saved under a key equal to their JSON
				// key.
				try {
					cityname = jo.getString(CityName);
					SharedPreferences settings = getSharedPreferences("MyPref",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("CityName", cityname);
					editor.commit();
				} catch (JSONException e) {			
					e.printStackTrace();
				}
				try {
					cityid = jo.getString(CityID);
					SharedPreferences settings = getSharedPreferences("MyPref",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("CityID", cityid);
					editor.commit();
				} catch (JSONException e) {			
					e.printStackTrace();
				}
				try {
					storeid = jo.getString(StoreID);
					SharedPreferences settings = getSharedPreferences("MyPref",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("StoreID", storeid);
					editor.commit();
				} catch (JSONException e) {			
					e.printStackTrace();
				}
			
			//onClick
				storeswisecity.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					// Starts Stores with no extras; any data it needs must come from elsewhere,
					// such as the preferences written above.
					Intent intent = new Intent(FoodCoupondetails.this, Stores.class);
					startActivity(intent);
						}
			
					});
				citystore.setOnClickListener(new View.OnClickListener() {
	    		       @Override
	    		       public void onClick(View v) {
	    		       // Starts CitywiseStores, likewise with no extras attached to the intent.
	    		       Intent intent = new Intent(FoodCoupondetails.this, CitywiseStores.class);
	    		       startActivity(intent);
	    			   }
	    		      });
			 }
	    }
}
