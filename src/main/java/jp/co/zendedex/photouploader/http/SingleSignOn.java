/*
 * Logs in to a container server on a background thread and builds a gateway URL from the passcode
 * it returns. doInBackground expects five strings in this order: container code, user name,
 * password, volume name and item ID. It posts the credentials form-encoded to the container's
 * "/sso" path, reads the response body as the passcode, and returns a map holding the status,
 * message, gateway URL and passcode. onPostExecute hands the map to the callback set with
 * setOnCallBack, which must be set before the task finishes.
 */
package jp.co.zendedex.photouploader.http;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.zendedex.photouploader.AppUtils;

import org.apache.commons.lang3.StringUtils;

public class SingleSignOn extends AsyncTask<String, Void, Map<String, String>>{
	
	private Context context = null;
	
	private CallBackTask callBackTask = null;
	
	
	//コンストラクタ
	public SingleSignOn(Context cont){
		this.context = cont;
	}
	
	//コールバック指定(実行関数指定)
	public void setOnCallBack(CallBackTask callBackTask){
		this.callBackTask = callBackTask;
	}
	
	/**
	 * The default callBack does nothing; callers override it to receive the result map.
	 */
	public static class CallBackTask{	
		public void callBack(Map<String, String> result){
		};
	}

	//POST送信用パラメータのURLエンコード
	private static String encodeParam(String value){
		// A null value is sent as the literal text "null", e.g. a null password posts
		// "password=null"; if UTF-8 is unsupported, the raw value is returned unencoded.
		if(value == null){
			return "null";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	@Override
	protected Map<String, String> doInBackground(String... params) {
		Map<String, String> resultMap = new HashMap<String, String>();
		//サーバにPOSTで接続し文字列を送信する
		HttpURLConnection con = null;
		OutputStream os = null;
		InputStream inputStream = null;
		BufferedReader reader = null;
		StringBuilder sb = null;
		String line = null;

		//SSO受け渡しパラメータ取得
		String containerCode = params[0];
		String userName = params[1];
		String password = params[2];
		String volumeName = params[3];
		String itemID = params[4];

		// For example, user "a b" with password "p&q" gives "loginID=a+b&password=p%26q".
		String postData = "loginID" + "=" + encodeParam(userName) + "&" + "password" + "=" + encodeParam(password);
		
		//コンテナURLの取得
		String containerURL = AppUtils.getContainerUrlString(containerCode);
		// An unknown container code yields a map holding only responseCode mapped to null.
		if(containerURL == null){
			resultMap.put("responseCode", null);
		}else{
			// HTTPリクエストに必要なインスタンス生成
			try {
				URL url = new URL(containerURL + "/sso");
				//Connection設定
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("POST");
				// Redirects are not followed, so a 3xx answer is reported as its own response code
				// rather than as the target page's.
				con.setInstanceFollowRedirects(false);
				con.setDoInput(true);
				con.setDoOutput(true);
				
				//接続
				con.connect();
				
				//パラメータをPOST送信
				try{
					os = con.getOutputStream();
					os.write(postData.getBytes("UTF-8"));
					os.flush();
				}catch(IOException e){
					// A failed write is only logged, and the code still goes on to read the
					// response.
					e.printStackTrace();
				}finally{
					if (os != null) {
						os.close();
					}
				}
				
				//受信
				sb = new StringBuilder();
				try {
					// getInputStream throws for error statuses; that is caught here and leaves the
					// passcode empty, while the status itself is still read from getResponseCode
					// below.
					inputStream = con.getInputStream();
					if (inputStream != null) {
						reader = new BufferedReader(new InputStreamReader(inputStream));
						// readLine drops line breaks, so a multi-line body is joined into one
						// string before trimming.
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
				}
				
				
				String passCode = StringUtils.trim(sb.toString());
				int responseCode = con.getResponseCode();
				String responseMessage = con.getResponseMessage();
				resultMap.put("responseCode", String.valueOf(responseCode));
				resultMap.put("responseMessage", responseMessage);
				
				// The gateway URL is built even when login failed, e.g.
				// "<container>/gateway?passcode=abc&volumeName=vol&type=android&itemID=t1", with
				// the item ID part only when it is non-empty.
				sb = new StringBuilder();
				sb.append(containerURL);
				sb.append("/gateway?");
				sb.append("passcode");
				sb.append("=");
				sb.append(encodeParam(passCode));
				sb.append("&");
				sb.append("volumeName");
				sb.append("=");
				sb.append(encodeParam(volumeName));
				sb.append("&");
				sb.append("type=android");
				if(itemID != null && itemID.length() > 0){
					sb.append("&");
					sb.append("itemID");
					sb.append("=");
					sb.append(encodeParam(itemID));
				}
				
				resultMap.put("accessURL", sb.toString());
				
				// responseData holds the passcode only on a 200; otherwise it is null, although
				// accessURL is still set.
				if(responseCode == HttpURLConnection.HTTP_OK){
					resultMap.put("responseData", passCode);
				}else{
					resultMap.put("responseData", null);
				}
				
			} catch (MalformedURLException e) {
				// A failure outside the inner handlers leaves the map with only the keys put
				// before it occurred.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				if(con != null){
					con.disconnect();
				}
			}
		}
		return resultMap;
	}
	
	//処理結果取得
	@Override
	protected void onPostExecute(Map<String, String> result) {
		super.onPostExecute(result);
		//コールバック処理
		callBackTask.callBack(result);
	}

}
