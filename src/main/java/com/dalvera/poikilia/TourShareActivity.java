/*
 * Lets the user share a tour by email, Facebook or Twitter, with each panel made visible only when
 * the layer has text for it. A network counts as logged in when WebAuthActivity holds a token for
 * it. The login buttons either start WebAuthActivity for a result (code 1 for Twitter, 2 for
 * Facebook) or clear the stored token, and onActivityResult refreshes the matching controls. A
 * Facebook post opens WebFBDialog on a feed dialog URL built from the layer's share fields and the
 * token; a Twitter post opens TweetActivity with the tour id.
 */
package com.dalvera.poikilia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.poikilia.model.Layer;

public class TourShareActivity extends NoSearchActivity {

	/**
	 * Set only when the Facebook panel is built, and updateUI uses it as the sign that the
	 * Facebook controls exist.
	 */
	ImageButton mFacebookLoginButton;

	private Button mFacebookPostButton;
	private ImageButton mTwitterLoginButton;

	private Button mTwitterPostButton;
	private TextView mFacebookText;
	private TextView mTwitterText;
	private Layer mLayer;

	/**
	 * All share panels depend on mLayer; with no layer none is made visible and only the layout is
	 * shown.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			String id = intent.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			mLayer = LayersTree.getLayer(id);

			if (mLayer!=null)
				this.setTitle(mLayer.mTitle);
		} 

		setContentView(R.layout.share);

		
		if(mLayer!=null)
		{

		// The email controls appear only when the layer has email text.
		if (mLayer.shareemailtext != null) {

			findViewById(R.id.share_email_label).setVisibility(View.VISIBLE);
			findViewById(R.id.share_email_cmd).setVisibility(View.VISIBLE);

		}

		if (mLayer.sharefacebooktext != null) {

			mFacebookLoginButton = (ImageButton) findViewById(R.id.share_facebook_login);
			// initFbButton dereferences mFacebookLoginButton, so it runs only after that lookup.
			initFbButton();
		
			mFacebookText = (TextView) findViewById(R.id.facebook_txt);
			mFacebookPostButton = (Button) findViewById(R.id.share_facebook_cmd);
			findViewById(R.id.share_facebook_label).setVisibility(View.VISIBLE);
			findViewById(R.id.share_facebook_login_panel).setVisibility(View.VISIBLE);
			mFacebookLoginButton.setVisibility(View.VISIBLE);
			
			mFacebookPostButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					postStatusUpdate();
				}
			});
			
			// Sets the post button and label from the current token.
			updateUI();
		}
		
		
		if (mLayer.sharetwittertext != null) {

			mTwitterLoginButton = (ImageButton) findViewById(R.id.share_twitter_login);
			mTwitterText = (TextView) findViewById(R.id.twitter_txt);
			mTwitterPostButton = (Button) findViewById(R.id.share_twitter_cmd);
			
			mTwitterLoginButton.setVisibility(View.VISIBLE);
			findViewById(R.id.share_twitter_label).setVisibility(View.VISIBLE);
			findViewById(R.id.share_twitter_login_panel).setVisibility(View.VISIBLE);
			
			// initTwButton uses all three Twitter views, so it runs after all three are looked up.
			initTwButton();
		
			mTwitterPostButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(TourShareActivity.this,TweetActivity.class);
					// Passes the tour id under the same extra key this activity was opened with.
					intent.putExtra("com.dalvera.poikilia.TOUR_ID",mLayer.mId);
					startActivity(intent);
				}
			});
			
		}
		}
}


 @Override
	protected void onResume() {
		super.onResume();
		// Facebook controls are refreshed on every return to the foreground. Twitter controls
		// change only through onLoginTw and onActivityResult.
		updateUI();
	}

 @Override
 protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
	 super.onActivityResult(requestCode,  resultCode, intent);
	 // Codes 1 and 2 come from onLoginTw and onLoginFb. Code 3, from postStatusUpdate, gets no
	 // handling here.
	 if (requestCode == 1) {
		 initTwButton();
	 }

	 if (requestCode == 2) {
		 
		 initFbButton();
		 
		 if (resultCode == RESULT_OK) {
			// updateUI below overwrites this label from the token state, because
			// mFacebookLoginButton is set whenever this flow can run.
			mFacebookText.setText(getString(R.string.share_twitter_logged_in));
			 mFacebookPostButton.setVisibility(View.VISIBLE);
		 } else {
			 mFacebookText.setText(getString(R.string.share_twitter_not_logged));
		 }
		 
		 updateUI();
	 }

 }
 
 private void updateUI() {
		// The login state may have changed while we were gone; refresh the Facebook controls.
		if (mFacebookLoginButton != null) {

			// Logged in means a Facebook token is stored.
			boolean logged = isFbSessionValid();
			mFacebookPostButton.setVisibility(logged?View.VISIBLE:View.GONE);
			mFacebookText.setText(logged?R.string.share_facebook_logged_in:R.string.share_facebook_not_logged);
			
		}
	}

 public void onEmail(View v)
    {
        try
        {
            // Sends plain text through a chooser; if no app can take it, a toast is shown instead.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mLayer.shareemailsubject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, mLayer.shareemailtext);
            emailIntent.setType("text/plain");
            startActivity(Intent.createChooser(emailIntent,
                    getResources().getString(R.string.email_selector)));
        }
        catch (ActivityNotFoundException ex)
        {
            Toast.makeText(TourShareActivity.this, R.string.email_application_not_available, Toast.LENGTH_SHORT).show();
        }
    } 

 
 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {
	 // Same key handling as TourPicturesActivity: search is swallowed and back ends the tour.
	 boolean res = true;
	 switch (keyCode) 
	 {
	 case KeyEvent.KEYCODE_SEARCH:
		 break;

	 case KeyEvent.KEYCODE_BACK:
		 TourTabActivity.endTour(this);
		 break;
	 default:
		 res = super.onKeyDown(keyCode, event);
	 break;

	 }  

	 return res;
 }
 


 private boolean isTwSessionValid() {
	 // Valid whenever any token is stored; the token's contents are not checked.
	 return (WebAuthActivity.getTwToken(TourShareActivity.this) == null)?false:true;
 }

 private static final String URL_SCHEME = "https"; 
 
 /**
  * Toggles login. Without a token it starts web auth for Twitter; otherwise it clears the
  * stored token and refreshes the button.
  */
 public void onLoginTw(View view) { 
	 
	 if (!isTwSessionValid()) {
		 Intent intent = new Intent(this, WebAuthActivity.class);
		 intent.putExtra(WebAuthActivity.EXTRA_AUTH_PROVIDER, WebAuthActivity.PROVIDER_TWITTER);
		 startActivityForResult(intent, 1);
	 } else {
		 // Saving a null token logs out, and the button is refreshed at once because no activity
		 // result will follow.
		 WebAuthActivity.saveShareToken(this, null, WebAuthActivity.SOCIAL.TW);
		 initTwButton();
	 }

 }

