/*
 * Shows a sharing screen with a promo card picked at random, and reports the user's choice back to
 * the calling activity. Save finishes with result 123 and more with 122. Tapping the card opens
 * its link with ACTION_VIEW and logs the link's last dot-separated segment to analytics. cardId
 * indexes both resource arrays, so ids needs at least as many entries as urls.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dndcorp.photoeditor.R;
import com.zentenia.core.Utils;

import java.util.Random;

public class SharingActivity extends Activity {

	private int cardId = 0;

	private String[] urls;
	private String[] ids;
	private Random random = new Random();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		urls = getResources().getStringArray(R.array.sharing_links);
		ids = getResources().getStringArray(R.array.sharing_imgs);
		setContentView(R.layout.activity_sharing);

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(123);
				finish();
			}
		});

		findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(122);
				finish();
			}
		});
		findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urls[cardId]));
				Utils.reportFlurryEvent("ShareScreenPromoClick",
						urls[cardId].split("\\.")[urls[cardId].split("\\.").length-1]);
				Log.d("flurry","ShareScreenPromoClick: "+ urls[cardId].split("\\.")[urls[cardId].split("\\.").length-1]);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new card is picked on every resume, so returning from the opened link can show a
		// different card; an empty urls array makes nextInt throw.
		cardId = random.nextInt(urls.length);
		((ImageView) findViewById(R.id.card)).setImageResource(getResources().getIdentifier(ids[cardId], "drawable", getPackageName()));
	}
}
