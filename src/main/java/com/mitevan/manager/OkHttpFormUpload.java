package com.mitevan.manager;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * A multipart form upload: the params as text fields and every file under one field name. The
 * listener gets the server's answer, or an empty text when the upload failed.
 */
public class OkHttpFormUpload {

    public static void okHttpFormdataUpload(String url, Map<String, String> params, List<File> files,
                                            String fileFieldName, VideoUploadListener listener) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.addFormDataPart(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        for (File file : files) {
            body.addFormDataPart(fileFieldName, file.getName(),
                    RequestBody.create(file, MediaType.parse("application/octet-stream")));
        }
        new Thread(() -> listener.OnVideoUploadStatus(UploadUtils.orEmpty(UploadUtils.post(url, body.build())))).start();
    }
}
