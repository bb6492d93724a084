/*
 * Runs MainActivity under Robolectric and replays a script of light readings and user actions
 * taken from system properties, printing the screen after each step. A light sensor is registered
 * only when -Dlux is non-empty, and every media player the app creates is recorded so that each
 * step can tell whether it started a bell. The script always begins with a synthetic "start" step
 * that prints the state after setup. After the last step the whole window is rendered to a PNG
 * file.
 */
package com.daltelix.luxmeter.sensor.lightintensity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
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

/**
 * Starts the app on Robolectric, which plays the phone (see README):
 * mvn -q test -Dtest=Launcher -Did=1 -Dlux=550,700,tap,100,pause,90,resume,90
 * Each -Dlux item is a light reading in lux, "tap" (the sound button), "pause" or "resume";
 * an empty or absent -Dlux gives a phone without a light sensor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void run() throws Exception {
		// The empty default makes an absent property behave like an empty one: no sensor is
		// registered, and the loop below only runs "start".
		String lux = System.getProperty("lux", "");
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.SENSOR_SERVICE);
		// The sensor object is created even when it is not registered, so the event builder always
		// has a sensor to name.
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		if (!lux.isEmpty()) {
			shadowOf(sensors).addSensor(light);
		}
		// Every clip reports a 500 ms duration and no preparation delay, so a bell can prepare and
		// play without the script waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// The list only grows, so the size taken before each step marks which players that step
		// created.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// A non-numeric -Did makes parseInt throw and ends the run before the activity starts.
		if (System.getProperty("id") != null) {
			intent.putExtra("id", Integer.parseInt(System.getProperty("id")));
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		// For example, "-Dlux=550,tap" yields the steps start, 550, tap. An empty lux gives
		// "start," whose trailing empty item split drops, leaving only start.
		for (String item : ("start," + lux).split(",")) {
			int before = players.size();
			if (item.equals("tap")) {
				activity.findViewById(R.id.ImageButton).performClick();
			} else if (item.equals("pause")) {
				controller.pause();
			} else if (item.equals("resume")) {
				controller.resume();
			} else if (!item.equals("start")) {
				// Any item that is not a keyword is parsed as a float, so a misspelt keyword
				// throws NumberFormatException.
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
						.newBuilder(light, new float[] { Float.parseFloat(item) }).build());
			}
			// Only players created in this step count, and they are checked before idling, so a
			// bell still sounding from an earlier step is not reported again.
			boolean bell = players.subList(before, players.size()).stream().anyMatch(MediaPlayer::isPlaying);
			// Runs main-looper work due within the next 300 ms, such as delayed posts, before the
			// texts are read.
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			// getTextOfLatestToast reports the most recent toast shown so far, so the same toast
			// can appear on several lines.
			System.out.println(item + " | read: " + text(activity, R.id.read) + " | max: " + text(activity, R.id.max)
					+ " | min: " + text(activity, R.id.min) + " | bell: " + (bell ? "started" : "-")
					+ " | toast: " + ShadowToast.getTextOfLatestToast());
		}

		View screen = activity.getWindow().getDecorView();
		// This needs a laid-out window, because createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, which is the project root
		// under Maven.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}

	/**
	 * Assumes the view with this id is a TextView; any other view type fails the cast.
	 */
	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
