package com.daltelix.luxmeter.sensor.lightintensity.helping;

//It is a helper class for managing the sensors values
public class ThreeDataBuf {
	private int n;// the lengths of the buffers
	private float data[][];
	
	
	/**
	 * Ring buffer where start==end means empty, so at most n-1 samples fit.
	 */
	private int start = 0;
	private int end = 0;

	// initialization
	public ThreeDataBuf(int n) {
		this.n = n;
		
		data = new float[n][3];
		start = 0;
		end = 0;
	}
	//get the values of the sensors
	public float[] getData(int index) {
		// Index 0 is the oldest sample; an index past the count returns null.
		if (index < (end + n - start) % n) {
			return data[(start + index) % n];
		} else {
			return null;
		}
	}

	//get the number of stored samples
	public int getLength() {
		return (end + n - start) % n;
	}
	
	//set the values of the sensors
	public void setData(float[] newdata) {
		data[end][0] = newdata[0];
		data[end][1] = newdata[1];
		data[end][2] = newdata[2];
		end++;
		end = end % n;
		// When the buffer is full, the oldest sample is dropped.
		if (end == start) {
			start++;
			start = start % n;
		}
	}

}
