/*
 * Network helpers: plain URLConnection downloads into a string or a file, and a remote update
 * check that stores template and refunded-order data in the "templatePref" shared preferences.
 * There are also connectivity tests and a URL-to-ASCII conversion. updateTemplatesIfNewer and
 * fetchRefundedOrders build their addresses from updatesUrl and fetch through downloadString, so
 * they block the calling thread and cannot run on Android's main thread. Their failures are thrown
 * to the caller, while the connectivity and URL helpers catch everything and fall back to a
 * default.
 */
package com.belnorex.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belnorex.BigDApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.json.JSONObject;

public class NetworkUtils {
	/**
	 * The address of the update files; the system property updates.url points it elsewhere.
	 */
	private static String updatesUrl() {
		return System.getProperty("updates.url", "https://updates.example");
	}


	/**
	 * Update templates if newer
	 * @return boolean whether templates have been updated
	 */
	public static boolean updateTemplatesIfNewer() throws Exception {
		SharedPreferences sp = BigDApp.getInstance().getSharedPreferences(
				"templatePref", Context.MODE_PRIVATE);

		final String metaData = NetworkUtils.downloadString(updatesUrl() + "/vault/metadata.json");

		final JSONObject jsonObject = new JSONObject(metaData);
		// getString throws if the metadata lacks this key, so a malformed file aborts the check
		// with an exception.
		String remoteTemplateUpdatedTime = jsonObject.getString("templateUpdatedTime");
		final String localTemplateUpdatedTime = sp.getString("templateUpdatedTime", 
				"16:01 10/05/2019");

		final Date remoteDate = DateUtils.parseDate(remoteTemplateUpdatedTime);
		final Date localDate = DateUtils.parseDate(localTemplateUpdatedTime);

		boolean updated = false;

		// The update happens only when both times parse and the remote one is strictly later.
		// Equal times or an unparseable value leave the stored template alone.
		if(localDate != null && remoteDate != null && remoteDate.getTime() > localDate.getTime()){

			final String templateStr = NetworkUtils
					.downloadString(updatesUrl() + "/vault/templates.json");

			if(templateStr != null && templateStr.length()>0){
				// The template is committed before the timestamp, so the stored time only advances
				// once the new template is in place. An empty download changes neither, and the
				// next call tries again.
				sp.edit().putString("template", templateStr).commit(); 
				sp.edit().putString("templateUpdatedTime", remoteTemplateUpdatedTime).commit();
				updated = true;
			}
		}

		return updated;
	}

	public static String fetchRefundedOrders() throws Exception{

		SharedPreferences sp = BigDApp.getInstance().getSharedPreferences(
				"templatePref", Context.MODE_PRIVATE);

		// The raw response is returned even when empty, but only a non-empty one replaces the
		// stored "refundedOrderIds" value.
		final String result = NetworkUtils
				.downloadString(updatesUrl() + "/vault/refunded-orders.json");
		
		if(result != null && result.length() > 0){
			sp.edit().putString("refundedOrderIds", result).commit(); 
		}
		
		return result;
	}
	/**
	 * Downloads the data in a given url and stores them in
	 * a string format
	 */
	public static String downloadString(String url) throws Exception {
		URLConnection urlConnection;
		InputStream inputStream;

		urlConnection = new URL(url).openConnection();
		// Both timeouts are 20 seconds; a longer stall throws out of the method.
		urlConnection.setConnectTimeout(20000);
		urlConnection.setReadTimeout(20000);
		urlConnection.connect();
		inputStream = urlConnection.getInputStream();

		byte[] buffer = new byte[2048];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int bytesRead = 0;
		// The whole body is buffered before decoding, so multi-byte UTF-8 characters split across
		// 2048-byte reads still decode correctly.
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, bytesRead);
		}
		baos.flush();

		inputStream.close();
		baos.close();

		return baos.toString("utf-8");
	}

	/**
	 * This reads data from a stream
	 */
	public static String readStream(InputStream stream) throws IOException {
		// Lines are appended without separators, so "a\nb" comes back as "ab". The reader uses the
		// platform default charset.
		StringBuilder dataBuilder = new StringBuilder();

		BufferedReader br = new BufferedReader(new InputStreamReader(
				stream), 2048);

		String currentLine = null;
		while((currentLine = br.readLine()) != null) {
			dataBuilder.append(currentLine);
		}
		// The caller's stream is closed here once it has been read.
		stream.close();
		return dataBuilder.toString();
	}

	/**
	 * True only if some network of TYPE_WIFI is CONNECTED. A missing service, a null list or any
	 * exception gives false.
	 */
	public static boolean isWifiConnected(Context context){
		boolean status = false;
		try{
			ConnectivityManager cmr = 
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cmr != null){
				NetworkInfo[] infoList = 
						cmr.getAllNetworkInfo();
				if(infoList != null){
					for(int i = 0 ; i < infoList.length; i++){
						if( infoList[i].getState() == NetworkInfo.State.CONNECTED &&
								infoList[i].getType() == ConnectivityManager.TYPE_WIFI){
							status = true;
							break;
						}
					}
				}
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		return status;
	}

	public static String toAsciiUrl(String url){
		String newUrl = url;
		try {
			URL urlObject = new URL(url);     
			URI uri = new URI(urlObject.getProtocol(), urlObject.getUserInfo(),
					urlObject.getHost(),
					urlObject.getPort(),
					urlObject.getPath(),
					urlObject.getQuery(),
					urlObject.getRef());

			newUrl = uri.toASCIIString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return newUrl;
	}

	/**
	 * Download file from a url
	 */
	public static String downloadFile(String url, String dest) 
			throws Exception {

		URLConnection urlConnection = new URL(url).openConnection();
		// Uses the same 20-second connect and read timeouts as downloadString.
		urlConnection.setConnectTimeout(20000);
		urlConnection.setReadTimeout(20000);
		urlConnection.connect();
		InputStream inputStream = urlConnection.getInputStream();

		File destFile = new File(dest);

		File parent = destFile.getParentFile();
		// Missing parent folders are created before the file is opened; an existing file at dest
		// is overwritten.
		if(!parent.exists()){
			parent.mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(destFile);

		byte[] buffer = new byte[2048];
		int bytesRead = 0;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			fos.write(buffer, 0, bytesRead);
		}
		fos.flush();

		inputStream.close();
		fos.close();

		return dest;
	}

	/**
	 * Like isWifiConnected, but a connected network of any type counts.
	 */
	public static boolean isNetworkConnected(Context context){
		boolean status = false;
		try{
			ConnectivityManager cmr = 
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cmr != null){
				NetworkInfo[] infoList = 
						cmr.getAllNetworkInfo();
				if(infoList != null){
					for(int i = 0 ; i < infoList.length; i++){
						if( infoList[i].getState() ==
								NetworkInfo.State.CONNECTED){
							status = true;
							break;
						}
					}
				}
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		return status;
	}
}
