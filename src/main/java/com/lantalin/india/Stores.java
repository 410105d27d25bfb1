/*
 * Lists the outlets of one store in one city. onCreate titles the screen from the saved StoreName
 * and starts Lists. Lists reads StoreID and CityID from the same "MyPref" preferences, sends them
 * to the SOAP method on a background thread, and gets back one string holding a JSON array. On the
 * main thread that array is split into four parallel arrays (name, website, phone and logo path),
 * which ListViewAdapterForCitywiseStores turns into rows. FoodCoupondetails saves these preference
 * keys before this screen is opened, as FoodCoupondetailsTest checks.
 */
package com.lantalin.india;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Activity that lists the outlets of the store saved in the "MyPref" preferences, in the city saved
 * there, using the MST_CouponStoresByStoreID SOAP method.
 */
public class Stores extends Activity {
	private final String NAMESPACE = "http://tempuri.org/";
	private final String WSURL = "http://www.lantalin-service.example/LantaLin.asmx";
	private final String SOAP_ACTION = "http://tempuri.org/MST_CouponStoresByStoreID";
	private final String METHOD_NAME = "MST_CouponStoresByStoreID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citywisestores);
		// An absent StoreName gives the heading " Stores".
		SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
		TextView note = (TextView) findViewById(R.id.note);
		note.setText(pref.getString("StoreName", "") + " Stores");
		// The task is started only after setContentView, since onPostExecute looks up
		// list_allstores in this layout.
		new Lists().execute();
	}

	private class Lists extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
			PropertyInfo storeid = new PropertyInfo();
			storeid.setName("StoreID");
			// The IDs are saved as strings but typed Integer here; a missing key sends a null
			// value.
			storeid.setValue(pref.getString("StoreID", null));
			storeid.setType(Integer.class);
			request.addProperty(storeid);
			PropertyInfo cityid = new PropertyInfo();
			cityid.setName("CityID");
			cityid.setValue(pref.getString("CityID", null));
			cityid.setType(Integer.class);
			request.addProperty(cityid);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// With dotNet set, ksoap2 writes the request in the form a .NET web service expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			try {
				new HttpTransportSE(WSURL).call(SOAP_ACTION, envelope);
				SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
				// The method's result is a single string of JSON text. A null response and any I/O
				// or XML error all end as "", which the parse below rejects.
				return response == null ? "" : response.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Because of these zero-length defaults, when parsing "" or other non-array text
			// throws, the adapter still gets four empty arrays and the list shows no rows.
			String storeName[] = {};
			String storeWebsite[] = {};
			String storePhoneNo[] = {};
			String storeLogopath[] = {};
			try {
				JSONArray jArr = new JSONArray(result);
				storeName = new String[jArr.length()];
				storeWebsite = new String[jArr.length()];
				storePhoneNo = new String[jArr.length()];
				storeLogopath = new String[jArr.length()];
				// Index i of each array describes the same store, so a two-element array fills
				// slots 0 and 1 of all four.
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject jo = jArr.getJSONObject(i);
					storeName[i] = jo.getString("StoreName");
					storeWebsite[i] = jo.getString("Website");
					storePhoneNo[i] = jo.getString("CustomerCareNumber");
					storeLogopath[i] = jo.getString("StoreLogoPath");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ListView list = (ListView) findViewById(R.id.list_allstores);
			list.setAdapter(new ListViewAdapterForCitywiseStores(Stores.this, storeName,
					storeWebsite, storePhoneNo, storeLogopath));
		}
	}
}
