/*
 * Answers each HTTP request with the file at the request path under the library folder, listening
 * only on the loopback address. Both paths are made canonical before the check, so '..' segments
 * or links cannot reach outside the folder.
 */
package app.webserver;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.diagnostics.FileCache;
import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the library folder over HTTP on the loopback address that web widgets load their pages
 * from (AppSettings.getCacheUri()).
 */
public final class LibraryServer extends NanoHTTPD {
    private final Context context;

    public LibraryServer(Context context, int port) {
        super("127.0.0.1", port);
        this.context = context;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            File base = new File(FileCache.getBasePath(context)).getCanonicalFile();
            File file = new File(base, session.getUri()).getCanonicalFile();
            // The separator suffix stops a sibling folder whose name merely begins with the base
            // folder's name from matching, and it also rejects the folder itself. Directories and
            // missing files get 404.
            if (!file.getPath().startsWith(base.getPath() + File.separator) || !file.isFile()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
