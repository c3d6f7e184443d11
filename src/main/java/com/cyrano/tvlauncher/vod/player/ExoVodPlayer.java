/*
 * Wraps one ExoPlayer instance and its PlayerView behind the IVodPlayer callbacks, turning player
 * states and errors into numeric info and error codes for listeners. play() picks a DASH, HLS or
 * progressive source from the URL text, builds HTTP data sources with the caller's headers and
 * prepares the player. The first READY state then completes preparation, applies any seek stored
 * before it and reapplies a non-default speed. Errors can replay the last URL and headers once per
 * error kind from the current position; an internal-retry flag, consumed by play(), keeps the
 * retry counters from being reset. A Handler polls the buffered percentage each second from first
 * readiness until idle, end, error or stop, and release() always runs its teardown on the main
 * thread.
 */
package com.cyrano.tvlauncher.vod.player;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.cyrano.tvlauncher.utils.Logger;

import java.util.Map;

import tv.danmaku.ijk.media.exo.Tls12SocketFactory;

/**
 * 基于 ExoPlayer 的点播播放器实现
 */
public class ExoVodPlayer implements IVodPlayer {

	private static final String TAG = "ExoVodPlayer";

	/**
	 * Created in the constructor and set to null only by release. Public methods that use it check
	 * for null first, so after release they do nothing or return 0 or false.
	 */
	private SimpleExoPlayer exoPlayer;
	private Context context;
	private PlayerView playerView;

	// 当前倍速与解码模式
	private float currentSpeed = 1.0f;
	private int currentDecodeMode = 0;

	// Listeners
	private OnBufferingUpdateListener bufferingUpdateListener;
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;
	private OnInfoListener infoListener;
	private OnPreparedListener preparedListener;
	private OnSeekCompleteListener seekCompleteListener;
	// 缓冲更新定时器
	private Handler bufferHandler;
	/**
	 * The self-reposting tick scheduled by startBufferUpdate. It is null whenever no tick chain is
	 * active, and stopBufferUpdate relies on that.
	 */
	private Runnable bufferRunnable;

	// 是否已进入首次就绪状态
	private boolean isPrepared = false;

	// 下一次 play() 为内部重播，不清零重试计数
	private boolean isInternalRetryPlayback = false;

	// 已发出 seek，等待就绪后回调 seekComplete
	private boolean isSeeking = false;

	// 未就绪时暂存的 seek 目标位置，就绪后应用
	private long mPendingSeek = -1;

	// 最近一次播放的 URL 与请求头，供内部重播复用
	private String lastPlayUrl;
	/**
	 * May be null; play() treats null or empty headers as none.
	 */
	private Map<String, String> lastPlayHeaders;

	/**
	 * Holds the application context rather than the one passed in, then builds the player and view
	 * at once, so a new instance is ready for attachToContainer and play.
	 */
	public ExoVodPlayer(Context context) {
		this.context = context.getApplicationContext();
		initPlayer();
	}

	private void abandonAudioFocus() {
		// Does nothing until requestAudioFocus has created the AudioManager, which happens on the
		// first start().
		if (audioManager != null) {
			audioManager.abandonAudioFocus(audioFocusListener);
		}
	}

	/**
	 * Created lazily by requestAudioFocus.
	 */
	private AudioManager audioManager;

	/**
	 * 就绪后重新应用用户设置的非默认倍速
	 */
	private void applySpeedInternal() {
		if (exoPlayer == null) {
			return;
		}
		// Speeds within 0.001 of 1.0 are skipped; for example, 1.0005 counts as the default.
		if (Math.abs(currentSpeed - 1.0f) < 0.001f) {
			return; // 默认倍速无需重新应用
		}
		try {
			PlaybackParameters params = new PlaybackParameters(currentSpeed);
			exoPlayer.setPlaybackParameters(params);
			Logger.d(TAG, "onPrepared后重新应用倍速: " + currentSpeed);
		} catch (Exception e) {
			Logger.e(TAG, "onPrepared后应用倍速失败", e);
		}
	}

	/**
	 * 遍历异常的 cause 链，判断是否包含 ParserException
	 */
	private boolean hasParserExceptionInCauseChain(Throwable error) {
		if (error == null) {
			return false;
		}
		Throwable t = error;
		// Walks through getCause links from the given throwable. The caller passes
		// error.getCause(), so the ExoPlaybackException itself is not tested.
		while (t != null) {
			if (t instanceof ParserException) {
				return true;
			}
			t = t.getCause();
		}
		return false;
	}

