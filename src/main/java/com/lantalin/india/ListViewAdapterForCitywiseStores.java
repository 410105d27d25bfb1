/*
 * Adapts parallel arrays of store name, website, phone number and logo path into ListView rows,
 * one row per index. A static helper also rewrites a timestamp string as day/month/year.
 */
package com.lantalin.india;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ListViewAdapterForCitywiseStores extends BaseAdapter {
	Context context;
	String[] storename;
	String[] website;
	String[] phoneno;
	
	String[] storepath;
	int[] flag;
	LayoutInflater inflater;

	public ListViewAdapterForCitywiseStores(Context context,
			String[] storename, String[] website,String[] phoneno,String[] storepath) {
		super();
		this.context = context;
		this.storename = storename;
		this.website = website;
		this.phoneno = phoneno;
		this.storepath=storepath;
		this.flag=flag;
	}

	@Override
	public int getCount() {
		// The row count comes from storename alone, so website, phoneno and storepath need at
		// least as many entries or getView fails with an index error.
		return this.storename.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int loader = R.drawable.loader;
		inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused; attachToRoot false
		// leaves adding the row to the ListView.
		View itemView = inflater.inflate(R.layout.list_item_citystores, parent,false);
		TextView txtstorename = (TextView) itemView.findViewById(R.id.storename);
		TextView txtwebsite = (TextView) itemView.findViewById(R.id.website);
		TextView txtphoneno = (TextView) itemView.findViewById(R.id.phoneno);
		ImageLoader imgLoader=new ImageLoader(context);
		ImageView imglogo=(ImageView)itemView.findViewById(R.id.flag);
		
		
		txtstorename.setText(storename[position]);
		txtwebsite.setText(website[position]);
		txtphoneno.setText(phoneno[position]);
		// The logo is requested from ImageLoader by its path, with the loader drawable passed
		// alongside for this row's image view.
		imgLoader.DisplayImage(storepath[position], loader, imglogo);
		
		return itemView;
	}
	public static String formateDate(String dateString)
			throws ParseException {
		String formattedDate = "";
		try {
			// Input
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
					Locale.getDefault());
			Date date = null;

			// Input must match yyyy-MM-dd'T'HH:mm:ss in the default locale; text that doesn't
			// parse raises java.text.ParseException, which reaches the caller through the throws
			// clause.
			date = sdf.parse(dateString);

			// Output
			sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			formattedDate = sdf.format(date);
		} catch (android.net.ParseException e) {
			e.printStackTrace();
		}
		return formattedDate;
	}
	
}
