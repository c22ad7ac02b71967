package com.selrorel.micro_server;

import android.text.TextUtils;

import com.selrorel.obj.FileInfo;
import com.selrorel.server.ShareList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * Answers "/" with a page that lists the files in ShareList and in its folders, each a link to
 * its download.
 */
public class ResourcesListResUriHandler implements ResUriHandler {

    @Override
    public void handler(Request request) {
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>MShare</title></head><body><ul>");
        try {
            for (FileInfo info : ShareList.getSendFiles()) {
                // A folder is listed as the files in it; files gone from the disk can't be
                // downloaded, so they are not listed.
                if (info.filePath == null || !new File(info.filePath).isFile()) continue;
                String name = DownloadResUriHandler.nameOf(info);
                page.append("<li><a href=\"").append(DownloadResUriHandler.PREFIX)
                        .append(URLEncoder.encode(name, "UTF-8")).append("\">")
                        .append(TextUtils.htmlEncode(name)).append("</a></li>");
            }
            page.append("</ul></body></html>");
            byte[] body = page.toString().getBytes("UTF-8");
            OutputStream out = request.getSocket().getOutputStream();
            MicroServer.writeHeader(out, "200 OK", "text/html; charset=utf-8", body.length);
            out.write(body);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean matches(String uri) {
        return uri.equals("/") || uri.startsWith("/?");
    }

    @Override
    public void destroy() {
        // Each page is written at once; nothing is held between requests.
    }
}
