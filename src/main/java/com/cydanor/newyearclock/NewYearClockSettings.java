/*
 * Settings screen that shows the current background and clock choices, read from shared
 * preferences, and lets the user change them. Tapping a row opens a dialog whose grid lists that
 * category's drawables through ImageAdapter. Tapping a grid cell stores the cell's index under
 * "bgtype" or "clocktype", updates the preview and closes the dialog. The static pickerMode, set
 * when a dialog opens, tells the shared adapter which key to write. Three promotional icons pulse
 * and open store pages through MainActivity.openStoreLink.
 */
package com.cydanor.newyearclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class NewYearClockSettings extends Activity {

	private ImageView selectedBgView; 
	private ImageView selectedClockView; 
	private GridView gridView;
	/**
	 * An item's index in these lists is the value saved to preferences and later mapped back to a
	 * drawable by the chains in onCreate.
	 */
	private ArrayList<Integer> clockImageIds;
	private ArrayList<Integer> bgImageIds;
	private SharedPreferences prefs;
	// 0 = picking a background, 1 = picking a clock
	private static int pickerMode = 0;
	/**
	 * Holds only the most recently opened picker; the adapter's click handler and onDestroy
	 * dismiss this one.
	 */
	private Dialog pickerDialog;
	
	private TextView dialogTitle;

	private int bgType=0;
	private int clockType=0;
	
	private LinearLayout selectBgRow;
	private LinearLayout selectClockRow;
	
	private ImageView promoIcon1;
	private ImageView promoIcon2;
	private ImageView promoIcon3;
	/**
	 * One animation instance is shared by all three promo icons, so they pulse in step.
	 */
	private Animation pulseAnimation;
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An exception at any setup step skips the remaining steps, and super.onCreate still runs
		// after the catch.
		try{

				setContentView(R.layout.settings);
				
				prefs = getSharedPreferences("com.cydanor.newyearclock", Context.MODE_PRIVATE);
				
				// Scales from full size down to 90% around the view's center (pivot 0.5 of its own
				// width and height).
				pulseAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				pulseAnimation.setDuration(300);
				pulseAnimation.setInterpolator(new LinearInterpolator());
				// With REVERSE and INFINITE, each 300 ms shrink is followed by a 300 ms grow back,
				// looping forever.
				pulseAnimation.setRepeatCount(Animation.INFINITE);
				pulseAnimation.setRepeatMode(Animation.REVERSE);
				
				bgImageIds=new ArrayList<Integer>();
				clockImageIds=new ArrayList<Integer>();
				
				// The order must match the bgType chain below: index 0 is k_1 through index 8 is
				// k_9.
				bgImageIds.add(R.drawable.k_1);
				bgImageIds.add(R.drawable.k_2);
				bgImageIds.add(R.drawable.k_3);
				bgImageIds.add(R.drawable.k_4);
				bgImageIds.add(R.drawable.k_5);
				bgImageIds.add(R.drawable.k_6);
				bgImageIds.add(R.drawable.k_7);
				bgImageIds.add(R.drawable.k_8);
				bgImageIds.add(R.drawable.k_9);
				
				clockImageIds.add(R.drawable.c1);
				clockImageIds.add(R.drawable.c2);
				clockImageIds.add(R.drawable.c3);
				clockImageIds.add(R.drawable.c4);
				clockImageIds.add(R.drawable.c5);
				clockImageIds.add(R.drawable.c6);
				
				selectedBgView=(ImageView)findViewById(R.id.selectedbg);
				
				selectedClockView=(ImageView)findViewById(R.id.selectedclock);
				
				// An unsaved value defaults to 0, which shows k_1.
				bgType = prefs.getInt("bgtype", 0);
				
				if (bgType == 0) {
					selectedBgView.setImageResource(R.drawable.k_1);
				} else {
				if (bgType == 1) {
					selectedBgView.setImageResource(R.drawable.k_2);
				} else {
				if (bgType == 2) {
					selectedBgView.setImageResource(R.drawable.k_3);
				} else {
				if (bgType == 3) {
					selectedBgView.setImageResource(R.drawable.k_4);
				} else {
				if (bgType == 4) {
					selectedBgView.setImageResource(R.drawable.k_5);
				} else {
				if (bgType == 5) {
					selectedBgView.setImageResource(R.drawable.k_6);
				} else {
				if (bgType == 6) {
					selectedBgView.setImageResource(R.drawable.k_7);
				} else {
				if (bgType == 7) {
					selectedBgView.setImageResource(R.drawable.k_8);
				} else {
							// Any value outside 0 to 7, such as 8 or -1, shows k_9.
							selectedBgView.setImageResource(R.drawable.k_9);
				}}}}}}}}
				
				
				clockType = prefs.getInt("clocktype", 0);
				
				if (clockType == 0) {
					selectedClockView.setImageResource(R.drawable.c1);
				} else {
				if (clockType == 1) {
					selectedClockView.setImageResource(R.drawable.c2);
				} else {
				if (clockType == 2) {
					selectedClockView.setImageResource(R.drawable.c3);
				} else {
				if (clockType == 3) {
					selectedClockView.setImageResource(R.drawable.c4);
				} else {	
				if (clockType == 4) {
					selectedClockView.setImageResource(R.drawable.c5);
				} else {
				if (clockType == 5) {
					selectedClockView.setImageResource(R.drawable.c6);
				} else {
							// Values outside 0 to 5 fall back to c1, the same as the default.
							selectedClockView.setImageResource(R.drawable.c1);
				}}}}}}
				
				
				selectBgRow=(LinearLayout) findViewById(R.id.selectbg);
				selectBgRow.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			        	// A new dialog is built on every tap, and the field is overwritten with
			        	// it.
			        	pickerDialog = new Dialog(NewYearClockSettings.this);
			        	pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        	pickerDialog.setContentView(R.layout.selectbgdialog_layout);
			        	pickerDialog.show();
		        		// Must be set before any grid cell can be tapped, because the adapter
		        		// reads it to choose the preference key.
		        		pickerMode = 0;
		        		dialogTitle = (TextView)pickerDialog.findViewById(R.id.dialogtitle);
		        		dialogTitle.setText("Select background image.");
		        		gridView = (GridView)pickerDialog.findViewById(R.id.gridView1);
		        		gridView.setAdapter(new ImageAdapter(NewYearClockSettings.this, R.layout.grid_row, bgImageIds));
			        }
			   });
				
				selectClockRow=(LinearLayout) findViewById(R.id.selectclock);
				selectClockRow.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			        	pickerDialog = new Dialog(NewYearClockSettings.this);
			        	pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        	pickerDialog.setContentView(R.layout.selectbgdialog_layout);
			        	pickerDialog.show();
		        		pickerMode = 1;
		        		dialogTitle = (TextView)pickerDialog.findViewById(R.id.dialogtitle);
		        		dialogTitle.setText("Select clock type.");
		        		gridView = (GridView)pickerDialog.findViewById(R.id.gridView1);
		        		gridView.setAdapter(new ImageAdapter(NewYearClockSettings.this, R.layout.grid_row, clockImageIds));
			        }
			   });
				
				promoIcon1=(ImageView)findViewById(R.id.i1);
				promoIcon2=(ImageView)findViewById(R.id.i2);
				promoIcon3=(ImageView)findViewById(R.id.i3);
				
				promoIcon1.setAnimation(pulseAnimation);
				promoIcon2.setAnimation(pulseAnimation);
				promoIcon3.setAnimation(pulseAnimation);
				
				promoIcon1.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			        	// Each icon passes a view intent for a store details page to
			        	// MainActivity.openStoreLink.
			        	MainActivity.openStoreLink(NewYearClockSettings.this, new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.wintersnowclock")));
			        }
			   });
				
				promoIcon2.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			        	MainActivity.openStoreLink(NewYearClockSettings.this, new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.photodraw")));
			        	
			        }
			   });
				
				promoIcon3.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			        	MainActivity.openStoreLink(NewYearClockSettings.this, new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.hairstyle")));
			        }
			   });
			
		}
		catch(Exception e){
			
		}
		// Runs after the setup block whether or not that block threw.
		super.onCreate(savedInstanceState);
	}




	// custom image adapter
	public final class ImageAdapter extends ArrayAdapter<Integer> {
		
	    private LayoutInflater inflater;
	    int layoutResId;
	    ArrayList<Integer> items = new ArrayList<Integer>();
	    private ViewHolder holder;
		Context context;
	 
	    /**
	     * The context is cast to Activity for its inflater, so it must be an Activity.
	     */
	    public ImageAdapter(Context context, int layoutResourceId, ArrayList<Integer> data) {
	        super(context, layoutResourceId, data);
	        layoutResId = layoutResourceId;
	        this.context = context;
	        items = data;
	        inflater = ((Activity) context).getLayoutInflater();
	    }
	 
	    
	    @Override
	    public final View getView(final int position, View convertView, ViewGroup parent) {
	 
	        View row = convertView;
	 
	        // New rows are inflated and given a ViewHolder in their tag; recycled rows reuse that
	        // holder and skip findViewById.
	        if(row == null) {
	 
	            row = inflater.inflate(layoutResId, parent, false);
	 
	            holder = new ViewHolder();
	            holder.imageView = (ImageView) row.findViewById(R.id.item_image);
	 
	            row.setTag(holder);
	            
	        } else {
	        	holder = (ViewHolder) row.getTag();
	        }
	 
	        holder.imageView.setImageResource(items.get(position));
	        
	        // The listener is replaced on every bind, so a recycled row captures its current
	        // position.
	        row.setOnClickListener(new OnClickListener() {
	            
				public void onClick(View v) {
					try{
		        		// The saved value is the grid position, not the drawable id, which keeps
		        		// it aligned with the index chains in onCreate.
		        		SharedPreferences.Editor editor = prefs.edit();
		            	if (pickerMode==0){
		            		selectedBgView.setImageResource(items.get(position));
		            		editor.putInt("bgtype", position);
		            	}
	            		else{
	            			selectedClockView.setImageResource(items.get(position));
	            			editor.putInt("clocktype", position);
	            		}
	            		pickerDialog.dismiss();
	            		// commit writes synchronously once the dialog is dismissed; a failure
	            		// anywhere in this handler is caught and the choice is not saved.
	            		editor.commit();
	            	}
	            	catch(Exception e){
					}
				}
	        	});

	        return row;
	    }
	 
	    public final class ViewHolder {
	        ImageView imageView;
	    }
	}




	@Override
	protected void onDestroy() {
		// A picker left open would leak its window with the destroyed activity.
		if (pickerDialog != null) {
			pickerDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Hands every result straight to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
		
}
