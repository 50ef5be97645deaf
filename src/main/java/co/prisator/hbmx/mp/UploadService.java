package co.prisator.hbmx.mp;

/**
 * UploadService enum.
 */
public enum UploadService {
  /**
   * Chooses the upload service passed to uploadVideo and postMessageUpload.
   */
  SPEEDY,
  AZURE,
}
