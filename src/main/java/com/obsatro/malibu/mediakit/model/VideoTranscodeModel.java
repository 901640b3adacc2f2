/*
 * Holds the settings for transcoding one video: source path and frame rate, mute and music
 * choices, and a map pairing overlay renderers with the data providers that feed them. Setters
 * only store values, except setMusicFilePath, which also derives the music flag read by
 * shouldPlayMusic.
 */
package com.obsatro.malibu.mediakit.model;

import android.text.TextUtils;

import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;

import java.util.HashMap;

public class VideoTranscodeModel {
  private String mFilePath;
  private int mSourceFrameRate;
  private String mMusicFilePath;
  private boolean mIsMuted;
  private boolean mShouldPlayMusic;
  /**
   * Null unless it is set by the three-argument constructor or by setOverlayTextureRenders. The
   * getter returns the same map instance it was given.
   */
  private HashMap<OverlayTextureRender, OverlayDataProvider> mOverlayRenderProviderMap;

  /**
   * Mute and music start as false, and the overlay map starts as null, until they are set.
   */
  public VideoTranscodeModel(String filePath, int sourceFrameRate) {
    mFilePath = filePath;
    mSourceFrameRate = sourceFrameRate;
  }

  public VideoTranscodeModel(String filePath, int sourceFrameRate,
      HashMap<OverlayTextureRender, OverlayDataProvider> overlayRenderProviderMap) {
    this(filePath, sourceFrameRate);
    mOverlayRenderProviderMap = overlayRenderProviderMap;
  }

  public void setFilePath(String filePath) {
    mFilePath = filePath;
  }

  public String getFilePath() {
    return mFilePath;
  }

  public void setSourceFramerate(int sourceFramerate) {
    mSourceFrameRate = sourceFramerate;
  }

  public int getSourceFrameRate() {
    return mSourceFrameRate;
  }

  public void setIsMuted(boolean isMuted) {
    mIsMuted = isMuted;
  }

  public boolean isMuted() {
    return mIsMuted;
  }

  public void setMusicFilePath(String musicFilePath) {
    // The flag follows the last path set: a null or zero-length path clears it, and "a.mp3" sets
    // it true. The path is stored as given either way, so getMusicFilePath can return null while
    // shouldPlayMusic is false.
    mShouldPlayMusic = !TextUtils.isEmpty(musicFilePath);
    mMusicFilePath = musicFilePath;
  }

  public String getMusicFilePath() {
    return mMusicFilePath;
  }

  public boolean shouldPlayMusic() {
    return mShouldPlayMusic;
  }

  public void setOverlayTextureRenders(HashMap<OverlayTextureRender, OverlayDataProvider>
      overlayRenderProviderMap) {
    mOverlayRenderProviderMap = overlayRenderProviderMap;
  }

  public HashMap<OverlayTextureRender, OverlayDataProvider> getOverlayRenderProviderMap() {
    return mOverlayRenderProviderMap;
  }
}
