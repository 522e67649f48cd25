package com.mitevan.skylabpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.mitevan.WebsocketClient.WebSocketDataListenr;
import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.audio.AudioTrackManager;
import com.mitevan.audio.Complex;
import com.mitevan.audio.FftCaculate;
import com.mitevan.audio.RemoteListener;
import com.mitevan.manager.FileUtils;
import com.mitevan.manager.SensorManager;
import com.mitevan.screen.MediaService;
import com.mitevan.simpleImage.BasicImageActivity;
import com.mitevan.util.CameraUtil;
import com.mitevan.util.UploadHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import net.yrom.screenrecorder.task.ScreenRecorder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements WebSocketDataListenr {
    PowerManager powerManager;
    WebSocketManager mWebSocketManager;
    WebView mWebView;
    NetStatusReceiver netStatusReceiver;
    int db = 0, frequency = 0;
    private Uri imageUri;
    private UploadHandler uploadHandler;
    private MediaProjectionManager mediaProjectionManager;//截屏管理器
    private boolean flagFirst = false;
    SensorManager mSensorManager;
    private ScreenRecorder mVideoRecorder;
    private boolean isstartservice = true;

    private String getLocal() {

        String Currentlocal = "";
        String json = FileUtils.jsonReadFile("generalInfo.json", this);
        // Returns the "iPSet" value. It returns null when the file is missing or empty, is not
        // valid JSON, or lacks that key.
        if (json != null && (!"".equals(json))) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Currentlocal = jsonObject.getString("iPSet");

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
        return Currentlocal;
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideStatusNavigtor();
        ALog.i( "onResume" );
        powerManager = (PowerManager) getSystemService( Context.POWER_SERVICE );
        ALog.i( "onresume websocket status=" + mWebSocketManager.getStatus() );
        // Reconnects only after a failed connection. mWebSocketManager is used without a null
        // check, so it must be assigned before the first resume.
        if (mWebSocketManager.getStatus() == WebSocketManager.WsStatus.CONNECT_FAIL) {
            mWebSocketManager.reconnect();
        }
        hideSoftKey();
        mWebView.onResume();
    }

    private void hideSoftKey() {
        InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        View decorView = getWindow().getDecorView();
        imm.hideSoftInputFromWindow( decorView.getWindowToken(), 0 );
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
        mWebView.saveState( outState );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState );
        mWebView.restoreState( savedInstanceState );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uploadHandler != null) {
            uploadHandler = null;
        }
        if (mVideoRecorder != null) {
            stopScreenRecord();
        }
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        if (mWebSocketManager != null) {
            mWebSocketManager.unregisterWebSocketDataListenr();
            mWebSocketManager.disconnect();
        }
        if (mSensorManager != null) {
            mSensorManager.destroy();
            mSensorManager.unregisterSensorInfoChangeListener1();
            mSensorManager.unregisterSensorInfoChangeListener2();
            mSensorManager.unregisterSensorInfoChangeListener3();
            mSensorManager.unregisterSensorInfoChangeListener4();
        }
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered.
        unregisterReceiver( netStatusReceiver );

    }

    public String getSDPath() {
        String sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals( android.os.Environment.MEDIA_MOUNTED );   //判断sd卡是否存在
        if (sdCardExist) {
            File sddir = Environment.getExternalStorageDirectory();
            ALog.i( "sddir path=" + sddir.getAbsolutePath() );
            //获取根目录
            sdDir = sddir.getAbsolutePath();
        }

        return sdDir;
    }

    public static String getDate() {
        Calendar ca = Calendar.getInstance();
        int year = ca.get( Calendar.YEAR );           //获取年份
        // Calendar.MONTH is zero-based, hence the +1 below.
        int month = ca.get( Calendar.MONTH );         //获取月份
        int day = ca.get( Calendar.DATE );            //获取日
        int minute = ca.get( Calendar.MINUTE );       //分
        // HOUR is the 12-hour field, 0 to 11.
        int hour = ca.get( Calendar.HOUR );           //小时
        int second = ca.get( Calendar.SECOND );       //秒

        // Fields are joined without zero padding, so the string length varies.
        String date = "" + year + (month + 1) + day + hour + minute + second;
        return date;
    }

    private void takePhoto(int requestCode) {
        Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        imageUri = CameraUtil.getOutputMediaFileUri( this );
        intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
        ALog.i( "imageUri=" + imageUri );
        // The grant flags let the camera app write the picture to imageUri. The result arrives
        // under request code 1006.
        intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        startActivityForResult( intent, 1006 );

    }

    private void CameraShot() {
        File imageFile = new File( Environment.getExternalStorageDirectory(),
                "output_image.jpg" );
        try {
            if (imageFile.exists()) {
                imageFile.delete();
            }
            // Any earlier photo is deleted first, so the camera app writes into a fresh empty
            // file.
            imageFile.createNewFile();
            ALog.i( "imageUri=" + imageFile );

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= 24) {
            imageUri = FileProvider.getUriForFile( this,
                    "com.mitevan.skylabpro.fileProvider", imageFile );
        } else {
            imageUri = Uri.fromFile( imageFile );
        }
        Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
        ALog.i( "imageUri=" + imageUri );
        intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        startActivityForResult( intent, 1006 );
    }

    private void showTeacherPhotoSelect() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( MainActivity.this );
        String[] items = new String[]{"拍照", "从相册选择", "取消"};
        alertDialogBuilder.setItems( items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing "取消" (index 2) falls through and only closes the dialog.
                if (which == 0) {
                    //拍照录入
                    photoFromCamera();
                } else if (which == 1) {
                    //从手机媒体库选择
                    photoFromAlbum();
                }
            }
        } );
        alertDialogBuilder.show();
    }

    private void photoStudentFromAlbum() {
        Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
        intent.setType( "image/*" );
        startActivityForResult( intent, 1025 );
    }

    private void showStudentPhotoSelect() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( MainActivity.this );
        String[] items = new String[]{"拍照", "从相册选择", "取消"};
        alertDialogBuilder.setItems( items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    //拍照录入
                    studentPhotoSelect();
                } else if (which == 1) {
                    //从手机媒体库选择
                    photoStudentFromAlbum();
                }
            }
        } );
        alertDialogBuilder.show();
    }

    private void ImgCapture() {
        mSensorManager.setScreenOccupy( true );
        startActivityForResult( new Intent( this, BasicImageActivity.class ), 1018 );
    }

    private void studentPhotoSelect() {
        try {
            // The file name is "photo", the MAC address without colons and getDate(), in the app's
            // private files directory, which is reachable by the camera only through the
            // FileProvider Uri.
            String fileName = "photo" + mWebSocketManager.getNewMac().replace( ":", "" )
                    + getDate() + ".jpg";
            File outfile = new File( this.getFilesDir(), fileName );
            if (!outfile.exists()) {
                outfile.delete();
            }
            outfile.createNewFile();
            ALog.i( outfile.getAbsolutePath() + "create" );
            imageUri = FileProvider.getUriForFile( this,
                    "com.mitevan.skylabpro.fileProvider", outfile );
            ALog.i( "imageUri=" + imageUri );
            Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
            intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
            intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            // The camera is started only if some app can handle the intent; otherwise nothing
            // happens. The result arrives under request code 1011.
            if (intent.resolveActivity( getPackageManager() ) != null) {
                startActivityForResult( intent, 1011 );
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void photoFromAlbum() {
        Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
        intent.setType( "image/*" );
        // Album picks for this flow come back under request code 1010, and those for the student
        // flow under 1025.
        startActivityForResult( intent, 1010 );
    }

    private void photoFromCamera() {
        try {
            mSensorManager.setScreenOccupy( true );
            String fileName = "photo" + mWebSocketManager.getNewMac().replace( ":", "" )
                    + getDate() + ".jpg";
            File outfile = new File( this.getFilesDir(), fileName );
            if (!outfile.exists()) {
                outfile.delete();
            }
            outfile.createNewFile();
            ALog.i( outfile.getAbsolutePath() + "create" );
            imageUri = FileProvider.getUriForFile( this,
                    "com.mitevan.skylabpro.fileProvider", outfile );
            ALog.i( "imageUri=" + imageUri );
            Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
            intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
            intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            startActivityForResult( intent, 1006 );
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void wavePlayUpdate(byte[] data, String ev_channel, int sampleRate) {
        final double[] doubleInputBuffer = new double[data.length];
        int[] x = new int[data.length / 2 - 1];
        Complex[] complexBuffer = new Complex[data.length];
        for (int i = 0; i < data.length; i++) {
            // 8-bit PCM is unsigned with silence at 128, so byte 0xFF maps to 127/128 ≈ 0.99 and
            // 0x00 maps to -1.
            doubleInputBuffer[i] = ((data[i] & 255) * 1.0 - 128) / 128;
            complexBuffer[i] = new Complex( (float) doubleInputBuffer[i], 0 );
            if (i < x.length) {
                // x[i] is the frequency of bin i+1. For 4096 samples at 44100 Hz, bin 1 is
                // ceil(10.77) = 11 Hz. x holds n/2 - 1 entries, roughly the bins below half the
                // sample rate.
                x[i] = (int) (Math.ceil( (i + 1) * sampleRate / ((data.length) * 1.0) ));
            }
        }
        //读取声音fft
        FftCaculate fftCaculate = new FftCaculate();
        float[] re = fftCaculate.fft( complexBuffer );
        // The last FFT element is dropped so only per-bin values reach the page.
        float[] newre = new float[re.length - 1];
        System.arraycopy( re, 0, newre, 0, newre.length );
        try {
            JSONArray signalData = new JSONArray( doubleInputBuffer );
            JSONArray newRawData = new JSONArray( newre );
            JSONArray x_data = new JSONArray( x );

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put( "channel", ev_channel );
            jsonObject.put( "data", signalData );
            jsonObject.put( "spectrum", newRawData );
            jsonObject.put( "spectrum_x", x_data );

            //send sensor data to webview
            mWebView.post( new Runnable() {

                @Override
                public void run() {
                    mWebView.loadUrl( "javascript:UpdateTLRecordState(" + String.valueOf( jsonObject ) + ")" );
                }
            } );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void wavePlayUpdate(short[] data, String ev_channel, int sampleRate) {
        final double[] doubleInputBuffer = new double[data.length];
        int[] x = new int[data.length / 2 - 1];
        Complex[] complexBuffer = new Complex[data.length];

        for (int i = 0; i < data.length; i++) {
            // Signed 16-bit samples divided by 32768 land in [-1, 1).
            doubleInputBuffer[i] = data[i]/32768.0;
            complexBuffer[i] = new Complex((float) doubleInputBuffer[i], 0);
            if (i < x.length) {
                x[i] = (int) (Math.ceil( (i + 1) * sampleRate / ((data.length) * 1.0) ));
            }
        }

        //读取声音fft
        FftCaculate fftCaculate = new FftCaculate();
        float[] re = fftCaculate.fft(complexBuffer);
        float[] newre = new float[re.length - 1];
        System.arraycopy(re,0,newre,0,newre.length);
        try {
            JSONArray signalData = new JSONArray(doubleInputBuffer);
            JSONArray newRawData = new JSONArray(newre);
            JSONArray x_data = new JSONArray(x);

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put( "channel", ev_channel );
            jsonObject.put("data", signalData);
            jsonObject.put("spectrum", newRawData);
            jsonObject.put("spectrum_x", x_data);

            //send sensor data to webview
            mWebView.post(new Runnable() {

                @Override
                public void run() {
                    mWebView.loadUrl("javascript:UpdateTLRecordState(" + String.valueOf(jsonObject) + ")");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    public void voiceTlUpdate(short[] buffer, String ev_channel, String snesorId) {

        final double[] doubleInputBuffer = new double[buffer.length];
        final int[] x = new int[buffer.length/2-1];
        // Fixed 4096-point buffer: buffer must hold at most 4096 samples, and the x axis below
        // assumes exactly 4096 points at 20000 Hz.
        final Complex[] complexBuffer = new Complex[4096];
        for (int i = 0; i < buffer.length; i++) {
            final float sample = (buffer[i]);
            // The plotted signal is divided by 32767 while the FFT input below is divided by
            // 32768.
            doubleInputBuffer[i] =(double) buffer[i]/32767;
            complexBuffer[i] = new Complex( (float) (sample / 32768.0), 0 );
            if (i < x.length) {
                // x[i] is the frequency of bin i+1 rounded up. For bin 1: ceil(20000/4096) =
                // ceil(4.88) = 5 Hz.
                x[i] = (int) (Math.ceil( (i + 1) * 20000 / (4096 * 1.0) ));
            }
        }

        FftCaculate fftCaculate = new FftCaculate();
        float[] re = fftCaculate.fft( complexBuffer );
        ALog.i( "length=" + re.length );
        float[] newre = new float[re.length - 1];
        System.arraycopy( re, 0, newre, 0, newre.length );
        try {
            JSONArray signalData = new JSONArray( doubleInputBuffer );
            JSONArray newRawData = new JSONArray( newre );
            JSONArray x_data = new JSONArray( x );

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put( "channel", ev_channel );
            jsonObject.put( "sensorid", snesorId );
            jsonObject.put( "data", signalData );
            jsonObject.put( "spectrum", newRawData );
            jsonObject.put( "spectrum_x", x_data );
            //send sensor data to webview
            mWebView.post( new Runnable() {

                @Override
                public void run() {
                    mWebView.loadUrl( "javascript:UpdateTLRecordState(" + String.valueOf( jsonObject ) + ")" );
                }
            } );
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    private void voiceDataUpdate(short[] data, String ev_channel, String snesorId) {
        boolean isUpData = false;
        int v = 0;//音量
        // The FFT input is fixed at 4096 entries, so data must hold at most 4096 samples. Shorter
        // input leaves the remaining entries null.
        Complex[] complexBuffer = new Complex[4096];
//采样数据 转分贝
        for (int i = 0; i < data.length; i++) {
            final float sample = (data[i]);
            v += Math.abs( data[i] );
            complexBuffer[i] = new Complex( (float) (sample / 32768.0), 0 );
        }

        // v is the sum of absolute 16-bit samples. For 4096 samples of magnitude 32768 that is
        // about 134 million, which still fits in an int.
        double signumAmplitude = v*1.0/data.length ; // SignumVolume indicates the current volume
        //计算分贝值
        int db_max = 0;
        // Loudness is 20·log10 of the mean absolute sample, in dB relative to one raw unit. A mean
        // of 1000 gives 60. The cast truncates, so passing the check below (db_max of 43 or more)
        // needs a mean of at least about 141. An all-zero buffer leaves db_max at 0 and is never
        // reported.
        if (signumAmplitude > 0) {
            db_max = (int) (20 * Math.log10( signumAmplitude ));
        }
        //分贝值超过阈值时才上报
        if (42 < db_max) {
            isUpData = true;
            // db and frequency keep the values of the last report, not of the last buffer.
            db = db_max;
            //FFT变化
            frequency = getPcmFrequency( complexBuffer );
        }
        if (isUpData) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put( "channel", ev_channel );
                jsonObject.put( "sensorid", snesorId );
                jsonObject.put( "amplitude", db );
                jsonObject.put( "frequency", frequency );
                StringBuilder str = new StringBuilder();
                // Samples are sent as one comma-separated string with no trailing comma, e.g.
                // "12,-5,300".
                for (int i = 0; i < data.length - 1; i++) {
                    str.append( data[i] + "," );
                }
                str.append( data[data.length - 1] );
                jsonObject.putOpt( "data", str.toString() );
                ALog.i( "flagfirst=" + flagFirst );
                // Only the first report after the activity is created goes to
                // UpdateSoundRecordState; every later one goes to UpdateRecordData. flagFirst is
                // never cleared here.
                if (!flagFirst) {
                    mWebView.post( new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl( "javascript: UpdateSoundRecordState(" + String.valueOf( jsonObject ) + ")" );
                        }
                    } );
                    ALog.i( "jsonobject=" + jsonObject.toString() );
                    flagFirst = true;
                } else {
                    mWebView.post( new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl( "javascript:UpdateRecordData (" + String.valueOf( jsonObject ) + ")" );
                        }
                    } );
                    ALog.i( "jsonobject=" + jsonObject.toString() );
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理pcm数据 做FFT
     *
     * @param complexBuffer 输入
     * @return 频率
     */
    private int getPcmFrequency(Complex[] complexBuffer) {
        FftCaculate fftCaculate = new FftCaculate();
        float[] re = fftCaculate.fft( complexBuffer );
        // The last FFT output element is treated as a total and spread over the other entries to
        // get a mean, which is subtracted from each bin.
        double avr = re[re.length - 1] / (re.length - 1);
        double peak = -1;
        int pea_away = -1;
        // Only bins 0 to 2046 are searched, and only values above 0.005 after removing the mean
        // can become the peak.
        for (int i = 0; i < 2047; i++) {
            re[i] = (float) (re[i] - avr);
            if (peak < re[i] && re[i] > 0.005) {
                peak = re[i];
                pea_away = i;
            }
        }
        int frequency_peak;
        // Bin spacing assumes a 20000 Hz sample rate and a 4096-point FFT, about 4.88 Hz per bin,
        // so bin 100 gives 488 Hz. With no bin over the threshold pea_away stays -1 and the result
        // is -4.
        frequency_peak = (int) (pea_away * 20000.0 / 4096.0);
        return frequency_peak;
    }

    private float[] smooth(float[] a) {
        float[] ret = new float[a.length];
        if (a.length == 1) {
            ret[0] = a[0];
            ret[a.length - 1] = a[a.length - 1];
        }
        if (a.length == 2) {
            ret[0] = a[0];
            ret[a.length - 1] = a[a.length - 1];
        }
        if (a.length == 3) {
            ret[0] = a[0];
            ret[a.length - 1] = a[a.length - 1];
            ret[1] = (a[0] + a[1] + a[2]) / 3;
        }
        if (a.length == 4) {
            ret[0] = a[0];
            ret[a.length - 1] = a[a.length - 1];
            ret[1] = (a[0] + a[1] + a[2]) / 3;
            ret[2] = (a[1] + a[2] + a[3]) / 3;
        }

        // Ends are copied as they are, the second and second-to-last points take a 3-point mean,
        // and the rest take a 5-point mean. Input [1,2,3,4,5] gives [1,2,3,4,5]. An empty array
        // returns an empty array.
        if (a.length >= 5) {
            ret[0] = a[0];
            ret[1] = (a[0] + a[1] + a[2]) / 3;
            ret[ret.length - 2] = (a[a.length - 3] + a[a.length - 2] + a[a.length - 1]) / 3;
            ret[ret.length - 1] = a[a.length - 1];
            for (int i = 2; i < a.length - 2; i++) {
                ret[i] = (a[i - 2] + a[i - 1] + a[i] + a[i + 1] + a[i + 2]) / 5;
            }
        }
        return ret;
    }

    private boolean isTablet() {
        // True only for the xlarge screen-size bucket.
        return (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private String isPad() {
        final int type = ((TelephonyManager) this.getSystemService( Context.TELEPHONY_SERVICE )).getPhoneType();
        // 0 is TelephonyManager.PHONE_TYPE_NONE, a device without a phone radio.
        if (type == 0) return "pad";
        else return "phone";
    }

    private void initManager() {
        AudioTrackManager audioTrackManager = AudioTrackManager.getManager();
        try {
            audioTrackManager.playFile( "", new RemoteListener() {
                @Override
                public void recordOfByte(byte[] data, int begin, int end) {
                }

                @Override
                public void recordOfByte(short[] data, int begin, int end) {

                }

                @Override
                public void endRecord() {

                }
            } );
            // The asset list is built only to be logged.
            String[] sounds = getAssets().list( "audio/声音库/乐器/钟声" );
            ALog.i( "list=" + Arrays.toString( sounds ) );
            JSONObject jsonObject = new JSONObject();
            jsonObject.put( "list", new JSONArray( sounds ) );
            ALog.i( "list=" + jsonObject );
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void StartMediaService() {
        // Starts MediaService at most once per activity instance.
        if (isstartservice) {
            Intent startmedia = new Intent( this, MediaService.class );
            startService( startmedia );
            isstartservice = false;
        }
    }

    /**
     * 获取截屏权限
     */
    private void getScreenShotPower() {
        // Screen capture permission is asked only on API 23 and later, and only when the manager
        // has been set. The result comes back under request code 10016.
        if (Build.VERSION.SDK_INT >= 23) {
            if (mediaProjectionManager != null) {
                startActivityForResult( mediaProjectionManager.createScreenCaptureIntent(), 10016 );
            }
        }
    }

    public Bitmap screenShot(MediaProjection mediaProjection) {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int hight = getWindowManager().getDefaultDisplay().getHeight();
        Objects.requireNonNull( mediaProjection );
        // The reader matches the display size in RGBA_8888, which is the layout image2Bitmap
        // copies into an ARGB_8888 bitmap.
        ImageReader imageReader = ImageReader.newInstance( width, hight, PixelFormat.RGBA_8888, 60 );
        VirtualDisplay virtualDisplay = null;
        if (Build.VERSION.SDK_INT >= 21) {
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "screen",
                    width,
                    hight,
                    1,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null,
                    null
            );
        }
        // Blocks the calling thread for one second so the virtual display can deliver a frame. If
        // none has arrived, acquireLatestImage returns null and null is returned.
        SystemClock.sleep( 1000 );
        Image image = imageReader.acquireLatestImage();
        virtualDisplay.release();
        return image2Bitmap( image );

    }

    /**
     * 截屏的Image转换为bitmap
     */
    public static Bitmap image2Bitmap(Image image) {

        // A null image gives a null bitmap. Otherwise the image is closed here, so callers must
        // not use it afterwards.
        if (image == null) {
            System.out.println( "image 为空" );
            return null;
        } else {
            int width = image.getWidth();
            int height = image.getHeight();

            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            //每个像素的间距
            int pixelStride = planes[0].getPixelStride();
            //总的间距
            int rowStride = planes[0].getRowStride();
            // Rows may carry padding beyond width·pixelStride. With width 1080, pixelStride 4 and
            // rowStride 4352, the padding is 32 bytes, or 8 pixels.
            int rowPadding = rowStride - pixelStride * width;
            // The bitmap is widened by the padding pixels so that copyPixelsFromBuffer can take
            // the padded rows unchanged. The result is wider than the screen by that amount.
            Bitmap bitmap = Bitmap.createBitmap( width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888 );
            bitmap.copyPixelsFromBuffer( buffer );
            image.close();
            return bitmap;
        }
    }

    /**
     * 将bitmap转换为字节数组
     */
    private static byte[] getBitmapByte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. Closing a ByteArrayOutputStream
        // does not discard its bytes.
        bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }


}
