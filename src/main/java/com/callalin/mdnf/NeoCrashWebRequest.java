/*
 * Sends crash reports to a server over HTTP POST, either as one JSON body or as a multipart body
 * that carries each top-level JSON value plus a binary dump file. ConfigReportURL must run first:
 * it fills the static endpoint strings that every instance and static entry point shares, and
 * until then those fields are null. Calls go from the static Report methods, or from
 * doInBackground on an instance, into DoReport, which picks a Post method by report type. Each
 * Post method builds its connection through GetConnection, writes the body, reads a 200 reply into
 * one string and records a reason in NeoCrashPlugin.CrashReportState. Failures are logged and come
 * back as an empty string rather than being thrown.
 */
package com.callalin.mdnf;

import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * NeoCrashWebRequest - 크래시 리포트를 서버로 전송하는 비동기 웹 요청 클래스
 *
 * <p><b>역할:</b> AsyncTask를 확장하여 백그라운드에서 HTTP POST 요청으로
 * 크래시 정보(JSON)와 덤프 파일(바이너리)을 서버에 전송합니다.
 *
 * <p><b>전송 방식:</b>
 * <ul>
 *   <li>일반 크래시, Fatal: {@code application/json}으로 전송</li>
 *   <li>네이티브 크래시 덤프: {@code multipart/form-data}로 JSON + Dump 동시 전송</li>
 * </ul>
 *
 * <p><b>서버 엔드포인트 (ConfigReportURL로 기본 URL 설정):</b>
 * <ul>
 *   <li>{@code {baseUrl}neocrash} → 일반 크래시</li>
 *   <li>{@code {baseUrl}neofatalcrash} → Fatal 크래시</li>
 *   <li>{@code {baseUrl}neoanrcrash} → ANR (Application Not Responding)</li>
 *   <li>{@code {baseUrl}neodumpcrash} → 네이티브 크래시 덤프</li>
 * </ul>
 */
class NeoCrashWebRequest  extends AsyncTask<String, Void, String> {

	/** 일반 크래시 서버 엔드포인트 URL */
	private static String URL_NeoCrash;

	/** Fatal 크래시 서버 엔드포인트 URL */
	private static String URL_NeoFatalCrash;

	/** ANR 크래시 서버 엔드포인트 URL */
	private static String URL_NeoANRCrash;

	/** 네이티브 크래시 덤프 서버 엔드포인트 URL */
	private static String URL_NeoDumpCrash;

	/** 현재 인스턴스가 처리할 리포트 유형 */
	private NeoCrashReportTypes ReportType;

	/** HTTP 멀티파트 요청 경계 문자열 시작 기호 */
	private static final String TwoHyphens = "--";
	/** HTTP 멀티파트 요청 줄바꿈 문자 */
	private static final String CrLf = "\r\n";

	
	/**
	 * 지정된 크래시 유형으로 서버 리포트를 수행하는 인스턴스 생성
	 *
	 * @param reportType 이 인스턴스가 처리할 크래시 리포트 유형
	 */
	public NeoCrashWebRequest(NeoCrashReportTypes reportType)
	{		
		// Only doInBackground reads this type; the static Report methods pass their own type to
		// DoReport and ignore it.
		ReportType = reportType;
	}	
	
    /**
     * 문자열을 GZIP 형식으로 압축 (현재 미사용)
     */
    private static final byte[] compressString(String target) throws IOException{
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	GZIPOutputStream gos = new GZIPOutputStream(os);
    	// Closing bos also closes the GZIP stream, which writes the GZIP trailer before the bytes
    	// are taken. os.toByteArray still works after os.close, since closing a
    	// ByteArrayOutputStream has no effect. getBytes uses the platform default charset.
    	BufferedOutputStream bos = new BufferedOutputStream(gos);
    	bos.write(target.getBytes());
    	bos.close();    	
    	os.close();    	
        return os.toByteArray();
    }
    
    /**
     * GZIP 압축된 바이트를 문자열로 복원 (현재 미사용)
     *
     * @param bytes GZIP 압축된 바이트 배열
     * @return 복원된 문자열 (바이너리 데이터의 경우 깨질 수 있음)
     */
    private static final String decompressString(byte[] bytes) throws IOException{
    	ByteArrayInputStream is = new ByteArrayInputStream(bytes);
    	GZIPInputStream gis = new GZIPInputStream(is);
    	BufferedInputStream bis = new BufferedInputStream(gis);
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	
    	final int BUFFER = 100;
        byte[] data = new byte[BUFFER];
        int count;
        // Copies the inflated stream in 100-byte chunks until read signals the end. The final
        // toString decodes with the platform default charset.
        while((count = bis.read(data)) > 0) {
            baos.write(data, 0, count);
        }
        bis.close();
        gis.close();
        is.close();
        baos.close();
        return baos.toString();    	
    }
	
