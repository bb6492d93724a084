/*
 * Tests MainActivity and its graph view under Robolectric. start() builds a phone with or without
 * a light sensor and a media host that records every player. bellFor() feeds one reading and
 * reports whether it started a new playing player. Other helpers read labels, compare the sound
 * button's bitmap and reach the graph. Drawn is a Canvas that records what a single draw pass of
 * the graph does. The players list is shared across every start() call within a test.
 */
package com.daltelix.luxmeter.sensor.lightintensity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.daltelix.luxmeter.sensor.lightintensity.helping.ThreeAxisWaveView;
import com.google.android.gms.ads.AdView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/** Keeps what a graph view draws: its texts, the colours of its lines and its bitmap. */
	static class Drawn extends Canvas {
		/**
		 * The texts are kept in draw order, because the tests compare them as an ordered list.
		 */
		final List<String> texts = new ArrayList<>();
		/**
		 * One colour is stored per drawLine call, so tests can check both which colours were drawn
		 * and how many lines there were.
		 */
		final List<Integer> lines = new ArrayList<>();
		/**
		 * Holds the last bitmap drawn, which is the graph's background.
		 */
		Bitmap bitmap;

		/**
		 * Drawing happens in the constructor, so each Drawn records exactly one draw pass; a test
		 * needs a new Drawn after every change.
		 */
		Drawn(ThreeAxisWaveView view) {
			view.draw(this);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			lines.add(paint.getColor());
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			this.bitmap = bitmap;
		}
	}

	/**
	 * This field is never cleared, so a second start() within a test keeps adding to the same
	 * list.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private Sensor light;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Starts the app on a phone with a light sensor (or none) and a media host that can play the bell. */
	private void start(Integer id, boolean withSensor) {
		Context app = RuntimeEnvironment.getApplication();
		// A new sensor is made on each start, and readings sent for any other sensor must not
		// reach the label.
		light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		if (withSensor) {
			shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(light);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Records every player the activity creates, which bellFor uses to spot a bell.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Intent intent = new Intent(app, MainActivity.class);
		if (id != null) {
			intent.putExtra("id", id);
		}
		// setup() drives the activity through create, start and resume, so listeners and the
		// posted graph loop are live on return.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
	}

	/** Delivers a reading and tells whether it started a bell. */
	private boolean bellFor(Sensor sensor, float lux) {
		int before = players.size();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { lux }).build());
		// Only players created by this reading and already playing count, so an earlier bell does
		// not make this return true.
		return players.subList(before, players.size()).stream().anyMatch(MediaPlayer::isPlaying);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean buttonShows(int drawable) {
		ImageView button = activity.findViewById(R.id.ImageButton);
		// sameAs compares pixels, so the check holds only if the button's drawable is a
		// BitmapDrawable showing exactly the decoded resource.
		return ((BitmapDrawable) button.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(activity.getResources(), drawable));
	}

	private ThreeAxisWaveView graph() {
		// The graph is expected as the first child of the grapView container.
		return (ThreeAxisWaveView) ((ViewGroup) activity.findViewById(R.id.grapView)).getChildAt(0);
	}

	private void tap() {
		activity.findViewById(R.id.ImageButton).performClick();
	}

	@Test
	public void opensFullScreenWithSoundButtonAndAdBanner() {
		start(null, true);
		Window window = activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(buttonShows(R.drawable.sound));
		LinearLayout adLayout = activity.findViewById(R.id.adLayout);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
	}

	@Test
	public void showsReadingAgainstChosenLimitsWithStrictBounds() {
		start(null, true);
		// With no id the limits are 300 and 500. At 400 the label uses the " Current Reading:"
		// form. At exactly 500 and at exactly 300 it switches to "Current Reading :", so equalling
		// a limit counts as out of range.
		bellFor(light, 400);
		assertEquals(" Current Reading: 400.0", text(R.id.read));
		assertEquals("MAX Limit =500.0", text(R.id.max));
		assertEquals("MIN Limit =300.0", text(R.id.min));
		bellFor(light, 500);
		assertEquals("Current Reading : 500.0", text(R.id.read));
		bellFor(light, 300);
		assertEquals("Current Reading : 300.0", text(R.id.read));
		// A proximity event with 999 leaves the label at 300, showing that only light readings are
		// taken.
		bellFor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY), 999);
		assertEquals("Current Reading : 300.0", text(R.id.read));

		// Id 3 selects the limits 100 and 200, and 150 falls inside them.
		start(3, true);
		bellFor(light, 150);
		assertEquals(" Current Reading: 150.0", text(R.id.read));
		assertEquals("MAX Limit =200.0", text(R.id.max));
		assertEquals("MIN Limit =100.0", text(R.id.min));
	}

	@Test
	public void bellRingsOutOfRangeWithANewPlayerFreedWhenDone() {
		start(null, true);
		assertFalse(bellFor(light, 400));
		// 600 is above and 100 below the limits, so each starts its own player, while 400 starts
		// none, which gives the count of 2.
		assertTrue(bellFor(light, 600));
		assertTrue(bellFor(light, 100));
		assertEquals(2, players.size());
		// 600 ms is longer than the 500 ms clip, so both players finish and must reach END,
		// meaning each one is released after playing.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		for (MediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
	}

	@Test
	public void failedMediaPlayerIsAbsorbed() {
		start(null, true);
		// Undoes the media setup made in start(), so the bell can no longer play. The test then
		// shows that an out-of-range reading still updates the label and no exception reaches the
		// caller.
		ShadowMediaPlayer.resetStaticState();
		assertFalse(bellFor(light, 600));
		assertEquals("Current Reading : 600.0", text(R.id.read));
	}

	@Test
	public void tapTurnsSoundOffAndOn() {
		start(null, true);
		tap();
		assertEquals("Sound is Off", ShadowToast.getTextOfLatestToast());
		assertTrue(buttonShows(R.drawable.mute));
		// While muted, 600 is out of range but starts no player.
		assertFalse(bellFor(light, 600));
		tap();
		assertEquals("Sound is On", ShadowToast.getTextOfLatestToast());
		assertTrue(buttonShows(R.drawable.sound));
		assertTrue(bellFor(light, 600));
	}

	@Test
	public void quietWhilePaused() {
		start(null, true);
		controller.pause();
		// While paused, a reading starts no bell, and after resume the same reading does.
		assertFalse(bellFor(light, 600));
		controller.resume();
		assertTrue(bellFor(light, 600));
	}

	@Test
	public void withoutLightSensorShowsWarning() {
		start(null, false);
		// Without a light sensor, the graph and speaker are hidden and only the warning shows.
		assertEquals(View.GONE, activity.findViewById(R.id.graphLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.speaker).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.warningLayout).getVisibility());
		assertEquals("No Light Sensor! quit-", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void graphPlotsLatestReadingEvery100msAndGrowsTheScale() {
		start(null, true);
		// Before the timer runs, the axis labels are 0, 30 and -30. After 200 ms the latest
		// reading, 31.4, has been plotted and the scale has grown past it to 32.
		bellFor(light, 31.4f);
		assertEquals(List.of("0", "30", "-30"), new Drawn(graph()).texts);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		Drawn drawn = new Drawn(graph());
		assertEquals(List.of("0", "32", "-32"), drawn.texts);
		// The reading appears as a blue line, and no green line is drawn.
		assertTrue(drawn.lines.contains(Color.BLUE));
		assertFalse(drawn.lines.contains(Color.GREEN));
	}

	@Test
	public void failedGraphUpdateShowsToastAndLoopGoesOn() {
		start(null, true);
		// A 30-pixel-wide layout makes the next graph update throw ArrayIndexOutOfBoundsException.
		// The activity catches it and shows the exception text as a toast.
		graph().layout(0, 0, 30, 100);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.lang.ArrayIndexOutOfBoundsException"));
		int shown = ShadowToast.shownToastCount();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// One more toast after another 100 ms shows that the loop keeps being rescheduled after
		// the failure.
		assertEquals(shown + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void graphDropsSamplesBeforeLayoutAndHidesLines() {
		// A standalone graph that has not been laid out yet.
		ThreeAxisWaveView graph = new ThreeAxisWaveView(RuntimeEnvironment.getApplication());
		graph.setData(new float[] { 5, 5, 5 });
		graph.layout(0, 0, 240, 200);
		// The sample given before layout is dropped, so this draw pass holds only two lines and no
		// data.
		assertEquals(2, new Drawn(graph).lines.size());
		// With the Y line off, two samples are fed. Blue and green lines appear and red does not.
		graph.setYLine(false);
		graph.setData(new float[] { 5, 5, 5 });
		graph.setData(new float[] { 6, 6, 6 });
		Drawn drawn = new Drawn(graph);
		assertTrue(drawn.lines.contains(Color.BLUE));
		assertFalse(drawn.lines.contains(Color.RED));
		assertTrue(drawn.lines.contains(Color.GREEN));
	}

	@Test
	public void screenEndReleasesSensorLoopAndGraphBackground() {
		start(null, true);
		// The background is captured before teardown, so it can be checked for recycling
		// afterwards.
		Bitmap background = new Drawn(graph()).bitmap;
		// Drives the full teardown in lifecycle order.
		controller.pause().stop().destroy();
		assertTrue(background.isRecycled());
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Reads the activity's own listener, handler and runnable fields to prove that nothing
		// keeps running after destroy.
		assertFalse(shadowOf(sensors).hasListener(activity.lightSensorEventListener));
		assertFalse(activity.handle.hasCallbacks(activity.runable));
	}
}
