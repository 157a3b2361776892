/*
 * Unit checks of FenberexHotSpot.update. Given the playback time in seconds, update sets visible
 * and currDegrees from inTime, outTime, degrees, moveRate, moveRate2 and algorithmType. hotSpot()
 * builds a hotspot with a 2 to 10 second window, and at() reads its position after one update.
 */
package com.fenberex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the timed hotspots rest on: the time window and the movement algorithms. */
@RunWith(RobolectricTestRunner.class)
public class FenberexHotSpotTest {

	@Test
	public void shownInsideItsWindowAndMovedByItsAlgorithm() {
		FenberexHotSpot hs = hotSpot(0, 90f, 10f, 2f);
		hs.inTime = 2f;
		hs.outTime = 5f;
		// Both ends of the window are inclusive, and toggleVisibility is true after the change of
		// visibility on leaving at 5.1.
		hs.update(1.9f);
		assertFalse(hs.visible);
		hs.update(2f);
		assertTrue(hs.visible);
		hs.update(5f);
		assertTrue(hs.visible);
		hs.update(5.1f);
		assertFalse(hs.visible);
		assertTrue(hs.toggleVisibility);

		// two seconds after the in time: degrees, moveRate, moveRate2 -> where it is
		assertEquals(90f, at(hotSpot(0, 90f, 10f, 2f), 4f), 0.001f); // none
		// Linear movement from the in time: 90 - 10·2 = 70.
		assertEquals(70f, at(hotSpot(1, 90f, 10f, 0f), 4f), 0.001f); // fair: linear
		assertEquals(38f, at(hotSpot(2, 0f, 10f, 3f), 4f), 0.001f); // accelerating
		assertEquals(69f, at(hotSpot(3, 90f, 10f, 2f), 4f), 0.001f); // decelerating
		assertEquals(25f, at(hotSpot(4, 0f, 10f, 5f), 4f), 0.001f); // step
		FenberexHotSpot unknown = hotSpot(9, 90f, 10f, 2f);
		unknown.currDegrees = 33f;
		assertEquals(33f, at(unknown, 4f), 0.001f); // an unknown algorithm leaves it where it was
	}

	private static FenberexHotSpot hotSpot(int algorithm, float degrees, float moveRate, float moveRate2) {
		FenberexHotSpot hs = new FenberexHotSpot();
		hs.algorithmType = algorithm;
		hs.degrees = degrees;
		hs.moveRate = moveRate;
		hs.moveRate2 = moveRate2;
		hs.inTime = 2f;
		hs.outTime = 10f;
		return hs;
	}

	private static float at(FenberexHotSpot hs, float time) {
		hs.update(time);
		return hs.currDegrees;
	}
}
