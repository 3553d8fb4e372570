/*
 * Renders a 300 by 300 face twice, without and with a one-letter label. The test then checks that
 * the pixels that change lie in the bottom fifth.
 */
package com.dornenor.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.dornenor.android.demo.clockwallpaper.Frames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ClockFaceRendererTest {

	@Test
	public void aOneLetterLabelIsDrawnBelowTheFace() {
		ClockFaceRenderer face = new ClockFaceRenderer();
		face.context = RuntimeEnvironment.getApplication();
		// One Date serves both renders, so the hands match and only the label differs.
		Date time = new Date();
		Bitmap plain = face.render(time, 300, 300);
		face.label = "A";
		Rect label = Frames.difference(plain, face.render(time, 300, 300));
		assertFalse(label.isEmpty());
		// Fitted to a tenth of the height, with its baseline at 95% of it.
		assertTrue(label.top > 240);
	}

}
