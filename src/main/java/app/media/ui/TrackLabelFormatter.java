package app.media.ui;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;

/**
 * Implementation of {@link TrackLabelProvider} that builds a label from a track's format.
 */
public class TrackLabelFormatter implements TrackLabelProvider {

  private final Resources resources;

  public TrackLabelFormatter(Resources resources) {
    // Fails fast on null, so later getString calls always have resources to use.
    this.resources = Assertions.checkNotNull(resources);
  }

  /**
   * Returns the resolution of a video track, or an empty string if it is unknown.
   *
   * @param format The track.
   * @return The resolution.
   */
  private String describeResolution(Format format) {
    int width = format.width;
    int height = format.height;
    // -1 marks an unknown dimension and both are required, so width 1920 with height -1 gives an
    // empty string.
    return (width != Format.NO_VALUE && height != Format.NO_VALUE)
        ? resources.getString(StringIds.stringResolution, width, height)
        : "";
  }

  /**
   * Returns the number of channels for an audio track.
   *
   * @param format The track.
   * @return The number of channels.
   */
  private String describeChannels(Format format) {
    int channelCount = format.channelCount;
    // Unknown or non-positive counts give an empty string. Counts 3 to 5 and above 8 fall to the
    // generic surround string.
    if (channelCount == Format.NO_VALUE || channelCount < 1) {
      return "";
    }
    switch (channelCount) {
      case 1:
        return resources.getString(StringIds.stringChannelsMono);
      case 2:
        return resources.getString(StringIds.stringChannelsStereo);
      case 6:
      case 7:
        return resources.getString(StringIds.stringChannels51);
      case 8:
        return resources.getString(StringIds.stringChannels71);
      default:
        return resources.getString(StringIds.stringChannelsSurround);
    }
  }

  /**
   * Returns the language of a track
   *
   * @param format The track.
   * @return The language.
   */
  private String describeLanguage(Format format) {
    // An explicit label wins over the language. "und" counts as no language.
    return TextUtils.isEmpty(format.label)
        ? (TextUtils.isEmpty(format.language) || "und".equals(format.language)
            ? ""
            : toDisplayLanguage(format.language))
        : format.label;
  }

  private String joinNonEmpty(String... values) {
    String result = "";
    // Empty parts are skipped and the rest fold left, so a, b, c becomes join(join(a, b), c).
    for (String value : values) {
      if (value.length() > 0) {
        if (TextUtils.isEmpty(result)) {
          result = value;
        } else {
          result = resources.getString(StringIds.stringJoinPair, result, value);
        }
      }
    }
    return result;
  }

  private String toDisplayLanguage(String language) {
    // forLanguageTag parses full tags such as "en-US" from API 21 on. Older versions treat the
    // whole string as a language code.
    Locale locale =
        Util.SDK_INT >= 21 ? Locale.forLanguageTag(language) : new Locale(language);
    return locale.getDisplayLanguage();
  }

  private String describeBitrate(Format format) {
    int bitrate = format.bitrate;
    // Bitrate is in bits per second; float division turns 2500000 into 2.5.
    return bitrate == Format.NO_VALUE
        ? ""
        : resources.getString(StringIds.stringBitrate, bitrate / 1000000f);
  }

  // Returns 2 for video, 1 for audio and -1 when the type cannot be inferred.
  private static int inferTrackType(Format format) {
    // The order matters: codecs are tested for video before audio, and one known dimension is
    // enough to count as video.
    int trackType = MimeTypes.getTrackType(format.sampleMimeType);
    if (trackType != C.TRACK_TYPE_UNKNOWN) {
      return trackType;
    }
    if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
      return C.TRACK_TYPE_VIDEO;
    }
    if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
      return C.TRACK_TYPE_AUDIO;
    }
    if (format.width != Format.NO_VALUE || format.height != Format.NO_VALUE) {
      return C.TRACK_TYPE_VIDEO;
    }
    if (format.channelCount != Format.NO_VALUE || format.sampleRate != Format.NO_VALUE) {
      return C.TRACK_TYPE_AUDIO;
    }
    return C.TRACK_TYPE_UNKNOWN;
  }

    @Override
    public String getTrackLabel(Format format) {
    int trackType = inferTrackType(format);
    String trackName;
    if (trackType == C.TRACK_TYPE_VIDEO) {
      trackName = joinNonEmpty(describeResolution(format), describeBitrate(format));
    } else if (trackType == C.TRACK_TYPE_AUDIO) {
      trackName =
          joinNonEmpty(
              describeLanguage(format), describeChannels(format), describeBitrate(format));
    } else {
      // Tracks of unknown type are labelled by language alone.
      trackName = describeLanguage(format);
    }
    // The returned label is never empty.
    return trackName.length() == 0 ? resources.getString(StringIds.stringUnknown) : trackName;
    }
}
