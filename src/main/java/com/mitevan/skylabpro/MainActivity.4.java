package com.mitevan.skylabpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.nodemedia.NodeCameraView;
import com.mitevan.WebsocketClient.WebSocketDataListenr;
import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.live.PushActivity;
import com.mitevan.manager.PostGetUtil;
import com.mitevan.manager.SensorManager;
import com.mitevan.manager.UploadUtils;
import com.mitevan.manager.VideoUploadListener;
import com.mitevan.mediarecorder.MediaRecordService;
import com.mitevan.simplevideo.BasicVideoActivity;
import com.mitevan.util.BezierSketchView;
import com.mitevan.util.BiaozhuImageView;
import com.mitevan.util.DragView;
import com.mitevan.util.UploadHandler;
import net.yrom.screenrecorder.task.ScreenRecorder;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements WebSocketDataListenr {

    private static String HOME_PAGE = "SignInWX.html";
    private Handler mHandle;


    private MediaRecordService mediaRecordService;


    RelativeLayout rootView;
    boolean softInput = true;
    boolean screenFlag = true;
    private int webViewHeight = 0;
    WebView mWebView;
    WebSettings mWebSetting;
    WebSocketManager mWebSocketManager;
    private UploadHandler uploadHandler;
    Button btn,liveBtn,lupingBtn;
    Button screenBtn;
    private String teachingRecordId = "";
    String teachSoft = null;

    /** 批注 **/
    ImageView biaozhuBack;
    RelativeLayout biaozhuBg;
    ImageView biaozhuEraser;
    BezierSketchView biaozhuImageView;
    ImageView biaozhuSize1;
    ImageView biaozhuSize2;
    ImageView biaozhuSize3;
    ImageView biaozhuSize4;
    RelativeLayout biaozhuzhedang;
    FloatView floatRecordView;


    /** 各种参数 **/
    private String rtmpAddr = "rtmp://192.168.0.156:1935/videolive";
    private boolean screenRecordFlag = false;
    private ScreenRecorder mVideoRecorder;
    DraggingButton draggingButton;





    /** 推流模块 **/
    // 小窗口推流
    DragView stuLiveBg;
    ImageView stuClose;
    private NodeCameraView pushSurface;
    SensorManager mSensorManager;



    private void initView(){
        floatRecordView = findViewById(R.id.float_record_view);
        RelativeLayout.LayoutParams replayParam = (RelativeLayout.LayoutParams) floatRecordView.getLayoutParams();
        int replayDw = getResources().getDisplayMetrics().widthPixels;
        int replayDh = getResources().getDisplayMetrics().heightPixels;
        replayParam.width = replayParam.height * replayDw / replayDh;
        floatRecordView.setLayoutParams(replayParam);
        floatRecordView.setVisibility(View.GONE);
        uploadHandler = new UploadHandler(MainActivity.this);
        biaozhuBg = findViewById(R.id.biaozhu_bg);
        biaozhuBack = findViewById(R.id.biaozhu_back);
        /**  批注页面返回按钮 **/
        biaozhuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandle.obtainMessage(1016).sendToTarget();
            }
        });
        biaozhuImageView = findViewById(R.id.biaozhu);
        biaozhuzhedang = findViewById(R.id.biaozhu_zhedang);
        biaozhuzhedang.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // 遮挡层拦截点击
        biaozhuzhedang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        biaozhuEraser = findViewById(R.id.biaozhu_erase);
        biaozhuEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biaozhuImageView.setMode(BiaozhuImageView.Mode.ERASER);
                biaozhuImageView.setMode(BiaozhuImageView.Mode.DRAW);
                biaozhuImageView.clearLine();
            }
        });
        biaozhuSize1 = findViewById(R.id.biaozhu_circle1);
        biaozhuSize1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biaozhuImageView.setmDrawSize(5.0f);
                biaozhuImageView.setMode(BiaozhuImageView.Mode.DRAW);
            }
        });
        biaozhuSize2 = findViewById(R.id.biaozhu_circle2);
        biaozhuSize2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biaozhuImageView.setmDrawSize(10.0f);
                biaozhuImageView.setMode(BiaozhuImageView.Mode.DRAW);
            }
        });
        biaozhuSize3 = findViewById(R.id.biaozhu_circle3);
        biaozhuSize3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biaozhuImageView.setmDrawSize(15.0f);
                biaozhuImageView.setMode(BiaozhuImageView.Mode.DRAW);

            }
        });// 大
        biaozhuSize4 = findViewById(R.id.biaozhu_circle4);
        biaozhuSize4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biaozhuImageView.setmDrawSize(20.0f);
                biaozhuImageView.setMode(BiaozhuImageView.Mode.DRAW);
            }
        });// 大
        // 学生端推流布局
        stuLiveBg = findViewById(R.id.stu_live);
        stuLiveBg.setVisibility(View.GONE);
        stuClose = findViewById(R.id.stu_close);
        stuClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destoryNodePublisher();
            }
        });
        pushSurface = findViewById(R.id.stu_push_surface);
        initChainView();

        // webview自适应布局
        mWebView = findViewById(R.id.main_web);
        mWebSetting = mWebView.getSettings();
        mWebSetting.setJavaScriptEnabled(true);
        mWebSetting.setAllowFileAccessFromFileURLs(true);
        mWebSetting.setAllowFileAccess(true);
        mWebSetting.setDomStorageEnabled(true);
        mWebSetting.setAllowContentAccess(true);
        mWebSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        mWebView.clearCache(true);
        if (teachSoft==null){
            mWebView.loadUrl("file:///android_asset/" + HOME_PAGE);

            ALog.i("点击启动");
        }else {

            ALog.i("微笑启动");
            mWebView.loadUrl("file:///android_asset/" + HOME_PAGE);

        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //证书无效时不加载

                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //获取webview高度
                webViewHeight = view.getHeight();
                ALog.i("webview=" + webViewHeight);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                uploadHandler.openFileChooser(filePathCallback, fileChooserParams);
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
        });


        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });


        JSInterface jsi = new JSInterface(this);
        mWebView.addJavascriptInterface(jsi, "AndroidWebView");
        mWebView.requestFocus();

        rootView = findViewById(R.id.rootView);
        //添加view的全局布局监听
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect rect = new Rect();
                //获取屏幕显示区域（除去底部导航栏）
                rootView.getWindowVisibleDisplayFrame(rect);
                //rootView高度
                int totalHeight = rootView.getRootView().getHeight();
                //计算软键盘高度
                int keyboardHeight = totalHeight - rect.bottom;
                if (keyboardHeight > 0) { //软键盘弹出了
                    if (softInput) {
                        JSONObject jsonObject = new JSONObject();

                        try {
                            float dpi = getResources().getDisplayMetrics().density;
                            ALog.i("keyboardHeight=" + keyboardHeight + " dpi=" + dpi);
                            jsonObject.put("height", Math.ceil(keyboardHeight / dpi));
                            jsonObject.put("show", true);

                            ALog.i("json=" + jsonObject);
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.evaluateJavascript("javascipt:softInputShow(" + String.valueOf(jsonObject) + ")", null);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        softInput = false;
                    }
                } else {  //软键盘收起了
                    if (!softInput) {

                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("height", 0);
                            jsonObject.put("show", false);
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.evaluateJavascript("javascipt:softInputShow(" + String.valueOf(jsonObject) + ")", null);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        softInput = true;
                    }
                }
            }
        });
        btn = findViewById(R.id.scan_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getWindow().getDecorView();
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                Bitmap bitmap = view.getDrawingCache();
                if (bitmap != null) {
                    Bitmap screenBmp = Bitmap.createBitmap(bitmap,100,  0, 400, 300);
                    String base64String = bitmapToBase64(screenBmp);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("teachingRecordId","605d82a97a644a6cb4ccee18");
                        jsonObject.put("groupId","605d82a97a644a6cb4ccee19");
                        jsonObject.put("activeIndex","1616741017380");
                        jsonObject.put("pageNum",0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UploadUtils.uploadScreenshot("",base64String, jsonObject.toString(), new VideoUploadListener() {
                        @Override
                        public void OnVideoUploadStatus(String statue) {

                        }
                    });
                }

            }
        });
        btn.setVisibility(View.GONE);
        lupingBtn = findViewById(R.id.luping_btn);
        lupingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!screenRecordFlag){
                    rtmpAddr = "rtmp://"+mWebSocketManager.getWebsocketIp() + ":1935/videolive/";
                    createScreenCapture();
                    screenRecordFlag = true;
                }else {
                    Toast.makeText(MainActivity.this,"录屏已停止",Toast.LENGTH_SHORT).show();
                    if (mVideoRecorder != null) {
                        stopScreenRecord();
                    }
                    if (mediaRecordService != null) {
                        mediaRecordService.release();
                    }
                    screenRecordFlag = false;
                }
            }
        });
        screenBtn = findViewById(R.id.screen_btn);
        screenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ALog.i("切屏");
                if (screenFlag){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    ALog.i("screen=" + getRequestedOrientation());
                    screenFlag = false;
                }else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ALog.i("screen=" + getRequestedOrientation());
                    screenFlag = true;
                }
            }
        });
        screenBtn.setVisibility(View.INVISIBLE);
        lupingBtn.setVisibility(View.INVISIBLE);


       
        lupingBtn.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
             final int eventX = (int) event.getRawX();
             final int eventY = (int) event.getRawY();
             switch (event.getAction() & MotionEvent.ACTION_MASK) {
                 case MotionEvent.ACTION_DOWN: {
                     v.setPressed(true);
                     isDrag = false;
                     v.getParent().requestDisallowInterceptTouchEvent(true); //申请父控件不要干扰(onTouch里，不要让父控件viewGroup处理)
                     lastX = eventX;
                     lastY = eventY;
                     if (v.getParent() != null) {
                         ViewGroup parent = (ViewGroup) v.getParent();
                         parentHeight = parent.getHeight(); //得到父view高度
                         parentWidth = parent.getWidth(); //得到父view宽度
                     }
                     break;
                 }
                 case MotionEvent.ACTION_MOVE: {
                     if (parentHeight > 0 && parentWidth > 0) { //受parent影响
                         int dx = eventX - lastX;
                         int dy = eventY - lastY;
                         int distance = (int) Math.sqrt(dx * dx + dy * dy);//计算距离
                         if (distance == 0) { //没有移动距离
                             isDrag = false;
                         } else if (distance > slop) {
                             isDrag = true;
                             float x = v.getX() + dx; //实时位置 = 之前位置的左边 + 移动距离
                             float y = v.getY() + dy;
                             //左不能出界
                             if (x < 0) {
                                 x = 0;
                             } else if (x > parentWidth - v.getWidth()) { //右不能出界
                                 x = parentWidth - v.getWidth();
                             }
                             if (v.getY() < 0) { //上不能出界
                                 y = 0;
                             } else if (v.getY() + v.getHeight() > parentHeight) { //下不能出界
                                 y = parentHeight - v.getHeight();
                             }
                             v.setX(x);// 改变坐标
                             v.setY(y);

                             lastX = eventX;
                             lastY = eventY;
                         } else { //移动距离未超过slop
                             isDrag = false;
                         }
                     } else {
                         isDrag = false;
                     }
                     break;
                 }
                 case MotionEvent.ACTION_UP: {
                     if (isDrag()) v.setPressed(false);
                     welt(eventX, v);

                     break;
                 }

             }

             if (isDrag() || MainActivity.super.onTouchEvent(event)) return true;
             return false;

         }
     });
    draggingButton = findViewById(R.id.drag);

        draggingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MainActivity.this,"投屏已停止",Toast.LENGTH_SHORT).show();

                if (mVideoRecorder != null) {
                    stopScreenRecord();
                }
                if (mediaRecordService != null) {
                    mediaRecordService.release();
                }
                screenRecordFlag = false;
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:currentreturn(false)");
                    }
                });
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.ScreenReocrdStop(teachingRecordId);

                    }
                }, 1000);
                mHandle.obtainMessage(1012, false).sendToTarget();
            }
        });
        liveBtn = findViewById(R.id.live_btn);
        liveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ALog.i("ipport=push_stream_url", "rtmp://" + "192.168.1.157" + ":1935/videolive/" + "111");
                PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                        .putString("push_stream_url", "rtmp://" + "192.168.1.157" + ":1935/videolive/").commit();

                String[] items = new String[]{"高清", "流畅"};
                new AlertDialog.Builder(MainActivity.this).setTitle("请选择演示视频清晰度").setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                               PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                       .putString("video_resolution", "5").commit();
                               PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                       .putString("video_bitrate", "3000000").commit();
                               PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                       .putString("video_fps", "30").commit();
                               PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                       .putString("smooth_skin_level", "1").commit();

                                break;
                            case 1:
                             PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                     .putString("video_resolution", "1").commit();
                             PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                     .putString("video_bitrate", "500000").commit();
                             PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                     .putString("video_fps", "15").commit();
                             PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                     .putString("smooth_skin_level", "0").commit();
                                break;
                        }

                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, PushActivity.class);
                        intent.putExtra("id", "111");
                        startActivityForResult(intent, 1012);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ALog.i("stop live");
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript:stopliveBroadcast()");
                            }
                        });
                        dialog.dismiss();

                    }
                }).show();

            }
        });
        liveBtn.setVisibility(View.INVISIBLE);

        mWebView.onResume();
    }

    /** 录像或从相册选择视频 **/
    private void StudentVideoCapture(int video_duration) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 指定下拉列表的显示数据
        final String[] cities = {"录像", "从相册选择", "取消"};
        // 设置一个下拉的列表选择项
        builder.setItems(cities, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    mSensorManager.setScreenOccupy(true);
                    Intent intent = new Intent(MainActivity.this, BasicVideoActivity.class);
                    intent.putExtra("video_duration", video_duration);
                    MainActivity.this.startActivityForResult(intent, 1002);
                }else if (which == 1) {
                    Intent intent_ = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent_.setType("video/*");
                    MainActivity.this.startActivityForResult(intent_, 1026);
                }
            }
        });
        builder.show();
    }
    private boolean isDrag;
    private int lastX;
    private int lastY;
    private int parentHeight;
    private int parentWidth;
    private int slop;


    private boolean isDrag() {
        return isDrag;
    }


    private boolean isLeftSide(View v) {
        if (v.getX() == 0) return true;
        return false;
    }

    private boolean isRightSide(View v) {
        if (v.getX() == parentWidth - v.getWidth()) return true;
        return false;
    }

}