    /**
     * 크래시 리포트를 보낼 서버 기본 URL 설정
     *
     * <p>이 메서드를 호출하지 않으면 크래시 리포트는 서버로 전송되지 않습니다.
     *
     * @param reportURL 리포트를 받을 서버 기본 URL (예: {@code "https://api.example.com/crash/"})
     */
    public static void ConfigReportURL(String reportURL)
    {
    	// A null or empty base blanks all four endpoints instead of keeping earlier values, so
    	// this call also undoes an earlier configuration.
    	if (null == reportURL || reportURL.isEmpty())
    	{
    		URL_NeoCrash = "";
            URL_NeoFatalCrash = "";
            URL_NeoANRCrash = "";
            URL_NeoDumpCrash = "";
    		return;
    	}
    	    	    	
    	URL_NeoCrash = reportURL + "neocrash";
    	URL_NeoFatalCrash = reportURL + "neofatalcrash";
    	URL_NeoANRCrash = reportURL + "neoanrcrash";
    	URL_NeoDumpCrash = reportURL + "neodumpcrash";
    }
    
    /**
     * 일반 크래시 리포트를 서버로 전송
     *
     * @param jsonData 전송할 JSON 형식 크래시 리포트
     * @return 서버 응답 문자열 또는 빈 문자열 (오류 시)
     */
    public static String ReportNeoCrash(String jsonData)
    {
    	String resp = "";
    	try {
			// This runs on the caller's thread, unlike execute on an instance. Anything DoReport
			// throws is printed, and the empty default is returned.
			resp = DoReport(NeoCrashReportTypes.Exception, jsonData, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return resp;
    }
    
    /**
     * Fatal 크래시 리포트를 서버로 전송
     *
     * @param jsonData 전송할 JSON 형식 크래시 리포트
     * @return 서버 응답 문자열 또는 빈 문자열 (오류 시)
     */
    public static String ReportNeoFatalCrash(String jsonData)
    {
    	String resp = "";
    	try {
			resp = DoReport(NeoCrashReportTypes.FatalCrash, jsonData, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return resp;
    }
   
    /**
     * 네이티브 크래시 덤프 파일과 JSON 리포트를 서버로 전송
     *
     * @param dumpPath 업로드할 덤프 파일의 절대 경로
     * @param jsonData 크래시 정보 JSON
     * @return 서버 응답 문자열 또는 빈 문자열 (오류 시)
     */
    public static String ReportNeoDumpCrash(String dumpPath, String jsonData)
    {
    	String resp = "";
		try {
			// DoReport takes the JSON before the path, which is the reverse of this method's
			// parameter order.
			resp = DoReport(NeoCrashReportTypes.DumpCrash, jsonData, dumpPath);
		} catch (Exception e) {
			NeoCrashPlugin.LogE("ReportNeoDumpCrash #Exception: " + e.getMessage());
			e.printStackTrace();
		}
    	
    	return resp;
    }
    
    
    /**
     * AsyncTask 백그라운드 스레드 진입점
     *
     * @param params params[0] = jsonData, params[1] = 덤프 파일 경로 (덤프 전송 시)
     * @return 서버 응답 문자열 또는 빈 문자열 (오류 시)
     */
    @Override
    protected String doInBackground(String... params) {

    	int number = params.length;
    	// With no arguments nothing is sent. A single argument leaves reportDump empty, and
    	// DoReport rejects that for the DumpCrash type.
    	if(number <= 0) return "";
    	String retValue = "";
    	
    	String jsonData = params[0];
    	String reportDump = "";
    	if(2 <= number)
    	{
    		reportDump = params[1];
    	}
    	
    	// Exceptions here are not caught, unlike in the static entry points.
    	retValue = DoReport(ReportType, jsonData, reportDump);
    	return retValue;
     }
    
    /**
     * AsyncTask 완료 후 UI 스레드에서 서버 응답 로그 출력
     *
     * @param result doInBackground에서 반환된 서버 응답 문자열
     */
    @Override
    protected void onPostExecute(String result) {

    	// Runs on the UI thread after doInBackground. The result is empty on any failure or any
    	// status other than 200.
    	NeoCrashPlugin.DevLog("Response: " + result);
    }
    
    /**
     * 리포트 유형에 따라 적절한 HTTP 요청 메서드를 호출
     *
     * @param reportType 크래시 리포트 유형
     * @param jsonData JSON 형식 크래시 정보
     * @param dumpFilePath 네이티브 덤프 파일 경로 (DumpCrash 유형일 때만 사용)
     * @return 서버 응답 문자열 또는 빈 문자열
     */
    private static String DoReport(NeoCrashReportTypes reportType, String jsonData, String dumpFilePath)
    {
    	String retValue = "";        
       
    	// Only Exception, FatalCrash and DumpCrash are handled. Any other constant falls through
    	// the switch and yields an empty string.
    	switch(reportType)
		{
    	case Exception:
    		retValue = PostNeoCrashReport(jsonData);
		break;
		
    	case FatalCrash:
    		retValue = PostNeoFatalCrashReport(jsonData);
		break;

		case DumpCrash:
			// Only the empty string is rejected here. A path to a file that does not exist is
			// caught later, in PostNeoCrashDumpReport.
			if("".equals(dumpFilePath))
			{
				NeoCrashPlugin.LogE("Argument Error");
			}
			else
			{
				retValue = PostNeoCrashDumpReport(jsonData, dumpFilePath);
			}
		break;
		}
    	
    	return retValue;
    }
    
    /**
     * POST 요청용 HttpURLConnection 생성 및 초기화
     *
     * @param url 연결할 서버 URL
     * @return POST 메서드로 설정된 HttpURLConnection, 오류 시 null
     */
    private static HttpURLConnection GetConnection(String url)
    {    	
    	HttpURLConnection conn;
		try {
			// openConnection does not contact the server yet; the request is made when the output
			// stream is requested. Both failure paths return null, and every caller checks for it.
			conn = (HttpURLConnection)(new URL(url)).openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
    	
    	try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
			return null;
		}
    	
    	return conn;
    }
     
    /**
     * 일반 크래시 리포트를 JSON 형식으로 서버에 전송
     *
     * @param jsonData 전송할 JSON 형식 크래시 리포트 문자열
     * @return 서버 응답 문자열
     */
    private static String PostNeoCrashReport(String jsonData)
    {        
        String res = PostJsonDataReport(URL_NeoCrash, jsonData); 
        // The Crash reason is recorded whether or not the post succeeded, since res is not checked
        // first.
        NeoCrashPlugin.CrashReportState = NeoCrashReportReasons.Crash.ordinal();
		if(1 <= NeoCrashPlugin.GetDebugLevel()) NeoCrashPlugin.LogI("Error Report Done: " + res);
        return res;
    }
    
    /**
     * Fatal 크래시 리포트를 JSON 형식으로 서버에 전송
     *
     * @param jsonData 전송할 JSON 형식 Fatal 크래시 리포트 문자열
     * @return 서버 응답 문자열
     */
    private static String PostNeoFatalCrashReport(String jsonData)
    {        
        String res = PostJsonDataReport(URL_NeoFatalCrash, jsonData); 
        // A fatal report records the same Crash reason as an ordinary one.
        NeoCrashPlugin.CrashReportState = NeoCrashReportReasons.Crash.ordinal();
		if(1 <= NeoCrashPlugin.GetDebugLevel()) NeoCrashPlugin.LogI("Fatal Exception Report Done: " + res);
        return res;
    }
    
    /**
     * 네이티브 크래시 덤프 파일과 JSON 리포트를 멀티파트 형식으로 서버에 전송
     *
     * <p>덤프 파일은 VM 종료 시 삭제되도록 표시합니다.
     * <p>100바이트 이하의 덤프 파일은 불완전한 것으로 판단하여 전송을 생략합니다.
     *
     * @param jsonData 크래시 정보 JSON 문자열
     * @param dumpFilePath 업로드할 덤프 파일의 절대 경로
     * @return 서버 응답 문자열 또는 빈 문자열 (파일 미생성/크기 부족 시)
     */
    private static String PostNeoCrashDumpReport(String jsonData, String dumpFilePath)
    {
    	File dump = new File(dumpFilePath);
    	if(!dump.exists())
    	{
    		NeoCrashPlugin.LogE("Dump file is not created!");
    		return "";
    	}
    	String dumpName = dump.getName();       
        // A null result from ReadAllBytes counts as size 0, so it falls into the too-small branch.
        byte[] data = NeoCrashUtil.ReadAllBytes(dump);
        int size = 0;
        if(null != data) size = data.length;
    	String res = "";
    	// The size must be strictly above 100 bytes. A 100-byte dump is rejected and only logged.
    	if(100 < size)
        {
        	res = PostReportWithDump(URL_NeoDumpCrash, jsonData, dumpName, data);
        	// NativeCrash is recorded only when an upload was attempted, whatever the server
        	// answered.
        	NeoCrashPlugin.CrashReportState = NeoCrashReportReasons.NativeCrash.ordinal();
			if(1 <= NeoCrashPlugin.GetDebugLevel()) NeoCrashPlugin.LogI("Native Crash Report Done: " + res);
        }
    	else
    	{
    		NeoCrashPlugin.LogE("Dump file size is too low: " + size);
    	}

		try {
			// This runs on both branches, so even a skipped dump is marked for deletion. The file
			// is removed only when the VM exits, not now.
			dump.deleteOnExit();
		}
		catch(Exception e){
			NeoCrashPlugin.LogE("File Deletion Failed!" + dumpFilePath + " => " + e.getMessage());
		}

        return res;
    }
    
    /**
     * JSON 형식 크래시 리포트를 서버에 HTTP POST로 전송
     *
     * @param url 리포트를 전송할 서버 엔드포인트 URL
     * @param jsonData 전송할 JSON 형식 크래시 리포트 문자열
     * @return 서버 응답 문자열, 오류 시 빈 문자열
     */
    private static String PostJsonDataReport(String url, String jsonData)
    {    	    
    	// Checked before any connection is opened, so empty input costs no network work.
    	if(null == jsonData || jsonData.isEmpty())
    	{
    		NeoCrashPlugin.LogE("PostJsonDataReport #Error: reportJson is null or empty!");
    		return "";
    	}
    	    	
    	HttpURLConnection conn = GetConnection(url);
    	if(null == conn) return "";
    	    	    	
		NeoCrashPlugin.DevLog("PostJsonDataReport Called!");
		    	
		String response = "";
		conn.setRequestProperty("content-type", "application/json; charset=utf-8");
    	// Waits up to 10 s to connect and 15 s for the reply.
    	conn.setConnectTimeout(10000);    	
    	conn.setReadTimeout(15000);
    	conn.setDoOutput(true);
    	conn.setUseCaches(false);
    	    	
    	try
    	{  	
    		DataOutputStream os = new DataOutputStream(conn.getOutputStream());
    		// The text goes out as UTF-8 bytes, the charset the request declares. Closing the
    		// stream ends the body before the response is read.
    		os.write(jsonData.getBytes(StandardCharsets.UTF_8));
    		os.flush();
            os.close();
    		    		
    		int resp = conn.getResponseCode();
    		// Only status 200 reads the body, so any other code, including other 2xx codes,
    		// returns an empty string. Lines are joined without separators, which drops the line
    		// breaks.
    		if(HttpURLConnection.HTTP_OK == resp)  
    		{
    			final Charset charset = Charset.forName("UTF-8");
            
    			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
                String tmp;
                StringBuffer respBuffer = new StringBuffer();
                while ((tmp = in.readLine()) != null) {
                	respBuffer.append(tmp);
                }
                
                in.close();
                response = respBuffer.toString();
            }      		
    	}
    	catch (IOException e) 
    	{
    		NeoCrashPlugin.LogE("PostJsonDataReport #IOException!");
    		e.printStackTrace();
    	}
    	catch(Exception e)
    	{
    		NeoCrashPlugin.LogE("PostJsonDataReport #Exception!");
			e.printStackTrace();
		}
    	finally {
    		// disconnect runs on the success path and on both catch paths.
    		if (conn != null) { 
                conn.disconnect(); 
		    } 
        }
        
		return response;
    }
      
    /**
     * JSON 데이터와 1개의 바이너리 첨부 파일을 하나의 HTTP 멀티파트 요청으로 전송
     *
     * <p>Multipart 경계(boundary): 덤프 파일의 FileNameWithoutExtension 사용.
     * <p>JSON 파트: 최상위 키마다 {@code content-type: application/json}
     * <p>첨부 파일 파트: {@code Content-Disposition: form-data; name="dumpFile"}
     *
     * @param Url 멀티파트 리포트를 받을 서버 엔드포인트 URL
     * @param jsonData 전송할 크래시 정보 JSON 문자열
     * @param fileName 첨부할 파일의 이름 (경계 구분자 생성에도 사용)
     * @param fileData 첨부할 파일의 바이너리 데이터
     * @return 서버 응답 문자열, 오류 시 빈 문자열
     */
    private static String PostReportWithDump(String Url, String jsonData, String fileName, byte[] fileData) {

    	HttpURLConnection conn = GetConnection(Url);
    	if(null == conn) return "";
    	    	    	
		NeoCrashPlugin.DevLog("PostReportWithDump Called! Dump file: " + fileName + ", size: " + fileData.length + " bytes");
		    	
		String response = "";     	     	
    	// The boundary is the dump name without its extension. For example, "abc.dmp" gives "abc",
    	// every part opens with "--abc", and the body ends with "--abc--". That text must
    	// therefore not appear inside any part.
    	String boundary = NeoCrashUtil.SplitFileNameWithoutExtension(fileName);
        String bndr = TwoHyphens + boundary;
    	    	
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    	conn.setConnectTimeout(10000);    	
    	// The read timeout is twice the JSON-only one to allow for the larger upload.
    	conn.setReadTimeout(30000);
    	conn.setDoInput(true);
		conn.setDoOutput(true);
    	conn.setUseCaches(false);
    	    	    	    	 
    	try
    	{  	
    		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			// The output stream is already open before parsing. If Gson returns null, as it does
			// for empty input, the error branch sends nothing and returns.
			JsonObject jsonObj = NeoCrashUtil.Json().fromJson(jsonData, JsonObject.class);
    		if (null != jsonObj) {
				NeoCrashPlugin.LogI("PostReportWithDump #2");
				// Each top-level key becomes its own part named after the key. For example,
				// {"a":[1],"b":{"c":2}} yields part "a" with [1] and part "b" with {"c":2}.
				for (String keyName : jsonObj.keySet()) {
					String v;
					if (jsonObj.get(keyName) instanceof JsonArray) {
						v = jsonObj.getAsJsonArray(keyName).toString();
					} else {
						v = jsonObj.getAsJsonObject(keyName).toString();
					}

					// Keys whose serialized value is empty get no part at all.
					if (null == v || v.isEmpty()) {
						NeoCrashPlugin.DevLog("PostReportWithDump #Warning: Empty JSON for key " + keyName);
						continue;
					}

					dos.writeBytes(bndr + CrLf);
					dos.writeBytes("Content-Disposition: form-data; name=\"" + keyName + "\"" + CrLf);
					dos.writeBytes("Content-Type: application/json; charset=utf-8" + CrLf);
					dos.writeBytes(CrLf);
					// The value is written as UTF-8 bytes to match the declared charset, while the
					// header lines above go through writeBytes.
					dos.write(v.getBytes(StandardCharsets.UTF_8));
					dos.writeBytes(CrLf);
				}

				dos.writeBytes(bndr + CrLf);
				// The file part always comes after all JSON parts, under the field name dumpFile,
				// with the original file name including its extension.
				dos.writeBytes("Content-Disposition: form-data; name=\"dumpFile\"; filename="
						+ "\"" + fileName + "\"" + CrLf);
				// A name with no known type, such as "abc.dmp", is sent as plain binary data.
				String fileType = URLConnection.guessContentTypeFromName(fileName);
				dos.writeBytes("Content-Type: "
						+ (null == fileType ? "application/octet-stream" : fileType)
						+ CrLf);
				dos.writeBytes("Content-Transfer-Encoding: binary" + CrLf);
				dos.writeBytes(CrLf);

				dos.write(fileData);
				dos.writeBytes(CrLf);
				// The trailing "--" after the boundary marks the end of the multipart body.
				dos.writeBytes(bndr + TwoHyphens + CrLf);

				dos.flush();
				dos.close();

				// The response code is read only after the body stream is closed.
				int resp = conn.getResponseCode();
				if (HttpURLConnection.HTTP_OK == resp) {
					final Charset charset = Charset.forName("UTF-8");

					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
					String tmp;
					StringBuffer respBuffer = new StringBuffer();
					while ((tmp = in.readLine()) != null) {
						respBuffer.append(tmp);
					}

					in.close();
					response = respBuffer.toString();
				}
			}
    		else
    		{
    			NeoCrashPlugin.LogE("PostReportWithDump #Error: Invalid JSON!");
    			// The finally block still disconnects after this early return.
    			return "";
			}
    	} 
    	catch (IOException e) 
    	{
    		NeoCrashPlugin.LogE("PostReportWithDump #IOException!");
    		e.printStackTrace();
    	}
    	catch(Exception e)
    	{
    		NeoCrashPlugin.LogE("PostReportWithDump #Exception!");
    		e.printStackTrace();
    	}
    	finally {
    		if (conn != null) { 
                conn.disconnect(); 
		    } 
        }
    	       
		// This is logged whenever the debug level is at least 1, even when the response is empty.
		if(1 <= NeoCrashPlugin.GetDebugLevel()) NeoCrashPlugin.LogI("PostReportWithDump Done: " + response);
		
		return response;
    }    
}
