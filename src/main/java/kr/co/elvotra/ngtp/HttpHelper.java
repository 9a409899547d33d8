/*
 * Performs one blocking HTTP exchange per call and reports the outcome in a Bundle rather than
 * throwing. result_code holds RESULT_CODE_SUCCESS, RESULT_CODE_FAIL or 9999, and result_data holds
 * the response body or an empty string. MakeUrl builds the kind of address Request expects by
 * adding a scheme when none is present.
 */
package kr.co.elvotra.ngtp;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpHelper {
	private final static String TAG = "NGTP";

	public final static int REQ_POST = 1;
	public final static int REQ_GET = 2;

	public final static int RESULT_CODE_SUCCESS = 0;
	public final static int RESULT_CODE_FAIL = 1;
	public final static int TIME_OUT_COUNT = 500;
	public void HttpHelper(){}

	/**
	 * Only REQ_POST sets the method, headers and timeouts and writes reqData; any other reqType,
	 * including REQ_GET, sends the connection's default request with no body.
	 */
	public Bundle Request(String urlAddress, String reqData, int reqType) {
		URL url = null;
		Bundle b = new Bundle();
		
		HttpURLConnection conn = null;

		try {
			url = new URL(urlAddress);

			conn = (HttpURLConnection) url.openConnection();
			// Android writes a POST body without it; a plain JVM refuses to write one.
			conn.setDoOutput(reqType == REQ_POST);
			if (reqType == REQ_POST)
			{
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Accept-Charset", "UTF-8");
				conn.setRequestProperty("Context_Type", "application/x-www-form-urlencoded;charset=UTF-8");
				conn.setConnectTimeout(3 * 1000);
				conn.setReadTimeout(3 * 1000);
					
				// Headers and method must be set before the output stream is opened. A null
				// reqData fails here and ends in the generic catch, giving code 9999.
				OutputStream os = conn.getOutputStream();
				os.write(reqData.getBytes("UTF-8"));
				os.flush();
				os.close();
			}

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader br = null;
				br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				String page = "";

				// readLine drops line breaks, so a body of "a\nb" arrives as "ab".
				while((line = br.readLine()) != null){
					page += line;
				}

				b.putInt("result_code", RESULT_CODE_SUCCESS);
				b.putString("result_data", page);

			} else {
				// Any status other than 200, including other 2xx codes such as 204, is reported as
				// RESULT_CODE_FAIL.
				Log.d(TAG, "Http Error : " + conn.getResponseCode());
				b.putInt("result_code", RESULT_CODE_FAIL);
				b.putString("result_data", "");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			b.putInt("result_code", RESULT_CODE_FAIL);
			b.putString("result_data", "");
			Log.d(TAG, "MalformedURLException code : " + e.getMessage());
		}
		catch (IOException e) {
			e.printStackTrace();
			b.putInt("result_code", RESULT_CODE_FAIL);
			b.putString("result_data", "");
			Log.d(TAG, "IOException code : " + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			b.putInt("result_code", 9999);
			b.putString("result_data", "");
			Log.d(TAG, "Exception code : " + e.getMessage());
		}
		finally {
			// Runs on every path, so the connection is released after success and after each
			// failure branch.
			if (conn != null) conn.disconnect();
		}
		return b;
	}

	public String MakeUrl(String serverUrl, String targetUri)
	{
		String strUrl = "";

		if (serverUrl.contains("http://") == false && serverUrl.contains("https://") == false)
			strUrl += "http://";

		strUrl = strUrl + serverUrl + targetUri;

		return strUrl;
	}
}
