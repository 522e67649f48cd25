/*
 * Covers photos, videos and recordings, from the page's bridge call through the activity
 * MainActivity starts to the upload and the page's answer. start() runs a local SchoolServer on a
 * free port, points the app at it, and maps every file descriptor the decoder opens to one 96×64
 * frame for thumbnails. Helpers act as the device: started() checks which request MainActivity
 * issued, open() runs the app's own activity, camera() writes a test file where the capture intent
 * asks, and back() and answer() return results. The Recorder shadow makes a stopped MediaRecorder
 * leave a media file, WebViewChooser turns a chooser result into Uris, and Gallery answers the
 * content query for a picked video.
 */
package com.mitevan.skylabpro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.mitevan.skylabpro.start.AppRun;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import schoolserver.SchoolServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photos, videos and recordings from the bridge call to the page and the
 * school server. Robolectric plays the camera app, the gallery, the microphone and the decoder
 * with the pictures, videos and recording in src/test/resources/media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaJobsTest.Recorder.class, MediaJobsTest.WebViewChooser.class})
public class MediaJobsTest {

    // One endpoint receives every video upload here: teacher, student, homework and float
    // recorder.
    private static final String VIDEO = "/Api/File/UploadVideoWithThumbnail";

    private SchoolServer server;
    private AppRun app;
    private File files;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server pick a free port; getPort() gives it to the app and to url().
        server = new SchoolServer(0, null);
        server.start();
        app = AppRun.launch(null, true);
        // Must come before any upload, so the app sends to this server.
        app.call("webGeneralCrashData", "{\"iPSet\":\"127.0.0.1:" + server.getPort() + "\"}");
        files = app.activity.getFilesDir();
        // The decoder: a video opened by descriptor (the thumbnail's source) shows this first frame.
        DataSource.setFileDescriptorTransform((fd, offset) -> "video");
        ShadowMediaMetadataRetriever.addFrame("video", 0, Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888));
    }

    @After
    public void stop() {
        // The app is closed before the server, so nothing is left mid-upload to a stopped server.
        app.close();
        server.stop();
    }

    @Test
    public void teacherPhotoFromCameraAndAlbum() throws Exception {
        app.call("webGetPhoto", "{\"usertype\":\"teacher\"}");
        // Option 0 of the dialog is the camera, request 1006; option 1 is the album, request 1010.
        app.click(0);
        camera(app.activity, started(1006), "photo-red.jpg");
        teacherPhotoReachesPage();

        File picked = new File(app.activity.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), media("photo-blue.jpg"));
        app.call("webGetPhoto", "{\"usertype\":\"teacher\"}");
        app.click(1);
        answer(app.activity, started(1010), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        teacherPhotoReachesPage();
    }

    private void teacherPhotoReachesPage() throws Exception {
        String url = url(server.await("/Api/File/UploadPic", 5000).files.get("file"));
        // The URL reaches the page twice: quoted, in UpdateTeacherPhotoUrl, and prefixed with
        // "imageurl#" inside UpdateTeacherPhoto.
        assertNotNull(app.awaitPage("UpdateTeacherPhotoUrl(" + JSONObject.quote(url) + ")", 5000));
        JSONObject photo = new JSONObject().put("usertype", "Teacher").put("img", "imageurl#" + url);
        assertNotNull(app.awaitPage("javascript: UpdateTeacherPhoto(" + photo + ")", 5000));
    }

    @Test
    public void studentPhotoFromCamera() throws Exception {
        ComponentName cameraApp = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity that matches ACTION_IMAGE_CAPTURE with the default category, so
        // the capture intent resolves in this test.
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        app.call("webGetPhoto", "{\"row\":\"2\",\"col\":\"3\"}");
        app.click(0);
        camera(app.activity, started(1011), "photo-red.jpg");

        String url = url(server.await("/Api/File/UploadPicWithThumbnail", 5000).files.get("file"));
        JSONObject photo = new JSONObject().put("rowIndex", "2").put("cellIndex", "3").put("img", "image#" + url);
        // The page gets the photo object as a quoted JSON string, with "image#" before the URL.
        assertNotNull(app.awaitPage("UpdatePhoto(" + JSONObject.quote(photo.toString()) + ")", 5000));
    }

    @Test
    public void photoAsBase64() throws Exception {
        app.call("webBase64", null);
        camera(app.activity, started(1013), "photo-red.jpg");

        byte[] jpeg = Base64.decode(arg(app.awaitPage("javascript:setBase64(", 5000)).getString("url"), Base64.DEFAULT);
        // The test expects the decoded JPEG to be 320 pixels wide.
        assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void teacherVideoIsUploadedAndDeleted() throws Exception {
        app.call("webGetVideo", "{\"isteacher\":true,\"groupid\":\"g1\",\"teachingrecordid\":\"t1\",\"video_duration\":10}");
        Intent capture = record(1002, "clip-a.mp4");
        // The page's video_duration of 10 is passed on as the capture's duration limit.
        assertEquals(10, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));

        SchoolServer.Received upload = server.await(VIDEO, 5000);
        assertEquals("t1", upload.fields.get("teachingRecordid"));
        assertEquals("g1", upload.fields.get("groupid"));
        assertStored("clip-a.mp4", upload);
        JSONObject page = arg(app.awaitPage("UpdateTeacherVideo(", 5000));
        assertEquals(url(upload.files.get("file")), page.getString("VideoWebUrl"));
        assertEquals(url(upload.files.get("thumbnail")), page.getString("thumbWebUrl"));
        // The captured file under the files directory must be gone once the upload is done.
        assertTrue(deleted(output(capture)));
    }

    @Test
    public void studentVideoRecordedOrCancelled() throws Exception {
        app.call("webGetVideo", "{\"rowIndex\":\"1\",\"cellIndex\":\"2\",\"video_duration\":5}");
        app.click(0);
        record(1002, "clip-b.mp4");
        SchoolServer.Received upload = server.await(VIDEO, 5000);
        assertEquals("1", upload.fields.get("row"));
        // The video value is split on '#', and index 2 must be the uploaded thumbnail's URL.
        String[] video = arg(app.awaitPage("UpdateVideo(", 5000)).getString("video").split("#");
        assertEquals(url(upload.files.get("thumbnail")), video[2]);

        app.call("webGetVideo", "{\"rowIndex\":\"1\",\"cellIndex\":\"2\",\"video_duration\":5}");
        app.click(0);
        // A cancelled capture uploads nothing and makes the page's recording state "cancle".
        record(1002, null);
        assertNotNull(app.awaitPage("javascript:UpdateStuRecordingVideoState({\"recordingVideoState\":\"cancle\"})", 5000));
    }

    @Test
    public void homeworkVideoRecordedAndImported() throws Exception {
        app.call("webStudentHomeworkGetVideo", "{\"webStudentHomeworkGetVideo\":\"hw1\"}");
        app.click(0);
        Intent capture = record(1021, "clip-a.mp4");
        homeworkVideoReachesPage("clip-a.mp4");
        assertTrue(deleted(output(capture)));

        File imported = new File(files, "imported.mp4");
        Files.write(imported.toPath(), media("clip-b.mp4"));
        // Content URIs with authority "media" now reach Gallery, which reports imported.mp4 as the
        // picked file's path.
        ShadowContentResolver.registerProviderInternal("media", new Gallery(imported));
        Uri picked = Uri.parse("content://media/external/video/media/7");
        app.call("webStudentHomeworkGetVideo", "{\"webStudentHomeworkGetVideo\":\"hw1\"}");
        app.click(1);
        answer(app.activity, started(1022), Activity.RESULT_OK, new Intent().setData(picked));
        homeworkVideoReachesPage("clip-b.mp4");
        // A video imported from the gallery is kept, unlike a recorded one.
        assertTrue(imported.exists());
    }

    @Test
    public void homeworkVideoThatIsGoneGetsNoAnswerAndTheNextKeepsItsThumbnail() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Background threads that throw land in crashes instead of ending the run. The original
        // handler is restored in finally, so other tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // gone.mp4 is never written, so the path the gallery reports does not exist.
            ShadowContentResolver.registerProviderInternal("media", new Gallery(new File(files, "gone.mp4")));
            app.call("webStudentHomeworkGetVideo", "{\"webStudentHomeworkGetVideo\":\"hw1\"}");
            app.click(1);
            answer(app.activity, started(1022), Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/video/media/8")));
            app.settle(300, 3000);
            assertEquals(List.of(), crashes);
            // No crash and no dialog: the missing file is dropped without an answer.
            assertNull(app.dialog());

            app.call("webStudentHomeworkGetVideo", "{\"webStudentHomeworkGetVideo\":\"hw1\"}");
            app.click(0);
            record(1021, "clip-a.mp4");
            // The next recording must still upload with its own thumbnail.
            homeworkVideoReachesPage("clip-a.mp4");
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    private void homeworkVideoReachesPage(String sent) throws Exception {
        SchoolServer.Received upload = server.await(VIDEO, 5000);
        assertEquals("hw1", upload.fields.get("teachingRecordid"));
        assertStored(sent, upload);
        JSONObject page = new JSONObject().put("videoThumb", url(upload.files.get("thumbnail")))
                .put("video", url(upload.files.get("file")));
        // The page gets videoThumb and video as one object in this key order.
        assertNotNull(app.awaitPage("javascript: UpdateStudentHomeworkVideo(" + page + ")", 5000));
    }

    @Test
    public void homeworkAudioIsRecordedAndUploaded() throws Exception {
        app.call("webStudentHomeworkGetAudio", "{\"webStudentHomeworkGetAudio\":\"hw2\"}");
        Activity dialog = open(started(1023));
        // First click starts recording, second stops it. The Recorder shadow then writes
        // voice.m4a, because no camera video source is set.
        dialog.findViewById(R.id.record_audio).performClick();
        dialog.findViewById(R.id.record_audio).performClick();
        back(dialog, started(1023));

        SchoolServer.Received upload = server.await("/Api/File//UploadAudio", 5000);
        assertEquals("hw2", upload.fields.get("studentHomeworkId"));
        assertStored("voice.m4a", upload);
        JSONObject page = new JSONObject().put("audio", url(upload.files.get("file")));
        assertNotNull(app.awaitPage("javascript: UpdateStudentHomeworkAudio(" + page + ")", 5000));
    }

    @Test
    public void floatRecorderShowsRecordsUploadsAndCloses() throws Exception {
        // The argument here is the plain string t1, not JSON.
        app.call("webGetFloatVideo", "t1");
        app.pump(100);
        FloatView floatView = app.activity.findViewById(R.id.float_record_view);
        assertEquals(View.VISIBLE, floatView.getVisibility());
        SurfaceView preview = floatView.findViewById(R.id.float_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            // The fake surface holder never reports a surface, so each callback is told by hand
            // that the preview surface exists.
            callback.surfaceCreated(preview.getHolder());
        }
        floatView.findViewById(R.id.float_record).performClick();
        // Start then stop. Because the recorder uses the camera source, the shadow stores
        // clip-b.mp4.
        floatView.findViewById(R.id.float_record).performClick();

        String[] video = arg(app.awaitPage("UpdateVideo(", 5000)).getString("video").split("#");
        SchoolServer.Received upload = server.await(VIDEO, 5000);
        assertStored("clip-b.mp4", upload);
        assertEquals(url(upload.files.get("thumbnail")), video[2]);
        app.pump(200);
        assertEquals(View.GONE, floatView.getVisibility());
        // After 200 ms the float view must be hidden, and no float*.mp4 file may remain in the
        // files directory.
        assertEquals(0, files.listFiles((dir, name) -> name.startsWith("float") && name.endsWith(".mp4")).length);
    }

    @Test
    public void carVideoLengthAndFrame() throws Exception {
        app.call("webCarVideoRecord", "{\"videoName\":\"car1.mp4\"}");
        File video = output(record(1016, "clip-a.mp4"));

        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // Registered at 500 000 µs, the microsecond unit of getFrameAtTime, for the page's
        // frameTime of 500. Its 96-pixel width is checked below.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 500_000, Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888));
        app.call("webCarVideoLength", "{\"videoName\":\"car1.mp4\"}");
        assertNotNull(app.awaitPage("javascript:carVideoLengthUpload({\"videoName\":\"car1.mp4\",\"videoTime\":\"1000\"})", 5000));
        app.call("webCarVideoFrame", "{\"frameTime\":500}");
        String jpeg = arg(app.awaitPage("javascript:CarVideoFrameUpload(", 5000)).getString("img");
        byte[] frame = Base64.decode(jpeg.substring("data:image/jpeg;base64,".length()), Base64.NO_WRAP);
        assertEquals(96, BitmapFactory.decodeByteArray(frame, 0, frame.length).getWidth());

        // A name leading out of the files directory: no recording, no answer, though the file exists.
        File outside = new File(app.activity.getCacheDir(), "car2.mp4");
        Files.write(outside.toPath(), media("clip-b.mp4"));
        app.call("webCarVideoRecord", "{\"videoName\":\"../cache/car2.mp4\"}");
        Activity recorder = open(started(1016));
        // The recorder starts no camera and returns an intent whose "cancel" extra is "cancle".
        assertNull(shadowOf(recorder).getNextStartedActivityForResult());
        assertEquals("cancle", shadowOf(recorder).getResultIntent().getStringExtra("cancel"));
        app.call("webCarVideoLength", "{\"videoName\":\"../cache/car2.mp4\"}");
        app.settle(300, 2000);
        // Only the earlier car1.mp4 answer exists; the outside name gets none.
        assertEquals(1, app.page().stream().filter(c -> c.contains("carVideoLengthUpload")).count());
    }

    @Test
    public void fileChooserAnswersThePageOnce() throws Exception {
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        ValueCallback<Uri[]> page = answers::add;
        assertTrue(shadowOf(app.web()).getWebChromeClient().onShowFileChooser(app.web(), page, params));
        IntentForResult chooser = started(1014);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());

        Uri chosen = Uri.fromFile(new File(files, "chosen.txt"));
        answer(app.activity, chooser, Activity.RESULT_OK, new Intent().setData(chosen));
        // The same result is delivered twice, and the page's callback must receive it only once.
        answer(app.activity, chooser, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(1, answers.size());
        assertEquals(Arrays.asList(chosen), Arrays.asList(answers.get(0)));
    }

    // --- the device's part ---

    /** The activity MainActivity started last, for requestCode. */
    private IntentForResult started(int requestCode) {
        // Collects what MainActivity started before reading the last entry; the last one must
        // carry requestCode.
        app.collect();
        IntentForResult last = app.started.get(app.started.size() - 1);
        assertEquals(requestCode, last.requestCode);
        return last;
    }

    /** Runs the app's own activity that MainActivity started. */
    private Activity open(IntentForResult started) throws Exception {
        // Takes the class from the intent's component, so it only works for activities of this
        // app.
        Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /**
     * Runs the recorder MainActivity started for requestCode; the camera app records mediaFile
     * (null: the user cancels). Returns the camera app's intent.
     */
    private Intent record(int requestCode, String mediaFile) throws Exception {
        // Sequence: check the request, run the recorder, answer its camera capture (or cancel it),
        // then return the recorder's result to MainActivity.
        IntentForResult started = started(requestCode);
        Activity recorder = open(started);
        IntentForResult capture = shadowOf(recorder).getNextStartedActivityForResult();
        if (mediaFile != null) {
            camera(recorder, capture, mediaFile);
        } else {
            answer(recorder, capture, Activity.RESULT_CANCELED, null);
        }
        back(recorder, started);
        return capture.intent;
    }

    /** Hands a finished activity's result back to MainActivity. */
    private void back(Activity done, IntentForResult started) {
        // Only a finishing activity has a final result to hand back; its result code and intent
        // are forwarded as they are.
        assertTrue(done.isFinishing());
        answer(app.activity, started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private void answer(Activity activity, IntentForResult started, int resultCode, Intent data) {
        // Delivers the result, then collects what the app did in response, such as new started
        // activities or page calls.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        app.collect();
    }

    /** The camera app: writes the media file to EXTRA_OUTPUT (content://<provider>/files/<name>). */
    private void camera(Activity activity, IntentForResult capture, String mediaFile) throws Exception {
        // Data is null in the answer, because the media file has already been written where
        // EXTRA_OUTPUT points.
        Files.write(output(capture.intent).toPath(), media(mediaFile));
        answer(activity, capture, Activity.RESULT_OK, null);
    }

    private File output(Intent capture) {
        return new File(files, ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
    }

    /** The server stored the media file sent as part "file". */
    private static void assertStored(String mediaFile, SchoolServer.Received upload) throws IOException {
        assertArrayEquals(media(mediaFile), Files.readAllBytes(upload.files.get("file").toPath()));
    }

    private String url(File stored) {
        // The server serves each stored file under /files/ by its stored name.
        return "http://127.0.0.1:" + server.getPort() + "/files/" + stored.getName();
    }

    /** The JSON argument of a page call such as javascript:Name({...}). */
    private static JSONObject arg(String call) throws Exception {
        assertNotNull(call);
        return new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
    }

    /** Waits up to 2 s for the upload's thread to delete file. */
    private boolean deleted(File file) {
        // 100 rounds of 20 ms pumping, about 2 s, stopping as soon as the file is gone.
        for (int i = 0; i < 100 && file.exists(); i++) {
            app.pump(20);
        }
        return !file.exists();
    }

    static byte[] media(String name) throws IOException {
        // Reads a test file from the classpath folder /media.
        try (InputStream in = MediaJobsTest.class.getResourceAsStream("/media/" + name)) {
            return in.readAllBytes();
        }
    }

    /** The microphone and camera: a stopped recording holds the recording or video made for it. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Stops first, then fills the recorder's output path: clip-b.mp4 for the camera video
            // source, voice.m4a otherwise.
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(),
                        media(getVideoSource() == MediaRecorder.VideoSource.CAMERA ? "clip-b.mp4" : "voice.m4a"));
            } catch (IOException e) {
                // stop() cannot declare IOException, so a write failure is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The system WebView's reading of the chooser's answer: the picked file's Uri. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class WebViewChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with data gives a one-element array holding data's Uri; anything else
            // gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    /** The gallery's media provider: the picked video's "_data" path. */
    static class Gallery extends ContentProvider {
        private final File video;

        Gallery(File video) {
            this.video = video;
        }

        /**
         * Ignores the Uri, columns and selection. Every query returns one row whose "_data" is the
         * video file's absolute path.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{video.getAbsolutePath()});
            return cursor;
        }

        /**
         * The remaining provider methods only satisfy ContentProvider and change nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "video/mp4"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
