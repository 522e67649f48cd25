package com.mitevan.skylabpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.mitevan.WebsocketClient.WebSocketDataListenr;
import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.manager.FileUtils;
import com.mitevan.manager.PostGetUtil;
import com.mitevan.manager.SensorManager;
import com.mitevan.manager.UploadUtils;
import com.mitevan.manager.VideoUploadListener;
import com.mitevan.simplevideo.BasicVideoActivity;
import com.mitevan.simplevideo.BasicVideoV6Activity;
import com.mitevan.simplevideo.DialogActivity;
import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements WebSocketDataListenr {

    WebView mWebView;
    private Handler mHandle;
    SensorManager mSensorManager;
    WebSocketManager mWebSocketManager;
    private static String HOME_PAGE = "SignInWX.html";
    String screenInfo;
    private String teachingRecordId = "";
    private String groupId = "";
    private String row = "";
    private String col = "";
    private boolean isTeacherFlag = false;
    private PhotoTable imgTable = new PhotoTable();


    private static <T extends Throwable> RuntimeException rethrow$(Throwable th) throws T {
        throw (T) th;
    }

    class BiaozhuInfo implements Serializable {
        String activeIndex;
        String groupId;
        String pageNum;
        String role;
        String teachingRecordId;

        public String toString() {
            String result = "";
            if (this.role != null && !"".equals(this.role)) {
                result = result + this.role;
            }
            if (!(this.teachingRecordId == null || "".equals(this.teachingRecordId))) {
                result = result + "_" + this.teachingRecordId;
            }
            if (!(this.groupId == null || "".equals(this.groupId))) {
                result = result + "_" + this.groupId;
            }
            if (!(this.activeIndex == null || "".equals(this.activeIndex))) {
                result = result + "_" + this.activeIndex;
            }
            if (!(this.pageNum == null || "".equals(this.pageNum))) {
                result = result + "_" + this.pageNum;
            }
            ALog.i("result=" + result);
            return result;
        }
    }

    class JSInterface {
        Context mContext;

        public JSInterface(Context context) {
            this.mContext = context;
        }

        private boolean isPlainFileName(String name) {
            return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                    && name.indexOf('\\') < 0 && name.equals(new File(name).getName());
        }


        @JavascriptInterface
        public void WebLog(String content) {
            ALog.i(content);
        }

        @JavascriptInterface
        public void webGetDeviceType(final String groupId) {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("deviceType", isPad());
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:SendDeviceType(" + jsonObject + ")");
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webChangeOrientation(String str) {
            ALog.i("info=" + str);
            try {
                JSONObject obj = new JSONObject(str);
                String orientationurl = "http://" + mWebSocketManager.getWebsocketIp() + obj.getString("Orientationurl");
                String orient = obj.getString("Orientation");
                Intent homework = new Intent(MainActivity.this, HomeWorkActivity.class);
                homework.putExtra("url", orientationurl);
                homework.putExtra("oreint", orient);
                startActivity(homework);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webChangeOrientationSPC(String str) {
            try {
                JSONObject obj = new JSONObject(str);
                String orientationurl = "http://" + mWebSocketManager.getWebsocketIp() + obj.getString("Orientationurl");
                Intent homework = new Intent(MainActivity.this, SPC_HOME_ACTIVITY.class);
                homework.putExtra("url",orientationurl);
                startActivity(homework);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        @JavascriptInterface
        public void webLoginByQrCode() {
            if (isFastClick()) {
                HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE, HmsScan.DATAMATRIX_SCAN_TYPE).create();
                ScanUtil.startScan(MainActivity.this, 1017, options);
            }
        }

        @JavascriptInterface
        public void webGetPhoto(String rowcol) {
            ALog.i("web " + rowcol);
            try {
                JSONObject jsonObject = new JSONObject(rowcol);
                if (jsonObject.has("row")) {
                    imgTable.row = jsonObject.getString("row");
                }
                if (jsonObject.has("col")) {
                    imgTable.col = jsonObject.getString("col");
                }
                if (jsonObject.has("usertype")) {
                    imgTable.rol = "teacher";
                    showTeacherPhotoSelect();
                } else {
                    imgTable.rol = "student";
                    showStudentPhotoSelect();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webCloseSubThreadWeb() {
            ALog.i("expandclose");
            MainActivity.this.mWebView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.mWebView.loadUrl("file:///android_asset/" + MainActivity.HOME_PAGE);
                }
            });
        }

        @JavascriptInterface
        public void webStudentHomeworkGetVideo(String info) {
            ALog.i("info=" + info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                teachingRecordId = jsonObject.getString("webStudentHomeworkGetVideo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setItems(new String[]{"录像", "导入"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    if (position == 0) {
                        Intent sign = new Intent(MainActivity.this, BasicVideoV6Activity.class);
                        startActivityForResult(sign,1021);
                        dialogInterface.dismiss();
                    } else {
                        Intent intent = new Intent("android.intent.action.PICK", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        MainActivity.this.startActivityForResult(intent, 1022);
                    }
                }
            });
            builder.show();

        }

        @JavascriptInterface
        public void webStudentHomeworkGetAudio(String str) {
            ALog.i("audio=" + str);
            try {
                JSONObject jsonObject = new JSONObject(str);
                teachingRecordId = jsonObject.getString("webStudentHomeworkGetAudio");
                Intent audio = new Intent(MainActivity.this, DialogActivity.class);
                startActivityForResult(audio, 1023);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webGetFloatVideo(String teachingrecordId) {
            Message msg = mHandle.obtainMessage(1018);
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void webCloseFloatView() {
            Message msg = mHandle.obtainMessage(1020);
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void webGetVideo(final String info) {
            ALog.i("webGetVideo " + info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                if (jsonObject.has("isteacher")) {
                    mSensorManager.setScreenOccupy(true);
                    groupId = jsonObject.getString("groupid");
                    teachingRecordId = jsonObject.getString("teachingrecordid");
                    int video_duration = jsonObject.getInt("video_duration");
                    isTeacherFlag = jsonObject.getBoolean("isteacher");
                    Intent audio = new Intent(MainActivity.this, BasicVideoActivity.class);
                    audio.putExtra("video_duration", video_duration);
                    startActivityForResult(audio, 1002);
                } else {
                    isTeacherFlag = false;
                    row = jsonObject.getString("rowIndex");
                    col = jsonObject.getString("cellIndex");
                    int video_duration = jsonObject.getInt("video_duration");
                    StudentVideoCapture(video_duration);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webGeneralCrashData(String ip) {
            try {
                ALog.i("set IP=" + ip);
                JSONObject jsonObject = new JSONObject(ip);
                if (jsonObject.has("iPSet")) {
                    String strIP = jsonObject.getString("iPSet");
                    ALog.i("ip set=" + strIP);
                    if (!(strIP == null || "".equals(strIP))) {
                        if (mWebSocketManager.getStatus() == WebSocketManager.WsStatus.CONNECT_SUCCESS) {
                            if (!strIP.equals(mWebSocketManager.getWebsocketIp())) {
                                mWebSocketManager.setWebscoketIP(strIP);
                                mWebSocketManager.initClientHandler();
                            }
                        } else {
                            mWebSocketManager.setWebscoketIP(strIP);
                            mWebSocketManager.initClientHandler();
                        }
                    }

                }

                FileUtils.jsonWriteFile(jsonObject, "generalInfo.json", MainActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webGeneralReadData() {
            ALog.i("read local ip");
            MainActivity.this.mWebView.post(new Runnable() {
                public void run() {
                    String generalInfo = FileUtils.jsonReadFile("generalInfo.json", MainActivity.this);
                    if (generalInfo == null || "".equals(generalInfo)) {
                        MainActivity.this.mWebView.loadUrl(new StringBuilder().append("javascript: SendGeneralReadData(").append("{iPSet:\"null\"}").append(")").toString());
                        ALog.i(new StringBuilder().append("IPset ").append("{iPSet:\"null\"}").toString());
                        return;
                    }
                    try {
                        JSONObject object = new JSONObject(generalInfo);
                        ALog.i("ip=" + object.toString());
                        MainActivity.this.mWebView.loadUrl("javascript: SendGeneralReadData(" + object + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        @JavascriptInterface
        public void webCacheActiveUser(String userInfo) {
            if (!(userInfo == null || "".equals(userInfo))) {
                try {
                    JSONObject jsonUserInfo=new JSONObject(userInfo);
                    FileUtils.jsonWriteFile(jsonUserInfo, "userInfo.json", MainActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @JavascriptInterface
        public void webGetCacheActiveUser() {
            ALog.i("获取用户名");
            MainActivity.this.mWebView.postDelayed(new Runnable() {
                public void run() {
                    String userInfo = FileUtils.jsonReadFile("userInfo.json", MainActivity.this);
                    ALog.i("websocket=" + MainActivity.this.mWebSocketManager.getStatus());
                    if (userInfo != null && !"".equals(userInfo)) {
                        if (MainActivity.this.mWebSocketManager.getStatus() == WebSocketManager.WsStatus.CONNECT_SUCCESS) {
                            try {
                                JSONObject object = new JSONObject(userInfo);
                                MainActivity.this.mWebView.loadUrl("javascript: SendCacheActiveUser(" + object + ")");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Toast.makeText(MainActivity.this, "网络连接失败，请重新设置网络", 0).show();
                        }
                    }
                }
            }, 500);
        }

        @JavascriptInterface
        public void webCacheExpInfo(String expInfo) {
            try {
                JSONObject object = new JSONObject(expInfo);
                String key = object.getString("userinfoTag");
                if (isPlainFileName(key)) {
                    FileUtils.jsonWriteFile(object, key, MainActivity.this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webGetCacheExpInfo(String keyTag) {
            try {
                String key = new JSONObject(keyTag).getString("userinfoTag");
                final String fileData = isPlainFileName(key) ? FileUtils.jsonReadFile(key, MainActivity.this) : null;
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (fileData != null) {
                                JSONObject info = new JSONObject(fileData);
                                mWebView.loadUrl("javascript: SendCacheExpInfo(" + info + ")");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        @JavascriptInterface
        public void webOpenSubThreadWeb(String url) {
            ALog.i("webOpenSubThreadWeb" + url);
            String url2 = null;
            try {
                url2 = new JSONObject(url).getString("openSubThreadUrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            startExpandWeb(url2);
        }

        @JavascriptInterface
        public void webShowTipsMsg(String messages) {
            String msg = "";
            try {
                msg = new JSONObject(messages).getString("Message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
        }


        @JavascriptInterface
        public void webShowConfirmMsg(String info) {
            String msg = "";
            String title = "";
            try {
                JSONObject object = new JSONObject(info);
                msg = object.getString("Message");
                title = object.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(msg)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject object = new JSONObject();
                                        object.put("state", true);
                                        mWebView.loadUrl("javascript: ResultConfirmMsg(" + object.toString() + ")");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("state", false);
                                mWebView.loadUrl("javascript: ResultConfirmMsg(" + object.toString() + ")");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }).show();
        }


        @JavascriptInterface
        public void webReturnLoginView(String isTeacher) {
            ALog.i("webReturnLoginView=" + isTeacher);
            if (isTeacher.equals("true")) {
                FileUtils.delUserinfoFile("userInfo.json", MainActivity.this);
                CookieManager.getInstance().removeAllCookies(null);
            }
            MainActivity.this.mWebView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.mWebView.loadUrl("file:///android_asset/" + MainActivity.HOME_PAGE);
                }
            });
        }

        @JavascriptInterface
        public void webStartScreenShot(String info) {
            ALog.i("开始截屏=" + info);
            MainActivity.this.screenInfo = info;
            View rootview = getWindow().getDecorView();
            rootview.destroyDrawingCache();
            rootview.setDrawingCacheEnabled(true);
            rootview.buildDrawingCache();
            Bitmap bitmap = rootview.getDrawingCache();
            String netAddress = "http://" + MainActivity.this.getLocal() + "/Api/GroupRead/Upload";
            if (bitmap != null) {
                final String bitmapStr = MainActivity.this.bitmapToBase64(bitmap);
                UploadUtils.uploadScreenshot(netAddress, bitmapStr, info, new VideoUploadListener() {
                    @Override
                    public void OnVideoUploadStatus(String status) {
                        ALog.i("");
                        if (status.equals("success")) {
                            final JSONObject jsonObject=new JSONObject();
                            try {
                                jsonObject.put("img","data:image/jpeg;base64,"+bitmapStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:UploadScreenShort(" + jsonObject.toString() + ")");
                                }
                            });
                        } else {
                            mHandle.obtainMessage(1010, "截屏失败").sendToTarget();
                        }
                    }
                });

            }
        }

        @JavascriptInterface
        public void webJsonSave(String webString) {
            ALog.i("info=" + webString);
            try {
                JSONObject jsonObject = new JSONObject(webString);
                FileUtils.jsonWriteFile(jsonObject, "" + System.currentTimeMillis() + ".json", MainActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }




        /**整段截图
        * */
        @JavascriptInterface
        public void webScreenshots(String json) {
            ALog.i("整段截屏（趣味活动连连看、拖拽）",json);
            try {
                JSONObject jsonObjectTmp = new JSONObject(json);
                jsonObjectTmp=jsonObjectTmp.getJSONObject("webScreenshots");
                JSONObject jsonObjectUserinfo=jsonObjectTmp.getJSONObject("userinfo");
                JSONArray jsonArrayData=jsonObjectTmp.getJSONArray("data");
                JSONObject jsonObjectData=jsonArrayData.getJSONObject(0);
                JSONObject jsonObjectTotal = new JSONObject();
                ALog.i("activeIndex=" + jsonObjectUserinfo.getLong("activeIndex"));
                jsonObjectTotal.put("activeIndex",jsonObjectUserinfo.getLong("activeIndex"));
                jsonObjectTotal.put("createTime",jsonObjectUserinfo.getString("createTime"));
                jsonObjectTotal.put("fileSize",jsonObjectUserinfo.getInt("fileSize"));
                jsonObjectTotal.put("groupId",jsonObjectUserinfo.getString("groupId"));
                jsonObjectTotal.put("isWebActivity",1);
                jsonObjectTotal.put("teachingRecordId",jsonObjectUserinfo.getString("teachingRecordId"));
                jsonObjectTotal.put("uploadTime",jsonObjectUserinfo.getString("uploadTime"));
                JSONArray arrayDataTmp=new JSONArray();
                JSONObject jsonObjectDataTmp=new JSONObject();
                jsonObjectDataTmp.put("isHead",0);
                jsonObjectDataTmp.put("No","base64image#"+jsonObjectData.getString("data"));
                arrayDataTmp.put(0,jsonObjectDataTmp);
                jsonObjectTotal.put("tableDataList",arrayDataTmp);
                Log.i("jsonObjectDataTmp",jsonObjectData.getString("data"));
                Log.i("jsonObjectTotal",jsonObjectTotal.toString());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.SendPostRequest(jsonObjectTotal.toString());
                    }
                }).start();

            }catch (JSONException e){
                e.printStackTrace();
            }
        }

    }



}
