/*
 * Packs a mobile-money transaction into form fields, posts them over HTTPS to a fixed endpoint and
 * returns the response body as text. sendRequest builds the fields and passes them to post. post
 * uses the shared static client built by createSsl, or a default client while that is still null,
 * so createSsl must run first for requests to use the keystore. Request failures and empty bodies
 * come back as the string "TIMED OUT" rather than as exceptions.
 */
package com.pridevik.reconnectus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class Ipay {

    /**
     * Shared by every instance and null until createSsl completes without an exception.
     */
    private static HttpClient sslClient;

    public String sendRequest(String timeStamp,String msisdn,String trnsID,String custName,String amt,String time,String paybill) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id","00001"));
        params.add(new BasicNameValuePair("orig","MPESA"));
        params.add(new BasicNameValuePair("dest","Ipay"));
        params.add(new BasicNameValuePair("tstamp",timeStamp));
        params.add(new BasicNameValuePair("user","YOUR_USERNAME")); //put USERNAME
        params.add(new BasicNameValuePair("pass","YOUR_PASSWORD")); //put PASSWORD
        params.add(new BasicNameValuePair("mpesa_code",trnsID));
        params.add(new BasicNameValuePair("mpesa_acc",paybill));
        params.add(new BasicNameValuePair("mpesa_msisdn",msisdn));
        // Both the date field and the time field receive the same time argument, while tstamp
        // takes timeStamp separately.
        params.add(new BasicNameValuePair("mpesa_trx_date",time));
        params.add(new BasicNameValuePair("mpesa_trx_time",time));
        params.add(new BasicNameValuePair("mpesa_amt",amt));
        params.add(new BasicNameValuePair("mpesa_sender",custName));
        System.out.println("TRYING PAY");
        return post(params);

    }

    public static void createSsl() {
        try {
            // Trusts certificates from the keystore file and, through TrustSelfSignedStrategy,
            // also accepts self-signed chains.
            SSLContext sslcontext = SSLContexts.custom()
                    .loadTrustMaterial(new File("/opt/applications/sec/key/keystore.jks"),"changeit".toCharArray(), new TrustSelfSignedStrategy())
                    .build();
            // Limits handshakes to TLSv1, leaves cipher suites at the library defaults and still
            // checks host names.
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext, new String[]{"TLSv1"},null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            sslClient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
        } catch(Exception e) {
            // On failure sslClient keeps its earlier value, so post falls back to a default client
            // if none was ever built.
            e.printStackTrace();
        }
    }

    public String post(List<NameValuePair> postParams) {

        HttpClient httpclient = sslClient != null ? sslClient : new DefaultHttpClient();

        HttpPost httppost = new HttpPost("https://ipay.example:9145/mpesa");

        String responseString = "";
        try {
            // If encoding fails, the post is sent with no form body.
            httppost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            // A response with no entity gets the same "TIMED OUT" result as a failed request.
            if (resEntity == null) {
                responseString = "TIMED OUT";
                return responseString;
            }
            responseString = EntityUtils.toString(resEntity);

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from execute or from reading the body ends up here, so callers cannot
            // tell connection, protocol and read errors apart.
            responseString = "TIMED OUT";
            return responseString;
        }

        return responseString;
    }

    public String genDate() {
        // Builds a new formatter on each call, using the JVM's default time zone and a 24-hour
        // clock.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    }
}
