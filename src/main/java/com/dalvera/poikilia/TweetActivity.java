/*
 * Lets the user edit and post a Twitter status for a tour layer. onCreate fills the text box and
 * footer label from the layer found by the TOUR_ID extra, or from saved state when no layer is
 * found, and onSaveInstanceState writes the same two strings back. onTweet checks the length and
 * starts SendStatusTask. The task signs a twitter4j client with the access token that
 * WebAuthActivity saved, posts the text plus footer off the UI thread, and then either closes the
 * screen or shows an error.
 */
package com.dalvera.poikilia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.twitter.SessionStore;
import com.dalvera.poikilia.twitter.Twitter;

import org.scribe.model.Token;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TweetActivity extends NoSearchActivity {

	private static final String TAG = "Tweet";

	private EditText mEdit;

	private Layer mLayer;

	/**
	 * Text and footer taken from the layer or from saved state, kept so onSaveInstanceState and
	 * the post can reuse them.
	 */
	String sharetwittertext;

	String sharetwitterfooter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.tweet);

		mEdit = (EditText) findViewById(R.id.TextStatus);

		Intent i = getIntent();

		if (i != null) {
			String tour_id = i.getStringExtra("com.dalvera.poikilia.TOUR_ID");
			// A missing or unknown tour id leaves mLayer null, which sends control to the
			// saved-state branch.
			mLayer = LayersTree.getLayer(tour_id);

			if (mLayer != null) { // init from poi layer

				// A layer with no text leaves the box and footer as the layout defines them, and
				// both fields stay null.
				if (mLayer.sharetwittertext != null) {
					sharetwittertext = mLayer.sharetwittertext;
					sharetwitterfooter = mLayer.sharetwitterfooter;

					mEdit.setText(mLayer.sharetwittertext);
					TextView footer = (TextView) findViewById(R.id.footer);
					footer.setText(mLayer.sharetwitterfooter);
				}
			} else if (icicle != null) {
				// Only reached when no layer was found; on a first launch icicle is null and
				// nothing is filled in.
				sharetwittertext = icicle.getString("sharetwittertext");
				sharetwitterfooter = icicle.getString("sharetwitterfooter");
				mEdit.setText(sharetwittertext);
				TextView footer = (TextView) findViewById(R.id.footer);
				footer.setText(sharetwitterfooter);
			}
		}

		Twitter twitter = new Twitter(R.drawable.twitter_icon);
		SessionStore.restore(twitter, this);

	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// Save away the original text, so we still have it if the activity
		// needs to be killed while paused.

		state.putString("sharetwittertext", sharetwittertext);
		state.putString("sharetwitterfooter", sharetwitterfooter);
	}

	public void onTweet(View view) {
		String status = mEdit.getText().toString();

		// Only the typed status is measured: 140 characters pass and 141 are refused.
		if (status.length() == 0) {
			Toast.makeText(this, R.string.share_tweet_empty_status,
					Toast.LENGTH_SHORT).show();
		} else if (status.length() > 140) {
			Toast.makeText(this, R.string.share_tweet_status_too_long,
					Toast.LENGTH_SHORT).show();
		} else {
			SendStatusTask t = new SendStatusTask();
			t.execute(status);
		}
	}

	protected class SendStatusTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Built with the task on the UI thread, before execute, so it is tied to this activity's
		 * window.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				TweetActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.sending));
			// Not cancelable, so it stays up until onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.show();
		}

		/**
		 * Returns false when the post fails, the Twitter API refusing it included. A missing stored
		 * token ends in the generic catch, so the user sees the no-Twitter message.
		 */
		@Override
		protected Boolean doInBackground(String... values) {
			String status = values[0];

			try {
				Token token = WebAuthActivity
						.getTwToken(TweetActivity.this);

				twitter4j.Twitter twitter = new TwitterFactory().getInstance();
				// The consumer key and secret must be the same ones WebAuthActivity.twitter()
				// used, because the stored access token was issued for them.
				twitter.setOAuthConsumer(getString(R.string.twitter_app_oauth_key), getString(R.string.twitter_app_oauth_secret));
				twitter.setOAuthAccessToken(new AccessToken(token.getToken(),
						token.getSecret()));
				// The footer is read from the layer, or from the saved field when the layer is gone;
				// a missing footer adds nothing.
				String footer = mLayer != null ? mLayer.sharetwitterfooter : sharetwitterfooter;
				// When a footer exists it goes on its own line after the status.
				twitter.updateStatus(footer == null ? status : status + "\n" + footer);
				Log.d(getClass().getName(), "Posted to twitter Success!");
			} catch (TwitterException e) {
				Log.e(getClass().getName(),
						"TW request failed. Code returned = "
								+ e.toString());
				return false;
			}
			catch (Exception e) {
				Log.e(TAG, e.toString());
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Any error from dismissing is swallowed so the result toast still shows.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
			}

			if (result) {
				Toast.makeText(TweetActivity.this,
						R.string.share_tweet_status_posted, Toast.LENGTH_SHORT)
						.show();
				// On success the screen closes; on failure it stays open with the text so the user
				// can press tweet again.
				finish();
			} else {
				// Every failure, whatever its cause, shows the same no-Twitter message.
				Toast.makeText(TweetActivity.this,
						R.string.share_tweet_no_twitter, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public void onCancel(View view) {
		finish();
	}
}
