/*
 * Checks that a ThreeDataBuf built with 3 holds two samples, oldest first, and drops the oldest
 * when a third arrives.
 */
package com.daltelix.luxmeter.sensor.lightintensity.helping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ThreeDataBufTest {
	@Test
	public void keepsNMinusOneSamplesOldestFirstAndDropsTheOldest() {
		ThreeDataBuf buf = new ThreeDataBuf(3);
		buf.setData(new float[] { 1, 2, 3 });
		buf.setData(new float[] { 4, 5, 6 });
		assertEquals(2, buf.getLength());
		assertArrayEquals(new float[] { 1, 2, 3 }, buf.getData(0), 0);
		// Index 2 lies past the two stored samples and returns null instead of throwing.
		assertNull(buf.getData(2));
		buf.setData(new float[] { 7, 8, 9 });
		assertEquals(2, buf.getLength());
		assertArrayEquals(new float[] { 4, 5, 6 }, buf.getData(0), 0);
		assertArrayEquals(new float[] { 7, 8, 9 }, buf.getData(1), 0);
	}
}
