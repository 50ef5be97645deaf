/*
 * Describes one selectable codec by name, color format and direction, together with the profile it
 * was chosen for and its config bytes. It is Serializable so CodecFactory can save it and later
 * compare the stored dimensions and rates with the current profile.
 */
package co.prisator.common.video.codec;

import co.prisator.common.video.VideoQualityProfile;

import java.io.Serializable;

public class CodecOption implements Serializable {
  private String _name;
  private int _colorFormat;
  private boolean _isEncoder;
  private byte[] _data;
  private int _width;
  private int _height;
  /**
   * Holds the video frame rate, or the audio sample rate once setAudioProfile has run;
   * matchesAudioProfile relies on this.
   */
  private int _frameRate;
  private int _bitRate;

  public CodecOption(String name, int colorFormat, boolean isEncoder) {
    _name = name;
    _colorFormat = colorFormat;
    _isEncoder = isEncoder;
  }

  public byte[] getData() {
    return _data;
  }

  public void setData(byte[] data) {
    _data = data;
  }

  public String getName() {
    return _name;
  }

  public int getColorFormat() {
    return _colorFormat;
  }

  public int getWidth() {
    return _width;
  }

  public int getHeight() {
    return _height;
  }

  public int getFrameRate() {
    return _frameRate;
  }

  public int getBitRate() {
    return _bitRate;
  }

  public boolean isEncoder() {
    return _isEncoder;
  }

  public void setVideoProfile(VideoQualityProfile videoProfile) {
    _width = videoProfile.getVideoWidth();
    _height = videoProfile.getVideoHeight();
    _frameRate = videoProfile.getVideoFrameRate();
    _bitRate = videoProfile.getVideoBitRate();
  }

  /**
   * Leaves width and height untouched, so an audio option keeps 0 for both.
   */
  public void setAudioProfile(VideoQualityProfile audioProfile) {
    _frameRate = audioProfile.getAudioSampleRate();
    _bitRate = audioProfile.getAudioBitRate();
  }

  @Override
  public String toString() {
      return _name + " color format: " + _colorFormat + " isEncoder: " + _isEncoder;
  }
}