	/**
	 * 推断播放源的类型（根据URL扩展名和路径特征）
	 *
	 * @return 0 = DASH / 2 = HLS / 3 = 其他
	 */
	private int inferContentType(String url) {
		if (url == null)
			return 3;
		// toLowerCase uses the default locale, and matching runs on the whole URL, query string
		// included.
		String lower = url.toLowerCase();
		// DASH is tested first, so a URL matching both lists is played as DASH; for example,
		// /live/a.mpd ends with .mpd and returns TYPE_DASH.
		if (lower.endsWith(".mpd") || lower.contains("/dash/") || lower.contains("format=mpd")
				|| lower.contains("format=dash")) {
			return C.TYPE_DASH;
		}
		// Any URL containing /live/ or m3u8 anywhere is treated as HLS even without a playlist
		// extension; for example, /live/stream.flv returns TYPE_HLS.
		if (lower.endsWith(".m3u8") || lower.contains("/hls/") || lower.contains("format=m3u8")
				|| lower.contains("format=hls") || lower.contains("/live/") || lower.contains("m3u8")) {
			return C.TYPE_HLS;
		}
		// Everything else, plain file paths included, goes to ProgressiveMediaSource in play().
		return 3;
	}

	private void initPlayer() {
		// Minimum and maximum buffer are equal, so loading stops once 50 seconds are buffered and
		// restarts as soon as playback drops the buffer below that.
		DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
				50 * 1000, // 最低目标缓冲 50s
				50 * 1000, // 最高目标缓冲 50s, 填满后不再加载
				2500, // 启动播放需要 2.5s 缓冲
				5000 // 卡顿后恢复播放需要 5s 缓冲
		).build();

