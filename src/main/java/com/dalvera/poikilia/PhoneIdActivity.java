/*
 * Shows the device id from RootActivity.getDeviceId on screen and lets the user copy it to the
 * clipboard or send it by email. Each handler fetches the id again rather than keeping it in a
 * field, and sendEmail builds a mailto intent that is shown through a chooser.
 */
package com.dalvera.poikilia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

public class PhoneIdActivity extends NoSearchActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView below, or the request throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.phone_id);

		final TextView textInfo = (TextView) findViewById(R.id.text_info);

		textInfo.setText(RootActivity.getDeviceId(this));
		Log.e(PhoneIdActivity.class.getSimpleName(), RootActivity.getDeviceId(this));

	}

	public void onCopyId(View v) {
		String id = RootActivity.getDeviceId(this);

		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(id);
	}

	public void onEmailId(View v) {
		String id = RootActivity.getDeviceId(this);

		sendEmail(id, "", getString(R.string.phone_id_preference));
	}

	/**
	 * Sends email.
	 * 
	 * @param msg Body
	 * @param email To
	 * @param subj Subject
	 */
	public void sendEmail(String msg, String email, String subj) {
		Intent i = new Intent(Intent.ACTION_SENDTO);
		// With an empty recipient this parses as just "mailto:", which leaves the address for the
		// user to fill in; spaces become %20 so the URI stays valid.
		i.setData(Uri.parse(("mailto:"+ email).replace(" ", "%20")));

		i.putExtra(Intent.EXTRA_TEXT, msg);
		i.putExtra(Intent.EXTRA_SUBJECT, subj);

		try {
			startActivity(Intent.createChooser(i, getResources().getString(R.string.email_selector)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(PhoneIdActivity.this, R.string.email_application_not_available, Toast.LENGTH_SHORT).show();
		}
	}
}
