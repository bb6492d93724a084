/*
 * Shows live light-sensor readings against a minimum and maximum band picked by the launching
 * intent's "id" extra, rings a bell when a reading falls outside the band, and plots the latest
 * reading on a wave view. The sensor listener stores each reading in currentR and updates the text
 * views. A handler loop re-posts itself every 100 ms and feeds currentR to the graph, so the graph
 * samples the last stored value rather than each sensor event. The check and isPaused flags gate
 * the bell, and onDestroy unregisters the listener, cancels the pending runnable and destroys the
 * wave view.
 */
package com.daltelix.luxmeter.sensor.lightintensity;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.daltelix.luxmeter.sensor.lightintensity.helping.ThreeAxisWaveView;

public class MainActivity extends Activity {
	private ThreeAxisWaveView[] threeAxisWaveViews;
	float currentR;
	float maxLimit, minLimit;
	Handler handle;
	Runnable runable;
	/**
	 * minarr and maxarr are parallel arrays: the same index gives one band, so index 2 gives 500
	 * to 700.
	 */
	float[] minarr = { 300, 500, 500, 100, 300, 100, 250 };
	float[] maxarr = { 500, 600, 700, 200, 400, 250, 300 };
	boolean btnClick = false;
	boolean check = true;
	boolean bellcheck = true;
	ImageView img, warnImg;
	boolean isPaused = false;
	TextView textReading, max, min;
	private RelativeLayout graphLayout, warningLayout, grapView, Speaker;
	MediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		LinearLayout adLayout = findViewById(R.id.adLayout);

		// Creating AdView programmatically
		AdView adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adLayout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		textReading = findViewById(R.id.read);
		// pos indexes both arrays, so it must be 0 to 6; with no extra it defaults to 0, giving
		// the band 300 to 500, and any larger value throws ArrayIndexOutOfBoundsException here.
		int pos = this.getIntent().getIntExtra("id", 0);
		maxLimit = maxarr[pos];
		minLimit = minarr[pos];
		max = findViewById(R.id.max);
		min = findViewById(R.id.min);

		graphLayout = findViewById(R.id.graphLayout);

		warningLayout = findViewById(R.id.warningLayout);
		warnImg = findViewById(R.id.warning);
		Speaker = findViewById(R.id.speaker);

		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor lightSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_LIGHT);

		// With no light sensor no listener is registered, so currentR stays 0 and the graph loop
		// plots zeros.
		if (lightSensor == null) {
			graphLayout.setVisibility(View.GONE);
			warningLayout.setVisibility(View.VISIBLE);
			Speaker.setVisibility(View.GONE);
			Toast.makeText(MainActivity.this, "No Light Sensor! quit-",
					Toast.LENGTH_LONG).show();
		} else {
			warningLayout.setVisibility(View.GONE);
			sensorManager.registerListener(lightSensorEventListener,
					lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

		// The array holds one view, so the loop body runs once and the handler loop reads index 0.
		threeAxisWaveViews = new ThreeAxisWaveView[1];

		for (int i = 0; i < threeAxisWaveViews.length; i++) {
			grapView = findViewById(R.id.grapView);
			threeAxisWaveViews[i] = new ThreeAxisWaveView(this);
			grapView.addView(threeAxisWaveViews[i]);
			threeAxisWaveViews[i].setZLine(false);
			threeAxisWaveViews[i].setXLine(true);
		}
		handlerCall();

		img = findViewById(R.id.ImageButton);
		img.setImageResource(R.drawable.sound);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check is the flag the sensor listener reads when deciding whether to ring the
				// bell, so each tap flips whether out-of-band readings make sound.
				if (check == true) {
					Toast.makeText(MainActivity.this, "Sound is Off",
							Toast.LENGTH_LONG).show();
					bellcheck = false;

					img.setImageResource(R.drawable.mute);
					check = false;
				} else {
					Toast.makeText(MainActivity.this, "Sound is On",
							Toast.LENGTH_LONG).show();
					img.setImageResource(R.drawable.sound);

					check = true;
					bellcheck = true;
				}
			}
		});
	}

	SensorEventListener lightSensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			currentR = event.values[0];
			max.setText("MAX Limit =" + String.valueOf(maxLimit));
			min.setText("MIN Limit =" + String.valueOf(minLimit));
			if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				// Both bounds are exclusive: with the band 300 to 500, a reading of exactly 300 or
				// 500 counts as outside and can ring the bell.
				if (currentR < maxLimit && currentR > minLimit) {
					max.setText("MAX Limit =" + String.valueOf(maxLimit));
					min.setText("MIN Limit =" + String.valueOf(minLimit));
					textReading.setText(" Current Reading: "
							+ String.valueOf(currentR));
				} else {
					max.setText("MAX Limit =" + String.valueOf(maxLimit));
					min.setText("MIN Limit =" + String.valueOf(minLimit));
					textReading
							.setText("Current Reading : " + String.valueOf(currentR));
					// The bell plays once per out-of-band event, and only while sound is on and
					// the activity is not paused.
					if (check && isPaused == false) {
						playSound(R.raw.bell);
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	// Pushes the current reading to the graph every 100 ms.
	public void handlerCall() {
		// Each run builds a new Handler and Runnable and posts it, so runable always refers to the
		// one pending callback, which is the one onDestroy removes.
		handle = new Handler();
		runable = new Runnable() {
			public void run() {
				try {
					if (btnClick) {
						// Every getter returns currentR, so both branches send the same first two
						// values; the third entry is a constant 4.
						float[] data = { getReadingX(), getReadingY(), 4 };
						threeAxisWaveViews[0].setData(data);
					} else {
						float[] data = { getReadingX2(),
								getReadingY2(), 4 };
						threeAxisWaveViews[0].setData(data);
					}
				} catch (Exception e) {
					// An exception is shown as a toast and the loop still reschedules itself
					// below.
					Toast.makeText(getApplicationContext(),
							"" + e.toString(), Toast.LENGTH_SHORT)
							.show();
				}
				handlerCall();
			}
		};
		handle.postDelayed(runable, 100);
	}

	private float getReadingX() {

		return currentR;
	}

	private float getReadingY() {

		return currentR;
	}

	private float getReadingX2() {

		return currentR;
	}

	private float getReadingY2() {

		return currentR;
	}

	@Override
	protected void onPause() {
		// Pausing only silences the bell; the sensor listener and the graph loop keep running.
		isPaused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		isPaused = false;

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(lightSensorEventListener);
		handle.removeCallbacks(runable);
		threeAxisWaveViews[0].destroy();
	}

	public void playSound(int sound) {
		try {
			// Each call creates a new player, and the completion listener stops and releases it
			// when the sound ends; any exception during setup is swallowed, so a failed sound is
			// silent.
			mediaPlayer = MediaPlayer.create(MainActivity.this, sound);
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.stop();
					mp.release();
				}
			});
		} catch (Exception exception) {
		}
	}
}
