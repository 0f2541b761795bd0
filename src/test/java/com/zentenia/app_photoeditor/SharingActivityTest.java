/*
 * Checks SharingActivity's promo card and its two exit buttons under Robolectric. The card shows
 * one drawable named in sharing_imgs; clicking it must open the link at the same index of
 * sharing_links and log a ShareScreenPromoClick event. Save and more must each finish the
 * activity, with result codes 123 and 122.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.ImageView;

import com.dndcorp.photoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {

	private final SharingActivity activity = Robolectric.buildActivity(SharingActivity.class).setup().get();

	@Test
	public void cardShowsPromoAndOpensItsLink() {
		Resources res = activity.getResources();
		String[] links = res.getStringArray(R.array.sharing_links);
		String[] imgs = res.getStringArray(R.array.sharing_imgs);
		ImageView card = activity.findViewById(R.id.card);
		int shown = shadowOf(card.getDrawable()).getCreatedFromResId();
		int index = 0;
		while (res.getIdentifier(imgs[index], "drawable", activity.getPackageName()) != shown) index++;

		card.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(links[index], intent.getDataString());
		// The event value is the text after the link's last dot; a link ending in ".abc" is logged
		// as "ShareScreenPromoClick {value=abc}", since Utils.reportFlurryEvent passes a one-entry
		// map.
		String part = links[index].substring(links[index].lastIndexOf('.') + 1);
		assertEquals("ShareScreenPromoClick {value=" + part + "}", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
	}

	@Test
	public void saveAndMoreFinishWithTheirResults() {
		activity.findViewById(R.id.save).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(123, shadowOf(activity).getResultCode());
		// A fresh activity is needed because the first one is already finishing after save.
		SharingActivity other = Robolectric.buildActivity(SharingActivity.class).setup().get();
		other.findViewById(R.id.more).performClick();
		assertTrue(other.isFinishing());
		assertEquals(122, shadowOf(other).getResultCode());
	}
}
