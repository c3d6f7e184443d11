/*
 * Stand-in for ijkplayer's IjkMediaPlayer (ijkplayer is not served by any registry; there is no
 * native library). It hands playback on to ExoPlayer 2.14.2 and reports ExoPlayer's events through
 * ijkplayer's listeners on the main thread: prepared, completion, error (MediaPlayer's codes),
 * info 701/702 around buffering after prepare and 3 at the first video frame, the buffered
 * percentage each second, seek complete and the video size. Only the members this project and the
 * stand-in's IjkVideoView call.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {

    /** Software decoding: the decoders that run in software first, the others after them. */
    private static final MediaCodecSelector SOFTWARE_FIRST = (mimeType, secure, tunneling) -> {
        List<MediaCodecInfo> infos = new ArrayList<>(MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling));
        infos.sort((a, b) -> Boolean.compare(b.softwareOnly, a.softwareOnly));
        return infos;
    };

    private final Context context;
    private final SimpleExoPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean prepared, buffering, seeking;

    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnSeekCompleteListener onSeekComplete;
    private OnVideoSizeChangedListener onVideoSizeChanged;

    private final Runnable bufferingTick = new Runnable() {
        @Override
        public void run() {
            if (onBufferingUpdate != null) onBufferingUpdate.onBufferingUpdate(IjkMediaPlayer.this, player.getBufferedPercentage());
            handler.postDelayed(this, 1000);
        }
    };

    /** There is no native library to profile. */
    public static void native_profileBegin(String libName) {
    }

    /** Call on the main thread; events come back on it. */
    public IjkMediaPlayer(Context context, boolean hardwareDecode) {
        // Unlike this constructor, ijkplayer's own IjkMediaPlayer is made without a Context, and
        // hardware decoding is chosen there through setOption with the "mediacodec" player option
        // rather than a constructor flag; here passing false only reorders ExoPlayer's decoders so
        // that software ones come first.
        this.context = context.getApplicationContext();
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this.context).setEnableDecoderFallback(true);
        if (!hardwareDecode) renderers.setMediaCodecSelector(SOFTWARE_FIRST);
        player = new SimpleExoPlayer.Builder(this.context, renderers).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (buffering && state != Player.STATE_BUFFERING) {
                    buffering = false;
                    info(MEDIA_INFO_BUFFERING_END);
                }
                if (state == Player.STATE_BUFFERING && prepared) {
                    buffering = true;
                    info(MEDIA_INFO_BUFFERING_START);
                } else if (state == Player.STATE_READY && !prepared) {
                    prepared = true;
                    handler.post(bufferingTick);
                    if (onPrepared != null) onPrepared.onPrepared(IjkMediaPlayer.this);
                } else if (state == Player.STATE_ENDED && onCompletion != null) {
                    onCompletion.onCompletion(IjkMediaPlayer.this);
                }
                if (seeking && (state == Player.STATE_READY || state == Player.STATE_ENDED)) {
                    seeking = false;
                    if (onSeekComplete != null) onSeekComplete.onSeekComplete(IjkMediaPlayer.this);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                handler.removeCallbacks(bufferingTick);
                int extra = e.type != ExoPlaybackException.TYPE_SOURCE ? MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                        : e.getSourceException() instanceof ParserException ? MediaPlayer.MEDIA_ERROR_MALFORMED
                        : MediaPlayer.MEDIA_ERROR_IO;
                if (onError != null) onError.onError(IjkMediaPlayer.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
            }

            @Override
            public void onRenderedFirstFrame() {
                info(MEDIA_INFO_VIDEO_RENDERING_START);
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                // ExoPlayer gives the pixel ratio as a float, so the sample aspect ratio is sent
                // in thousandths: 1.5 becomes 1500/1000 and 1.0 becomes 1000/1000, whereas
                // ijkplayer passes the stream's own integer numerator and denominator.
                if (onVideoSizeChanged != null) onVideoSizeChanged.onVideoSizeChanged(IjkMediaPlayer.this,
                        size.width, size.height, Math.round(size.pixelWidthHeightRatio * 1000), 1000);
            }
        });
    }

    private void info(int what) {
        if (onInfo != null) onInfo.onInfo(this, what, 0);
    }

    /** Headers go with each HTTP request; a User-Agent among them is sent as the agent. */
    public void setDataSource(Uri uri, Map<String, String> headers) {
        // ijkplayer's setDataSource for a Uri also takes a Context as its first argument; this one
        // uses the application Context that the constructor keeps.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        if (headers != null) http.setDefaultRequestProperties(headers);
        player.setMediaSource(new DefaultMediaSourceFactory(new DefaultDataSourceFactory(context, http))
                .createMediaSource(MediaItem.fromUri(uri)));
    }

    public void prepareAsync() {
        player.prepare();
    }

    /** Shows the video in a SurfaceView or TextureView. */
    public void setRenderView(View view) {
        // ijkplayer takes its output through setDisplay with a SurfaceHolder or setSurface with a
        // Surface; this stub takes the view itself, and any View that is not a SurfaceView is cast
        // to TextureView.
        if (view instanceof SurfaceView) player.setVideoSurfaceView((SurfaceView) view);
        else player.setVideoTextureView((TextureView) view);
    }

    public void start() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public void seekTo(long msec) {
        seeking = true;
        player.seekTo(msec);
    }

    /** Started and prepared, and neither ended nor failed; buffering counts as playing. */
    public boolean isPlaying() {
        int state = player.getPlaybackState();
        return prepared && player.getPlayWhenReady() && (state == Player.STATE_READY || state == Player.STATE_BUFFERING);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /** 0 while unknown, as for live streams. */
    public long getDuration() {
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    public int getVideoWidth() {
        return player.getVideoSize().width;
    }

    public int getVideoHeight() {
        return player.getVideoSize().height;
    }

    public void setSpeed(float speed) {
        player.setPlaybackParameters(new PlaybackParameters(speed));
    }

    @Override
    public void setLooping(boolean looping) {
        player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    /** ExoPlayer has one volume for both channels: it takes their mean. */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume((leftVolume + rightVolume) / 2);
    }

    public void release() {
        handler.removeCallbacks(bufferingTick);
        player.release();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekComplete = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChanged = listener;
    }
}
