package com.selrorel.service;

import android.app.IntentService;
import android.content.Intent;

import com.selrorel.MShareApplication;
import com.selrorel.db.ShareFileUploadObj;
import com.selrorel.tools.Constant;
import com.selrorel.tools.MoboHttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Posts the records of sent files (ShareFileUploadObj rows) to the upload server, one post per
 * row, and deletes each row once it is sent. Rows that could not be sent stay for the next start.
 */
public class UploadIntentService extends IntentService {

    public UploadIntentService() {
        super("UploadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<ShareFileUploadObj> objs = MShareApplication.db.findAll(ShareFileUploadObj.class);
        for (ShareFileUploadObj obj : objs) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("name", obj.getName() == null ? "" : obj.getName());
            params.put("size", String.valueOf(obj.getSize()));
            params.put("time", String.valueOf(obj.getTime()));
            try {
                MoboHttpClient.getInstance().executePostHttp(Constant.UPLOAD_URL, params);
            } catch (IOException e) {
                // no network or no server: try again next time
                e.printStackTrace();
                return;
            }
            MShareApplication.db.delete(obj);
        }
    }
}
