/*
 * Collects a snapshot of device, network and display details once, in the constructor, from
 * Android system services and Build constants, and keeps them in package-visible fields with
 * getters and setters. Each private static helper queries one service and returns a string that
 * the constructor stores, so nothing is refreshed afterwards unless a setter is called. getJson
 * then turns eight of the fields into a JSONObject, leaving out display.
 */
package kr.co.elvotra.ngtp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
	public String getDeviceId() {
		return deviceId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	String deviceId;
	String deviceOS;
	String osVersion;
	String mobile; // Stays null when the line number is unavailable.
	String model;
	String display;
	String manufacturer;
	String ssid;
	String ipAddress;
	
	
	public String getOsVersion() {
		return osVersion;
	}

	public String getModel() {
		return model;
	}

	public String getDisplay() {
		return display;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getDeviceOS() {
		return deviceOS;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setDeviceOS(String deviceOS) {
		this.deviceOS = deviceOS;
	}
	
	/**
	 * The Context must be able to supply the telephony, window, Wi-Fi and connectivity services,
	 * since each result is cast and used directly; every field except mobile is always assigned
	 * here.
	 */
	public DeviceInfo(Context context)
	{		
		TelephonyManager telephonyInfo = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if(telephonyInfo.getLine1Number() != null)
		{
			mobile = telephonyInfo.getLine1Number();
		}
		
		osVersion = android.os.Build.VERSION.RELEASE;
		model = android.os.Build.MODEL;
		display = getDisplay(context);
		manufacturer = android.os.Build.MANUFACTURER;
		ssid = getSSID(context);
		ipAddress = getIPAddress(context);
		deviceId = getAndroid(context);
		deviceOS = "android";
	}
	
	@SuppressWarnings("deprecation")
	private static String getDisplay(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return String.valueOf(metrics.widthPixels) + "x"
				+ String.valueOf(metrics.heightPixels);
	}
	
	private static String getIPAddress(Context context) {		
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getDhcpInfo().ipAddress;

	    // DHCP address is stored little-endian
	    String ipString = String.format(
	    "%d.%d.%d.%d",
	    (ip & 0xff),
	    (ip >> 8 & 0xff),
	    (ip >> 16 & 0xff),
	    (ip >> 24 & 0xff));
	    
	    return ipString;
	}
	
	/**
	 * Returns an empty string when there is no active network or the active network is not Wi-Fi.
	 * Otherwise it returns the Wi-Fi SSID with every double quote removed, so a quoted name like
	 * "Home" comes back as Home.
	 */
	private static String getSSID(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);		
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		NetworkInfo network = cm.getActiveNetworkInfo();
	    if (network == null)
	    {
	        return "";
	    }

	    String ssid = "";
	    	    	    
	    if(network.getType() == ConnectivityManager.TYPE_WIFI)
	    {
	    	ssid = wm.getConnectionInfo ().getSSID();
	    }
	    
	    return ssid.replace("\"","");
	}
	
	/**
	 * Reads the ANDROID_ID secure setting and keeps it unless it matches the single value checked
	 * below.
	 */
	private static String getAndroid(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Known shared ANDROID_ID; fall back to the telephony device id
		if ("9774d56d682e549c".equals(id)) {
			TelephonyManager telManager = null;
			telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			id = telManager.getDeviceId();
		}

		return id;
	}
	
	/**
	 * Builds a new object on each call under the keys deviceid, mobile, ssid, ipAddress, model,
	 * osversion, manufacturer and os. With org.json, putting a null value removes the key, so a
	 * null mobile leaves no mobile entry.
	 */
	public JSONObject getJson()
	{
		 JSONObject tempJSONObj = new JSONObject();
            
         try {
			tempJSONObj.put("deviceid", getDeviceId());
			tempJSONObj.put("mobile", getMobile());
			tempJSONObj.put("ssid", getSsid());
			tempJSONObj.put("ipAddress", getIpAddress());
	    	tempJSONObj.put("model", getModel());
	     	tempJSONObj.put("osversion", getOsVersion());
	     	tempJSONObj.put("manufacturer", getManufacturer());
	     	tempJSONObj.put("os", getDeviceOS());
		} catch (JSONException e) {
			e.printStackTrace();
		}
         
         return tempJSONObj;
	}
}