		// 扩展渲染器模式 0：不使用扩展解码器
		DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context, 0);

		// An adaptive factory is passed, but the parameters below fix the choice at the highest
		// bitrate the device supports instead of adapting to bandwidth.
		DefaultTrackSelector trackSelector = new DefaultTrackSelector(
				new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory());
		DefaultTrackSelector.Parameters trackParams = trackSelector.getParameters();
		trackSelector.setParameters(trackParams.buildUpon().setForceHighestSupportedBitrate(true));

		exoPlayer = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector)
				.setLoadControl(loadControl).build();

		// The view has no controller and never takes focus, so key handling stays with the host
		// views.
		playerView = new PlayerView(context);
		playerView.setPlayer(exoPlayer);
		playerView.setUseController(false);
		playerView.setShutterBackgroundColor(Color.BLACK);
		playerView.setFocusable(false);
		playerView.setFocusableInTouchMode(false);

		// ExoPlayer Listeners
		exoPlayer.addListener(new Player.EventListener() {
			@Override
			public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
			}

			@Override
			public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {
			}

			@Override
			public void onLoadingChanged(boolean isLoading) {
				// Reported only while the state is BUFFERING; loading changes during READY produce
				// no info callback.
				if (infoListener != null && exoPlayer != null
						&& exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
					if (isLoading) {
						// While buffering, 701 is sent when loading starts and 702 when it stops. STATE_BUFFERING
						// also sends 701, so listeners can get it twice.
						infoListener.onInfo(701, 0);
					} else {
						infoListener.onInfo(702, 0);
					}
				}
			}

			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				// This runs whenever playWhenReady or the state changes, so READY arrives again
				// after each pause and resume. The flags below keep the first-ready and seek
				// branches from repeating.
				switch (playbackState) {
				case Player.STATE_IDLE:
					// IDLE also follows stop() and errors, and ends the buffer poll.
					stopBufferUpdate();
					break;
				case Player.STATE_BUFFERING:
					if (infoListener != null) {
						infoListener.onInfo(701, 0);
					}
					break;
				case Player.STATE_READY:
					// 首次就绪时视为准备完成
					if (!isPrepared) {
						// Set before the pending seek is applied. The seek therefore goes straight
						// to the player with isSeeking set, and the next READY callback takes the
						// seekComplete branch below. For example, with 42000 pending, READY seeks
						// there and fires onPrepared; a later READY fires onSeekComplete.
						isPrepared = true;
						// 应用准备前暂存的 seek
						if (mPendingSeek >= 0) {
							isSeeking = true;
							exoPlayer.seekTo(mPendingSeek);
							mPendingSeek = -1;
						}
						// 准备后重新应用倍速
						applySpeedInternal();
						// The once-per-second poll starts only here, so it runs again only after a
						// new play() reaches its first READY.
						startBufferUpdate();
						if (preparedListener != null) {
							preparedListener.onPrepared();
						}
						if (infoListener != null) {
							infoListener.onInfo(3, 0);
						}
					}
					// seek 后重新就绪时通知 seekComplete
					else if (isPrepared && isSeeking) {
						isSeeking = false;
						if (seekCompleteListener != null) {
							seekCompleteListener.onSeekComplete();
						}
					}
					// 702 is sent on every READY callback, including the first one and each one
					// after a pause, resume or seek.
					if (infoListener != null) {
						infoListener.onInfo(702, 0);
					}
					break;
				case Player.STATE_ENDED:
					// isPrepared stays true after the end, so a seekTo after completion goes
					// straight to the player.
					stopBufferUpdate();
					if (completionListener != null) {
						completionListener.onCompletion();
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void onPlayerError(ExoPlaybackException error) {
				// Codes sent to the listener: renderer 3003, unexpected 1000, source 3002 when a
				// ParserException is in the cause chain and 2005 otherwise, other types 2005, and
				// -1 only for a null error. The extra argument is always 0.
				int what = -1;
				Throwable cause = (error != null) ? error.getCause() : null;
				if (error == null) {
					what = -1;
				} else {
					switch (error.type) {
					case ExoPlaybackException.TYPE_RENDERER:
						what = 3003;
						break;
					case ExoPlaybackException.TYPE_UNEXPECTED:
						what = 1000;
						break;
					case ExoPlaybackException.TYPE_SOURCE:
						// cause 链含 ParserException 时归类为解析错误
						if (hasParserExceptionInCauseChain(cause)) {
							what = 3002;
						} else {
							what = 2005;
						}
						break;
					default:
						what = 2005;
						break;
					}
				}
				String errorMsg = (error != null) ? error.getMessage() : "null";
				int errorType = (error != null) ? error.type : -1;
				Logger.e(TAG, "onPlayerError: what=" + what + ", type=" + errorType + ", msg=" + errorMsg
						+ (cause != null ? ", cause=" + cause.getClass().getName() + ":" + cause.getMessage() : ""));

				// 音频时间戳不连续：从当前位置重播一次尝试恢复
				if (isAudioDiscontinuityError(cause) && audioDiscontinuityRetryCount < 1 && exoPlayer != null) {
					audioDiscontinuityRetryCount++;
					// This position is only logged; retryPlaybackFromCurrentPosition reads the
					// position again itself.
					long position = exoPlayer.getCurrentPosition();
					Logger.w(TAG, "音频时间戳不连续，尝试seekTo恢复: pos=" + position + ", retry="
							+ audioDiscontinuityRetryCount);
					retryPlaybackFromCurrentPosition();
					return; // 不回调上层错误监听
				}

				// HTTP 403：同 URL 从当前位置重播一次
				if (isHttpForbiddenError(cause) && httpForbiddenRetryCount < 1 && exoPlayer != null
						&& lastPlayUrl != null) {
					httpForbiddenRetryCount++;
					Logger.w(TAG, "HTTP 403分片被拒，同URL重播第" + httpForbiddenRetryCount + "次: " + lastPlayUrl);
					retryPlaybackFromCurrentPosition();
					return; // 不回调上层错误监听
				}

				// With isPrepared cleared, a later seekTo is stored as pending instead of being
				// sent to the failed player.
				isPrepared = false;
				stopBufferUpdate();
				if (errorListener != null) {
					errorListener.onError(what, 0);
				}
			}

			@Override
			public void onPositionDiscontinuity(int reason) {
				// Not used
			}

			@Override
			public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
				// Keeps currentSpeed in step with whatever parameters the player reports.
				currentSpeed = playbackParameters.speed;
			}

			@Override
			public void onSeekProcessed() {
				// Not used
			}

			@Override
			public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
				// Not used
			}

			@Override
			public void onRepeatModeChanged(int repeatMode) {
				// Not used
			}
		});

		// Buffer update handler
		bufferHandler = new Handler();
	}

	/**
	 * 判断异常链是否包含音轨时间戳不连续异常
	 */
	private boolean isAudioDiscontinuityError(Throwable error) {
		if (error == null)
			return false;
		Throwable t = error;
		while (t != null) {
			String className = t.getClass().getName();
			// Matches by substring of the fully qualified class name, so any class whose name
			// contains either text counts.
			if (className.contains("UnexpectedDiscontinuityException") || className.contains("AudioSinkException")) {
				return true;
			}
			t = t.getCause();
		}
		return false;
	}

	/**
	 * 判断 HTTP 403 错误 (InvalidResponseCodeException responseCode==403)
	 */
	private boolean isHttpForbiddenError(Throwable error) {
		if (error == null) return false;
		Throwable t = error;
		while (t != null) {
			// Stops at the first InvalidResponseCodeException in the chain and decides by its code
			// alone; a 404 there returns false even if a 403 sits deeper.
			if (t instanceof HttpDataSource.InvalidResponseCodeException) {
				return ((HttpDataSource.InvalidResponseCodeException) t).responseCode == 403;
			}
			t = t.getCause();
		}
		return false;
	}

	/**
	 * 主线程执行释放逻辑
	 */
	private void performRelease() {
		// Focus and poll are dropped first; then the player is released and the view detached and
		// removed from its parent. Both fields end up null, so later calls skip their work.
		abandonAudioFocus();
		stopBufferUpdate();
		if (exoPlayer != null) {
			exoPlayer.release();
			exoPlayer = null;
		}
		if (playerView != null) {
			playerView.setPlayer(null);
			ViewGroup parent = (ViewGroup) playerView.getParent();
			if (parent != null) {
				parent.removeView(playerView);
			}
			playerView = null;
		}
	}

	/**
	 * 音轨时间戳不连续错误的自动恢复次数，超过 1 次则回调错误
	 */
	private int audioDiscontinuityRetryCount = 0;

	/**
	 * HTTP 403 同 URL 重播次数，超过 1 次则回调错误
	 */
	private int httpForbiddenRetryCount = 0;

	/**
	 * 请求音频焦点
	 */
	private void requestAudioFocus() {
		if (audioManager == null) {
			// Fetched from the application context. Focus is requested for the music stream with
			// permanent gain on every start(), whether or not it is already held.
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		if (audioManager != null) {
			audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	/**
	 * 以同一 URL 从当前位置重新播放，并保持原有的播放/暂停状态
	 */
	private void retryPlaybackFromCurrentPosition() {
		if (exoPlayer == null || lastPlayUrl == null) {
			return;
		}
		// Order matters: play() clears isPrepared and any pending seek, so seekTo must come after
		// it. seekTo then stores the position as pending for the new source's first READY. A
		// position of 0 skips the seek and replays from the start.
		int position = getCurrentPosition();
		// Read before play() so the replay restores the playing or paused state; start() also
		// requests audio focus again.
		boolean wasPlaying = exoPlayer.getPlayWhenReady();
		// Tells play() to keep the retry counters. play() clears the flag on entry, even when it
		// returns early.
		isInternalRetryPlayback = true;
		play(lastPlayUrl, lastPlayHeaders);
		if (position > 0) {
			seekTo(position);
		}
		if (wasPlaying) {
			start();
		}
	}

	private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// 焦点永久丢失时暂停
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				pause();
			}
		}
	};

	private void setSurfaceViewZOrder(View view) {
		// Recurses through the view tree so a SurfaceView nested inside PlayerView's layout is
		// found; views of other types are left unchanged.
		if (view instanceof SurfaceView) {
			((SurfaceView) view).setZOrderMediaOverlay(true);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int index = 0; index < group.getChildCount(); index++) {
				setSurfaceViewZOrder(group.getChildAt(index));
			}
		}
	}

	/**
	 * 每秒回调一次缓冲百分比
	 */
	private void startBufferUpdate() {
		// Stopping first keeps at most one chain scheduled. Each tick reposts the runnable held in
		// the field, so removing it through stopBufferUpdate ends the chain.
		stopBufferUpdate();
		bufferRunnable = new Runnable() {
			@Override
			public void run() {
				if (exoPlayer != null && bufferingUpdateListener != null) {
					int percent = exoPlayer.getBufferedPercentage();
					bufferingUpdateListener.onBufferingUpdate(percent);
				}
				if (bufferHandler != null) {
					bufferHandler.postDelayed(bufferRunnable, 1000);
				}
			}
		};
		if (bufferHandler != null) {
			bufferHandler.postDelayed(bufferRunnable, 1000);
		}
	}

	private void stopBufferUpdate() {
		if (bufferHandler != null && bufferRunnable != null) {
			bufferHandler.removeCallbacks(bufferRunnable);
			bufferRunnable = null;
		}
	}

	@Override
	public View getView() {
		return playerView;
	}

	// ============ IVodPlayer implementation ============

	@Override
	public void attachToContainer(ViewGroup container) {
		// A missing view or container leaves everything as it was.
		if (playerView == null || container == null) {
			return;
		}
		// 从旧父容器移除
		ViewGroup oldParent = (ViewGroup) playerView.getParent();
		if (oldParent != null) {
			oldParent.removeView(playerView);
		}
		// 清空新容器后居中铺满加入
		if (container.getChildCount() > 0) {
			container.removeAllViews();
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		container.addView(playerView, lp);
		// 将 SurfaceView 设为媒体覆盖层
		setSurfaceViewZOrder(playerView);
	}

	@Override
	public int getBufferPercentage() {
		if (exoPlayer != null) {
			return exoPlayer.getBufferedPercentage();
		}
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		if (exoPlayer != null) {
			// Milliseconds are cast from long to int.
			return (int) exoPlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public int getDecodeMode() {
		return currentDecodeMode;
	}

	@Override
	public int getDuration() {
		if (exoPlayer != null) {
			long duration = exoPlayer.getDuration();
			// Negative durations, which include the constant tested here, report 0, as does a
			// missing player.
			if (duration != -9223372036854775807L && duration >= 0) {
				return (int) duration;
			}
		}
		return 0;
	}

	@Override
	public float getSpeed() {
		return currentSpeed;
	}

	@Override
	public int getVideoHeight() {
		if (exoPlayer != null) {
			Format format = exoPlayer.getVideoFormat();
			if (format != null) {
				return format.height;
			}
		}
		return 0;
	}

	@Override
	public int getVideoWidth() {
		if (exoPlayer != null) {
			Format format = exoPlayer.getVideoFormat();
			if (format != null) {
				return format.width;
			}
		}
		return 0;
	}

	@Override
	public boolean isPlaying() {
		// Counts as playing only while READY with playWhenReady set; buffering or paused states
		// report false.
		return exoPlayer != null && exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == Player.STATE_READY;
	}

	@Override
	public void pause() {
		if (exoPlayer != null) {
			exoPlayer.setPlayWhenReady(false);
		}
	}

	@Override
	public void play(String url, Map<String, String> headers) {
		// 消费内部重连标记
		boolean internalRetry = isInternalRetryPlayback;
		isInternalRetryPlayback = false;

		if (exoPlayer == null || url == null) {
			return;
		}
		Logger.d(TAG, "play url=" + url);

		// 设置默认 TLS 1.2 SocketFactory
		Tls12SocketFactory.applyAsDefault();

		// Clearing isPrepared makes the next READY run the first-ready path again: pending seek,
		// speed reapply, poll start and onPrepared.
		isPrepared = false;
		lastPlayUrl = url;
		lastPlayHeaders = headers;
		// 只有全新播放（非内部重连）才清零重试计数
		if (!internalRetry) {
			audioDiscontinuityRetryCount = 0;
			httpForbiddenRetryCount = 0;
		}
		isSeeking = false;
		mPendingSeek = -1; // 清除未完成的 pendingSeek，防止跨源串位

		String ua = null;
		// The last non-null User-Agent entry, matched ignoring case, wins because the loop does
		// not break. Without one, a default agent string is built from the context.
		if (headers != null && !headers.isEmpty()) {
			for (Map.Entry<String, String> item : headers.entrySet()) {
				if ("User-Agent".equalsIgnoreCase(item.getKey()) && item.getValue() != null) {
					ua = item.getValue();
				}
			}
		}
		if (ua == null) {
			ua = Util.getUserAgent(context, "LingXueTV");
		}

		// DefaultDataSourceFactory 既支持 http/https（远程）也支持 file/asset
		HttpDataSource.Factory httpFactory = new DefaultHttpDataSourceFactory(ua, 8000, 8000, true /* allowCrossProtocolRedirects */);
		// 应用自定义请求头（除了 User-Agent，因 UA 已经通过 factory 直接设置）
		if (headers != null && !headers.isEmpty()) {
			for (Map.Entry<String, String> item : headers.entrySet()) {
				String key = item.getKey();
				String value = item.getValue();
				if (key != null && value != null && !"User-Agent".equalsIgnoreCase(key)) {
					// Each header becomes a default request property on every request from this
					// factory, manifests and segments alike. Entries with a null key or value are
					// skipped.
					httpFactory.getDefaultRequestProperties().set(key, value);
				}
			}
		}
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, httpFactory);

		Uri uri = Uri.parse(url);
		int type = inferContentType(url);
		MediaSource mediaSource;

		if (type == C.TYPE_DASH) {
			DefaultDashChunkSource.Factory ds = new DefaultDashChunkSource.Factory(dataSourceFactory);
			mediaSource = new DashMediaSource.Factory(ds, dataSourceFactory).createMediaSource(uri);
		} else if (type == C.TYPE_HLS) {
			mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
		} else {
			// 其他：由 ProgressiveMediaSource 探测容器格式
			mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
		}
		// Preparing with a new source resets position and state, which is why the retry path seeks
		// after play().
		exoPlayer.prepare(mediaSource);
	}

	/**
	 * 释放播放器资源
	 */
	@Override
	public void release() {
		Runnable releaseTask = new Runnable() {
			@Override
			public void run() {
				performRelease();
			}
		};
		// On the main thread the teardown runs inline. From any other thread it is posted, so it
		// has not happened yet when release() returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			releaseTask.run();
		} else {
			new Handler(Looper.getMainLooper()).post(releaseTask);
		}
	}

	/**
	 * 跳转；未就绪时暂存目标位置，就绪后执行
	 */
	@Override
	public void seekTo(int msec) {
		// Before first readiness only the last request is kept; for example, seekTo(5000) then
		// seekTo(9000) leaves 9000 pending.
		if (exoPlayer != null && isPrepared) {
			isSeeking = true;
			exoPlayer.seekTo(msec);
		} else {
			mPendingSeek = msec;
		}
	}

	/**
	 * 设置解码模式（ExoPlayer 下仅记录，不切换）
	 */
	@Override
	public void setDecodeMode(int mode) {
		currentDecodeMode = mode;
		Logger.d(TAG, "setDecodeMode: ExoPlayer无硬软解切换，忽略 mode=" + mode);
	}

	/**
	 * 设置视频渲染尺寸适应方式
	 *
	 * @param mode
	 *            3: 拉伸填满；4: 裁剪填满；其余: 按比例适应
	 */
	@Override
	public void setResizeMode(int mode) {
		if (playerView == null) {
			return;
		}
		switch (mode) {
		// Modes 0 to 2 and any unknown value keep the video's aspect ratio inside the view.
		case 0:
		case 1:
		case 2:
			playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
			break;
		case 3:
			playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
			break;
		case 4:
			playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
			break;
		default:
			playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
			break;
		}
	}

	/**
	 * 设置播放速度
	 */
	@Override
	public void setSpeed(float speed) {
		Logger.d(TAG, "setSpeed: " + speed);
		// Stored first, so a speed set before play() or after release is still reported by
		// getSpeed and reapplied at first readiness.
		currentSpeed = speed;
		if (exoPlayer == null) {
			return;
		}
		// 立即应用
		try {
			// Errors from building or applying the parameters are caught and logged; currentSpeed
			// keeps the requested value either way.
			PlaybackParameters params = new PlaybackParameters(speed);
			exoPlayer.setPlaybackParameters(params);
		} catch (Exception e) {
			Logger.e(TAG, "setSpeed失败", e);
		}
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		// Listeners are plain fields read at each event; passing null turns that callback off.
		bufferingUpdateListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		infoListener = listener;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		seekCompleteListener = listener;
	}

	@Override
	public void start() {
		if (exoPlayer != null) {
			// Playback resumes through playWhenReady, and audio focus is requested after it on
			// every call.
			exoPlayer.setPlayWhenReady(true);
			requestAudioFocus();
		}
	}

	@Override
	public void stop() {
		if (exoPlayer != null) {
			// The player goes idle and isPrepared is cleared, so later seeks are stored as pending
			// until a new play() reaches READY.
			exoPlayer.stop();
			isPrepared = false;
		}
		stopBufferUpdate();
	}
}
