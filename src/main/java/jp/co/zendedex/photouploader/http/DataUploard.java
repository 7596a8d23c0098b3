/*
 * Uploads a batch of photos, with their comments, location and account settings, to a server as
 * one multipart POST on a background thread, then hands the outcome to the caller's Handler. The
 * constructor stores every input in fields. doInBackground passes them to dataUploard, which
 * builds and sends the request and turns the status and body into a string map, reading the body
 * through getResponseBody and getContentCharSet. Any exception is turned into a map of the same
 * shape, so onPostExecute always posts a non-null map as the Message object.
 */
package jp.co.zendedex.photouploader.http;

import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import jp.co.zendedex.photouploader.server.Server;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

/**
 * The result map always holds HTTP_STATUS, plus ERROR or RESPONSE, and NOPIC when the request
 * completed.
 */
public class DataUploard extends AsyncTask<Void, Void, Map>{
	
	Server targetServer = null;													//呼び出し元画面のサーバ設定値を格納
	File file = null;
	/**
	 * Comma-separated list whose first entry is skipped by the upload loop; entries from the
	 * second one on are sent in order.
	 */
	String filePaths = "";													//画像ファイルパス
	String lat = null;															//緯度
    String longi = null;														//経度
    /**
     * Indexed one lower than the split path list, so comment[0] belongs to the second path entry;
     * it needs at least as many elements as there are path entries after the first.
     */
    String[] comment = null;													//コメント
    String registunit = "";
    Handler handler = null;														//ハンドラ
    /**
     * Incremented once for each missing photo replaced by the placeholder image, and reported as
     * NOPIC.
     */
    int noPic = 0;																//写真のない項目数
	
	//コンストラクタ
	public DataUploard(Server server, String imagePath,String latutude,
			String longitude, String[] com, String registunit, Handler calledHandler){
		this.targetServer = server;
		this.filePaths = imagePath;
		this.lat = latutude;
		this.longi = longitude;
		this.comment = com;
		this.registunit = registunit;
		this.handler = calledHandler;
	}
	
