/*
 * Wraps one shared OkHttpClient with 5-second connect, read and write timeouts and offers
 * asynchronous GET, form POST, JSON POST, multipart upload and download helpers. Each helper
 * builds a Request and enqueues it on the shared client. As a result, every callback runs on
 * OkHttp's worker threads and none of these methods blocks the caller. Auth uses the form POST to
 * send its encrypted appInfo field.
 */
package com.sina.sinaauth;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {

    private OkHttpUtils() {
    }


    /**
     * Built lazily by getInstance and reused by every helper, so they share one connection pool
     * and dispatcher.
     */
    private static OkHttpClient client;
    public static OkHttpClient getInstance(){
        // Double-checked locking: the outer check skips the lock once the client is built, and the
        // inner one stops two racing threads from each building a client.
        if (client == null)
        {
            synchronized (OkHttpUtils.class){
                if (client == null) {
                    client = new OkHttpClient().newBuilder()
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(5, TimeUnit.SECONDS)
                            .writeTimeout(5, TimeUnit.SECONDS)
                            .build();
                }

            }
        }
        return client;

    }
    public static void doGet(String url, Callback callback){

        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue returns immediately; the callback gets onFailure for network errors and
        // onResponse for any HTTP status.
        getInstance().newCall(request).enqueue(callback);
    }

    public static void doPost(String url, Map<String,String> params, Callback callback){

        FormBody.Builder builder = new FormBody.Builder();
        // Adds one form field per map entry in the map's iteration order; a TreeMap gives
        // ascending key order.
        for(String key : params.keySet()){
            builder.add(key,params.get(key));
        }
        FormBody formBody = builder.build();

        final Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        getInstance().newCall(request).enqueue(callback);
    }



    public static void doPost(String url, String json, Callback callback){

        // The string is sent verbatim as UTF-8 application/json, and nothing here checks that it
        // is valid JSON.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);

        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        getInstance().newCall(request).enqueue(callback);
    }

    public static void doFile(String url, final String filepath, final String fileName, Callback callback){

        // The part's form name is the media type's top-level type, e.g. "image" for image/png, and
        // fileName becomes its file name.
        final MediaType mediaType = MediaType.parse(judgeType(filepath));
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(mediaType.type(),fileName,RequestBody.create(mediaType,new File(filepath)));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        getInstance().newCall(request).enqueue(callback);
    }


    /**
     * Guesses a content type from the file name through the JDK's file name map; names it does not
     * recognise fall back to application/octet-stream.
     */
    private static String judgeType(String filepath){
        FileNameMap fileNameMap = URLConnection.getFileNameMap();

        String type = fileNameMap.getContentTypeFor(filepath);
        if(type == null)
            type = "application/octet-stream";
        return type;
    }


    /**
     * Downloads into fileDir/fileName without reporting success or failure to the caller.
     */
    public static void downFile(String url, final String fileDir, final String fileName){



        Request request = new Request.Builder()
                .url(url)
                .build();
        getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {


                InputStream is = null;
                // Each read returns at most 2048 bytes, and only len of them are written, so a
                // final read of 904 bytes writes exactly 904.
                byte[] buf = new byte[2048];
                int len ;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // A non-2xx response returns before any file is created; the finally block
                    // still closes the stream.
                    if (!response.isSuccessful()) return; // 下载失败
                    File file = new File(fileDir,fileName);
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // 下载完成
                } catch (IOException e) {
                    e.printStackTrace();
                    // Deletes the partly written file only when it was opened, so a failed open
                    // leaves nothing to delete.
                    if (fos != null) new File(fileDir, fileName).delete();
                } finally {
                    if (is != null)is.close();
                    if (fos != null)fos.close();
                }
            }
        });
    }


    /**
     * Builds Headers from the map and logs each name and value at debug level; a null map gives
     * empty headers.
     */
    private Headers SetHeaders(Map<String, String> map){
        Headers.Builder builder = new Headers.Builder();
        if (map != null){
            Set<String> set = map.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()){
                String key = iterator.next();
                builder.add(key,map.get(key));
                Log.d("get http", "get_headers===" + key + "====" + map.get(key));
            }
        }
        return builder.build();

    }


}
