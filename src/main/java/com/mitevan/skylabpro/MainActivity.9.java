package com.mitevan.skylabpro;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import com.mitevan.WebsocketClient.WebSocketDataListenr;
import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.audio.AudioTrackManager;
import com.mitevan.audio.RecordThreadManager;
import com.mitevan.audio.RemoteListener;
import com.mitevan.live.PushActivity;
import com.mitevan.manager.PostGetUtil;
import com.mitevan.manager.SensorManager;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements WebSocketDataListenr {
    WebView mWebView;
    RecordThreadManager recordThreadManager;
    WebSocketManager mWebSocketManager;
    SensorManager mSensorManager;
    private String teachingRecordId="";//录屏的id，从网页传过来

    private String groupId ="";


    private String rtmpAddr = "rtmp://192.168.0.156:1935/videolive";
    private boolean screenRecordFlag =false;//录屏标注
    private Handler mHandle;

    /**
     * This is set true when a tone starts and false when it is stopped.
     */
    boolean voicePlay=false;
    JSONObject biaozhuJson ;
    /**
     * A single instance is reused and overwritten by each webScreenShotWithRectForAndroid call.
     */
    BiaozhuInfo biaozhuInfo=new BiaozhuInfo();
    class JSInterface {
        //把网页导出的选择题内容上传
        @JavascriptInterface
        public void webSendChoice(String result) {
            String info = result;
            Log.i("导出整段html（趣味活动选择题）",info);

            JSONObject jsonObjectTotal;
            JSONArray jsonArray;
            JSONObject jsonObjectTotal12;
            //创建一个包含总数组的总的JSONObject
            try {
                jsonObjectTotal12 = new JSONObject(info);

                JSONObject jsonObjectUserInfo = jsonObjectTotal12.getJSONObject("userinfo");
                // This log line also needs "background-img"; a missing key aborts the upload here,
                // before any field is built.
                Log.i("jsonObjectTotal12", jsonObjectTotal12.getString("background-img"));

                jsonObjectTotal =  new JSONObject();//总的JSONObject，里面包含总的JSONArray

                jsonObjectTotal.put("activeIndex",jsonObjectUserInfo.getLong("activeIndex"));
                jsonObjectTotal.put("createTime",jsonObjectUserInfo.getString("createTime"));
                jsonObjectTotal.put("fileSize",jsonObjectUserInfo.getInt("fileSize"));
                jsonObjectTotal.put("groupId",jsonObjectUserInfo.getString("groupId"));
                jsonObjectTotal.put("isWebActivity",1);
                // getString throws when a key is absent, so "background-color" and
                // "background-img" must both be present or nothing is uploaded. An empty string
                // only leaves the matching table field out.
                if(jsonObjectTotal12.getString("background-color")!=null&&!"".equals(jsonObjectTotal12.getString("background-color")))
                {
                    jsonObjectTotal.put("tableBackgroundColor",jsonObjectTotal12.getString("background-color"));
                    ALog.i("tableBackgroundColor");
                }
                if(jsonObjectTotal12.getString("background-img")!=null&&!"".equals(jsonObjectTotal12.getString("background-img")))
                {
                    jsonObjectTotal.put("tableBackgroundImg",jsonObjectTotal12.getString("background-img"));
                    ALog.i("tableBackgroundImg");
                }

                jsonObjectTotal.put("teachingRecordId",jsonObjectUserInfo.getString("teachingRecordId"));
                jsonObjectTotal.put("uploadTime",jsonObjectUserInfo.getString("uploadTime"));


                //创建成员
                JSONObject data = new JSONObject();
                data.put("isHead", 0);

                // The page's "webSendChoice" value is sent as the single table row's "No".
                data.put("No", jsonObjectTotal12.getString("webSendChoice"));

                //将创建好的一个JSONObject加入到JSONArray中
                jsonArray = new JSONArray();
                jsonArray.put(0,data);
                jsonObjectTotal.put("tableDataList",jsonArray);
                // The POST runs on its own thread because Android does not allow network access on
                // the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.SendPostRequest(jsonObjectTotal.toString());
                    }
                }).start();
                Log.i("jsonObjectTotal", jsonObjectTotal.toString());
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webUploadPicture(String result) {
            ALog.i("webUploadPicture info="+result);
            try {

                JSONObject jsonObject = new JSONObject(result);
                String webScreenshots = jsonObject.getString("webScreenshots");
                ALog.i("webScreenshots="+webScreenshots);
                JSONObject jsonObject1 = new JSONObject(webScreenshots);
                // userinfo is kept as raw text because it is spliced by string, not parsed. It
                // must be a JSON object with at least one member and nothing after its closing
                // brace. The splice drops that brace and the opening brace of jsonObjectTotal,
                // joining them with a comma: {"a":1} and {"isWebActivity":1,...} give
                // {"a":1,"isWebActivity":1,...}.
                String userinfo = jsonObject1.getString("userinfo");
                // Only the first entry of "data" is sent. An empty array throws, and then nothing
                // is uploaded.
                JSONObject jsonObject_info = jsonObject1.getJSONArray("data").getJSONObject(0);
                JSONObject jsonObjectTotal=new JSONObject();
                jsonObjectTotal.put("isWebActivity",1);
                JSONObject data = new JSONObject();
                data.put("isHead", 0);
                // The image data goes into "No" after the literal prefix "base64image#".
                data.put("No", "base64image#"+jsonObject_info.getString("data"));

                //将创建好的一个JSONObject加入到JSONArray中
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(0,data);
                jsonObjectTotal.put("tableDataList",jsonArray);
                //把userinfo和图片数据拼接成一个JSON对象
                final String userinfo_image = userinfo.substring(0,
                        userinfo.length() - 1) + "," +
                        jsonObjectTotal.toString().substring(1,
                                jsonObjectTotal.toString().length());
                ALog.i("uploadString="+userinfo_image);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.SendPostRequest(userinfo_image);
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void webScanQrCoder(String result){
            ALog.i("scan info="+result);
            // Sensors are removed before parsing, so they stay removed even when the early return
            // below is taken.
            removeSensor();
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.has("data")){
                    return;
                }
                // This flag makes webScreenShotWithRectInterest skip screenshots while the scanner
                // is in front.
                mSensorManager.setScreenOccupy(true);
                String data = jsonObject.getString("data");
                Intent intent = new Intent(MainActivity.this, BleScanActivity.class);
                intent.putExtra("autoEnlarged",false);
                mSensorManager.setSensorlist(data);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 1004 identifies this launch when its result comes back.
                startActivityForResult(intent,1004);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        @JavascriptInterface
        public void webResetLight(String light){
            ALog.i("light="+light);
            mSensorManager.clearLight();
        }

        @JavascriptInterface
        public void webVoiceRecord(String result){
            ALog.i("info="+result);
            if(mHandle!=null)
            {
                // When mHandle is null, the request is dropped without any reply to the page.
                mHandle.obtainMessage(1007,result).sendToTarget();
            }
        }
        @JavascriptInterface
        public void webVoiceReplay(String result){
            ALog.i("info="+result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                recordThreadManager .playRecord(jsonObject.getString("channel"),new RemoteListener(){

                    @Override
                    public void recordOfByte(short[] short_data_, int short_r_, int short_total_) {
                        try {
                            wavePlayUpdate(short_data_,jsonObject.getString("channel"),short_r_);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void recordOfByte(byte[] data, int begin, int end) {

                    }

                    @Override
                    public void endRecord() {
                        ALog.i("play end");
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                ALog.i("play end ="+jsonObject.toString());
                                // The original request JSON is echoed back as a JavaScript object
                                // literal, so the page can tell which channel finished.
                                mWebView.loadUrl("javascript:webEndWav("+jsonObject+")");
                            }
                        });
                    }

                });
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        @JavascriptInterface
        public void webVoiceReplayStop(String result){
            ALog.i("暂停回放");
            RecordThreadManager.getRecordThread().stopRecord();

        }
        @JavascriptInterface
        public void webstudentliveBroadcast(String info){
            ALog.i("info="+info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                String ip = mWebSocketManager.getWebsocketIp();
                // Only the host is kept; a value like host:8080 becomes host, because the RTMP
                // port is fixed at 1935.
                if (ip.contains(":")){
                    ip =ip.split(":")[0];
                }
                teachingRecordId= jsonObject.getString("teachingRecordId");

                rtmpAddr= "rtmp://"+ip+":1935/videolive/"+teachingRecordId;

                // Screen capture is created only on the first call. Later calls just overwrite
                // teachingRecordId and rtmpAddr and send no reply to the page.
                if(screenRecordFlag==false)
                {
                    createScreenCapture();
                    screenRecordFlag=true;
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            ALog.i("console live rtmp="+rtmpAddr);
                            mWebView.loadUrl("javascript:currentreturn(true)");
                        }
                    });

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        @JavascriptInterface
        public void webcurrentliveBroadcast(){
            ALog.i("touping ");
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is inserted as the JavaScript literal true or false.
                    mWebView.loadUrl("javascript:currentreturn("+screenRecordFlag+")");
                }
            });


        }

        //打开CAD
        @JavascriptInterface
        public void webOpenCadApp()
        {
            Intent intent = new Intent();

            // The target is an explicit component of another package. startActivity throws when
            // that package or activity is not installed.
            intent.setComponent(new ComponentName("com.prisma3D.prisma3D", "com.prisma.prismaplugin.UnityPlayerActivityStatusBar"));

            startActivity(intent);

        }


        @JavascriptInterface
        public void webliveBroadcast(final String id){
            // This local shadows the field. If parsing fails it stays null, and the stored URL
            // then ends in the text "null".
            String teachingRecordId=null;
            try {
                JSONObject jsonObject = new JSONObject(id);

                teachingRecordId= jsonObject.getString("teachingRecordId");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String ip = mWebSocketManager.getWebsocketIp();
            if (ip.contains(":")){
                ip =ip.split(":")[0];
            }

            // The stream URL is stored before the dialog opens, so it is kept even if the user
            // cancels.
            PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                    putString("push_stream_url","rtmp://"+ip+":1935/videolive/"+teachingRecordId).commit();
            String[] userWay = {"高清", "流畅"};
            new AlertDialog.Builder(MainActivity.this).setTitle("请选择演示视频清晰度")
                    .setSingleChoiceItems(userWay, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("video_resolution", 5 + "").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("video_bitrate", 3000 * 1000+"").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("video_fps", 30+"").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("smooth_skin_level","1").commit();
                                    break;
                                case 1:
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("video_resolution", 1 + "").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("video_bitrate", 500 * 1000 + "").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("video_fps", 15 + "").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("smooth_skin_level","0").commit();
                                    break;
                            }
                        }
                    }
                    )

                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 1012 identifies the push screen's result.
                            final Intent intent = new Intent(MainActivity.this, PushActivity.class);
                            intent.putExtra("id",id);
                            startActivityForResult(intent,1012);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ALog.i("stop live");
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On cancel, the page is told to stop its broadcast state.
                                    mWebView.loadUrl("javascript:stopliveBroadcast()");
                                }
                            });
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

        @JavascriptInterface
        public void webStartAudioCreator(String info){
            try {
                voicePlay=true;
                JSONObject jsonObject = new JSONObject(info);
                double zhenfu = jsonObject.getDouble("zhenfu");
                int hz = jsonObject.getInt("hz");
                // Recording or playback is stopped before the tone starts, so the two do not
                // overlap.
                RecordThreadManager.getRecordThread().stopRecord();
                AudioTrackManager.getManager().setPlayFlag( true);
                AudioTrackManager.getManager().playBee(hz, zhenfu);

            } catch (JSONException e) {
                e.printStackTrace();
            }




        }
        @JavascriptInterface
        public void webUpdateZhenfuAndHz(String info){
            ALog.i("info="+info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                double zhenfu = jsonObject.getDouble("zhenfu");
                int hz = jsonObject.getInt("hz");
                // The play flag is cleared while the new frequency and amplitude are applied, then
                // set again.
                AudioTrackManager.getManager().setPlayFlag( false);
                AudioTrackManager.getManager().playBee(hz, zhenfu);
                AudioTrackManager.getManager().setPlayFlag( true);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webStopAudioCreator(){
            // The flag is cleared before the audio thread is destroyed.
            voicePlay=false;
                AudioTrackManager.getManager().setPlayFlag(false);
            AudioTrackManager.getManager().destroyThread();
        }

        @JavascriptInterface
        public void webDirList(String info){
            try {
                ALog.i("info="+info);
                final JSONObject jsonObject = new JSONObject(info);
                // Asset names under audio/<dir> are returned to the page in "list", added to the
                // request object itself.
                String[] files = getAssets().list("audio/"+jsonObject.getString("dir"));
                jsonObject.put("list",new JSONArray(files));
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:setDirList("+jsonObject+")");
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void webPlayWav(String info){
            ALog.i("info="+info);
            try {
                final JSONObject jsonObject = new JSONObject(info);
                // Any running recording is stopped before the asset file plays.
                RecordThreadManager.getRecordThread().stopRecord();
                AudioTrackManager.getManager().playFile("audio/"+jsonObject.getString("dir"),  new RemoteListener() {
                    @Override
                    public void recordOfByte(short[] short_data_, int short_r_, int short_total_) {
                        try {
                            wavePlayUpdate(short_data_,jsonObject.getString("channel"),short_r_);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void recordOfByte(byte[] data, int begin, int end) {
                        try {
                            // Byte frames report begin as the position passed on to
                            // wavePlayUpdate.
                            wavePlayUpdate(data,jsonObject.getString("channel"),begin);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void endRecord() {
                        ALog.i("play end");
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                ALog.i("play end ="+jsonObject.toString());
                                mWebView.loadUrl("javascript:webEndWav("+jsonObject+")");
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        @JavascriptInterface
        public void webStopWav(String result){
            AudioTrackManager.getManager().destroyThread();

        }

        @JavascriptInterface
        public void webScreenShotWithRectForAndroid(String info){
            ALog.i("info="+info);
            try {
                // The raw request is kept in biaozhuJson for the 1015 handler. If a key is
                // missing, the fields copied before it stay overwritten in biaozhuInfo and no
                // message is sent.
                biaozhuJson = new JSONObject (info);
                biaozhuInfo.role=biaozhuJson.getString("role");
                biaozhuInfo.teachingRecordId=biaozhuJson.getString("teachingRecordId");
                biaozhuInfo.groupId=biaozhuJson.getString("groupId");
                biaozhuInfo.activeIndex=biaozhuJson.getString("activeIndex");
                biaozhuInfo.pageNum=biaozhuJson.getString("pageNum");
                mHandle.obtainMessage(1015).sendToTarget();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void webScreenShotWithRect(String info){
            ALog.i("info="+info);
            try {
                JSONObject jsonObject = new JSONObject (info);
                // The parsed request travels as the message object of what = 1014.
                mHandle.obtainMessage(1014,jsonObject).sendToTarget();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        /**
         * 按网页传来的区域（按像素密度换算）截取当前窗口，把截图的base64放进data里上传
         * @param info
         */
        @JavascriptInterface
        public void webScreenShotWithRectInterest(String info){
            ALog.i("info="+info);
            try {

                JSONObject jsonObject = new JSONObject (info);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);



               // Page coordinates are scaled by display density to get pixels, and the cast
               // truncates. For example, x = 100 at density 2.75 gives 275.
               final int  x = (int) (jsonObject.getInt("x")*metrics.density);
                final int  y = (int) (jsonObject.getInt("y")*metrics.density);
                final int  width = (int) (jsonObject.getInt("width")*metrics.density);
                final int  height = (int) (jsonObject.getInt("height")*metrics.density);
                final View view =  getWindow().getDecorView();

                // The bitmap matches the decor view. The view must already be laid out, because
                // createBitmap rejects a zero width or height.
                final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                        Bitmap.Config.ARGB_8888);


                //PixelCopy 需要 Android 8.0（API 26）及以上
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // While the scanner holds the screen (set in webScanQrCoder), no screenshot is
                    // taken. Below API 26 the method does nothing at all, so nothing is posted.
                    if(mSensorManager.getScreenOccupy()){
                        return;
                    }
                    PixelCopy.request(getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                        public void onPixelCopyFinished(int result) {
                            if (result == PixelCopy.SUCCESS) {

                                //截取区域超出位图时截到位图边缘
                                int cropX = Math.max(0, x);
                                int cropY = Math.max(0, y);
                                // Right and bottom are computed in long so x + width cannot
                                // overflow int. With x = 100, width = 5000 and a 1080-pixel-wide
                                // bitmap, the right edge clamps to 1080 and the crop is 980 wide.
                                // A negative x or y is clamped to 0.
                                long cropRight = Math.min((long) x + width, bitmap.getWidth());
                                long cropBottom = Math.min((long) y + height, bitmap.getHeight());
                                // A region that ends up empty or lies wholly outside the window is
                                // logged and not uploaded.
                                if (cropRight <= cropX || cropBottom <= cropY) {
                                    ALog.i("标注截屏失败");
                                    return;
                                }
                                int screenCutW = (int) (cropRight - cropX);

                                int screenCutH = (int) (cropBottom - cropY);
                                Bitmap cropped = Bitmap.createBitmap(bitmap, cropX, cropY, screenCutW, screenCutH);
                                String screenShot = bitmapToBase64Biaozhu(cropped);
                                //设置img的base64
                                try {
                                    // The request must carry a "data" object whose own "data"
                                    // field is replaced with a PNG data URL. If that object is
                                    // missing, the exception is only printed and the request is
                                    // still posted without the image.
                                    JSONObject jsonObject_temp = jsonObject.getJSONObject("data");
                                    jsonObject_temp.put("data",("data:image/png;base64,"+screenShot));
                                    jsonObject.put("data",jsonObject_temp);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                PostGetUtil.SendPostRequest(jsonObject.toString());

                            } else {
                                ALog.i("标注截屏失败");

                            }

                        }
                    }, new Handler());
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
