/*
 * Shows one episode of a podcast playlist, with play and pause controls, a seek bar, a status line
 * and menus to stream, download, cancel or delete a cached copy. onStart loads the playlist and
 * shows the track, binds AudioService and AudioCacheService, and registers three local broadcast
 * receivers. onStop saves the cache, unbinds both services, unregisters the receivers and drops
 * some cached views. The receivers act only on broadcasts whose URI or file matches
 * getCurrentFileUri(), which is derived from the shared playlist and trackIndex. showTrack sets
 * trackIndex and redraws the screen; most other methods read those two fields and whichever
 * service references are bound at that moment.
 */
package quran.tilawatequran.SumeyyeEddeb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import quran.tilawatequran.SumeyyeEddeb.AudioService.PlaybackState;
import quran.tilawatequran.SumeyyeEddeb.CacheItem.Status;

public class Podcast34961_Episode extends AndromoActivity {
	/**
	 * Gates the download entries. While false, onCreateContextMenu never adds items 11 and 12, and
	 * onPrepareOptionsMenu hides download, cancel and delete whenever it runs.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Shared by every instance; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * Reacts to cache-service broadcasts. Most branches compare FROM_URI with getCurrentFileUri().
	 * The length check stops an empty extra from matching the "" returned when no track is shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED names a cache data file rather than a track. Only the two files this screen
			// uses, the one set current and the one merged into it, refresh the menus.
			if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast34961_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						updateMenuItems();
					}
				}
			} else if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// No further PROGRESS arrives for a finished file, so the bar is hidden
						// here rather than left at its last value.
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheItem.Status.DOWNLOADED);

						// The final playback position is stored with the DOWNLOADED status when
						// the player is on this episode and can report one. A position of -1 means
						// none is known, so only the status is set.
						if (audioCacheService != null && playlist != null) {
							int progress = -1;
							if (isPlayingCurrentTrack()) {
								progress = audioService.getPosition();
							}
							if (progress != -1) {
								audioCacheService.setProgressAndStatus(fromUri, progress, CacheItem.Status.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
							}
						}
					}
				}
			} else if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// The deleted message is shown at once. After 4500 ms the runnable
						// replaces it with a status read from the services at that time, so a
						// service unbound in the meantime is skipped.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							Runnable r = new Runnable() {
								@Override
								public void run() {
									// Priority is playing, then paused, then whatever the cache
									// reports. Without the audio service only the cache status is
									// used, and with neither service bound the text stays as it
									// is.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheItem.Status.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheItem.Status.PAUSED);
										} else if (audioCacheService != null) {
											updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
										}
									} else if (audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}
									updateMenuItems();
								}
							};
							handler.postDelayed(r, 4500);
						}
						// The toast appears right away, independent of the delayed status refresh.
						Toast.makeText(Podcast34961_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						updateStatusText(CacheItem.Status.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// A non-empty error text is wrapped in the error_message string. A missing
						// or empty text falls back to the generic ERROR label.
						String errText = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.ERROR_MESSAGE");
						if (errText != null && errText.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errText));
						} else {
							updateStatusText(CacheItem.Status.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries the track in the FILE extra instead of FROM_URI, but it is
				// matched against the same current URI.
				String fileName = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileUri())) {
						String statusName = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.STATUS");
						if (statusName != null) {
							// valueOf throws IllegalArgumentException for a STATUS that is not a
							// Status constant name.
							updateStatusText(CacheItem.Status.valueOf(statusName));
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Follows the audio player. It redraws the controls for state changes on the shown track,
	 * stores the position it reports, and follows track changes within this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("quran.tilawatequran.SumeyyeEddeb.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.STATE");
				// A missing PLAYER_TYPE reads as 0, so such a broadcast counts as coming from
				// another player and takes the reset branch.
				int playerType = intent.getIntExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("quran.tilawatequran.SumeyyeEddeb.extra.CURRENT_ITEM");
				// Only broadcasts from player type 2 about the track shown here update this
				// screen. Any other state change resets the controls to a stopped look, at the
				// position saved for the track shown.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf throws for a missing STATE or a name that is not a
					// PlaybackState constant.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					final boolean playing = (playbackState == PlaybackState.Playing);
					setPlayPauseVisibility(playing);
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();

						// resolveCacheState prefers a known cache status. For example, a
						// downloaded file shows DOWNLOADED while playing, and a file with NONE
						// shows PLAYING.
						updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.Status.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						updateStatusText(CacheItem.Status.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.Status.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						// The buffering message appears only for a cacheable item that has no
						// downloaded copy. A downloaded copy is prepared without it.
						startBlinking();
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);

							if (trackItem != null && trackItem.isCacheable()) {
								if (audioCacheService == null || audioCacheService.isDownloaded(trackItem.uri) == false) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The goto-current menu item is rechecked only when playback actually starts.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					// The controls revert to the play button, and the bar shows the progress saved
					// in the cache for the shown track instead of the other track's live position.
					resetProgress();
					restoreProgress(getCurrentFileUri());
					setPlayPauseVisibility(false);
					startBlinking();
				}
			} else if ("quran.tilawatequran.SumeyyeEddeb.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FILE");
				if (isCurrentFile(fileName)) {
					// A missing SEEK_POSITION reads as 0. Each report is written both to the bar
					// and to the cache, so restoreProgress can return to it later.
					int progress = intent.getIntExtra("quran.tilawatequran.SumeyyeEddeb.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, progress);
					}
				}
			} else if ("quran.tilawatequran.SumeyyeEddeb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("quran.tilawatequran.SumeyyeEddeb.broadcast.TRACK_CHANGED".equals(action)) {
				// A TRACK_CHANGED without an index arrives as -1. The screen is redrawn only when
				// the player is on this playlist and the index differs from the one shown.
				int trackIndex = intent.getIntExtra("quran.tilawatequran.SumeyyeEddeb.extra.TRACK_INDEX", -1);
				// The local trackIndex shadows the field, so the field is reached through the
				// outer instance.
				if (trackIndex != Podcast34961_Episode.this.trackIndex && isPlayingPlaylist()) {
					showTrack(trackIndex);
				}
			} else if ("quran.tilawatequran.SumeyyeEddeb.broadcast.ERROR".equals(action)) {
				// The error label is shown only while this screen is bound to the audio service.
				if (audioService != null) {
					updateStatusText(CacheItem.Status.ERROR);
				}
			}
		}
	}

	/**
	 * Set on the buttons container by setPlayPauseVisibility while playing, and on the pause
	 * button in onCreate.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// playMode is reread from the podcast preferences in each onStart, so a tap follows
			// the current setting.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Follows the downloader for the shown file. It draws byte progress into the status line and
	 * the progress bar, and clears the bar on cancel or error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						long progress = intent.getLongExtra("quran.tilawatequran.SumeyyeEddeb.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("quran.tilawatequran.SumeyyeEddeb.extra.TOTAL_BYTES", 0);
						// With a known total the status reads "x of y" and the bar is updated. A
						// total of 0 means the size is unknown, so only the byte count is shown
						// and the bar is left unchanged.
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

							// ProgressBar takes int values, so both byte counts go through
							// TimeFormatter.toKilobytes before use.
							int iProgress = TimeFormatter.toKilobytes(progress);
							int iTotal = TimeFormatter.toKilobytes(total);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(iTotal);
								downloadProgress.setProgress(iProgress);
								// The bar hides itself once progress reaches the total. For
								// example, 2048 of 2048 gives GONE, and 1024 of 2048 gives
								// VISIBLE.
								downloadProgress.setVisibility((iProgress < iTotal ? View.VISIBLE : View.GONE));
							}
						} else {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						updateStatusText(CacheItem.Status.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						String errText = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.ERROR_MESSAGE");
						if (errText != null && errText.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errText));
						} else {
							updateStatusText(CacheItem.Status.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Looks the bar up lazily and keeps it. onStop clears the field, so the view is found again
	 * after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache status for filename. NONE, or an unbound cache service, gives the fallback
	 * instead.
	 */
	private CacheItem.Status resolveCacheState(String filename, CacheItem.Status fallback) {
		CacheItem.Status cacheState = CacheItem.Status.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(filename);
		}

