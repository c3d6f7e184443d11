package ad.playback;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Assertions;

import java.util.Arrays;

/** Represents the ad playback state. */
public final class AdPlaybackState {

    /**
     * Represents the state of an ad group.
     */
    public static final class AdGroup {

        /**
         * The number of ads in the ad group, or -1 if the number of ads is not yet known.
         */
        public final int count;
        /**
         * The ad durations in microseconds.
         */
        public final long[] durationsUs;
        /**
         * The state of each ad in the ad group.
         */
        public final int[] states;
        /**
         * The URI of each ad in the ad group.
         */
        public final Uri[] uris;

        public AdGroup() {
            // The count of -1 means unknown. With empty arrays, getFirstPendingAdIndex returns 0
            // and hasUnplayedAds returns true.
            this(-1, new int[0], new Uri[0], new long[0]);
        }

        private AdGroup(int count, int[] states, Uri[] uris, long[] durationsUs) {
            // Only states and uris are required to have equal length; durationsUs is not checked
            // against them.
            Assertions.checkArgument(states.length == uris.length);
            this.count = count;
            this.states = states;
            this.uris = uris;
            this.durationsUs = durationsUs;
        }

        /**
         * Returns the index of the first ad in the ad group that should be played, or the number of
         * states if no ads should be played.
         */
        public int getFirstPendingAdIndex() {
            // Starting from -1 makes the scan begin at index 0.
            return getNextPendingAdIndex(-1);
        }

        /**
         * Returns the index of the next ad in the ad group that should be played after playing {@code
         * adIndex}, or the number of states if no later ads should be played.
         */
        public int getNextPendingAdIndex(int adIndex) {
            // The scan starts after adIndex. If no later state is pending, it returns
            // states.length. Example: states {2, 0, 1} and adIndex 0 give 1.
            int nextAdIndex = adIndex + 1;
            while (nextAdIndex < states.length) {
                // States 0 and 1 are the pending ones.
                if (states[nextAdIndex] == 0
                        || states[nextAdIndex] == 1) {
                    break;
                }
                nextAdIndex++;
            }
            return nextAdIndex;
        }

        /**
         * Returns whether the ad group either has one or more ads left to play, or has an unknown number
         * of ads.
         */
        public boolean hasUnplayedAds() {
            // This compares against count, not states.length. Example: count 3 with empty states
            // gives index 0, which is less than 3, so true. Count 3 with states {2, 2, 2} gives
            // index 3, so false.
            return count == -1 || getFirstPendingAdIndex() < count;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            AdGroup adGroup = (AdGroup) obj;
            return count == adGroup.count
                    && Arrays.equals(uris, adGroup.uris)
                    && Arrays.equals(states, adGroup.states)
                    && Arrays.equals(durationsUs, adGroup.durationsUs);
        }

        @Override
        public int hashCode() {
            // This hashes the same fields that equals compares, so equal groups hash equally.
            int result = count;
            result = 31 * result + Arrays.hashCode(uris);
            result = 31 * result + Arrays.hashCode(states);
            result = 31 * result + Arrays.hashCode(durationsUs);
            return result;
        }

    }

    /**
     * The number of ad groups.
     */
    public final int adGroupCount;
    /**
     * The times of ad groups, in microseconds. An element with the value {@link
     * C#TIME_END_OF_SOURCE} marks an ad group at the end of the content.
     */
    public final long[] adGroupTimesUs;
    /**
     * The states of each ad group.
     */
    public final AdGroup[] adGroups;
    /**
     * The ad resume position in microseconds.
     */
    public final long adResumePositionUs;
    /**
     * The duration of the content in microseconds, or {@link C#TIME_UNSET} if unknown.
     */
    public final long contentDurationUs;

    /**
     * An ad playback state with no ad groups.
     */
    public static final AdPlaybackState EMPTY = new AdPlaybackState();

    /**
     * Creates a new ad playback state with the specified ad group times.
     *
     * @param adGroupTimesUs The times of ad groups in microseconds. An element with the value
     *                       {@link C#TIME_END_OF_SOURCE} marks an ad group at the end of the content.
     */
    public AdPlaybackState(long... adGroupTimesUs) {
        this.adGroupCount = adGroupTimesUs.length;
        // The times are copied, so later changes to the caller's array do not affect this state.
        this.adGroupTimesUs = Arrays.copyOf(adGroupTimesUs, adGroupCount);
        adGroups = new AdGroup[adGroupCount];
        for (int i = 0; i < adGroupCount; i++) {
            // Each group starts with an unknown ad count and therefore counts as having unplayed
            // ads.
            adGroups[i] = new AdGroup();
        }
        adResumePositionUs = 0;
        contentDurationUs = C.TIME_UNSET;
    }

    /**
     * Returns the index of the last ad group at or before {@code positionUs} if it has ads remaining
     * to be played, or {@link C#INDEX_UNSET} otherwise.
     */
    public int getAdGroupIndexForPositionUs(long positionUs) {
        // This walks back from the last group and stops at the first one the position is not
        // before. Example: times {0, 10000000} and position 5000000 give index 0.
        int index = this.adGroupTimesUs.length - 1;
        while (index >= 0 && isBeforeAdGroup(positionUs, index)) {
            index--;
        }
        // Only that one group is considered. If it has no unplayed ads, the result is INDEX_UNSET
        // even when an earlier group still has some.
        return index >= 0 && adGroups[index].hasUnplayedAds() ? index : C.INDEX_UNSET;
    }

    /**
     * Returns the index of the next ad group after {@code positionUs} that has ads remaining to
     * be played, or {@link C#INDEX_UNSET} if no such ad group exists.
     */
    public int getAdGroupIndexAfterPositionUs(long positionUs) {

        for (int i = 0; i < this.adGroupTimesUs.length; i++) {
            long adGroupTimeUs = this.adGroupTimesUs[i];
            // An end-of-source group is returned whenever the loop reaches it, whatever the
            // position and whether or not it has unplayed ads.
            if (adGroupTimeUs == C.TIME_END_OF_SOURCE
                    || (positionUs < adGroupTimeUs && adGroups[i].hasUnplayedAds())) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    /**
     * Returns whether the specified position is before the ad group at {@code adGroupIndex}. {@code
     * adGroupIndex} must not be {@link C#INDEX_UNSET}.
     */
    private boolean isBeforeAdGroup(long positionUs, int adGroupIndex) {
        long adGroupPositionUs = adGroupTimesUs[adGroupIndex];
        if (adGroupPositionUs == C.TIME_END_OF_SOURCE) {
            // While the content duration is unknown, every position counts as before an
            // end-of-source group. It only counts as reached once the position hits the known
            // duration.
            return contentDurationUs == C.TIME_UNSET || positionUs < contentDurationUs;
        } else {
            return positionUs < adGroupPositionUs;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AdPlaybackState that = (AdPlaybackState) obj;
        return adGroupCount == that.adGroupCount
                && adResumePositionUs == that.adResumePositionUs
                && contentDurationUs == that.contentDurationUs
                && Arrays.equals(adGroupTimesUs, that.adGroupTimesUs)
                && Arrays.equals(adGroups, that.adGroups);
    }

    @Override
    public int hashCode() {
        int result = adGroupCount;
        // Casting to int keeps only the low 32 bits, which still gives equal states equal hashes.
        result = 31 * result + (int) adResumePositionUs;
        result = 31 * result + (int) contentDurationUs;
        result = 31 * result + Arrays.hashCode(adGroupTimesUs);
        result = 31 * result + Arrays.hashCode(adGroups);
        return result;
    }

}
