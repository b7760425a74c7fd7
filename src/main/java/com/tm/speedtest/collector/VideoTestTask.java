/*
 * Measures one video playback. begin either starts a DownloadTask thread or posts message 706 with
 * a MediaItem built from the configuration. startTask then prepares a MediaPlayer asynchronously,
 * arms timeout message 722 and starts traffic tracking. MediaPlayer callbacks record events in an
 * EventRecorder, measure load time, stalls and buffering progress, and report them to
 * messageHandler as numbered messages, while postHandler runs the progress, stall and
 * traffic-sampling loops. endVideo tears everything down once, guarded by isFinished, and fill
 * writes the collected results into a JSON object under "Video".
 */
package com.tm.speedtest.collector;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;

import com.tm.autotest.SpeedTestConfig;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.config.TrafficCounter;
import com.tm.json.JsonBuildable;
import com.tm.json.JsonObject;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.speedtest.TestConfig;
import com.tm.speedtest.netprobe.media.DownloadTask;
import com.tm.speedtest.netprobe.media.LiveMediaItem;
import com.tm.speedtest.netprobe.media.MediaItem;
import com.tm.v.query.EventRecorder;
import com.tm.v.query.EventRecorder.EventType;
import com.tm.monitor.ValueListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoTestTask implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener, JsonBuildable, ValueListener
{
	/**
	 * video test timeout when no success, in ms
	 */
	private long								timeoutMs		= 60 * 1000;
	/**
	 * Set by onPrepared or forced by endVideo. It decides whether playTimeSamples are filled and
	 * whether onPrepared re-arms the timeout.
	 */
	private boolean								prepared		= false;
	/**
	 * Set by onCompletion, onError or endVideo. getPlaybackTime reports 0 until it is true.
	 */
	private boolean								completed		= false;
	/**
	 * Set only inside endVideo, so teardown runs once. It also keeps onCompletion from posting 715
	 * or overwriting playPosition afterwards.
	 */
	private boolean								isFinished		= false;
	/**
	 * Video duration in ms according to video metadata
	 */
	private int									iDuration		= 0;

	/**
	 * The position where the playback ended either due to error or full time.
	 */
	private int									playPosition	= 0;

	/**
	 * The video uri for play back
	 */
	private Uri									mVideoPath		= null;
	private final Handler						messageHandler;

	/**
	 * Four parallel arrays of 180 slots, all indexed by sampleIdx. Each gets one entry per new
	 * buffering maximum, and fill serializes them as vectors.
	 */
	private Integer								bufferSamples[];
	private Integer								positionSamples[];
	private Integer								playTimeSamples[];
	private Integer								timeSamples[];
	private int									sampleIdx;

	/**
	 * Highest buffering percentage seen so far. onBufferingUpdate ignores any smaller value.
	 */
	private int									bufferMax;

	private MediaPlayer							videoPlayer;

	/**
	 * Pre-test environment markers
	 */
	private String								envPre			= "";
	/**
	 * Post-test environment markers
	 */
	private String								envPost			= "";

	private MediaItem							currentItem		= null;

	/**
	 * Timeline of player events, started with both a wall-clock and an elapsed-realtime reading,
	 * and serialized by fill as "VideoTs".
	 */
	private final EventRecorder					videoStates;

	// M: player states

	private boolean								isInBuffering	= false;
	/**
	 * Incremented on each MEDIA_INFO_BUFFERING_START. stallTime below holds the wall-clock
	 * milliseconds spent buffering.
	 */
	private int									stallCount		= 0;
	private long								stallTime		= 0;

	/**
	 * Wall-clock point from which the next accumulateStall adds time. It moves forward after each
	 * addition, so no interval is counted twice.
	 */
	private long								stallTimeLastStart;
	private long								timeVideoLoadStart;
	private long								timeVideoPrepared;
	private long								timeVideoCompleted;
	private boolean								hasStalls;

	/**
	 * Overwritten by endVideo. isFailedEnd reads it for the JSON "can" flag.
	 */
	private int									endReason		= 709;
	private String								error;

	/**
	 * Throughput values in bits per second, created by startTracking and averaged by
	 * computeAverageThroughput.
	 */
	private List<Long>							samples;
	/**
	 * Received plus sent byte count at tracking start. totalBytes is measured relative to it.
	 */
	private long								startBytes		= 0;
	/**
	 * Stays -1 until startTracking. A value of 0 or below disables all byte measurement in
	 * onValueChanged.
	 */
	private int									appUid			= -1;
	private long								totalBytes		= 0;
	private long								lastBytes		= 0;
	private long								startTime		= 0;
	private long								endTime			= 0;

	private long								lastTime		= 0;

	/**
	 * Decided once at construction. On Wi-Fi the device-wide TrafficStats totals are used instead
	 * of the per-UID TrafficCounter values.
	 */
	private boolean								useTrafficStats	= false;

	private boolean								mute			= false;

	private int									videoDuration	= -1;

	private TestConfig							testConfig;

	private boolean								sampleRegistered;

	/**
	 * A no-argument Handler binds to the Looper of the constructing thread, so the progress, stall
	 * and sampling runnables all run there.
	 */
	private final Handler						postHandler;

	public VideoTestTask(TestConfig testConfig, Handler handler, MediaPlayer player)
	{
		// One reading is shared by all three timestamps, so every derived duration is zero until a
		// player event moves one of them.
		long start = SystemInfo.getElapsedRealtime();
		videoStates = new EventRecorder(SystemInfo.getCurrentTimeMillis(), SystemInfo.getElapsedRealtime());
		// These fields take values from SystemInfo.getElapsedRealtime(); every duration below is a
		// difference of two such readings, and the log texts treat the differences as
		// milliseconds.
		timeVideoCompleted = timeVideoPrepared = timeVideoLoadStart = start;
		completed = false;
		hasStalls = false;
		error = null;
		this.messageHandler = handler;
		iDuration = 0;
		prepared = false;
		bufferSamples = new Integer[180];
		positionSamples = new Integer[180];
		playTimeSamples = new Integer[180];
		timeSamples = new Integer[180];
		sampleIdx = 0;
		bufferMax = 0;
		videoPlayer = player;
		this.testConfig = testConfig;

		// A timeout of 0 or below keeps the 60-second default.
		if (this.testConfig.getTimeoutMs() > 0)
		{
			timeoutMs = this.testConfig.getTimeoutMs();
		}

		this.postHandler = new Handler();

		useTrafficStats = NetworkUtil.isWifiConnected();
		Logger.logInfo("RO.VideoTestTask", "VideoTestTask constructor");
		// Only SpeedTestConfig runs are muted, and onPrepared applies the mute.
		mute = this.testConfig instanceof SpeedTestConfig;
	}

	/**
	 * Starts the test, either by fetching the media item remotely or by posting one built from the configuration
	 */
	public void begin()
	{
		// Wall-clock start time, written as "dt".
		startTime = SystemInfo.getCurrentTimeMillis();
		videoStates.record(EventType.OnInit);
		// A remote fetch hands messageHandler to a DownloadTask on its own thread. Otherwise the
		// item is posted directly to the same handler as 706.
		if (testConfig.isRemoteFetch())
		{
			startFetch(testConfig.getVideoUrl());
		} else
		{
			MediaItem mediaItem = new MediaItem();
			mediaItem.setUrl(testConfig.getVideoUrl());
			mediaItem.setBackupUrl(testConfig.getBackupUrl());

			messageHandler.obtainMessage(706, mediaItem).sendToTarget();
		}
	}

	private void startFetch(String url)
	{
		DownloadTask fetch = new DownloadTask(messageHandler, url, testConfig);
		new Thread(fetch).start();
	}

	/**
	 * Start a video test task by configuring the player with the media item.
	 * 
	 * @param item
	 *            the item to play
	 */
	public boolean startTask(MediaItem item, Context context)
	{
		// Fails before touching the player. The message is kept in error and reported by fill as
		// "er".
		if (item == null || item.getUrl() == null)
		{
			error = "VideoTestTask start failed - stream invalid";
			return false;
		}
		currentItem = item;
		// Tracking starts before preparation, so the byte baseline also covers the traffic used to
		// load the video.
		startTracking();

		// If nothing removes it first, message 722 arrives after timeoutMs. onPrepared removes it
		// and re-arms it, and onCompletion removes it.
		messageHandler.sendEmptyMessageDelayed(722, timeoutMs);

		// Resetting the timing, flags and sample arrays lets the same task measure another item.
		timeVideoCompleted = timeVideoPrepared = timeVideoLoadStart = SystemInfo.getElapsedRealtime();
		completed = false;
		hasStalls = false;
		error = null;
		iDuration = 0;

		for (int i = 0; i < 180; i++)
		{
			bufferSamples[i] = 0;
			positionSamples[i] = 0;
			playTimeSamples[i] = 0;
			timeSamples[i] = 0;
		}

		prepared = false;
		sampleIdx = 0;
		bufferMax = 0;

		// A new player is created only when none was passed in. An existing one is reset first,
		// because setDataSource is only accepted in the idle state.
		if (videoPlayer == null)
		{
			try
			{
				mVideoPath = item.getUrl();

				videoPlayer = new MediaPlayer();
				videoPlayer.setDataSource(context, mVideoPath);


				if (videoPlayer == null)
				{
					error = "MediaPlayer creation failed for url:" + item.getUrl();
					return false;
				}
			}
			catch (Exception e)
			{
				TMCoreMediator.reportException(e);
				error = e.getMessage();
				return false;
			}

		} else
		{
			// re-start the player.
			videoPlayer.reset();
			try
			{
				mVideoPath = item.getUrl();
				videoPlayer.setDataSource(context, mVideoPath);
			}
			catch (Exception e)
			{
				TMCoreMediator.reportException(e);
				error = e.getMessage();
				return false;
			}
		}

		// Listeners are registered before prepareAsync so that onPrepared cannot be missed. The
		// buffering listener is attached only once preparation finishes.
		videoPlayer.setOnCompletionListener(this);
		videoPlayer.setOnErrorListener(this);
		videoPlayer.setOnInfoListener(this);
		videoPlayer.setOnPreparedListener(VideoTestTask.this);
		videoPlayer.setOnSeekCompleteListener(this);
		videoPlayer.setOnVideoSizeChangedListener(this);

		// prepareAsync returns at once, so returning true means preparation has started, not that
		// playback works.
		videoPlayer.prepareAsync();
		Logger.logInfo("RO.VideoTestTask", "video started");
		return true;
	}

	/**
	 * Stops the current task
	 */
	public void cancel()
	{
		endVideo(726);
	}

	/**
	 * Ends the video testing: releases the player, stops traffic tracking and records the end reason.
	 */
	public void endVideo(int reason)
	{
		// endReason is stored even on a repeated call. A later call can therefore change the value
		// isFailedEnd reports while skipping teardown.
		endReason = reason;
		if (!isFinished)
		{
			messageHandler.removeMessages(709);

			messageHandler.removeMessages(704);

			prepared = true;
			isFinished = true;
			if (!completed)
			{
				// for these reasons, the video did not run to completion, so we simulate the completion time
				timeVideoCompleted = SystemInfo.getElapsedRealtime();
				completed = true;
				if (videoPlayer != null)
				{
					// Duration and position are read before the player is released. Because
					// isFinished is already true, onCompletion then posts no 715 and keeps this
					// real playPosition.
					iDuration = videoPlayer.getDuration();
					playPosition = videoPlayer.getCurrentPosition();
					onCompletion(videoPlayer);
				}
			}

			// stopTracking posts message 724 with the average throughput collected so far.
			releasePlayer();
			stopTracking();
			if (postHandler != null)
			{
				postHandler.removeCallbacks(progressUpdate);
				postHandler.removeCallbacks(samplingRunnable);
				postHandler.removeCallbacks(stallUpdate);
				// Clears every remaining callback and message on postHandler, not only the three
				// loops named above.
				postHandler.removeCallbacksAndMessages(null);
			}
			endTime = SystemInfo.getCurrentTimeMillis();

			// Only reason 722 (timeout) and reason 726 (cancel) add an event. Any other reason
			// just sets the end time.
			if (endReason == 722)
			{
				videoStates.record(EventType.OnTimeOut);
			} else if (endReason == 726)
			{
				videoStates.record(EventType.OnCanceled);
			}
			videoStates.setEndTime(endTime);

			Logger.logInfo("RO.VideoTestTask", "VideoTestTask endVideo()");

		} // not finished
	}

	/**
	 * Fills slot sampleIdx in all four arrays. Past 180 samples only the index grows, so later
	 * samples are dropped.
	 */
	private void recordSample()
	{
		if (sampleIdx < 180)
		{
			bufferSamples[sampleIdx] = bufferMax;
			if (videoPlayer != null)
			{
				positionSamples[sampleIdx] = videoPlayer.getCurrentPosition();
			} else
			{
				positionSamples[sampleIdx] = 0;
			}

			// Elapsed milliseconds since loading began. playTimeSamples instead counts from
			// preparation and stays 0 before it.
			timeSamples[sampleIdx] = (int) (SystemInfo.getElapsedRealtime() - timeVideoLoadStart);

			if (prepared)
			{
				playTimeSamples[sampleIdx] = (int) (SystemInfo.getElapsedRealtime() - timeVideoPrepared);
			} else
			{
				playTimeSamples[sampleIdx] = 0;
			}
		}
		sampleIdx++;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Error 723 is scheduled one second later only if playback had not already completed.
		// Returning true tells MediaPlayer the error is handled, so it does not call onCompletion
		// itself.
		videoStates.record(EventType.OnError, new int[] { what, extra });
		messageHandler.removeMessages(704);
		if (!completed)
			messageHandler.sendEmptyMessageDelayed(723, 1000);
		error = String.valueOf(what) + "|" + String.valueOf(extra);
		timeVideoCompleted = SystemInfo.getElapsedRealtime();

		if (mp != null)
		{
			iDuration = mp.getDuration();
			playPosition = mp.getCurrentPosition();
		}

		// Wall time from prepare to error minus the reported duration. For example, prepared at
		// 2000, error at 12500 and duration 10000 give 500, so no stalls. A gap of 1000 ms or more
		// either way marks stalls.
		long diff = timeVideoCompleted - timeVideoPrepared - iDuration;
		completed = true;

		if (diff >= 1000 || diff <= -1000)
			hasStalls = true;
		else
			hasStalls = false;

		Logger.logInfo("RO.VideoTestTask", "VideoTestTask onError()");

		return true;
	}

	@Override
	public void onCompletion(MediaPlayer player)
	{
		// Pending timeout, error and delayed-completion messages are removed first. Then 715 is
		// posted only while not finished, and 709 is posted one second later only on the first
		// completion.
		videoStates.record(EventType.OnCompletion);
		messageHandler.removeMessages(704);
		messageHandler.removeMessages(722);
		messageHandler.removeMessages(723);
		messageHandler.removeMessages(709);

		if (!isFinished)
			messageHandler.sendEmptyMessage(715);
		if (!completed)
			messageHandler.sendEmptyMessageDelayed(709, 1000);
		completed = true;
		timeVideoCompleted = SystemInfo.getElapsedRealtime();
		iDuration = player.getDuration();

		// After endVideo has run, playPosition keeps the position read there instead of the full
		// duration.
		if (!isFinished)
			playPosition = iDuration;
		long loadTime = timeVideoCompleted - timeVideoPrepared;

		Logger.logInfo("RO.VideoTestTask", "CompletionTime[ms]: " + loadTime);

		Logger.logInfo("RO.VideoTestTask", "VideoTestTask: CompletionTime[ms]: " + loadTime);

		// Play time minus media duration. For example, prepared at 1000, completed at 31500 and
		// duration 30000 give 500, so no stalls. Completion at 32200 gives 1200, so stalls.
		loadTime -= player.getDuration();

		if (loadTime < 1000 && loadTime > -1000)
		{
			Logger.logInfo("RO.VideoTestTask", " videotest no stalls");

			// not accounted to stall times
			hasStalls = false;

		} else
		{
			hasStalls = true;

			Logger.logInfo("RO.VideoTestTask", " videotest with stalls");
		}

	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		// Load time is preparation minus load start. It is posted as message 700 carrying a Long.
		videoStates.record(EventType.OnPrepared);
		timeVideoPrepared = SystemInfo.getElapsedRealtime();
		long loadTime = timeVideoPrepared - timeVideoLoadStart;
		Logger.logInfo("RO.VideoTestTask", "Time to load video[ms]:" + loadTime);

		Logger.logInfo("RO.VideoTestTask", "VideoTestTask: Time to load video[ms]:" + loadTime);
		messageHandler.obtainMessage(700, loadTime).sendToTarget();
		messageHandler.sendEmptyMessage(712);
		messageHandler.removeMessages(709);
		messageHandler.removeMessages(722);

		// The timeout is re-armed only on the first preparation; endVideo sets prepared to skip a
		// later one.
		if (!prepared)
		{
			messageHandler.sendEmptyMessageDelayed(722, timeoutMs);
		}
		prepared = true;
		if (mute)
		{
			videoPlayer.setVolume(0, 0);
		}
		// videoPlayer is the player these listeners were registered on, so it is the same object
		// as the parameter here.
		videoDuration = videoPlayer.getDuration();
		reportVideoSize(videoPlayer);
		videoPlayer.setOnBufferingUpdateListener(VideoTestTask.this);
		startPlayer(videoPlayer);
	}

	private void startPlayer(MediaPlayer player)
	{
		videoStates.record(EventType.OnVideoStarted);
		player.start();
	}

	/**
	 * Writes the decoded width and height into the item's size object. This happens only for
	 * locally built items that are not LiveMediaItem.
	 */
	private void reportVideoSize(MediaPlayer mp)
	{
		if (!testConfig.isRemoteFetch())
		{
			if(!(currentItem instanceof LiveMediaItem))
			{
				currentItem.getVideoSize().setSize(mp.getVideoWidth(), mp.getVideoHeight());
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int buff)
	{
		// Accepts non-decreasing values only, so a repeated equal value still records a sample.
		// Reaching 100 posts 713 and ends traffic tracking early.
		if (buff >= bufferMax)
		{
			bufferMax = buff;

			if (messageHandler != null)
			{
				messageHandler.obtainMessage(716, buff).sendToTarget();

				if (buff == 100)
				{
					messageHandler.sendEmptyMessage(713);
					stopTracking();
				}
			}
			recordSample();
		}
	}

	private final Runnable	progressUpdate	= new Runnable()
											{
												@Override
												public void run()
												{
													if (videoPlayer != null)
													{
														int pos = videoPlayer.getCurrentPosition();
														messageHandler.obtainMessage(717, Integer.valueOf(pos)).sendToTarget();
														if (videoPlayer.isPlaying())
														{
															// Aligns the next tick to the next whole second of
															// playback. For example, position 2350 gives a delay
															// of 650. The loop stops once the player is not
															// playing.
															int delay = 1000 - (pos % 1000);
															postHandler.postDelayed(progressUpdate, delay);
														}
													}
												}
											};

	private final Runnable	stallUpdate		= new Runnable()
											{

												@Override
												public void run()
												{
													accumulateStall();
													if (isInBuffering)
													{
														// While buffering continues, stall time is added and
														// reported every second.
														postHandler.postDelayed(stallUpdate, 1000);
													}
												}
											};

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		videoStates.record(EventType.OnInfo, new int[] { what, extra });
		switch (what)
		{
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			messageHandler.sendEmptyMessage(714);
			// Rendering start posts 714 and starts the progress loop after 100 ms.
			postHandler.postDelayed(progressUpdate, 100);
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			isInBuffering = true;
			stallTimeLastStart = SystemInfo.getCurrentTimeMillis();
			onStallStart();
			postHandler.postDelayed(stallUpdate, 100);
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			// Stall time is accumulated before the flag is cleared, because accumulateStall
			// returns early when not buffering.
			accumulateStall();
			postHandler.removeCallbacks(stallUpdate);
			isInBuffering = false;
			break;
		}
		// Returning false leaves the info event unconsumed.
		return false;
	}

	private void onStallStart()
	{
		stallCount++;
		messageHandler.obtainMessage(721, Integer.valueOf(stallCount)).sendToTarget();
	}

	private void accumulateStall()
	{
		if (!isInBuffering)
		{
			return;
		}
		long now = SystemInfo.getCurrentTimeMillis();
		// Adds time since the last mark. For example, a start at 10000 and ticks at 10100 and
		// 11100 add 100 and then 1000. Message 720 carries the running total.
		stallTime += (Math.abs(now - stallTimeLastStart));
		messageHandler.obtainMessage(720, Long.valueOf(stallTime)).sendToTarget();
		stallTimeLastStart = now;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		if (width == 0 && height == 0)
		{
			return; // no indication of size available
		}
		int[] size = new int[] { width, height };
		videoStates.record(EventType.OnVideoSizeChanged, size);
	}

	/**
	 * @return the loadTime
	 */
	public long getLoadTime()
	{
		// Returns 0 until onPrepared moves timeVideoPrepared past the load start.
		if (timeVideoPrepared > timeVideoLoadStart)
			return timeVideoPrepared - timeVideoLoadStart;
		else
			return 0;
	}

	public int getPlaybackTime()
	{
		// Returns 0 until completed is set and completion time has moved past preparation.
		if (timeVideoCompleted > timeVideoPrepared && completed)
			return (int) (timeVideoCompleted - timeVideoPrepared);
		else
			return 0;
	}

	/**
	 * @return the stallCount
	 */
	public int getStallCount()
	{
		return stallCount;
	}

	/**
	 * @return the stallTime
	 */
	public int getStallTime()
	{
		return (int) stallTime;
	}

	/**
	 * @return the netPlayTime
	 */
	public int getNetPlayTime()
	{
		// Wall time from prepare to completion minus the position reached. For example, 30000 ms
		// elapsed with position 28000 gives 2000.
		if (timeVideoCompleted > timeVideoPrepared)
			return (int) (timeVideoCompleted - timeVideoPrepared) - playPosition;
		else
			return 0;
	}

	/**
	 * @return the iDuration
	 */
	public int getDurationMs()
	{
		return iDuration;
	}

	/**
	 * @return the average throughput
	 */
	public long getAverageThroughput()
	{
		return computeAverageThroughput();
	}

	/**
	 * @return the bytes
	 */
	public long getTotalBytes()
	{
		return totalBytes;
	}

	/**
	 * @param envPost
	 *            the envPost to set
	 */
	public void setEnvPost(String envPost)
	{
		this.envPost = envPost;
	}

	/**
	 * @param envPre
	 *            set the envPre to this value
	 */
	public void setEnvPre(String envPre)
	{
		this.envPre = envPre;
	}

	/**
	 * @return the current running media item
	 */
	public MediaItem getCurrentItem()
	{
		return currentItem;
	}


	private void releasePlayer()
	{
		if (videoPlayer != null)
		{
			try
			{
				try
				{
					videoPlayer.stop();
				} catch (IllegalStateException e)
				{
					// not yet prepared or in error; reset and release below still apply
				}
				// reset and release still run when stop throws. The outer catch only reports
				// failures from these later calls.
				videoPlayer.reset();
				videoPlayer.release();
				videoPlayer.setOnCompletionListener(null);
				videoPlayer.setOnErrorListener(null);
				videoPlayer.setOnInfoListener(null);
				videoPlayer.setOnPreparedListener(null);
				videoPlayer.setOnSeekCompleteListener(null);
				videoPlayer.setOnVideoSizeChangedListener(null);
				videoPlayer.setOnBufferingUpdateListener(null);
			} catch (IllegalStateException e)
			{
				TMCoreMediator.reportException(e);
			}
		}
	}

	/**
	 * Starts tracking network traffic. Needs to be called before playback starts.
	 */
	private void startTracking()
	{
		// lastBytes holds received bytes only, while startBytes holds received plus sent. Both are
		// filled only when a positive app UID is available.
		startBytes = 0;
		lastBytes = 0;
		lastTime = SystemInfo.getCurrentTimeMillis();
		samples = new ArrayList<>();
		TMCoreMediator.getInstance().getNetworkMonitor().addValueListener(VideoTestTask.this);

		appUid = SystemInfo.getAppUid();
		if (appUid > 0)
		{
			lastBytes = getRxBytes();
			startBytes = lastBytes + getTxBytes();
		}

		// On Wi-Fi an immediate sample is taken, which also starts the sampling loop.
		if (NetworkUtil.isWifiConnected())
		{
			onValueChanged(3);
		}

	}

	/**
	 * Stops tracking network traffic. Needs to be called after playback ends.
	 */
	private void stopTracking()
	{
		// Can run twice, once when buffering reaches 100 and again from endVideo, and each run
		// posts 724.
		postHandler.removeCallbacks(samplingRunnable);
		TMCoreMediator.getInstance().getNetworkMonitor().removeValueListener(VideoTestTask.this);

		messageHandler.obtainMessage(724, getAverageThroughput()).sendToTarget();
	}

	private long getRxBytes()
	{
		if (useTrafficStats)
		{
			return TrafficStats.getTotalRxBytes();
		} else
		{
			return TrafficCounter.getRxBytes(appUid);
		}
	}

	private long getTxBytes()
	{
		if (useTrafficStats)
		{
			return TrafficStats.getTotalTxBytes();
		} else
		{
			return TrafficCounter.getTxBytes(appUid);
		}
	}

	/**
	 * Updates the throughput and transferred bytes info on an activity proivded handler.
	 */
	@Override
	public void onValueChanged(int dir)
	{
		Logger.logInfo("RO.VideoTestTask", "dir:" + dir);
		if (appUid > 0)
		{
			long now = getRxBytes();
			// totalBytes counts received plus sent bytes since start, while the throughput below
			// uses received bytes only.
			long lastbwBytes = now + getTxBytes() - startBytes;
			totalBytes = lastbwBytes;
			Logger.logInfo("RO.VideoTestTask", "bytes: " + lastbwBytes);
			messageHandler.obtainMessage(719, lastbwBytes).sendToTarget();
			long t = SystemInfo.getCurrentTimeMillis();
			// whole seconds since the last accepted sample; zero yields an infinite rate that is dropped below
			float diffTime = Math.abs(t - lastTime) / 1000;
			long diffBytes = Math.abs(now - lastBytes);
			// Bits per second over whole seconds. For example, 500000 received bytes over 2400 ms
			// give diffTime 2, so 2000000.
			long tput = (long) (8 * diffBytes / diffTime);

			// ignore outliers
			if (tput > 0 && tput < Long.MAX_VALUE)
			{
				if (samples != null)
				{
					samples.add(tput);
				}
				Logger.logInfo("RO.VideoTestTask", "bytes/ms: " + tput);
				messageHandler.obtainMessage(718, tput).sendToTarget();

				lastTime = t;
				lastBytes = now;
			}

			// The sampling loop is started once and then runs every 500 ms until stopTracking or
			// endVideo removes it.
			if (!sampleRegistered)
			{
				sampleRegistered = true;
				postHandler.postDelayed(samplingRunnable, 100);
			}
		}
	}

	private final Runnable	samplingRunnable	= new Runnable()
												{
													@Override
													public void run()
													{
														// request callback
														onValueChanged(3);
														// Re-posts itself every 500 ms until removed.
														postHandler.postDelayed(this, 500);
													}
												};

	/**
	 * Mean of the samples truncated to long. With no samples it returns 0.
	 */
	private long computeAverageThroughput()
	{
		double value = 0.0;
		if (samples != null && !samples.isEmpty())
		{
			long sum = 0;
			for (Long sample : samples)
			{
				sum += sample;
			}
			value = ((sum * 1.0) / samples.size());
		}

		return (long) value;
	}

	/**
	 * @return the configuration result of the associated test configuration
	 */
	private int getConfigFlag()
	{
		return testConfig.getConfigResult();
	}

	private boolean isFailedEnd()
	{
		// Timeout, error, 725 and cancel count as failed ends. The default 709 does not.
		return endReason == 722 || endReason == 723 || endReason == 725 || endReason == 726;
	}

	@Override
	public void fill(JsonObject json)
	{

		JsonObject video = new JsonObject();
		video.putLong("v", 7);
		MediaItem item = getCurrentItem();
		if (item != null)
		{
			item.fill(video);
		}

		video
		        .putTimestamp("dt", startTime)
		        .putTimestamp("dtE", endTime)
		        .put("cfgres", getConfigFlag())
		        .putBoolean("can", isFailedEnd())
		        .put("LE", iDuration)
		        .putLong("LT", getLoadTime())
		        .put("PT", getPlaybackTime())
		        .put("POT", playPosition)
		        .put("ST", getNetPlayTime())
		        .putLong("STBuff", stallTime)
		        .put("STCnt", stallCount)
		        .put("er", error);
		if (bufferSamples != null && positionSamples != null && playTimeSamples != null && timeSamples != null)
		{
			// All 180 slots are written, and unused ones appear as zeros.
			video.putDelimited("BUF_VEC", "|", Arrays.asList(bufferSamples));
			video.putDelimited("POT_VEC", "|", Arrays.asList(positionSamples));
			video.putDelimited("PT_VEC", "|", Arrays.asList(playTimeSamples));
			video.putDelimited("T_VEC", "|", Arrays.asList(timeSamples));
		}

		video.put("envPre", envPre);
		video.put("envPost", envPost);

		if (videoStates != null)
		{
			video.put("VideoTs", videoStates.serialize());
		}

		json.putObject("Video", video);
	}

}