	//httpパケットを送信する
	private Map<String, String> dataUploard(Server server, File file, String lat, 
			String longi, String[] comment) throws Exception{
		String responseBody = "";
		Map<String, String> result = new HashMap<String, String>();
		
		HttpClient httpClient = new DefaultHttpClient();
		// Takes the https socket factory from the new client's scheme registry and wraps its
		// hostname verifier, so certificate name checks go through MyVerifier, which still
		// consults the existing verifier first.
		SSLSocketFactory factory = (SSLSocketFactory)httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        X509HostnameVerifier verifier = factory.getHostnameVerifier();
        // The instanceof check keeps a verifier that is already a MyVerifier from being wrapped a
        // second time.
        if(!(verifier instanceof MyVerifier)){ 
        	factory.setHostnameVerifier(new MyVerifier(verifier));
        }
        String uploadURL = "";
        try {
			// タイムアウト設定「20秒」
			httpClient.getParams().setParameter("http.connection.timeout",
					new Integer(20000));

			//HttpPost送信情報作成
			uploadURL = server.getServerUrl();											//アップロードURL作成
			if(!uploadURL.endsWith(".do"))uploadURL = uploadURL + ".do";
	    	HttpPost httpPost = new HttpPost(uploadURL);								//HTTPアップロード情報インスタンス生成
			MultipartEntity httpData = new MultipartEntity();							//HTTPアップロードデータ格納先インスタンス生成
			Charset characterSetUTF8 = Charset.forName("UTF-8");
	    	
			// Limit 0 drops trailing empty strings, e.g. ",/a.jpg,/b.jpg" splits to ["", "/a.jpg",
			// "/b.jpg"], and the loop then sends filedo[0]=/a.jpg and filedo[1]=/b.jpg with
			// commentdo[0] and commentdo[1].
			String[] aryFilePath = filePaths.split(",",0);
			//受け渡されてきた画像ファイル分をアップロードデータとして生成
	        for(int i = 1; i < aryFilePath.length; i++){
	        	// A path whose file exists is sent as is; otherwise the placeholder image takes
	        	// its slot under the same index.
	        	if(new File(aryFilePath[i]).exists()){
		        	httpData.addPart("filedo" + "[" + (i - 1) + "]", 
		        			new FileBody(new File(aryFilePath[i])));
		        	httpData.addPart("commentdo" + "[" + (i - 1) + "]", 
		        			new StringBody(comment[(i -1)], characterSetUTF8));
	        	}else{	//写真がない場合は、サンプル画像を利用する
					String nopicFilePath = Environment.getExternalStorageDirectory() + "/eB-SmartCamera/no_image.jpg";
	        		File noPicFile = new File(nopicFilePath);
	        		// If the placeholder is also absent, neither a file part nor a comment part is
	        		// added for that index, so the indices sent can have gaps.
	        		if(noPicFile.exists()){
		        		httpData.addPart("filedo" + "[" + (i - 1) + "]", 
			        			new FileBody(noPicFile));
			        	httpData.addPart("commentdo" + "[" + (i - 1) + "]", 
			        			new StringBody(comment[(i -1)], characterSetUTF8));
			        	noPic++;
	        		}
	        	}
	        }
	        //その他パラメータを追加
	    	httpData.addPart("volumeName", new StringBody(server.getVolume(), characterSetUTF8));
	    	// Unlike the other string fields, lat and longi use StringBody's default charset
	    	// rather than UTF-8.
	    	httpData.addPart("geolat", new StringBody(lat));
	    	httpData.addPart("geolong", new StringBody(longi));
	    	httpData.addPart("username", new StringBody(server.getUserName(), characterSetUTF8));
	    	httpData.addPart("password", new StringBody(server.getUserPassword(), characterSetUTF8));
	    	// The item ID is sent only when it starts with "t"; any other value, including null,
	    	// becomes an empty field, so the part is always present.
	    	if(server.getItemID() != null && server.getItemID().startsWith("t")){
	    		httpData.addPart("itemID", new StringBody(server.getItemID()));
	    	}else{
	    		httpData.addPart("itemID", new StringBody(""));
	    	}
	    	// A null or empty link title is likewise sent as an empty field.
	    	if(server.getLinkTitle() != null && server.getLinkTitle().length() > 0){
	    		httpData.addPart("linkTitle", new StringBody(server.getLinkTitle(),characterSetUTF8));
	    	}else{
	    		httpData.addPart("linkTitle", new StringBody(""));
	    	}
	    	httpData.addPart("registUnit", new StringBody(registunit, characterSetUTF8));
	    	//HTTPリクエストにPOST送信データとしてセット
	        httpPost.setEntity(httpData);
			
			//ログへの書き込み
	    	Log.v(DataUploard.class.getName(), "Server:" + uploadURL);
	    	Log.v(DataUploard.class.getName(), "volumeName" + ":" + server.getVolume());
	    	Log.v(DataUploard.class.getName(), "lat" + ":" + lat);
	    	Log.v(DataUploard.class.getName(), "long" + ":" + longi);
	    	Log.v(DataUploard.class.getName(), "username" + ":" + server.getUserName());
	    	Log.v(DataUploard.class.getName(), "password" + ":" + "********");
	    	Log.v(DataUploard.class.getName(), "itemID" + ":" + server.getItemID());
	    	Log.v(DataUploard.class.getName(), "linkTitle" + ":" + server.getLinkTitle());
	    	Log.v(DataUploard.class.getName(), "registUnit" + ":" + registunit);

	    	//レスポンス受取り
	    	Log.v(DataUploard.class.getName(), "response start");
	    	// Blocks until the server answers; network or protocol failures surface as exceptions,
	    	// which doInBackground converts into the error map.
	    	HttpResponse response = httpClient.execute(httpPost);
	    	Log.v(DataUploard.class.getName(), "response end");

	    	//正常終了
	    	StatusLine statusline = response.getStatusLine();
	    	int statusCode = statusline.getStatusCode();
	    	Log.v(DataUploard.class.getName(), "status:" + String.valueOf(statusCode));
	    	result.put("HTTP_STATUS", String.valueOf(statusCode));
	    	// Any status other than 200, including other 2xx codes, puts the body under ERROR; a
	    	// 200 puts it under RESPONSE.
	    	if(statusCode != HttpStatus.SC_OK){
	    		//异常时的处理
	    		HttpEntity entity = response.getEntity();
        		responseBody =  getResponseBody(entity);
        		result.put("ERROR", responseBody);
	    	}else{
	    		HttpEntity entity = response.getEntity();
        		responseBody =  getResponseBody(entity);
        		result.put("RESPONSE", responseBody);
	    	}
	    	result.put("NOPIC", String.valueOf(noPic));
	    	
	    	//削除处理：no_image.jpg
	    	String filePath = Environment.getExternalStorageDirectory() + "/eB-SmartCamera/no_image.jpg";
            File noPicFile = new File(filePath);
            if(noPicFile.exists()){
            	noPicFile.delete();
            }
			
        }finally{
        	// Shutting down the connection manager in finally releases the client's connections
        	// whether the request succeeded or threw.
        	httpClient.getConnectionManager().shutdown();
        }
        return result;
	}
	
