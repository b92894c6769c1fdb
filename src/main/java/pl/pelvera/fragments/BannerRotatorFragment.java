/*
 * Fetches a list of banners, each an image URL and a click link, from the webservice once per
 * created view. It then shows a random one in ivBanner and swaps it every DELAY milliseconds. The
 * getBanners task owns both the fetched list and the rotator Runnable, and that Runnable reposts
 * itself on the fragment's Handler. onDestroyView cancels the task and removes the Runnable, so
 * the rotation ends with the view. Tapping the banner opens its link through an ACTION_VIEW
 * intent.
 */
package pl.pelvera.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Random;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.preference.SharedPreferences;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pelvera.Application;
import pl.pelvera.R;
import pl.pelvera.functions.Webservice;

public class BannerRotatorFragment extends Fragment {
	/**
	 * Rotation interval in milliseconds: 30000 ms is 30 seconds.
	 */
	public static final int DELAY = 30000;
	
	ImageView ivBanner;
	
	DisplayImageOptions bannersDisplayImageOptions;
	
	SharedPreferences userPreferences;
	
	Handler handler;
	
	/**
	 * The fetch for the current view, whose rotation ends with that view
	 */
	getBanners bannersTask;
	
	/**
	 * Holds one banner from the server reply: the image URL and the link opened on tap.
	 */
	public class Banner {
		private String _image;
		private String _link;
		
		public void setImage(String imageURL){
			this._image = imageURL;
		}
		
		public String getImage(){
			return _image;
		}
		
		public void setLink(String imageLink){
			this._link = imageLink;
		}
		
		public String getLink(){
			return _link;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_banner_rotator, container,
				false);
	
		ivBanner = (ImageView) rootView.findViewById(R.id.ivBanner);
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		userPreferences = Application.userPreferences;
		
		handler = new Handler();
		
		/* Init image loader options */
		bannersDisplayImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.transparent_background)
		.showImageForEmptyUri(R.drawable.transparent_background)
		.showImageOnFail(R.drawable.transparent_background)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		/* End init image loader options */
		
		bannersTask = new getBanners();
		// One fetch per created view; the rotation it starts is tied to this task object.
		bannersTask.execute();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A fetch still running never starts the rotation, and a started rotation stops
		bannersTask.cancel(false);
		handler.removeCallbacks(bannersTask.rotator);
	}
	
	public class getBanners extends AsyncTask<Void, Void, Void> {
		ArrayList<Banner> banners = new ArrayList<Banner>();
		
		@Override
	    protected Void doInBackground(Void... params) {	    	
			// userPreferences is assigned in onViewCreated before execute(), so it is set when
			// this background code runs.
			String login = userPreferences.getString("login", "");
			
		    Webservice webservice = new Webservice("getBaner");
		    webservice.addProperty("login", login);
			
			String response = webservice.call();
			
			// On an empty or "call_error" reply, bad JSON or a non-zero status, banners stays
			// empty and no rotation ever starts.
			if(!response.equals("") && !response.equals("call_error")) {
				try {
					JSONObject jsonResponse = new JSONObject(response);
					
					int status = jsonResponse.getInt("status");
					
					if(status == 0) {
						JSONArray bannersArray = jsonResponse.getJSONArray("banner");
					
						if(bannersArray.length() > 0) {
							for(int i = 0; i < bannersArray.length(); i++) {
								JSONObject rotatorBannerItem = bannersArray.getJSONObject(i);
							
								String itemImage = rotatorBannerItem.getString("path_img");
								String itemLink = rotatorBannerItem.getString("click_baner_link");
							
								Banner banner = new Banner();
								banner.setImage(itemImage);
								banner.setLink(itemLink);
								
								banners.add(banner);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			
	    	return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void result) {	
	    	// The size check matters because nextInt needs a positive bound.
	    	if(banners != null && banners.size() > 0) {
	    		rotator.run();
	    	}
	    }
	    
	    protected Runnable rotator = new Runnable() {
	    	public void run() {
	    		// Each pick is independent, so the same banner can show twice in a row; with 3
	    		// banners nextInt(3) returns 0, 1 or 2.
	    		Banner bannerItem = banners.get(new Random().nextInt(banners.size()));
				
				String itemImage = bannerItem.getImage();
				String itemLink = bannerItem.getLink();
				
				// The tag holds the current banner's link, so a tap opens whichever banner is
				// showing at that moment.
				ivBanner.setTag(itemLink);
				ivBanner.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						String link = (String)view.getTag();
						
						Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						startActivity(browser);
					}
				});
			    
				ImageLoader.getInstance().displayImage(itemImage, ivBanner, bannersDisplayImageOptions);
				// Reschedules itself, so rotation continues every DELAY milliseconds until the view
				// is destroyed.
				handler.postDelayed(this, DELAY);
	    	}
	    };
	}
}
