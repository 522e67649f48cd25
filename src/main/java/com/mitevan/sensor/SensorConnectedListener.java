/*
 * Callback interface with one method that receives a single string.
 */
package com.mitevan.sensor;

public interface SensorConnectedListener {

	public void OnsensorConnectedChange(String scanInfo);
}
