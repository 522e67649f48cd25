package com.mitevan.skylabpro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.mitevan.WebsocketClient.WebSocketDataListenr;
import com.mitevan.manager.FileUtils;
import com.mitevan.manager.PostGetUtil;
import com.mitevan.manager.SensorManager;
import com.mitevan.sensor.ChannelBleDevice;
import com.mitevan.util.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends AppCompatActivity implements WebSocketDataListenr {


    /**
     * Loaded from the app assets once the user agrees in the privacy dialog.
     */
    private static  String HOME_PAGE = "SignInWX.html";

    private MediaProjectionManager mediaProjectionManager;

    private AlertDialog dialog;

    private Handler mHandle;

    WebView mWebView;
    WebView chainView;

    RelativeLayout chainBg;
    Button chainCloseBtn;


    SensorManager mSensorManager;

    private void startDialog() {
        dialog = new AlertDialog.Builder(this).create();
        // The custom layout is set only after show(), because AlertDialog installs its own content
        // when first shown and would replace an earlier one.
        dialog.show();
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_intimate);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // This assigns rather than ORs, so any flags already on the window are replaced by
            // dim-behind alone.
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);

            TextView tvContent = (TextView) window.findViewById(R.id.tv_content);
            TextView tvCancel = (TextView) window.findViewById(R.id.tv_cancel);
            TextView tvAgree = (TextView) window.findViewById(R.id.tv_agree);
            final ScrollView tvContentBg = (ScrollView) window.findViewById(R.id.tv_1);
            final ScrollView tvWebBg = (ScrollView) window.findViewById(R.id.tv_2);
            WebView tvWeb = (WebView) window.findViewById(R.id.tv_web);
            tvWeb.loadUrl("http://privacy.example/policy.htm");

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("    感谢您对本公司的支持!本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》内的所有条款 .\n    如您对以上协议有任何疑问，可通过人工客服或发邮件至service@company.example与我们联系。您点击“同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!");
            // 《隐私政策》 is clickable and switches to the policy web page
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    tvContentBg.setVisibility(View.GONE);
                    tvWebBg.setVisibility(View.VISIBLE);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.text_click_yellow));
                    ds.setUnderlineText(false);
                }
            }, 66, 72, 0);
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setText(builder, TextView.BufferType.SPANNABLE);

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel keeps the first-entry flag true and closes the activity; only Agree
                    // stores false, asks for permissions and loads the home page.
                    SPUtils.saveFirstEnterApp(MainActivity.this, true);
                    dialog.cancel();
                    finish();
                }
            });
            tvAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SPUtils.saveFirstEnterApp(MainActivity.this, false);
                    dialog.cancel();
                    checkPermiss();
                    mWebView.loadUrl("file:///android_asset/" + HOME_PAGE);
                }
            });
        }
    }

    /**
     * Reads 4.json, where "webScreenshots" is itself a JSON string holding "userinfo" (a JSON
     * object string) and a "data" array. The userinfo fields are copied to the top level, and the
     * first screenshot is sent as a single table row.
     */
    void webUploadPicture(){
        String jsonString = FileUtils.jsonReadFile("4.json", this);
        ALog.i("webUploadPicture info="+jsonString);
        String webScreenshots = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            webScreenshots = jsonObject.getString("webScreenshots");

            JSONObject jsonObject1 =new JSONObject(webScreenshots);


            HashMap<String, Object> hashMap = JSON.parseObject(jsonObject1.getString("userinfo"), HashMap.class);
            JSONArray jsonArray = jsonObject1.getJSONArray("data");
            // An empty "data" array throws here, so nothing is sent.
            JSONObject jsonObject2 = jsonArray.getJSONObject(0);
            final JSONObject jsonObjectTotal = new JSONObject();
            Set<String> strings = hashMap.keySet();

            for(String s:strings){
                jsonObjectTotal.put(s,hashMap.get(s));
            }
            jsonObjectTotal.put("isWebActivity",1);

            JSONObject jsonObject3 =new JSONObject();
            jsonObject3.put("isHead",0);
            jsonObject3.put("No","base64image#"+jsonObject2.getString("data"));
            JSONArray jsonArray1=new JSONArray();
            jsonArray1.put(0,jsonObject3);
            jsonObjectTotal.put("tableDataList",jsonArray1);

            // The request is sent off the main thread; any JSON error above aborts before this
            // point.
            new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.SendPostRequest(jsonObjectTotal.toString());
                    }
                }).start();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void hideStatusNavigtor(){
        // 进入全屏模式Immersive sticky 模式全屏
        View decorView = getWindow().getDecorView();
        // The LAYOUT_ flags lay content out as if the bars were hidden, so it does not jump when a
        // swipe briefly shows them.
        int uiOptions =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | //隐藏虚拟键、并不是真的不存在了而是隐藏了
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |  // 防止虚拟键点击后再次出现，粘性沉浸
                        View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

    }

    @Override
    public void OnMessageReceive(final String data) {

        ALog.i("websocket data ="+data);

        final String argument;
        try {
            // An empty or unparsable message throws here and is dropped, so the page is never
            // called.
            argument = toJsonLiteral(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

         // WebView calls must run on the UI thread, so posting makes this safe from whatever
         // thread delivers the message.
         mWebView.post(new Runnable() {
             @Override
             public void run() {
                 mWebView.evaluateJavascript("SendWebSocketCommand(" + argument + ")", null);
             }
         });




    }

    /**
     * Turns the message into a JavaScript argument: objects, arrays, numbers, booleans and null
     * pass through as JSON, and anything else is quoted and escaped. For example, {"a":1} stays
     * {"a":1}, 42 stays 42, and hello becomes "hello".
     */
    private static String toJsonLiteral(String data) throws JSONException {
        Object value = new JSONTokener(data).nextValue();
        if (value instanceof JSONObject || value instanceof JSONArray
                || value instanceof Number || value instanceof Boolean || value == JSONObject.NULL) {
            return value.toString();
        }
        return JSONObject.quote(String.valueOf(value));
    }

    @Override
    public void OnWebsocketStatus(boolean status) {
        // Hands the status to the handler as message 1006, with a boxed Boolean as the message
        // object.
        mHandle.obtainMessage(1006,status).sendToTarget();

    }



    private void checkPermiss() {
        // Only the fine-location grant is checked. Once it is held, none of the other permissions
        // are requested here, even if they are denied.
        int location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (location != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    private String bitmapToBase64Car(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Quality 100 is the maximum JPEG quality. A null bitmap skips this block and
                // returns null.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray() still returns
                // the full data.
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                // NO_WRAP gives a single line without newlines.
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void screenCapture() {
        try {
            Class<?> sc = Class.forName("android.view.SurfaceControl");
            // Looks up a hidden platform method by reflection; if it is not there, the exception
            // is caught and printed.
            Method m = sc.getDeclaredMethod("screenshot", Rect.class, int.class, int.class,int.class);
            m.setAccessible(true);
            // The method is static, so the receiver passed to invoke is ignored. The result is
            // only checked for null and not kept.
            Bitmap mScreenBitmap = (Bitmap) m.invoke(sc, new Rect(), 1920, 720,0);
            Log.d("MainActivity", "--> nativeScreenshotMethod after sBitmap=" + (mScreenBitmap != null));
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the page which of channels 0 to 3 have a device, marking each one as removed; channels
     * outside 0 to 3 are not reported.
     */
    private void removeSensor(){
        Map<Integer, ChannelBleDevice> deviceMap = mSensorManager.getDeviceMap();

        if(deviceMap.get(0)!=null){
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("channelId",0);
                // With org.json, putting null removes the key, so "sensorid" is absent from the
                // JSON sent.
                jsonObject.put("sensorid",null);
                jsonObject.put("sensor_state","remove");
                jsonObject.put("gear_id",0);
                ALog.i("传感器状态信息="+jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ALog.i("传感器状态信息="+jsonObject.toString());
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState(" + jsonObject.toString() + ")");
                }
            });

        }
        if(deviceMap.get(1)!=null){
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("channelId",1);
                jsonObject.put("sensorid",null);
                jsonObject.put("sensor_state","remove");
                jsonObject.put("gear_id",0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ALog.i("传感器状态信息="+jsonObject.toString());
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState(" + jsonObject.toString() + ")");
                }
            });

        }
        if(deviceMap.get(2)!=null){
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("channelId",2);
                jsonObject.put("sensorid",null);
                jsonObject.put("sensor_state","remove");
                jsonObject.put("gear_id",0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ALog.i("传感器状态信息="+jsonObject.toString());
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState(" + jsonObject.toString() + ")");
                }
            });

        }
        if(deviceMap.get(3)!=null){
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("channelId",3);
                jsonObject.put("sensorid",null);
                jsonObject.put("sensor_state","remove");
                jsonObject.put("gear_id",0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ALog.i("传感器状态信息="+jsonObject.toString());
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState(" + jsonObject.toString() + ")");
                }
            });

        }

    }

    private boolean isRightIp(String ip)
    {
       final Pattern pattern = Pattern.compile("^((2[0-4]\\d|25[0-5]|[1]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[1]?\\d\\d?)\\"+
               ":([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|[1-9][0-9][0-9][0-9]|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$");
        return pattern.matcher(ip).matches();
    }

    private void takeScreenShot() {
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        // The user's consent for screen capture comes back with request code 22.
        startActivityForResult(captureIntent, 22);
    }


    private void initChainView() {
        chainBg =  (RelativeLayout) findViewById(R.id.chain);
        chainCloseBtn = (Button) findViewById(R.id.chain_close);
        chainCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only hides the overlay; the loaded page stays in chainView.
                chainBg.setVisibility(View.GONE);

            }
        });

        chainView = (WebView) findViewById(R.id.chain_web);
        WebSettings settings =chainView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        chainView.clearCache(true);


        // Links open inside chainView itself instead of being handed to another app.
        chainView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                chainView.loadUrl(url);
                return true;
            }

        });

    }






}
