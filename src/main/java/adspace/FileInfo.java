/*
 * Carries the size and ETag from a HEAD reply; size 0 means the reply gave no length.
 */
package adspace;

public final class FileInfo {

  public final long contentLength;

  public final String etag;

  public FileInfo(long contentLength, String etag) {
    this.contentLength = contentLength;
    this.etag = etag;
  }
}
