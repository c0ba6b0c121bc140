package com.lorlebex.cloudscan;

import android.util.Log;

import com.lorlebex.antivirus.utils.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main class of TL Cloudscan SDK.
 * It communicates with LorleBex cloud.
 *
 */
public class Scanner {

    private static final String QUERY_URL = "https://api.lorlebex.com/drapp/api/v1/query/";
    /**
     * Both timeouts are in milliseconds: 3 s to connect, then up to 5 s waiting for data.
     */
    public static final int CONNECTION_TIMEOUT = 3000;
    public static final int SOCKET_TIMEOUT = 5000;
    private static final String TAG = "AV";
    private String token;
    
    /**
     * This is the constructor of the scanner with token.
     * 
     * @param token the token sent with every request
     */
    public Scanner(String token) {
        this.token = token;
    }

   
    
    /**
     * Send apps information to LorleBex cloud.
     * and the cloud would return a detail result.
     *
     * @param appInfoList the list of app
     * @return the TL report, or an empty string on failure
     */
    public String queryLorleBex(String devid, List<AppInfo> appInfoList) {
        // Any exception, including a null list, is swallowed and gives "". An empty list sends
        // "[]".
        HttpPost request = new HttpPost(QUERY_URL);
        try {
            JSONArray jsArray = new JSONArray();
            for (AppInfo appInfo : appInfoList) {
                jsArray.put(appInfo.toJSON());
            }
            
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("devid", devid));
            nvps.add(new BasicNameValuePair("action", "QUERY"));
            // Each element is AppInfo.toJSON(): packageName, MD5 and size.
            nvps.add(new BasicNameValuePair("data", jsArray.toString()));
            // The body is encoded as UTF-8 to match the charset declared in the Content-Type
            // header.
            request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            return post2LorleBex(request);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Post a request to lorlebex.
     *
     * @param request the prepared request
     * @return the response form lorlebex
     */
    private String post2LorleBex(HttpPost request) {
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The token header is always sent, with "NO-TOKEN" when the scanner was built with null.
        request.setHeader("token", token != null?token:"NO-TOKEN");

        return _post2LorleBex(request, CONNECTION_TIMEOUT, SOCKET_TIMEOUT);
    }

    /**
     * Parse results from LorleBex, and set
     * details of res to appInfoList.
     *
     * @param appInfoList the list of app information
     * @param queryResult the response from TL server, in JSON format
     */
    public void parseQueryResult(List<AppInfo> appInfoList, String queryResult) {
        try {
            // The reply must be an object holding a "results" array. Otherwise the whole reply is
            // logged and no app is changed.
            JSONArray resultList = new JSONObject(queryResult).getJSONArray("results");
            for (int i = 0; i < resultList.length(); i++) {
                // Each entry is parsed in its own try, so a malformed entry skips only itself.
                try {
                    JSONObject item = resultList.getJSONObject(i);
                    String md5 = item.getString("md5");
                    // A null score becomes -1. The int cast at 466 truncates fractions, so 8.7
                    // becomes 8 and still counts as high risk.
                    double score = item.isNull("score") ? -1 : item.getDouble("score");               
					List<String> summaryList= new ArrayList<String>();

                    if (!item.isNull("summary")) {
            			JSONArray summary = item.getJSONArray("summary");
            			if (summary!=null) {
                			for (int j=0;j<summary.length();j++){
                				summaryList.add(summary.get(j).toString());
                			}						
            			}
                    }
                    String reportUrl = "";

                    // Results match apps by MD5, and every app in the list needs a non-null md5.
                    // Only the first app with a given MD5 is updated, because of the break.
                    for (AppInfo ai : appInfoList) {
                        if (ai.getMd5().equals(md5)) {
                            ai.setScore((int) score);
                            ai.setReportUrl(reportUrl);
                            ai.setSummary(summaryList.toArray(new String[summaryList.size()]));
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "query - parsing error of \n" + queryResult);

            e.printStackTrace();
        }
    }

    /**
     * This is a general method to, given request,
     * timeouts, sending the request to the TL cloud,
     * server and fetching the result in JSON format.
     *
     * @param request the request object to be set to server
     * @param connectionTimeout timeout time to wait to connect
     * @param socketTimeout timeout time to wait to get response
     *
     * @return the response, in JSON format, of the request
     */
    private String _post2LorleBex(HttpPost request, int connectionTimeout, int socketTimeout) {
        // Returns "" after any network error. Otherwise it returns the body whatever the HTTP
        // status.
        String response = "";
        HttpClient httpClient = null;
        try {
            HttpConnectionParams.setConnectionTimeout(request.getParams(), connectionTimeout);
            HttpConnectionParams.setSoTimeout(request.getParams(), socketTimeout);
            httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(request);
            response = EntityUtils.toString(httpResponse.getEntity());
        } catch (Exception e) {
            Log.e(TAG, "========== NETWORK ERROR ========");
            e.printStackTrace();
        } finally {
            // Each call makes its own client, so its connections are shut down every time.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return response;
    }

    /**
     * Return the verion of this SDK.
     * @return current version of this SDK
     */
    public static String getVersion() {
        return "1.0.0";
    }
}
