/*
 * Binds the parallel coupon arrays from Home to list rows, where each row shows the title, code,
 * date and city and hands the store logo path to ImageLoader along with the loader drawable id. A
 * static helper also turns a timestamp string into day/month/year text.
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

public class ListViewAdapter extends BaseAdapter {
	
    // Declare Variables
    Context context;
    String[] coupontitle;
    String[] couponcode;
    String[] coupondate;
    String[] cityname;
    String[] storepath;
    String[] storelink;
    int[] flag;
    int[] dinein;
    int[] delivery;
    int[] takeaway;
    LayoutInflater inflater;
    
    /**
     * The arrays are kept by reference. Each must be at least as long as coupontitle, since
     * getCount uses that length for every row.
     */
    public ListViewAdapter(Context context, String[] coupontitle,
            String[] couponcode, String[] coupondate, String[] cityname, String[] storepath, int[] flag, int[] dinein, int[] delivery, int[] takeaway) {
        this.context = context;
        this.coupontitle = coupontitle;
        this.couponcode = couponcode;
        this.coupondate=coupondate;
        this.cityname = cityname;
        this.storepath = storepath;
        this.flag = flag;
        this.dinein=dinein;
        this.delivery=delivery;
        this.takeaway=takeaway;
    }

    @Override
    public int getCount() {
        return coupontitle.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object or stable id is exposed; Home's click listener indexes its own couponid
        // array by position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Declare Variables

    	int loader = R.drawable.loader;
    		
    	
    	
        TextView txtcouponname;
        TextView txtcouponcode;
        TextView txtcoupondate;
        TextView txtcityname;
        
        
        
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call with convertView ignored, and a new ImageLoader is
        // also created per row.
        View itemView = inflater.inflate(R.layout.list_item, parent, false);

        // Locate the TextViews in list_item.xml
        txtcouponname = (TextView) itemView.findViewById(R.id.coupontitle);
        txtcouponcode = (TextView) itemView.findViewById(R.id.couponcode);
        txtcoupondate = (TextView) itemView.findViewById(R.id.coupondate);
        txtcityname = (TextView) itemView.findViewById(R.id.daysago);
        ImageLoader imgLoader = new ImageLoader(context);
        
        ImageView imgflag = (ImageView) itemView.findViewById(R.id.flag);
        
        
        
        // Capture position and set to the TextViews
        txtcouponname.setText(coupontitle[position]);
        txtcouponcode.setText(couponcode[position]);
        txtcoupondate.setText(coupondate[position]);
        txtcityname.setText(cityname[position]);
        
        imgLoader.DisplayImage(storepath[position], loader, imgflag);
        
        return itemView;
    }
    
	/**
	 * Turns text in the yyyy-MM-dd'T'HH:mm:ss form into dd/MM/yyyy, using the default locale. The
	 * catch names android.net.ParseException, so a java.text.ParseException from parse reaches the
	 * caller through the throws clause.
	 */
	public static String formateDate(String dateString) throws ParseException
    {
    	String reformattedStr ="";
    	
    	SimpleDateFormat sdf;
		try {
			 sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.getDefault());
			 Date  myDate = sdf.parse(dateString);
			 SimpleDateFormat  sdf2 = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
			 reformattedStr = sdf2.format(myDate);
		} catch (android.net.ParseException e) {
			e.printStackTrace();
		}
        
        return reformattedStr;
    }


}