		if (cacheState == CacheItem.Status.NONE) {
			return fallback;
		}
		return cacheState;
	}

	/**
	 * A value of -1 asks for the text colour of the toolbar_theme attribute. If that attribute
	 * does not resolve, tintColor keeps its previous value, which starts at 0xdfffffff. The chosen
	 * tint is then applied to the play and pause icons and to every text view in the controls and
	 * header.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int resolvedAttr = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
			if (resolvedAttr != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolvedAttr));
				tintColor = toolbarColor;
			}
		} else {
			tintColor = toolbarColor;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}

		TextView trackNumber = (TextView) findViewById(R.id.track_text);
		if (trackNumber != null) {
			trackNumber.setTextColor(tintColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * startService comes first so the service keeps running after this screen unbinds. When
	 * already bound, onServiceConnected will not fire again, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAudioService(Intent i) {
		startService(i);
		if (serviceConnected == false) {
			playerBindRequested = true;
			bindService(i, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds the entry only when its id is absent, so a repeated call does not duplicate it. Group
	 * and order are both Menu.NONE.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int id, int stringId) {
		MenuItem existingItem = contextMenu.findItem(id);
		if (existingItem == null) {
			contextMenu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}

	/**
	 * STOPPED and READY leave the status line empty; every other status shows its own label.
	 */
	private void updateStatusText(CacheItem.Status cacheState) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (cacheState == CacheItem.Status.STOPPED || cacheState == CacheItem.Status.READY) {
				statusView.setText("");
			} else {
				statusView.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Picks how to play the shown track. Local files and assets play directly. A cacheable
	 * non-live item plays its downloaded copy if there is one, streams if the mode is STREAM, or
	 * otherwise starts a download when canDownload allows it. Live streams and non-cacheable
	 * remote items start nothing here.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service is pointed at this playlist and player type 2 before the PLAY
				// intent, so the TRACK_INDEX in the intent refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent i = new Intent("quran.tilawatequran.SumeyyeEddeb.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.TRACK_INDEX", trackIndex);
					i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 2);
					// The bar already holds the restored progress, so playback resumes there. The
					// same value is saved to the cache in case playback never reports a position.
					int seekPosition = getSeekPosition();
					i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					updateStatusText(CacheItem.Status.PLAYING);
					startAudioService(i);
				} else if (!item.type.isLiveStream() && item.isCacheable()) {
					// Without the cache service it cannot tell whether a copy exists, so it shows
					// a toast and plays nothing.
					if (audioCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					} else if (audioCacheService.isDownloaded(item.uri)) {
						Intent i = new Intent("quran.tilawatequran.SumeyyeEddeb.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.TRACK_INDEX", trackIndex);
						i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);
						// Shows STREAMING only when the service is already on this file and
						// streaming it; otherwise it shows PLAYING.
						updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
								? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
						startAudioService(i);
					} else if (playerType == PlayerType.STREAM) {
						Intent i = new Intent("quran.tilawatequran.SumeyyeEddeb.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.TRACK_INDEX", trackIndex);
						i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);
						// Shows PLAYING only when the service is already on this file and playing
						// a local copy; otherwise it shows STREAMING.
						updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
								? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
						startAudioService(i);
					} else if (canDownload(item.uri)) {
						String uri = item.uri;
						if (uri != null && uri.length() > 0) {
							// The download path runs only with external storage available. The
							// saved progress is stored first so playback after the download can
							// resume at the bar's position.
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setProgress(item.uri, getSeekPosition());
								if (!audioCacheService.downloadFile(uri, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A true argument means playing: pause is visible, play is hidden, and a tap on the buttons
	 * container pauses. False does the reverse. Each view is looked up lazily and cached.
	 */
	private void setPlayPauseVisibility(final boolean show) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(show ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False while the cache service is unbound. Otherwise it returns true for every status except
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR can start a new
	 * download.
	 */
	private boolean canDownload(String filename) {
		if (audioCacheService == null) {
			return false;
		} else {
			final Status cacheState = audioCacheService.getStatus(filename);
			return cacheState != Status.QUEUED && cacheState != Status.DOWNLOADING
					&& cacheState != Status.DOWNLOADED && cacheState != Status.PLAYING;
		}
	}

	/**
	 * Does nothing unless the playlist has an item at trackIndex. It then makes that index
	 * current, fills the title, the "x of y" position, the date, the description and the artist
	 * views, and after that restores cache status, progress, duration, menus and playback state.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String dateText = "";
				if (item.pubDate != null && item.pubDate.length() > 0) {
					// A parsed date is shown relative to now, abbreviated, with minute resolution.
					// A pubDate that DateParser cannot parse is shown as the raw string.
					Date date = DateParser.parse(item.pubDate);
					Date now = new Date();
					if (date != null) {
						dateText = DateUtils
								.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					} else {
						dateText = item.pubDate;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				// The position is shown one-based. For example, index 0 in a 12-item playlist
				// shows x_of_y with 1 and 12.
				if (this.trackIndex == -1 || playlist == null) {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				} else {
					String numberStr = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(numberStr);
						trackText.setVisibility(View.VISIBLE);
					}
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateText == null || dateText.length() == 0) {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				// Only a null description is replaced; an empty one is shown as empty.
				if (description == null) {
					description = getString(R.string.no_description);
				}
				if (descriptionText != null) {
					descriptionText.setText(description);
				}

				// With artist set to the empty string, the else branch below runs and hides the
				// artist heading, line and text.
				String artist = "";

				TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				if (artist.length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				String uri = item.uri;
				updateCacheStatus(uri);
				// A download bar left over from another track is hidden unless this track is
				// itself downloading.
				if (getCacheStatus(uri) != Status.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Restoring may raise the bar's max to the saved progress. A known duration then
				// overrides the max, in milliseconds: for example, a duration of 90 sets the max
				// to 90000.
				restoreProgress(uri);

				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoCurrentItem();

				updateMenuItems();
				// When the player is bound, this overrides the cache status text set above with
				// the player's own state.
				refreshPlaybackState();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityNames.getActivityName(this, activityIndex)).append(")");
			}
		}
	}

	/**
	 * True when the service holds this playlist, whether or not anything is playing.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		} else {
			return playlist.isSameAs(audioService.getPlaylist());
		}
	}

	private boolean isDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		} else {
			final Status cacheState = audioCacheService.getStatus(filename);
			return (cacheState == CacheItem.Status.DOWNLOADING);
		}
	}

	/**
	 * Compares the playlist's own current index with the shown track, without asking the service.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		} else {
			final CacheItem.Status cacheState = audioCacheService.getStatus(filename);
			return (cacheState == CacheItem.Status.QUEUED || cacheState == CacheItem.Status.DOWNLOADING);
		}
	}

	/**
	 * True when the service holds this playlist at the shown index, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	/**
	 * Empty names never match, so the "" returned when no track is shown cannot be mistaken for a
	 * file.
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri()));
	}

	/**
	 * Returns NONE while the cache service is unbound.
	 */
	private CacheItem.Status getCacheStatus(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(filename);
		} else {
			return CacheItem.Status.NONE;
		}
	}

	/**
	 * Pauses only when the service is on the shown track. The cache is marked PAUSED before the
	 * PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playingThisTrack = (playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
			if (playingThisTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUri(), CacheItem.Status.PAUSED);
				}

				Intent i = new Intent("quran.tilawatequran.SumeyyeEddeb.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
		}
	}

	/**
	 * The bar's value is the resume point used by playTrack; without a bar playback starts at 0.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Writes to the same view as updateStatusText, so whichever of the two runs last decides what
	 * is shown.
	 */
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * Returns the URI of the shown track, or "" when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * While the cache service is unbound this leaves the status text untouched.
	 */
	private void updateCacheStatus(String filename) {
		if (audioCacheService != null) {
			updateStatusText(audioCacheService.getStatus(filename));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A saved progress of 0 or less leaves the bar as it is, and so does an unbound cache service.
	 */
	private void restoreProgress(String filename) {
		if (audioCacheService != null) {
			int savedProgress = audioCacheService.getProgress(filename);
			if (savedProgress > 0) {
				if (getSeekBar() != null) {
					// Without a known duration the bar's max can be below the saved position, which
					// Play reads back from the bar, so the max is raised to hold it.
					seekBar.setMax(Math.max(seekBar.getMax(), savedProgress));
					seekBar.setProgress(savedProgress);
					setCurrentTime(TimeFormatter.formatTime(savedProgress));
				}
			}
		}
	}

	/**
	 * The item shows when the player is bound, a track is shown, the player holds this playlist,
	 * and the playlist's current index differs from the shown track. For example, the player on
	 * track 3 while track 5 is shown. The menu is invalidated only when the visibility actually
	 * changes.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentTrackItem != null) {
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean visible = (audioService != null && trackIndex != -1 && isPlayingPlaylist() && isCurrentTrack() == false);
			if (wasVisible != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String value) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(value);
		}
	}

	/**
	 * Recomputes the download, cancel and delete items and rebuilds the menu only if one of them
	 * changed. Unlike onPrepareOptionsMenu, this method ignores downloadEnabled, and its cancel
	 * item depends on DOWNLOADING alone, not on QUEUED.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		// Without a cache service or a playlist, all three items are hidden.
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		} else {
			String filename = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			// canCache means the item can be cached and has no downloaded copy yet.
			boolean canCache = ((item != null && item.isCacheable() && audioCacheService.isDownloaded(filename) == false));

			if (downloadItem != null) {
				boolean downloadVisible = downloadItem.isVisible();
				boolean visible = (canCache && canDownload(filename));
				if (downloadVisible != visible) {
					downloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
				boolean visible = (canCache && isDownloading(filename));
				if (cancelDownloadVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean deletingVisible = deleteItem.isVisible();
				boolean visible = (canCache && audioCacheService.isDownloaded(getCurrentFileUri()));
				if (deletingVisible != visible) {
					deleteItem.setVisible(visible);
					invalidate = true;
				}
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String value) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(value);
		}
	}

	/**
	 * Mirrors the STATE_CHANGED branch but reads the state from the bound service instead of a
	 * broadcast. Unlike that branch, it also refreshes the seek bar when paused.
	 */
	private void refreshPlaybackState() {
		if (audioService != null) {
			setPlayPauseVisibility(audioService.isPlaying());

			PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.Status.PLAYING));
			} else if (playbackState == PlaybackState.Paused) {
				updateSeekBar();
				stopBlinking();
				updateStatusText(CacheItem.Status.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.Status.STOPPED));
			} else if (playbackState == PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isCacheable()) {
						if (audioCacheService == null || audioCacheService.isDownloaded(item.uri) == false) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the position to 0 and the time to "0:00" but keeps the bar's max.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Finds the bar again on every call. If the service has prepared the shown track, the max,
	 * position and total time come from the service, and progressUpdater is scheduled while it
	 * plays. Otherwise the bar shows the progress saved in the cache. It then installs the drag
	 * listener and sets the play/pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean thisPlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
			final boolean sameTrack = (thisPlaylist && audioService.trackIndex == trackIndex);
			if (audioService.isPrepared() && sameTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				setTotalTime(total > 0 ? TimeFormatter.formatTime(total) : "0:00");
				if (audioService.isPlaying()) {
					// progressUpdater re-posts itself every second while playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService == null || item == null) {
					seekBar.setProgress(0);
				} else {
					int savedProgress = audioCacheService.getProgress(item.uri);
					if (savedProgress > 0) {
						seekBar.setMax(Math.max(seekBar.getMax(), savedProgress));
						seekBar.setProgress(savedProgress);
						setCurrentTime(TimeFormatter.formatTime(savedProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}

			// Reacts only to user drags. A drag seeks the service only when it is on the shown
			// track, but the new position is always saved to the cache, so a later Play starts
			// from there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean thisPlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
						boolean sameTrack = (thisPlaylist && audioService.trackIndex == trackIndex);
						if (sameTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button is shown only when the service is playing the shown track.
			setPlayPauseVisibility(audioService.isPlaying() && sameTrack);
		}
	}

	/**
	 * Blinking may have left the time hidden, so it is made visible again after stopping.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Blinking needs timeCurrentView, which is set only after setCurrentTime has found it.
	 */
	private void startBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Position of Podcast34961 in activity_000_classes, found in onCreate, or -1 if it is not
	 * there.
	 */
	int activityIndex = -1;
	private AudioCacheService audioCacheService;
	/**
	 * Set when the cache bind is issued and cleared in onStop, so onStart does not bind twice
	 * before the connection arrives.
	 */
	private boolean cacheBindRequested;
	private boolean cacheServiceConnected;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Flipped on each blinker run to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible;
	private int toolbarColor;

	private LocalBroadcastManager broadcastManager;

	private ProgressBar downloadProgress;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem downloadItem;

	private MenuItem gotoCurrentTrackItem;

	private Playlist playlist;

	private TextView statusView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private boolean serviceConnected;

	private AudioService audioService;
	/**
	 * -1 until a track is shown. It is saved under "Track" so the same episode returns after
	 * recreation.
	 */
	private int trackIndex = -1;

	/**
	 * While false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;

	/**
	 * STREAM until onStart reads the player type from PodcastPreferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Set when a bind to the audio service is issued, so onStart and startAudioService do not bind
	 * again.
	 */
	private boolean playerBindRequested;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Created with the activity, so runnables posted to it run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	private FileDownloaderReceiver fileDownloaderReceiver;
	private int tintColor = 0xdfffffff;

	private Podcast34961_Episode.PlayClickListener playClickListener = new Podcast34961_Episode.PlayClickListener();

	private PauseClickListener pauseClickListener = new Podcast34961_Episode.PauseClickListener();

	/**
	 * On connect it takes the service from the binder, stopping if the reference is gone. It then
	 * reconciles playlists: an empty service playlist receives this one; an equal one is adopted;
	 * a different one that is preparing, playing or paused is left alone; anything else is
	 * replaced by this one.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceConnected = true;

			updateSeekBar();

			if (playlist != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(existingPlaylist)) {
					// The service's instance is adopted so that getCurrentIndex here follows the
					// player.
					playlist = existingPlaylist;
				} else if (existingPlaylist.state == PlaybackState.Preparing || existingPlaylist.state == PlaybackState.Playing
						|| existingPlaylist.state == PlaybackState.Paused) {
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// Paused on the shown track, the time stays steady instead of blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.getPlaybackState() == PlaybackState.Paused) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (audioItem.isSameAs(currentItem)) {
								stopBlinking();
							}
						}
					}
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist when
				// player type 2 holds it and its className equals this class or contains
				// classNamePart. It then shows that playlist's current track.
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist != null && existingPlaylist.size() > 0 && audioService.playerType == 2) {
					String activityClassName = Podcast34961_Episode.this.getClass().getName();
					if (activityClassName.equals(existingPlaylist.className) || activityClassName.contains(existingPlaylist.classNamePart)) {
						playlist = existingPlaylist;

						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Runs when the bound service is lost. playerBindRequested keeps its value, so onStart
			// does not bind again until onStop clears it.
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * On connect it makes "audio_cache.dat" the current cache file and merges the podcast-specific
	 * file into it, as onStart also does when already connected. It then refreshes the status and
	 * menus. Saved progress is restored only if the player is not on this track, because otherwise
	 * updateSeekBar shows the live position.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			cacheServiceConnected = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast34961_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						boolean serviceSync = (audioService == null ? false : (playlist.isSameAs(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex));
						if (serviceSync == false) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible.
	 */
	private BlinkTask blinker = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the bar from the player position. It re-posts itself only while playing, so when
	 * paused it draws once and stops, and when stopped it does nothing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				boolean playingOrPaused = (audioService.isPlaying() || audioService.isPaused());
				if (playingOrPaused) {
					boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
					boolean sameTrack = (samePlaylist && audioService.trackIndex == trackIndex);
					if (sameTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast34961_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The class names that count as this screen's parents come from the activity_000_classes
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The ids 11 to 19 match the entries added in onCreateContextMenu. Cases 14 and 15, and case
	 * 11 once an item is found, break to the shared tail; the rest return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null) {
					// The pending intent from Podcast34961 plays this track once the download
					// finishes. It gets a new request code from RequestCodes.
					int requestCode = RequestCodes.next();
					PendingIntent pi = Podcast34961.getPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);

					if (audioCacheService != null) {
						// Bound: the service is asked directly. Unbound: a DOWNLOAD intent carries
						// the URI, AUTOPLAY true and the pending intent.
						audioCacheService.startDownload(getCurrentFileUri(), false, true, pi);
					} else {
						String fromUri = getCurrentFileUri();
						i = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI", fromUri);
						i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.AUTOPLAY", true);
						i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.AUTOPLAY_INTENT", pi);
						startService(i);
					}
					break;
				}
			}
			// With no playlist or no item at trackIndex, the entry is consumed and nothing is
			// downloaded.
			return true;
		case 12:
			if (audioCacheService != null) {
				// Download only; the unbound path sends AUTOPLAY false.
				audioCacheService.downloadFile(getCurrentFileUri(), false);
			} else {
				String fromUri = getCurrentFileUri();
				i = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI", fromUri);
				i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.AUTOPLAY", false);
				startService(i);
			}
			return true;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case 14:
			// 14 always streams, whatever the preference; 15 follows the preferred playMode.
			playTrack(PlayerType.STREAM);
			break;
		case 15:
			playTrack(playMode);
			break;
		case 16:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		case 17:
			if (isPlayingPlaylist()) {
				i = new Intent("quran.tilawatequran.SumeyyeEddeb.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
			return true;
		case 18:
			// Rewind seeks the service to 0 and stores 0 for the playlist's current item, then
			// resets the bar if the track is still the shown one.
			if (isPlayingCurrentTrack()) {
				audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							audioCacheService.setProgress(playlistItem.uri, 0);
						}
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case 19:
			if (audioCacheService != null) {
				// Bound: the cached copy is deleted directly. Unbound: a DELETE intent is sent to
				// the cache service.
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				String filename = getCurrentFileUri();
				i = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI", filename);
				startService(i);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the playback controls, wires the buttons and their context menus, finds
		// activityIndex and restores the shown track index.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast34961_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID leaves the inflated root with the id it has in episode_controls instead of
			// assigning a new one.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Scans the class name arrays for Podcast34961 with the package prefix added. For example,
		// a match at position 2 sets activityIndex to 2; no match leaves -1.
		if (activityIndex == -1) {
			// position of the podcast activity in the class name array, or -1
			int foundIndex = -1;
			final int[] classNameArrayIds = { R.array.activity_000_classes };
			for (int i = 0; i <= 0; i++) {
				final int id = classNameArrayIds[i];
				final String[] classNames = getResources().getStringArray(id);
				final String packagePrefix = getPackageName() + ".";
				for (int n = 0; n < classNames.length; n++) {
					if ("quran.tilawatequran.SumeyyeEddeb.Podcast34961".equals(packagePrefix + classNames[n])) {
						foundIndex = n;
						break;
					}
				}
				if (foundIndex != -1) {
					break;
				}
			}
			activityIndex = foundIndex;
		}

		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 for a missing key. showTrack here runs only if the playlist
			// is already set; otherwise onStart loads the playlist and shows the track.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent receivingIntent = getIntent();
			if (receivingIntent != null) {
				int i = receivingIntent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast34961_PlaylistManager.getCurrentPlaylist();
				showTrack(i);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// The volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor take the theme's toolbar text colour until a swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		// Only the header is shown while the cache service is unbound or there is no playlist.
		if (contextMenu == null) {
			return;
		}
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
		} else {
			final AudioItem playlistItem = playlist.getItem(trackIndex);
			// The first branch is for a cacheable item without a downloaded copy; the else branch
			// covers downloaded or non-cacheable items.
			if (playlistItem != null && playlistItem.isCacheable() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
				if (downloadEnabled && canDownload(getCurrentFileUri())) {
					addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
				}

				String fromUri = getCurrentFileUri();
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean streamable = true;
				if (audioCacheService != null) {
					CacheItem.Status cacheState = audioCacheService.getStatus(fromUri);
					if (cacheState == Status.STREAMING || cacheState == Status.DOWNLOADING
							|| cacheState == Status.DOWNLOADED || cacheState == Status.PLAYING
							|| cacheState == Status.PAUSED) {
						streamable = false;
					}
				}

				if (streamable) {
					addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					// With no service, isPlayingCurrentTrack() is false, so the && stops before
					// audioService is used and Play is offered.
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only when the bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isDownloaded(getCurrentFileUri())) {
				addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept in fields so that updateMenuItems, updateGotoCurrentItem and
		// onPrepareOptionsMenu can change their visibility later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (shareItem != null) {
						shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Reuses this instance for a new episode. The manager's playlist replaces the current one
		// only when it exists, and a TRACK_INDEX of -1 leaves the shown track as it is.
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast34961_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.rewind:
			// Same steps as context entry 18: seek to 0, store 0 in the cache, reset the bar.
			if (isPlayingCurrentTrack()) {
				audioService.seekTo(0);

				if (audioCacheService != null) {
					final Playlist playlist = this.playlist;
					if (playlist != null) {
						final AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							audioCacheService.setProgress(playlistItem.uri, 0);
						}
					}
				}

				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		case R.id.stop:
			if (isPlayingPlaylist()) {
				Intent i = new Intent("quran.tilawatequran.SumeyyeEddeb.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				int pos = playlist.getCurrentIndex();
				// A current index of -1 means the playlist has no current track, so a toast is
				// shown instead.
				if (pos != -1) {
					showTrack(pos);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFileUri(), false);
			} else {
				String fromUri = getCurrentFileUri();
				intent = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI", fromUri);
				intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				String filename = getCurrentFileUri();
				intent = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI", filename);
				startService(intent);
			}
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		case R.id.share:
			// Builds "title (author, publisher, date) uri", leaving out empty parts. For example,
			// author A with a parseable date and no publisher gives "Title (A, date) uri". An
			// unparseable date is dropped, so a date-only item then gives "Title () uri".
			String itemText = "";
			String title = getTitle().toString();
			if (playlist != null) {
				final AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null) {
					String itemTitle = playlistItem.title;
					String itemAuthor = playlistItem.author;
					String itemPublisher = playlistItem.publisher;
					String itemPubDate = playlistItem.pubDate;
					boolean withAuthor = (itemAuthor != null && itemAuthor.length() > 0);
					boolean withPublisher = (itemPublisher != null && itemPublisher.length() > 0);
					boolean withPubDate = (itemPubDate != null && itemPubDate.length() > 0);
					if (withAuthor || withPublisher || withPubDate) {
						itemTitle += " (";
						if (withAuthor) {
							itemTitle += itemAuthor;
							if (withPublisher) {
								itemTitle += ", " + itemPublisher;
							}
							if (withPubDate) {
								Date date = DateParser.parse(itemPubDate);
								if (date != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (withPublisher) {
							itemTitle += itemPublisher;
							if (withPubDate) {
								Date date = DateParser.parse(itemPubDate);
								if (date != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (withPubDate) {
							Date date = DateParser.parse(itemPubDate);
							if (date != null) {
								itemTitle += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						itemTitle += ")";
					}
					itemTitle += " ";

					itemText = itemTitle + playlistItem.uri;
				}
				// With a playlist but no item at trackIndex, itemText is still "" and the shared
				// title is empty.
				title = itemText;
			}

			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The text is wrapped in the listening_to string and sent as plain text to any app
			// that accepts ACTION_SEND.
			final String shareText = getString(R.string.listening_to, title);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto-current item shows when the service holds this playlist and its current index
		// is set and differs from the shown track.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playingPlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// The download, cancel and delete items are hidden while downloadEnabled is false, the
		// cache is unbound or there is no playlist. Otherwise cancel shows for QUEUED as well as
		// DOWNLOADING.
		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String filename = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			boolean canCache = ((item != null && item.isCacheable() && audioCacheService.isDownloaded(filename) == false));

			if (downloadItem != null) {
				downloadItem.setVisible(canCache && canDownload(filename));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(canCache && audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores trackIndex under "Track", which onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Shows the saved track, or the one from TRACK_INDEX, then reads the play mode, issues the
		// service binds, registers the receivers and refreshes the bar. The binds complete
		// asynchronously, so the connection callbacks repeat the redraw once the services arrive.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast34961_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent receivingIntent = getIntent();
				if (receivingIntent != null) {
					int trackIndex = receivingIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayerType(this);

		// The audio service is only bound here, not started; playTrack starts it when playback
		// begins.
		if (serviceConnected == false && playerBindRequested == false) {
			playerBindRequested = true;
			Intent startIntent = new Intent("quran.tilawatequran.SumeyyeEddeb.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT, so it keeps running
		// after this screen unbinds.
		if (cacheServiceConnected == false && cacheBindRequested == false) {
			cacheBindRequested = true;
			Intent intent = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceConnected && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast34961_cache.dat");
		}

		// Each receiver is registered once per start with LocalBroadcastManager. onStop
		// unregisters it and nulls the field, so the next start registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("quran.tilawatequran.SumeyyeEddeb.broadcast.STATE_CHANGED");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.broadcast.POSITION_CHANGED");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.broadcast.TRACK_CHANGED");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.PROGRESS");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.CANCELLED");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DELETED");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.CANCELLED");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.ERROR");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.LOADED");
			filter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved while audioCacheService is still set; it is cleared further down.
		AudioCacheService.requestSave(this, audioCacheService);

		// Clearing both flags lets the next onStart bind again.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			playerBindRequested = false;
			audioService = null;
		}

		if (cacheServiceConnected) {
			unbindService(audioCacheConnection);

			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// These views are looked up again after a restart.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int buttonColor) {
		// A colour of -1 leaves the backgrounds untouched. buttonColor is passed on either way,
		// and -1 there makes applyToolbarColor use the theme colour.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(buttonColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
