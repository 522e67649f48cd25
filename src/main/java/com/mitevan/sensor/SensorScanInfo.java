/*
 * Plain mutable record of a scanned sensor; connected starts false.
 */
package com.mitevan.sensor;

public class SensorScanInfo {
	
	public String id;
	
	public String name;
	
	public String enName;
	
	public String channel;

	public boolean connected = false;
}
