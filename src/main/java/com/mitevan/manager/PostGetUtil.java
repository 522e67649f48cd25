/*
 * Sends data from the phone to a server over HTTP and reports the outcome only through logs or
 * toasts. ScreenReocrdStop posts a fixed JSON status on its own thread with OkHttp.
 * SendPostRequest posts a caller-supplied JSON string with HttpURLConnection to a host taken from
 * WebSocketManager. SendGetRequest issues a GET with query parameters and shows its toast on the
 * main thread through the shared MAIN handler. No method hands the server reply back, and both
 * String methods return null on every path.
 */
package com.mitevan.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.skylabpro.ALog;
import com.mitevan.skylabpro.SkylabApplicaiton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

//该类实现在手机和服务器之间传输数据的功能（利用get和post提交请求）。

public class PostGetUtil {

    // Toasts are shown on the main thread; the requests run on workers.
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    //向服务器提交屏幕录制结束的状态
    public static void ScreenReocrdStop(String teachingRecordId){
        // The final copy lets the anonymous Runnable capture the record id.
        final String id=teachingRecordId;
        // Each call starts a fresh thread, so the caller is not blocked, and nothing waits for or
        // reports the result.
        new Thread(new Runnable() {
            public void run() {
                String url="http://"+ WebSocketManager.getInstance().getWebsocketIp()+"/Api/InsReport/tips";
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
                // The body is {"teachingRecordId": id, "page": "close"}; for id "42" the record id
                // field carries "42".
                JSONObject object=new JSONObject();
                try {
                    object.put("teachingRecordId",id);
                    object.put("page","close");
                    ALog.i("url="+url+" json="+object.toString());
                    RequestBody body = RequestBody.create(JSON, object.toString());
                    Request request = new Request.Builder().url(url).post(body).build();
                    // execute() blocks until the reply arrives, which is acceptable because this
                    // runs on the worker thread; JSON and I/O errors are only printed.
                    Response response = okHttpClient.newCall(request).execute();
                    ALog.i("Response body="+response.body().string());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
    /**
     * 用HttpURLConnection向服务器提交一个POST请求
     * 
     * postString:要提交的数据
     */
    public static String SendPostRequest(String postString) {
        // Performs blocking network I/O on the calling thread, so callers must run it off the
        // Android main thread.
        try {
            // 转换为字节数组
            byte[] data = (postString).getBytes();
            //掉服务器 --改接口 将--数据--传送
            if(WebSocketManager.getInstance().getWebsocketIp()==null||"".equals(WebSocketManager.getInstance().getWebsocketIp())){
                return null;
            }
            String urlString="http://"+WebSocketManager.getInstance().getWebsocketIp()+"/API/GroupSensorData/AddGroupSensorData";
            ALog.i("urlString="+urlString);
            URL url = new URL(urlString);
            // 获得连接
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 设置超时时间为3秒
            conn.setConnectTimeout(3000);
            // 设置输出流
            conn.setDoOutput(true);
            // 设置输入流
            conn.setDoInput(true);
            // 设置请求方式post
            conn.setRequestMethod("POST");
            // 设置不使用缓存
            conn.setUseCaches(false);
            // 设置请求属性
            conn.setRequestProperty("Content-Type","application/json");
            // Content-Length counts bytes, not characters, so it uses the length of the encoded
            // array.
            conn.setRequestProperty("Content-Length",String.valueOf(data.length));

            // 使用输出流向服务器写数据
            OutputStream outStream = conn.getOutputStream();
            //使用的输出流发送请求的数据到服务器，并执行该过程
            outStream.write(data);
            outStream.close();

            //检测返回的code
            int code = conn.getResponseCode();
            // Only a 200 reply is read, and only its first line is logged.
            if (200 == code) {
                ALog.i("PostGetUtil", "post请求成功");
                //可选的代码，可以将服务器返回的数据显示出来
                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is,"utf-8");
                BufferedReader reader = new BufferedReader(isr);
                ALog.i("PostGetUtil",reader.readLine());
                reader.close();
            } else {
                Log.i("PostGetUtil", "post请求失败");
            }
            conn.disconnect();

        } catch (Exception e) {
            // Any failure, such as a bad URL or a connect taking longer than the 3-second limit,
            // is printed and returns null, the same value a success returns.
            e.printStackTrace();
            return null;
        }
        return null;
    }
    /**
     * 用HttpURLConnection向服务器提交一个GET方法的请求
     * 
     * String params:GET方法需要向服务器提交的参数
     */
    public static String SendGetRequest(String params) {
        HttpURLConnection conn = null;
        try {
            // The params string is appended raw after the question mark, so callers pass a query
            // that is already encoded, such as a=1&b=2.
            String urlString="http://服务器IP:8080/ServletDemo/ServletDemo"+"?"+params;
            URL url =new URL(urlString);
            conn =(HttpURLConnection)url.openConnection();
            //设置连接超时
            conn.setConnectTimeout(5000);
            //设置提交方式为get,现在固定设置为get,想改为post然后根据需求修改这里的方法即可
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (200 == code){
                Log.i("PostGetUtil", "get请求成功");
                // A toast must be shown on the main thread, so it is posted through MAIN instead
                // of being shown from the thread running this request.
                MAIN.post(() -> Toast.makeText(SkylabApplicaiton.appContext,"上传图片成功！",Toast.LENGTH_SHORT).show());
            }
            else {
                Log.i("PostGetUtil", "get请求失败");
                MAIN.post(() -> Toast.makeText(SkylabApplicaiton.appContext,"上传图片失败！",Toast.LENGTH_SHORT).show());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //将connection关闭，回收资源
            conn.disconnect();
        }
        return null;
    }
}
