/*
 * Checks FenberexLogItem three ways: its Parcelable round trip through an Intent, reading and
 * writing its queue file, and the local time string it stamps when created. describe() flattens
 * every field into one string, so two items compare whole. The parcel is rewound with
 * setDataPosition(0) before the Intent is rebuilt, since reading starts where writing ended.
 */
package com.fenberex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On a device the log item reaches the logger service parcelled in the intent (the host hands the
 * same object over), and the service keeps its queue in a file.
 */
@RunWith(RobolectricTestRunner.class)
public class FenberexLogItemTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void itemSurvivesTheIntentAndABrokenLogFileStartsAnEmptyQueue() throws Exception {
		FenberexLogItem sent = new FenberexLogItem(2, 7, true);
		// The cast selects the Parcelable overload of putExtra, so the item goes through its
		// writeToParcel.
		Intent intent = new Intent().putExtra("FenberexLogItem", (android.os.Parcelable) sent);
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		// Without this loader the bundle cannot resolve the app's FenberexLogItem class when
		// unparcelling the extra.
		delivered.setExtrasClassLoader(FenberexLogItem.class.getClassLoader());
		FenberexLogItem got = delivered.getParcelableExtra("FenberexLogItem");
		parcel.recycle();
		// The constructor's arguments land as channelId 2, hotspotId 7 and screenIsSmall true.
		// Item type H and zero fenberex and content ids come with it.
		assertEquals("H 2 0 0 7 true " + sent.dateString, describe(got));

		File log = tmp.newFile("fenberexLog.log");
		Files.write(log.toPath(), "not a queue".getBytes());
		// A file that does not hold a stored list reads as an empty list rather than an exception,
		// so the queue starts empty.
		assertEquals(new ArrayList<FenberexLogItem>(), FenberexLogItem.readToArrayList(log));
		ArrayList<FenberexLogItem> queue = new ArrayList<>();
		queue.add(got);
		// Writing replaces the broken file, and reading it back yields the same item field for
		// field.
		assertTrue(FenberexLogItem.writeToFile(log, queue));
		assertEquals(describe(got), describe(FenberexLogItem.readToArrayList(log).get(0)));
	}

	/** The item's time is the local time of day, in 24-hour form (here in a zone where it is now afternoon). */
	@Test
	public void dateIsTheLocalTimeOfDay() {
		TimeZone zone = TimeZone.getDefault();
		try {
			int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
			// Picks a zone where it is now 15:00. For utcHour 20, (15 - 20 + 36) % 24 - 12 = -5,
			// giving GMT-5 and local hour 15. The +36 keeps the sum positive, and -12 keeps the
			// offset within -12..+11. An afternoon hour makes HH differ from a 12-hour form.
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (15 - utcHour + 36) % 24 - 12)));
			SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
			Date before = new Date();
			String date = new FenberexLogItem(true).dateString;
			// Formatting both before and after the call covers a minute turning over during it.
			assertTrue(date, date.equals(local.format(before)) || date.equals(local.format(new Date())));
		} finally {
			// Restores the zone so later tests in the same JVM keep theirs.
			TimeZone.setDefault(zone);
		}
	}

	private static String describe(FenberexLogItem i) {
		return i.itemType + " " + i.channelId + " " + i.fenberexId + " " + i.contentId + " " + i.hotspotId + " " + i.screenIsSmall + " " + i.dateString;
	}
}
