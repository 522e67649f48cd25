/*
 * Callback interface with two methods, each handed one JSONObject.
 */
package com.mitevan.sensor;

import org.json.JSONObject;

public interface SensorInfoChangeListener {
	
	void OnSensorReceiveData(JSONObject data);

	void OnSensorReceiveInfo(JSONObject dataInfo);
	
}
