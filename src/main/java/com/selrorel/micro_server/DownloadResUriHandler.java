package com.selrorel.micro_server;

import com.selrorel.obj.FileInfo;
import com.selrorel.server.ShareList;
import com.selrorel.tools.MimeUtils;
import com.selrorel.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

/**
 * Sends the bytes of a file in ShareList or in a folder of it, named by "/download/<name>" as the
 * page links it; any other name gets 404.
 */
public class DownloadResUriHandler implements ResUriHandler {
    public static final String PREFIX = "/download/";

    private volatile boolean destroyed = false;

    @Override
    public void handler(Request request) {
        InputStream in = null;
        try {
            OutputStream out = request.getSocket().getOutputStream();
            String name = URLDecoder.decode(request.getUri().substring(PREFIX.length()), "UTF-8");
            FileInfo info = null;
            for (FileInfo shared : ShareList.getSendFiles()) {
                if (!shared.IsDir && name.equals(nameOf(shared))) info = shared;
            }
            File file = info == null || info.filePath == null ? null : new File(info.filePath);
            if (file == null || !file.isFile()) {
                MicroServer.writeNotFound(out);
                return;
            }
            String mime = MimeUtils.guessMimeTypeFromExtension(Utils.getExtension(file.getPath()));
            MicroServer.writeHeader(out, "200 OK", mime == null ? "application/octet-stream" : mime,
                    file.length());
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // Closing the screen stops the files being sent.
            while (!destroyed && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** A file's name in its link: inside a shared folder, its path from that folder's name on. */
    static String nameOf(FileInfo info) {
        return info.relativePath == null ? info.fileName : info.relativePath + "/" + info.fileName;
    }

    @Override
    public boolean matches(String uri) {
        return uri.startsWith(PREFIX);
    }

    @Override
    public void destroy() {
        destroyed = true;
    }
}
