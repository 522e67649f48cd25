/*
 * Value holder for sensor details, set once through one of two constructors and read through
 * getters; there are no setters. The full constructor sets every field except sensorIDHex. The
 * short one sets only sensorName and sensorIDHex, so the numbers stay zero and the other strings
 * stay null.
 */
package com.mitevan.sensor;

public class SensorInfo {
	
	private int sensorID;
	
	private String sensorName;
	
	private int precison;
	
	private double maxRange;
	
	private double minRange;
	
	private String unit;
	
	private int tongdao;

	private String sensorIDHex;

	private String sign;
	
	/**
	 * sign comes before unit here, unlike the field order, so callers must pass them in this
	 * order.
	 */
	public SensorInfo(int sensorID, String sensorName,int precison,double maxRange ,double minRange,String sign,  String unit, int tongdao) {
		this.sensorID = sensorID;
		
		this.precison = precison;
		
		this.maxRange = maxRange;
		
		this.minRange = minRange;
		
		this.unit = unit;
		
		this.tongdao = tongdao;  
		
		this.sensorName = sensorName;

		this.sign = sign;
	}

	public SensorInfo(String sensorName, String sensorIDHex) {
		this.sensorName = sensorName;
		this.sensorIDHex = sensorIDHex;
	}

	public int getPrecison() {
		return precison;
	}

	public int getSensorID() {
		return sensorID;
	}

	public double getMaxRange() {
		return maxRange;
	}

	public double getMinRange() {
		return minRange;
	}

	public String getUnit() {
		return unit;
	}

	public int getTongdao() {
		return tongdao;
	}


	public String getSensorName() {
		return sensorName;
	}

	public String getSign() {
		return sign;
	}

	public String getSensorIDHex() {
		return sensorIDHex;
	}
}
