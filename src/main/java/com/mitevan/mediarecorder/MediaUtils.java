package com.mitevan.mediarecorder;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.mitevan.skylabpro.SkylabApplicaiton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Process-wide singleton. The retriever is shared state, so only one media source is active at a
 * time.
 */
public class MediaUtils {

	/**
	 * volatile lets the double-checked lock in getInstance publish a fully built instance to other
	 * threads.
	 */
	private static volatile MediaUtils sMediaUtils = null;

	private MediaMetadataRetriever retriever;
	
	private String fileLength;
	

	private MediaUtils() {
	}

	public static MediaUtils getInstance() {
		if (sMediaUtils == null) {
			synchronized (MediaUtils.class) {
				if (sMediaUtils == null) {
					sMediaUtils = new MediaUtils();
				}
			}
		}
		return sMediaUtils;
	}

	public void setSource(String filePath) {
		if (retriever != null) {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		retriever = new MediaMetadataRetriever();
		retriever.setDataSource(filePath, new HashMap<String, String>());
		// The duration is read once here, and getFileLength returns it until the next setSource.
		fileLength = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
	}

	/**
	 * 解析某一帧
	 * 
	 * @param msec
	 *            frame time in milliseconds
	 * @return the frame, or null if no source is set or no frame was found
	 */
	public Bitmap decodeFrame(long msec) {

		if (retriever == null) {
			return null;
		}

		// The retriever takes microseconds, so 1500 ms becomes 1500000. OPTION_CLOSEST picks the
		// exact frame, not just a key frame.
		Bitmap mTempBMP = retriever.getFrameAtTime(msec * 1000, MediaMetadataRetriever.OPTION_CLOSEST);

		if (mTempBMP == null) {
			return null;
		}
		return mTempBMP;
	}
	
	/**
	 * 解析某一帧
	 * 
	 * @param filepath
	 *            video file, used only when no source is set yet
	 * @param msec
	 *            unused; the first frame is always taken
	 * @return path of the saved frame image, or null on failure
	 */
	public String decodeFrameToFile(String filepath,long msec) {
		
		File file = new File(filepath);

		// An existing retriever is reused, so filepath only opens a source when none is set. It
		// still names the output file.
		if (retriever == null) {
			 try (FileInputStream inputStream = new FileInputStream(file)) {
				 retriever = new MediaMetadataRetriever();
				 retriever.setDataSource(inputStream.getFD());
			 }catch (IOException e) {
				 // A missing or unreadable file gives no frame, and no source is kept.
				 e.printStackTrace();
				 retriever = null;
				 return null;
			 }
		}

		Bitmap mTempBMP = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		// Every "mp4" in the name is replaced, so "clip.mp4" is saved as "clip.jpg" in the app
		// files directory.
		String frameName = file.getName().replace("mp4","jpg");
		File savePath = new File(SkylabApplicaiton.appContext.getFilesDir(), frameName);

		if (mTempBMP == null) {
			return null;
		}else {
			try {
				FileOutputStream out = new FileOutputStream(savePath);
		        mTempBMP.compress(Bitmap.CompressFormat.JPEG, 50, out);
		        out.flush();
		        out.close();
		         // After a save the retriever is released and cleared, so decodeFrame returns null
		         // until setSource runs again.
		         retriever.release();
		         retriever = null;
			}catch (IOException e) {
				 e.printStackTrace();
				 return null;
			}
			return savePath.getAbsolutePath();
		}
	}


	/**
	 * 获取媒体文件的总时长
	 * 
	 * @return
	 */
	public String getFileLength() {

		// This is null before setSource. Otherwise it is the duration in milliseconds as text.
		return fileLength;
	}

	private String getDate() {
		Calendar ca = Calendar.getInstance();
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH); // zero-based
		int day = ca.get(Calendar.DATE);
		int minute = ca.get(Calendar.MINUTE);
		int hour = ca.get(Calendar.HOUR);
		int second = ca.get(Calendar.SECOND);

		// Month is shifted to one-based, and fields are joined without padding or separators.
		return "" + year + (month + 1) + day + hour + minute + second;
	}

}
