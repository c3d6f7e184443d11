package app.media.ui;

import com.google.android.exoplayer2.Format;

/**
 * Provides labels for tracks in a player's track selection.
 */
public interface TrackLabelProvider {

  /**
   * Returns a label for a given track.
   *
   * @param format The track.
   * @return The label.
   */
  String getTrackLabel(Format format);
}