	/**
     * HTTPレスポンスボディから文字列を取得する
     *
     * @param entity HttpEntity
     * @return レスポンスボディから取得された文字列
     * @throws IOException
     * @throws ParseException
     * @throws IllegalAccessException
     */
    private String getResponseBody(final HttpEntity entity)
            throws IOException, ParseException, IllegalAccessException {

        // A null entity is reported as IllegalAccessException, while an oversized length below
        // raises IllegalArgumentException.
        if (entity == null) {

            throw new IllegalAccessException("HTTP entity may not be null");
        }

        InputStream instream = entity.getContent();

        if (instream == null) {

            return "";
        }

        // getContentLength returns -1 when the length is unknown, which passes this check.
        if (entity.getContentLength() > Integer.MAX_VALUE) {

            throw new IllegalArgumentException(
                    "HTTP entity too large to be buffered in memory");
        }

        String charset = getContentCharSet(entity);

        if (charset == null) {

            // When the Content-Type names no charset, the HttpCore default content charset is used
            // to decode the body.
            charset = HTTP.DEFAULT_CONTENT_CHARSET;
        }

        Reader reader = new InputStreamReader(instream, charset);
        StringBuilder buffer = new StringBuilder();

        try {
            char[] tmp = new char[1024];
            int l;

            // Reads up to 1024 characters per pass until end of stream; closing the reader in
            // finally also closes the entity's stream.
            while ((l = reader.read(tmp)) != -1) {

                buffer.append(tmp, 0, l);
            }
        } finally {

            reader.close();
        }
        return buffer.toString();
    }

    /**
     * レスポンスのコンテントタイプからcontentCharSetを取得、戻す
     *
     * @param entity HttpEntity
     * @return contentCharSet
     * @throws ParseException
     */
    public String getContentCharSet(final HttpEntity entity)
            throws ParseException {

        if (entity == null) {

            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;

        if (entity.getContentType() != null) {

            // Only the first element of the Content-Type header is examined, e.g. "text/html;
            // charset=Shift_JIS" yields "Shift_JIS"; a missing header or a missing charset
            // parameter yields null.
            HeaderElement values[] = entity.getContentType().getElements();

            if (values.length > 0) {

                NameValuePair param = values[0].getParameterByName("charset");

                if (param != null) {

                    charset = param.getValue();
                }
            }
        }
        return charset;
    }
	
	@Override
	protected Map doInBackground(Void... params) {
		Map<String, String> httpResCode = null;
		try {
			httpResCode = dataUploard(targetServer, file, lat, longi, comment);
		} catch (Exception e) {
			e.printStackTrace();
			httpResCode = new HashMap<String, String>();
			httpResCode.put("HTTP_STATUS", "404");
			httpResCode.put("ERROR", e.toString());
		}
		return httpResCode;	
	}
	
   @Override
   protected void onPostExecute(Map result) {
	   Log.v(DataUploard.class.getName(), "result:" + result.get("HTTP_STATUS"));
	   // The message is addressed to the handler passed to the constructor, and its obj carries
	   // the result map.
	   Message message = new Message();
	   message.obj = result;
	   message.setTarget(handler);
	   message.sendToTarget();
   }
}
