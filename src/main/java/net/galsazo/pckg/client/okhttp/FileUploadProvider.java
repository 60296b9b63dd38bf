package net.galsazo.pckg.client.okhttp;

/**
 * Interface to be implemented by file providers
 */
public interface FileUploadProvider {
    /**
     * Returns name of the field
     *
     * @return name
     */
    String getFieldName();

    /**
     * Returns the file name
     *
     * @return file name
     */
    String getFilename();

    /**
     * Returns the file contents
     *
     * @return file contents
     */
    byte[] getData();

    /**
     * Returns the file media type
     *
     * @return file media type (e.g. application/gzip)
     */
    String getMediaType();
}
