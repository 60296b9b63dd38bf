package net.galsazo.pckg.client.okhttp;

import java.io.InputStream;

/**
 * Interface to be implemented by callers interested in file contents
 */
public interface FileDownloadHandler {
    void handle(String fieldName, InputStream content);
}
