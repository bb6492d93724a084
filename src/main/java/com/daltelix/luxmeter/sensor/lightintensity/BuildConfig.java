package com.daltelix.luxmeter.sensor.lightintensity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