 public void initTwButton() {
	 if(!isTwSessionValid())
	 {
		 mTwitterLoginButton.setImageResource(R.drawable.tw_login_button);
	 }
	 else
	 {
		 mTwitterLoginButton.setImageResource(R.drawable.tw_logout_button);
	 }
	 mTwitterLoginButton.invalidate();
	 // The post button and label follow the same token check as the icon.
	 mTwitterPostButton.setVisibility(isTwSessionValid()?View.VISIBLE:View.GONE);
	 mTwitterText.setText(isTwSessionValid()?R.string.share_twitter_logged_in:R.string.share_twitter_not_logged);
 }

 /**
  * Same toggle for Facebook. initFbButton runs in both branches, and again in
  * onActivityResult once auth returns.
  */
 public void onLoginFb(View view) {


	 if (!isFbSessionValid()) 
	 {
		 Intent intent = new Intent(this, WebAuthActivity.class);
		 intent.putExtra(WebAuthActivity.EXTRA_AUTH_PROVIDER, WebAuthActivity.PROVIDER_FACEBOOK);
		 startActivityForResult(intent, 2);
	 } else {
		 // The token is cleared here, so the label and post button are updated at once instead of
		 // waiting for a result.
		 WebAuthActivity.saveShareToken(this, null, WebAuthActivity.SOCIAL.FB);
		 mFacebookText.setText(R.string.share_facebook_not_logged);
		 mFacebookPostButton.setVisibility(View.GONE);
	 }

	 initFbButton();

 }

 public void initFbButton() {

	 // Only the icon changes here; callers set the label and post button.
	 if(!isFbSessionValid())
	 {
		 mFacebookLoginButton.setImageResource(R.drawable.fb_login_button);
	 }
	 else
	 {
		 mFacebookLoginButton.setImageResource(R.drawable.fb_logout_button);
	 }
	 mFacebookLoginButton.invalidate();


 }

 private boolean isFbSessionValid() {
	 return (WebAuthActivity.getFbToken(TourShareActivity.this) == null)?false:true;
 }

 public static Uri buildUri(String authority, String path, Bundle parameters) {
	    Uri.Builder builder = new Uri.Builder();
	    builder.scheme(URL_SCHEME);
	    builder.authority(authority);
	    builder.path(path);
	    // only string values are passed as query parameters
	    for (String key : parameters.keySet()) {
	        Object parameter = parameters.get(key);
	        if (parameter instanceof String) {
	            builder.appendQueryParameter(key, (String) parameter);
	        }
	    }
	    return builder.build();
	}
 
 
 
 public static final String TAG = "Poikilia-Share";
 
 private void postStatusUpdate() {
	 Bundle parameters = new Bundle();
	    
	    parameters.putString("message", mLayer.sharefacebooktext);
	    
	    // Fills the layer's image into the thumbnail URL format from Config.
	    String url = String.format(Config.layerThumbImageUrl, mLayer.image);
	    parameters.putString("picture", url);
	    parameters.putString("name", mLayer.sharefacebookname);
	    parameters.putString("link", mLayer.sharefacebooklink);
	    parameters.putString("caption", mLayer.sharefacebookcaption);
	    parameters.putString("description", mLayer.sharefacebookdescription);
	    
	    parameters.putString("app_id", getString(R.string.facebook_app_id));
	    // Needs a stored token. The post button that calls this method ends up visible only when
	    // isFbSessionValid holds.
	    parameters.putString("access_token", WebAuthActivity.getFbToken(TourShareActivity.this).getToken());
	    parameters.putString("redirect_uri", getString(R.string.facebook_app_oauth_callback));
	    parameters.putString("show_error", "true");
	    

	    Uri uri = buildUri("m.facebook.com", "dialog/feed", parameters);
	    
	    Intent fb_dlg_intent = new Intent(TourShareActivity.this, WebFBDialog.class);
	    fb_dlg_intent.putExtra("url", uri.toString());
	    // WebFBDialog receives the complete dialog URL as a string extra, with request code 3.
	    startActivityForResult(fb_dlg_intent, 3);
	    
 }

}
