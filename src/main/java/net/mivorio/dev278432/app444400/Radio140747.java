/*
 * Shows a radio screen that lists audio tracks and controls playback by binding to an audio
 * service and sending it play, pause, stop, next and previous intents. The track list comes from
 * one of two places. It is built directly from array resources, or a playlist manager service
 * loads, expands and saves it as JSON and hands it back through a static holder plus a local
 * broadcast. Receivers for the audio service, ringtone service and playlist manager are registered
 * in onStart and unregistered in onStop, together with the service bindings. They update the
 * title, time text, seek bar and play/pause buttons. A per-row context menu drives cache actions,
 * sharing, setting sounds behind a write-settings and storage-permission flow, and track info.
 * Track info is fetched in the background while dialog 3 shows progress, and the result is
 * rendered in dialog 2 and saved across recreation.
 */
package net.mivorio.dev278432.app444400;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.mivorio.dev278432.app444400.AudioService.PlaybackState;
import net.mivorio.dev278432.app444400.CacheItem.CacheState;
import net.mivorio.dev278432.app444400.Playlist.AdvanceMode;
import net.mivorio.dev278432.app444400.Playlist.PlaylistBuilder;
import net.mivorio.dev278432.app444400.Playlist.PlaylistSource;
import net.mivorio.dev278432.app444400.Playlist.RepeatMode;
import net.mivorio.dev278432.app444400.Playlist.ShuffleMode;

/**
 * Acts as its own listener for the control buttons, row clicks and row context menus, so the
 * playlist adapter calls straight back into onItemClick and onCreateTrackMenu.
 */
public class Radio140747 extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
    // -----------------------------------------------------------------------
    // Static data
    // -----------------------------------------------------------------------

    private static boolean debugEnabled = true;

    /**
     * Obtained in onCreate. Every receiver registration and unregistration goes through this local
     * broadcast manager, so only broadcasts sent inside this app process reach the receivers.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Taken from the binder's weak-style serviceReference in playerConnection and set back to null
	 * in onDestroy. The binding completes asynchronously after bindService, so nearly every path
	 * checks this for null before use.
	 */
	private AudioService audioService;

    /**
     * Set true only once a connection callback has run. onStop reads these flags so that each
     * connection is unbound at most once per start.
     */
    private boolean serviceBound;
	private boolean cacheBound;

    private AudioCacheService audioCacheService;
    /**
     * On every connect, the cache service is first asked to merge the shared cache file and then
     * to switch to this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, so binding to a service that returns another
            // binder type would throw ClassCastException here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio140747_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A disconnect also drops any pending track-info loader, because it would otherwise
            // refer to the lost service.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Cancelled with interruption and set to null in onStop. Its loop checks isCancelled between
     * tracks, so cancelling stops it before the next item.
     */
    private CacheSyncTask cacheSyncTask;

	/**
	 * Holds the last non -1 swatch colour from onToolbarSwatchReady, which is painted behind the
	 * music controls.
	 */
	private int toolbarColor;

    /**
     * These request codes serve three purposes at once: runtime permission request codes, values
     * held in pendingRequestCode across the settings-screen round trip, and the switch keys that
     * requestStoragePermissionAndSet maps to RingtoneManager sound types.
     */
    private final static int REQ_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private final static int REQ_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private final static int REQ_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId. The share paths later pass it
     * to AppInfo.getAppName to build the default message.
     */
    int textStyleIndex = -1;
	
	// -----------------------------------------------------------------------
    // Member data
    // -----------------------------------------------------------------------
	
	// Maintaining state across recreation

	/** If true, showing the track info dialog */
	boolean showingTrackInfo;
	/** Scroll position of track info */
	int trackInfoScrollY;
	/**
	 * These track-info strings are written by showTrackInfo, read by onPrepareDialog for dialog 2,
	 * and saved and restored through the instance-state bundle, so the dialog content survives
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** The item we are currently getting info on */
	AudioItem pendingItem;
	/** Task used to get track info */
	TrackInfoTask infoTask;
	/**
	 * Holds a stream uri for which the status page was missing or malformed. isNewStreamHtml
	 * refuses to refetch that uri. It is volatile because the error callback of the stream task
	 * may write it while the UI thread reads it.
	 */
	volatile String lastStreamHtml;

    /**
     * A value of -1 means no sound-setting request is waiting. Both fields are stored before any
     * permission dialog or settings screen opens, because the answer arrives later in a different
     * callback that only has these fields to go on. Both are reset to -1 once the answer is
     * handled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Created while the activity is being constructed, so it posts to the main thread. Dialog
     * removal and the showTrackInfo UI work go through it so they run after the current dialog
     * call returns.
     */
    private final Handler handler = new Handler();

    /**
     * The inflated body of dialog 2. onPrepareDialog fills its views, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the resource arrays say the playlist must be expanded by the manager. It controls
     * saving in onStop, the status-driven reload in onRestart, and, through needRefreshAction,
     * whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start that did not come from a notification. refreshTrackList or
     * onServiceConnected consumes it to start the first track, whichever has both the service and
     * the playlist first.
     */
    private boolean autoPlayPending;

    /**
     * Cleared in onStop. The Stopped broadcast case looks it up again, while the other paths fall
     * back to updating only the time text when it is null.
     */
    private SeekBar seekBar;

    /**
     * Set true when the framework asks for a retained non-configuration instance and cleared again
     * in onPause.
     */
    private boolean retainingInstance;
	
	/**
	 * Prevents a second bindService in onStart while a bind is still pending, since serviceBound
	 * only turns true once onServiceConnected runs. onStop resets it together with serviceBound.
	 */
	private boolean serviceStarted = false;

	/**
	 * These view references are looked up lazily in onCreate and in updatePlayPauseButtons, so a
	 * missing view leaves the field null instead of failing.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Also serves as the message queue that progressRunnable and the blinker post to.
	 * trackTitleView is cleared in onStop and in playTrack, and that clearing makes
	 * refreshPlayerUi rewrite the title.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Stores the request first, then checks storage permission. When permission is already
     * granted, it maps the code to a sound type, calls setAsSound at once and clears the pending
     * values. Otherwise it either shows a rationale dialog or asks the system directly, and
     * onRequestPermissionsResult finishes the work with pendingTrackIndex.
     */
    private void requestStoragePermissionAndSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // Per the support library, this is true when the user has already denied the
            // permission once without choosing not to be asked again. In that case an explanation
            // dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showDialogWithActions(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passes the stored pendingRequestCode rather than the parameter.
                                // Both are equal here, because the field was set at the start of
                                // the method.
                                ActivityCompat.requestPermissions(Radio140747.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request, so a
                                // later permission result has nothing to act on.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The grant arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // An unknown request code matches no case, so nothing is set, but the pending values
            // are still cleared below.
            switch (requestCode) {
                case REQ_STORAGE_PERMISSION_FOR_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQ_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQ_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the result stays true. From
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio140747_activity_title);
    }

    @Override
    @SuppressWarnings("SameReturnValue")
    protected String getActivityTypeForAnalytics() {
        // A fixed category string that the analytics base class reports for this screen.
        return "Radio";
    }

	private String statusText;

	// -----------------------------------------------------------------------
    // Inner classes
    // -----------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives broadcasts from the audio service. Every action is ignored unless the service
		 * is currently playing this activity's playlist, so broadcasts meant for another screen's
		 * player leave this UI untouched.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!Radio140747.this.isPlayingThisPlaylist()) {
				// Playback is not for this activity's player
				return;
			}
			
			// PlaybackState.valueOf throws IllegalArgumentException for a name it does not know,
			// and NullPointerException when the STATE extra is missing.
			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
				// State of audio player has changed
				String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					// While a track is preparing, the title comes from the service, the pause
					// button is shown, the time text starts blinking, and the seek position is
					// reset to 0:00.
					case Preparing:
		                if (audioService != null) {
		                    setTrackTitle(audioService.getNowPlayingText());
		                }
                        updatePlayPauseButtons(true);
                        // The blinker is started only when the time view exists, because its
                        // runnable toggles that view's visibility.
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
		                if (seekBar != null) {
		                	seekBar.setProgress(0);
		                }
		                setTimeText("0:00");
		                break;
			                
					case Playing:
						// refreshPlayerUi reposts progressRunnable, which keeps the seek bar and
						// time text moving once a second while playback lasts.
						refreshPlayerUi();
                        updatePlayPauseButtons(true);
				        if (blinker != null) {
				        	if (timeCurrentView != null) {
					        	blinker.start();
					        	timeCurrentView.setVisibility(View.VISIBLE);
				        	}
				        }
                        break;
			                
					case Paused:
		                updatePlayPauseButtons(false);

				        if (blinker != null) {
				        	blinker.stop();
				        }
						break;

					case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast that arrives after a
                        // restart looks it up again before resetting it to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // Alternate play button and pause button
                        updatePlayPauseButtons(false);

				        if (blinker != null) {
				        	if (timeCurrentView != null) {
					        	blinker.start();
					        	timeCurrentView.setVisibility(View.VISIBLE);
				        	}
				        }
				        // Example: a statusText of "Listening to X" is cleared to an empty title,
				        // while a statusText that already equals the no_track string is left as it
				        // is.
				        if (statusText != null) {
				        	// Clear the status text unless it is already "no track"
				        	if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
				        }
						break;

					default:
						break;
				}

                // After any state change every row is rebound, so rows can show the new playback
                // state. This assumes recyclerView was found in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

			} else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek position of playback has changed
				if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0 and shows as 0:00. Without a seek
                    // bar only the time text moves.
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
			} else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Text of the track that is now playing has changed
				String nowPlaying = intent.getStringExtra(
						"net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text is blanked
                // when the service is stopped and the current title is not no_track. For example,
                // a stopped service announcing "Song" while the title reads "Listening to Song"
                // leaves the title empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
		            if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
				// There was an error
				String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title unchanged.
				if (text != null) {
                    setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives results from the playlist manager service. The manager passes the playlist itself
	 * through the static getLoadedPlaylist holder, and the broadcast only announces which outcome
	 * happened.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// switchPlaylists must be decided before the playlist field is replaced below. It
				// is true when the service has no playlist or holds the one this activity showed
				// until now, and it is never true without a service, which keeps the setPlaylist
				// call below from seeing null.
				boolean switchPlaylists = false;
				if (audioService != null) {
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) {
						switchPlaylists = true;
					}
				}

				// Repeat mode always resets to OFF on load. Shuffle mode is read through
				// getShuffleMode before the field changes, so it carries over from the previous
				// playlist or from the service.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio140747_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Syncing runs before the list is redrawn, so a track the service is already
					// playing keeps its position in the freshly loaded list.
					syncServicePlaylist(playlist);
			
					refreshTrackList();

					// The loaded list is written straight back to the JSON file through the
					// manager's SAVE action.
					savePlaylistFile();

					if (switchPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// When the service is paused on this playlist, the blinker is stopped after
					// the refresh so the time text stays steady.
					refreshPlayerUi();
			        if (audioService != null) {
			        	if (isPlayingThisPlaylist()) {
			        		if (audioService.getState() == PlaybackState.Paused) {
			        			if (blinker != null) {
			        				blinker.stop();
			        			}
			        		}
			        	}
			        }
				}
			} else if ("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager had no playlist to hand back, so a new one is built by expanding the
				// resource arrays.
				expandPlaylist();
			} else if ("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Mirrors the loaded case except for two points. Nothing is saved here, because
				// the expand request already asks the manager to save after expanding. The spinner
				// stops even when no playlist came back.
				boolean switchPlaylists = false;
				if (audioService != null) {
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) {
						switchPlaylists = true;
					}
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio140747_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

					refreshTrackList();

					if (switchPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				stopRefreshSpin();
			} else if ("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is parsed with valueOf, so an unknown name would throw. Only an
				// expanding error needs the spinner stopped, since only expanding starts it.
				String errorName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (errorName != null) {
					PlaylistStatus error = PlaylistStatus.valueOf(errorName);
					switch (error) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpin();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    // -----------------------------------------------------------------------

    /**
     * Helper to format current track title
     * @param item Current track to format
     * @return Formatted version of track
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "A", album "B" gives "Song (A, B)". Title "Song" with only
        // year "Y" gives "Song (Y)". Without a title, the uri alone is used, and shareable items
        // get a space and their uri appended.
        String result = "";

        // A null item skips all formatting, and the empty result still passes through the
        // listening_to format below.
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Construct "title (artist, album, year)"
                result = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", "+ album;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }
                if (item.isShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

		// Every branch ends in the listening_to format, so the share paths see the formatted
		// string, never the raw title.
		result = getString(R.string.listening_to, result);
		return result;
    }

    /**
     * A value of -1 takes the primary colour from the toolbar theme attribute. When that attribute
     * is missing, primaryColor keeps its previous value. secondaryColor becomes the theme's accent
     * for that primary. The play, pause and stop icons are then tinted with primaryColor, and the
     * title and time texts are coloured with it.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // Never received swatch palette callback
            int idTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (idTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, idTheme));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor falls back to the primary colour when the toolbar theme attribute cannot
        // be resolved.
        secondaryColor = primaryColor;
        int idTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (idTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, idTheme), primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with primaryColor.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // -----------------------------------------------------------------------

    private Toast toast = null;
	/**
	 * Null or empty messages are ignored. A single Toast is created lazily and then reused for
	 * every message, with its text replaced each time.
	 */
	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// -----------------------------------------------------------------------

	private void savePlaylistState()
	{
        // Without a layout manager nothing is saved. This happens when onCreate did not get as far
        // as setting up the list.
        if (layoutManager == null) {
        	return;
        }

		// NO_POSITION means no row is completely visible, for instance in an empty list, so 0 is
		// stored instead.
		int current = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (current == RecyclerView.NO_POSITION) {
            current = 0;
        }

		// The activity's own preferences hold the list position read back by refreshTrackList,
		// plus the playlist's playback state name and current index.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", current);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// The service and the activity count as playing the same list only when both sides have a
		// playlist and isSamePlaylist matches them. The UI reflects service state only while this
		// holds.
		return (audioService != null) &&
				(playlist != null) && 
				(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    /**
     * Runnable to update seek bar and remaining time during playback
     */
    private final Runnable progressRunnable = new Runnable() {
        // Runs once a second while the service is playing and stops rescheduling itself as soon as
        // isPlaying turns false. refreshPlayerUi and onStop remove pending copies.
        @Override
        public final void run() {
            if (audioService != null) {
				if (seekBar != null) {
					// When the player is loading, position returns -1
					int pos = audioService.getPosition();
					if (pos != -1) {
	                	seekBar.setProgress(pos);
	                    setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
	                    setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
	                	// Reposting on the view attaches the next tick to the view's UI-thread
	                	// queue, so the update runs on the main thread.
	                	seekBar.postDelayed(this, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
	                    setTimeText(TimeFormatter.format(pos));
					} else {
	                    setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
	                	timeCurrentView.postDelayed(this, 1000);
					}
				}
            }
        }
    };

    private boolean hasPhoneService() {
        // The result is true when no TelephonyManager is available or the phone type is not
        // listed. Only PHONE_TYPE_NONE gives false. The ringtone menu item and setAsSound use this
        // to block ringtones on devices without a phone radio.
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_SIP:
                    result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    @SuppressWarnings("SameReturnValue")
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result;
        result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" key to the shared checker, which decides whether a parent screen
        // can be navigated to.
        boolean result = parentChecker.isReachable(this, "material");
        return result;
    }

    @Override
    @SuppressWarnings("SameReturnValue")
    protected boolean isToolbarEnabled() {
        return true;
    }

    // -----------------------------------------------------------------------

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    @Override
    public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
		if (position < 0) {
			return;
		}
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio140747");
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the category and gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }
	
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	private void expandPlaylist() {
        // The service intent uses the application context, so it is not tied to this activity
        // instance.
        final Context context = getApplicationContext();
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.action.EXPAND", null, context, Radio140747_PlaylistManager.class);

        // Builds an empty playlist with the folder, shuffle mode, repeat OFF and this class's name
        // as its id. It uses the same id as the non-expandable build in onCreate, so lists from
        // either path carry the same id.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.folder = "Radio140747/radio_playlist_444400_278432_140747";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist playlist = builder.build();

		// The playlist is placed in the manager's static holder before the service starts, so the
		// manager finds it when it handles EXPAND.
		Radio140747_PlaylistManager.setLoadedPlaylist(playlist);
		
        // The four array resource ids tell the manager which files, titles, descriptions and track
        // types to expand from.
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio140747_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio140747_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio140747_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio140747_track_types);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140747_playlist.json");

        // Asks the manager to save the result after expanding, which is why the PLAYLIST_EXPANDED
        // handler does not save.
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpin();
    }

	
	/**
	 * Without the list view nothing is shown or played.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		
		// The first call creates the adapter, using this activity as its click and context-menu
		// listener. Later calls only swap the playlist into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio140747));
		} else {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
	        	adapter.setPlaylist(playlist);
        	}
		}
		
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
		    // Scrolls back to the first fully visible row that savePlaylistState stored,
		    // defaulting to row 0.
		    int currentIndex = prefs.getInt("listIndex", 0);
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition(currentIndex);
	    	}
		}

		// Auto play needs both a playlist and a connected service. When the service is missing,
		// the pending request is left for onServiceConnected.
		if (playlist == null) {
			return;
		}
		
		if (audioService != null) {
            // Playback starts only when the service is stopped, or when it is paused on a
            // different playlist. For example, a service paused on this same playlist is left
            // paused, and autoPlayTrack is still cleared so the request is not retried.
            if (autoPlayTrack >= 0) {
                // Auto play the given song
                boolean table = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !table)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    // Start playing starting with the first track
                    boolean table = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || (audioService.isPaused() && !table)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }

			// Reached only after an auto-play attempt, so a consumed request is not repeated on
			// later refreshes.
			autoPlayPending = false;
        }
	}

	private SharedPreferences getPrefs() {
		// A named preferences file that stores the REPEAT_MODE and PLAYLIST_MODE choices. It is
		// kept apart from the per-activity preferences that hold the list position.
		return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
	}

	private ShuffleMode getShuffleMode() {
		// Order of precedence: the activity's playlist first, then the service's mode, then
		// SEQUENTIAL when neither exists.
		ShuffleMode result = null;
		if (result == null) {
			result = ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
		}
		return result;
	}
	

	// -----------------------------------------------------------------------
	// Receiver registration
	// -----------------------------------------------------------------------

	@Override
	protected void onStart() {
		super.onStart();

	    // The player type is reloaded from preferences on every start, so a change made elsewhere
	    // applies after returning.
	    playbackSource = PodcastPreferences.getPlayerType(this);

		// The START intent carries the player type extra. BIND_AUTO_CREATE creates the service if
		// it is not running, and onServiceConnected finishes the setup.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
	        Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, 
            		this, AudioService.class);
	        serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
	        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		// The cache service is bound on every start where it is not already bound. cacheConnection
		// then repeats the merge and switch.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, which keeps registrations paired one to one.
		if (audioServiceReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
	        intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	        }
		}

		if (ringtoneReceiver == null) {
			// Create and register for Ringtone setting broadcasts
	        IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
	        }
		}
		
		if (playlistReceiver == null) {
	        // Register for Playlist broadcasts
	        IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
		        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
	        }
		}

		// Usually has no effect here, because the service connects later and playerConnection
		// refreshes again.
		refreshPlayerUi();
	}

	/**
	 * Once connected, it refreshes the UI, reconciles the service's playlist with the activity's,
	 * and then runs any pending auto play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			}

            // Synchronize service to current playlist
			PlaylistAdapter adapter;
            if (playlist != null) {
	            if (audioService != null) {
	            	Playlist oldPlaylist = audioService.getPlaylist();
	            	// A service with no playlist or an empty one is handed this activity's
	            	// playlist, with auto play turned off.
	            	if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
		            	// Make sure service knows about current playlist
		        		audioService.setPlaylist(playlist);
		            	audioService.playerType = 3;
	            		audioService.setAutoPlay(false);
	            	} else {
			            // When the lists match, the activity takes over the service's own
			            // instance, so index and state changes made by either side are seen by
			            // both. A different non-empty service playlist is left in place.
			            if (playlist.isSamePlaylist(oldPlaylist)) {
							// Playlist is same as previous playlist, same items
							playlist = oldPlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// getAdapter can be null here if the track list has not been built
							// yet.
							adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
		            			adapter.setPlaylist(oldPlaylist);
		            		}
	            		}
	            	}
		            
		            // Computed after the possible setPlaylist above. A service paused on this list
		            // therefore counts as unable to play, and one paused on another list counts as
		            // able.
		            boolean table = playlist.isSamePlaylist(audioService.getPlaylist());
		            boolean canPlay = (audioService.isStopped()) || (audioService.isPaused() && !table);
		            if (autoPlayTrack >= 0) {
		                // Auto play the given song
		                if (canPlay) {
		                    playTrack(autoPlayTrack);
		                }
		                autoPlayTrack = -1;
		                autoPlayPending = false;
		            } else {
		            	if (autoPlayPending) {
			                // Start playing starting with the first track
		            		if (canPlay) {
		            			playTrack(0);
		            		}
		            		autoPlayPending = false;
		            	}
		            }
	            }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	serviceBound = false;
        }
    };
    
	/**
	 * Each tick flips the time view between visible and invisible. The tick interval is set inside
	 * BlinkTimer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Starts false, so the first tick hides the time view and the second shows it.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader pendingLoader;

	private void startRefreshSpin() {
		// When the menu item exists, the progress layout replaces its icon at once. Otherwise
		// refreshSpinning records the request, and onCreateOptionsMenu starts the spinner once the
		// item exists. So refreshSpinning is true only while a spin is waiting for its item.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpin() {
		// Clearing the action view brings the normal refresh icon back, and any waiting spin
		// request is dropped.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}

	private void refreshPlayerUi() {
        if (audioService != null) {
			// The player UI changes only while the service is playing this playlist, so another
			// screen's playback never shows here.
			if (isPlayingThisPlaylist()) {
		        if (audioService.hasTrack()) {
		            // The title is set only when the view reference is null, which happens after
		            // onStop or after playTrack clears it. Otherwise the title broadcasts keep it
		            // current.
		            if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
		            }

		            int pos = audioService.getPosition();
		            if (pos != -1) {
	                    setTimeText(TimeFormatter.format(pos));
		            } else {
	                    setTimeText("0:00");
		            }

		            if (audioService.isPlaying()) {
		            	if (timeCurrentView != null) {
		                	// Any pending copy is removed before reposting, so only one progress
		                	// loop runs at a time.
		                	timeCurrentView.removeCallbacks(progressRunnable);
		                	timeCurrentView.postDelayed(progressRunnable, 1000);
		            	}
		            }
		        } else {
                    setTimeText("0:00");
		        }

		        updatePlayPauseButtons(audioService.isPlaying());
			}
        }
        
	}
	
	private void savePlaylistFile() {
        // The current playlist goes into the manager's static holder before SAVE starts, because
        // the intent carries only the file name.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.action.SAVE", null, this, Radio140747_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140747_playlist.json");
        Radio140747_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Keep the audio service's playlist position and state in step with a newly loaded playlist.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Without a service or a loaded list nothing happens. When the service has no old
		// playlist, the loaded list is handed over without copying any index or state.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When the service's list is the activity's playlist field itself, the index search
				// is skipped and only the playback state is copied.
				if (oldPlaylist != playlist) {
					if (!oldPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The old index is trusted only while it still points at the track the service
					// is playing. Otherwise the service's current item is looked up in the loaded
					// list, first as an item and then by uri, so a rebuilt list still finds the
					// track. With no current item the position stays -1.
					int oldPosition = oldPlaylist.getCurrentIndex();
					if ((oldPosition == -1) || !AudioItem.areSame(oldPlaylist.getItem(oldPosition), audioService.getCurrentItem())) {
						AudioItem oldTrack = audioService.getCurrentItem();
						if (oldTrack != null) {
							oldPosition = loadedPlaylist.indexOf(oldTrack);
							if (oldPosition == -1)
							{
								// Try to find by uri instead
								oldPosition = loadedPlaylist.indexOfUri(oldTrack.uri);
							}
						} else {
							oldPosition = -1;
						}
					}

					// An index that is invalid, for example -1 when the track was not found,
					// leaves the loaded list's current index unchanged. Example: the service is
					// playing uri "b" at index 3 of the old list, and the rebuilt list has "b" at
					// 1, so the loaded index becomes 1.
					if (loadedPlaylist.isValidIndex(oldPosition)) {
						loadedPlaylist.setCurrentIndex(oldPosition);
					}
				}

				// The service's playback state is copied onto the loaded list, so the rows show
				// the real state after the swap.
				loadedPlaylist.playbackState = audioService.getState();
			}

			// The service always ends up holding the loaded list, even when the two lists did not
			// match and the index search was skipped.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving it, which
		// avoids two saves of the same file at once.
		if (playlistExpandable && !Radio140747_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
		}

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// serviceStarted is reset along with serviceBound, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);

			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregistering and nulling each receiver here is what lets onStart register fresh ones on
		// the next start.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stops the progress loop while the screen is not visible.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		// Dropping these references makes the next refreshPlayerUi look up the views and rewrite
		// the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists go back to the manager. An EXPANDED status triggers a new
		// expansion. A SAVED status reloads the file if it is at most 1000*60*60*24 = 86,400,000
		// ms old. Any other status leaves the list as it is.
		if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio140747_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
                final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;   // mills-secs * secs * mins * hours
				startLoadPlaylist(MAX_AGE_MILLISECS);
			}
		}
	}

    private void startLoadPlaylist(long maxAgeMillisSecs) {
        // The manager is given the file name and the maximum age in milliseconds. onCreate passes
        // 0 while track info is being restored.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140747.PlaylistManager.action.LOAD", null, Radio140747.this,
                Radio140747_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140747_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisSecs);
        startService(intent);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The item whose info is being fetched is saved as a Parcelable. onCreate uses it to tell
		// that a fetch was in progress and to pick the load age.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastStreamHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the dialog only while it is showing. Otherwise the
		// earlier trackInfoScrollY value is neither refreshed nor saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview); 
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// These values are read back in onCreate rather than in onRestoreInstanceState, which only
		// calls the base class.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved each time the screen loses focus, so a
		// later refreshTrackList scrolls back to it.
		savePlaylistState();

        retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The framework calls this while tearing the activity down for a configuration change,
		// after onPause has already cleared the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Recorded from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * The track index from the "AutoPlayTrack" intent extra on a fresh start, or -1 for none. It
	 * is cleared once an auto play is attempted.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Restored from saved state or derived from playlistExpandable. The refresh menu item exists
	 * only while this is true.
	 */
	private boolean needRefreshAction;

	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;

	/**
	 * These permission flags decide which context-menu entries onCreateTrackMenu adds and whether
	 * the matching actions run.
	 */
	private boolean alarmAllowed = false;
	private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareAllowed = true;
	private boolean shareVisible = true;

	private int primaryColor = -0x20000001;
	private int secondaryColor = -0x20000001;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When share is visible, it is forced into the toolbar as an always-shown action with its
		// own icon. Otherwise it is removed from the menu.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// When the refresh action is kept, a spin requested before the menu existed is started
		// now. Without it, refreshMenuItem is nulled, so later spin requests only set the flag.
		if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshSpinning) {
	        	startRefreshSpin();
	        }
		} else {
	        refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        String nowPlaying;

        switch (item.getItemId()) {
        	// Only shows a message. No scrolling happens.
        	case R.id.goto_current_track:
                Toast.makeText(Radio140747.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
         	case R.id.refresh:
                // The list position is saved before a fresh expansion starts.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio140747");
                handled = true;
                break;

            case R.id.share:
                nowPlaying = "";
                // A title equal to no_track is not shared, and a shareable current item adds its
                // uri. Without a service track, the playlist's current item is used. With nothing
                // at all, the app name fills the message.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && (currentItem.isShareable())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // Provide default message
                    final String appName = AppInfo.getAppName(this, textStyleIndex);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

        	case R.id.stop:
        		if (audioService != null) {
	     			// Stop playing the track
	     			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            	startService(intent);
        		}
     			handled = true;
         		break;

        	// Neither shuffle entry sets handled, so the base class also sees these items.
        	case R.id.shuffle_mode_off:
        		setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        		break;
        	case R.id.shuffle_mode_on:
        		setShuffleMode(ShuffleMode.SHUFFLE, null);
        		break;

        	case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists. Otherwise the
                // base class gets them.
                if (playlist != null) {
            		setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
        		break;
        	case R.id.repeat_mode_single:
                if (playlist != null) {
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
        		break;
        	case R.id.repeat_mode_all:
                if (playlist != null) {
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
        		break;
        }

        // Any item not handled above goes to the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled;
    }

	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The mode is applied to the service and to the activity's playlist, then saved by name
		// under REPEAT_MODE. The optional message appears as a toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// The service's playlist is set separately from the activity's. They may be different
		// objects, or the same one after onServiceConnected adopted it. The mode is saved by name
		// under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
		// A colour of -1 means no swatch was found, so the control background keeps its current
		// colour.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

        // The swatch's text colour becomes the tint for the icons and texts. A textColor of -1
        // falls back to the theme's primary colour.
        applyToolbarColor(textColor);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu titleOut, int position) {
        // Each entry uses the row position as its item id and an action constant as its group,
        // which is what onContextItemSelected decodes. An invalid position gives an empty menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audio = playlist.getItem(position);

            if (audio != null) {
                titleOut.setHeaderTitle(audio.title);
                titleOut.add(AUDIO_GET_INFO_STREAM, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                titleOut.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check that setAsSound
            // makes.
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    titleOut.add(AUDIO_SET_AS_RINGTONE_GROUP, position,
                            0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                titleOut.add(AUDIO_SET_AS_NOTIFICATION_SOUND_GROUP, position,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                titleOut.add(AUDIO_SET_AS_ALARM_SOUND_GROUP, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                titleOut.add(AUDIO_SHARE_GROUP, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position, as onCreateTrackMenu passes it, and the
		// group id selects the action. An id of -1 goes to the superclass.
		int pos = item.getItemId();
		int group = item.getGroupId();

		Intent intent = null;

		if (pos == -1) {
			return super.onContextItemSelected(item);
		}

		// Each case looks up the item at pos again, so a list that changed since the menu opened
		// acts on whatever item now sits at that position.
		switch (group) {
			case AUDIO_StreamCacheAndPlay:
                // Only downloadable items that are not live streams are cached and played.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);
                    if ((audio != null) && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps each PendingIntent distinct.
                        // PendingIntents that differ only in extras would otherwise match an
                        // earlier one, which, with flags 0, keeps its old extras.
                        int requestCode = IdGenerator.next();

                        Playlist thisPlaylist = playlist;
                        String title = audio.title;

                        // Schedule an intent from AudioService to start playing this track
                        intent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", pos);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio140747_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }

                        // A second PendingIntent that can reload the JSON playlist travels inside
                        // the play intent. The service can then restore the list if it has to play
                        // after this screen is gone.
                        Intent loadIntent = Radio140747_PlaylistManager.createLoadIntent(
                                this, "Radio140747_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent;
                        pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service is called directly. Without it, an
                            // equivalent DOWNLOAD intent with autoplay carries the same play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audio.uri, false, true, pendingIntent);
                            } else {
                                // Download through the cache service, then play
                                intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audio.uri);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio140747");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
				break;
			
			case AUDIO_CACHE_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);
                    if ((audio != null) && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // Queues the download without playing. The unbound path sends DOWNLOAD
                        // with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audio.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audio.uri);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
				break;
				
			case AUDIO_STOP_DOWNLOAD_GROUP:
                // Cancelling works only through the bound cache service. There is no intent
                // fallback for it.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audio = playlist.getItem(pos);
                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                    }
                }
				break;
				
			case AUDIO_ERASE_CACHE_GROUP:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);
                    if (audio != null) {
                        // Deletes directly when the cache service is bound, and otherwise sends a
                        // DELETE intent for the same uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audio.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audio.uri);
                            startService(intent);
                        }
                    }
                }
				break;
			case AUDIO_GET_INFO_STREAM:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(pos);
                    if (audio != null) {
                        audio.type.isLiveStream();
                        // The item is stored before dialog 3 opens, because onPrepareDialog for
                        // that dialog starts the fetch from pendingItem.
                        pendingItem = audio;
                        showDialog(3);
                    }
                }
				break;
			// The row's play button and the menu's play entry share one path.
			case AUDIO_PLAY_BUTTON: // Start / Resume playing rows special button
			case AUDIO_PLAY:	// Start / Resume playing
				playTrack(pos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio140747");
				break;
			case AUDIO_PAUSE:	// Pause playback
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        // Pause and stop act only when the service is on this playlist and the
                        // item is the current one. Otherwise the choice is consumed with no effect.
                        if (playlist.isCurrentIndex(pos)) {
							audioService.playerType = 3;
                            audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case AUDIO_STOP:	// Stop playing in progress
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(pos)) {
							audioService.playerType = 3;
                            audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case AUDIO_REMOVE_FROM_CACHE:
                if ((audioService != null) && (playlist != null)) {
                    boolean removing = false;

                    // For the current track of the playlist the service is on, playback is
                    // stopped before its cache entry's progress is reset to 0. Rows are redrawn only when
                    // something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                        	audioCacheService.updateProgress(playlist.getUri(pos), 0);
                        }
						removing = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(pos), 0);
						removing = true;
					}
					
					if (removing) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
                }
				break;
			// Write-settings permission is checked first. When it is granted, the flow moves on to
			// storage permission. Otherwise the system settings screen is offered, and
			// onActivityResult resumes the storage step.
			case AUDIO_SET_AS_RINGTONE_GROUP:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQ_STORAGE_PERMISSION_FOR_RINGTONE, pos);
					} else {
						requestWriteSettingsPermission(REQ_STORAGE_PERMISSION_FOR_RINGTONE, pos);
					}
				}
				break;
				
			case AUDIO_SET_AS_NOTIFICATION_SOUND_GROUP:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(
								REQ_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, pos);
					} else {
						requestWriteSettingsPermission(
								REQ_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, pos);
					}
				}
		        break;

			case AUDIO_SET_AS_ALARM_SOUND_GROUP:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(
								REQ_STORAGE_PERMISSION_FOR_ALARM_SOUND, pos);
					} else {
						requestWriteSettingsPermission(
								REQ_STORAGE_PERMISSION_FOR_ALARM_SOUND, pos);
					}
				}
				break;

            case AUDIO_SHARE_GROUP:
                String nowPlaying = "";
                // The intent is started only when an item was found. Every other outcome still
                // returns true through the shared return below.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(pos);
                        if (audio != null) {
                            // Share best information available
                            nowPlaying = buildNowPlayingText(audio);
                            // Applies only if the formatted text came back empty, in which case
                            // the app name is used in the listening_to format instead.
                            if (nowPlaying.length() == 0) {
                                final String appName = AppInfo.getAppName(this, textStyleIndex);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Group ids not listed above, such as those of items added by the base class, go to
            // the base class.
            default:
                return super.onContextItemSelected(item);
		}
		return true;
	}

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// The pending values are stored first, because the answer comes back in onActivityResult
		// under request code 50.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

        showDialogWithActions(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system page for granting this package write-settings access.
                        // The package: uri selects the app.
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        myIntent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(myIntent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
	}

	private void showDialogWithActions(String message,
			DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument, while the
		// cancel listener covers back-press or outside-touch dismissal.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesNoListener)
				.setNegativeButton(android.R.string.cancel, yesNoListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
    }

	private void setAsSound(int trackNumber, int type) {
		// If no storage available, say so
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
	        AudioItem item = null;
	        
	        // Find playlist item for the track
	        if (playlist != null) {
	        	// An out-of-range track number leaves item null, which gives the "could not get
	        	// selected item" toast rather than an exception.
	        	if (playlist.isValidIndex(trackNumber)) {
	        		item = playlist.getItem(trackNumber);
	        	}
	        } else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            return;
	        }
	        
	        if (item == null) {
	    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		return;
	        }

			// Live streams cannot become sounds, so they are rejected with a message naming the
			// sound type.
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
				return;
			}

            if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

	        // Send intent to SetRingtoneService to handle setting the ringtone
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		} else {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String ringtoneTypeLabel(int type) {
		int resId;
		// Only the three RingtoneManager types used in this class are mapped. Any other value
		// throws IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);  
		}
		return getString(resId);
	}

	private void playTrack(int pos) {
        // Set current index, then play the track

        if (playlist != null) {
            // The index is set first, so the service sees the chosen track as current when it
            // receives the playlist below.
            playlist.setCurrentIndex(pos);
        }

        // The item comes from the adapter, which shows the same playlist. Without an adapter or an
        // item at pos, nothing is played. This assumes recyclerView exists.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audio = null;
        if (adapter != null) {
        	audio = adapter.getItem(pos);
        }
	    if (audio != null) {
			if (audioService != null) {
				// Make sure service knows about current playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
        		audioService.setAutoPlay(false);

				// Start playing the track
				Intent intent = new Intent(audioService.getPlayAction(), null, 
						this, audioService.getClass());
				intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", pos);
		        startService(intent);

				// Clearing the title view makes refreshPlayerUi write the new track's title.
				trackTitleView = null;

		        // When the service is not bound, the PLAY intent is also used to bind, and
		        // onServiceConnected refreshes the UI once connected.
		        if (!serviceBound) {
		        	serviceStarted = true;
			        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		        } else {
		            refreshPlayerUi();
		        }
			}
		}
        
	}
	
	// -----------------------------------------------------------------------
	// Context menu
	// -----------------------------------------------------------------------

    private final static int AUDIO_GET_INFO_STREAM = 6;
    /**
     * Context-menu group ids, which double as the action keys in onContextItemSelected. They must
     * stay distinct from one another, and item ids of -1 are passed to the base class before any
     * group is checked.
     */
    private final static int AUDIO_PLAY_BUTTON = 14;
    private final static int AUDIO_PLAY = 15;
    private final static int AUDIO_PAUSE = 16;
    private final static int AUDIO_STOP = 17;
    private final static int AUDIO_REMOVE_FROM_CACHE = 18;
    private final static int AUDIO_ERASE_CACHE_GROUP = 19;
    
	/**
	 * The sound and share groups use 1 to 4, which do not overlap the other group values.
	 */
	private final static int AUDIO_SET_AS_RINGTONE_GROUP = 1;
	private final static int AUDIO_SET_AS_NOTIFICATION_SOUND_GROUP = 2;
	private final static int AUDIO_SET_AS_ALARM_SOUND_GROUP = 3;
	private final static int AUDIO_SHARE_GROUP = 4;

    private final static int AUDIO_StreamCacheAndPlay = 11;
    private final static int AUDIO_CACHE_DOWNLOAD_GROUP = 12;
    private final static int AUDIO_STOP_DOWNLOAD_GROUP = 13;

    // -----------------------------------------------------------------------

    private Playlist playlist;

    /**
     * Dialog 2 shows track info, and both closing it with OK and cancelling it clear
     * showingTrackInfo, so saved state does not reopen it. Dialog 3 is the indeterminate wait
     * shown during a fetch. Other ids go to the base class.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
        case 2: {
			LayoutInflater inflater;
			View layout;

			inflater = LayoutInflater.from(this);
			layout = inflater.inflate(R.layout.audio_track_info, null);
			trackInfoView = layout;

    		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        @Override
		        public final void onClick(DialogInterface dialog, int whichButton) {
		        	showingTrackInfo = false;
		        }
			})
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();

			return dialog;
        }
        
        case 3: {	// Wait while finding track information
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Cancelling the wait cancels the running fetch, forgets the item and removes the
				// managed dialog, so the next showDialog(3) builds a new one. This happens only
				// while a task exists.
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			
			return dialog;
        }
        }
        
        return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: {
			// The views are filled only while showingTrackInfo is set and the layout exists. Each
			// optional section hides its heading, divider line and text together when its value is
			// null or empty.
			if (showingTrackInfo && (trackInfoView != null)) {
		        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
		        if (titleView != null) {
		        	String value;

		        	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		        		titleView.setText(trackInfoTitle);
		        	} else {
		        		value = getString(R.string.track_has_no_title);
	        			titleView.setText(value);
		        	}
		        }

		        // "Artist" may be null or empty, and hide line and label
		        View headingView = trackInfoView.findViewById(R.id.artist_heading); 
		        View lineView = trackInfoView.findViewById(R.id.artist_line);
		        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                    	headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                    	lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                    	textView.setText(trackInfoArtist);
                    	textView.setVisibility(View.VISIBLE);
                    }
		        } else {
                    if (headingView != null) {
                    	headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                    	lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                    	textView.setVisibility(View.GONE);
                    }
		        }

		        // "Album" may be null or empty, and hide line and label
		        headingView = trackInfoView.findViewById(R.id.album_heading); 
		        lineView = trackInfoView.findViewById(R.id.album_line);
		        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                    	headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                    	lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                    	textView.setText(trackInfoAlbum);
                    	textView.setVisibility(View.VISIBLE);
                    }
		        } else {
                    if (headingView != null) {
                    	headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                    	lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                    	textView.setVisibility(View.GONE);
                    }
		        }
		        
		        // "Year" may be null or empty, and hide line and label
		        headingView = trackInfoView.findViewById(R.id.year_heading); 
		        lineView = trackInfoView.findViewById(R.id.year_line);
		        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                    	headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                    	lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                    	textView.setText(trackInfoYear);
                    	textView.setVisibility(View.VISIBLE);
                    }
		        } else {
                    if (headingView != null) {
                    	headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                    	lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                    	textView.setVisibility(View.GONE);
                    }
		        }

		        // SHOUTcast info may be null or empty, and hide line and label
		        headingView = trackInfoView.findViewById(R.id.shoutcast_heading); 
		        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                    	headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                    	lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                    	textView.setText(trackInfoShoutcast);
                    	textView.setVisibility(View.VISIBLE);
                    }
		        } else {
                    if (headingView != null) {
                    	headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                    	lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                    	textView.setVisibility(View.GONE);
                    }
		        }

		        // Description may be null or empty, and hide line and label
		        headingView = trackInfoView.findViewById(R.id.description_heading); 
		        lineView = trackInfoView.findViewById(R.id.description_line);
		        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                    	headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                    	lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                    	textView.setText(trackInfoDescription);
                    	textView.setVisibility(View.VISIBLE);
				        // The saved scroll position is applied in a posted runnable, so it runs
				        // after the dialog has laid out its content. Only the description branch
				        // restores it.
				        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview); 
				        if (scrollView != null) {
				        	scrollView.post(new Runnable() {
				        		@Override
				        		public final void run()
				        		{
					        		scrollView.scrollTo(0, trackInfoScrollY);
				        		}
				        	});
				        }
                    }
		        } else {
                    if (headingView != null) {
                    	headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                    	lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                    	textView.setVisibility(View.GONE);
                    }
		        }
			}
			break;
		}
		
		case 3: {	// Fill in track info
			final AudioItem item = pendingItem;
			
			// Without an item the dialog is removed through a posted runnable rather than at once,
			// so the removal runs after the current show has finished.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
			
			// For live streams, a uri that equals lastStreamHtml, or a null uri, is shown at once
			// with empty stream info and no fetch.
			if (item.type.isLiveStream()) {
				// A stream whose uri equals lastStreamHtml is shown without a new fetch.
				if (!isNewStreamHtml(item.uri)) {
					// No new info to fetch, show what we have
					showTrackInfo(item, StreamInfo.emptyStreamInfo());
					break;
				}
				
				pendingItem = item;

				StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener() {
					@Override
					public void onStreamInfo(StreamInfo info) {
						removeDialog(3);
				        if (info == null) {
					        StreamInfo _info = StreamInfo.emptyStreamInfo();
							showTrackInfo(item, _info);
				        } else {
							showTrackInfo(item, info);
				        }
					}

					@Override
					public void onError(String url, int code) {
						// A missing or malformed status page marks the uri, so it is not fetched
						// again; other errors leave lastStreamHtml as it was.
						if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_HTML) {
							lastStreamHtml = url;
						}
					}
				};

				// Use an asynchronous task to get the stream's info
				StreamInfoTask task = new StreamInfoTask(listener);
				// infoTask is recorded so that cancelling dialog 3 or destroying the activity can
				// cancel the fetch.
				infoTask = task;
		        task.execute(new String[] { item.uri });
			} else {
				pendingItem = item;

				// The tags come back as TrackInfo, which the listener shows with the item's title
				// and description.
				final TrackInfoCallback listener = new Radio140747TrackInfoListener(this, item);

				// Asset tracks are read through an asset file descriptor, and all other uris go to
				// MetadataTask.
				if (item.isAsset()) {
					// Task gets information in background and recalls us on UI thread
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					AssetFileDescriptor assetFd = null;
					try {
						String path = item.uri;
						// The path is the playlist folder, or the built-in folder when there is no
						// playlist, followed by the uri. Example: a folder of
						// "Radio140747/radio_playlist_444400_278432_140747" with a uri of "a.mp3"
						// gives "Radio140747/radio_playlist_444400_278432_140747/a.mp3". An empty
						// folder leaves the uri alone.
						String folder = playlist != null ? playlist.folder : "Radio140747/radio_playlist_444400_278432_140747";
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}

						// openFd throws IOException for a missing asset or one stored compressed.
						// The catch then clears the task and the item and removes the wait dialog.
						assetFd = getAssets().openFd(path);
						task.execute(new AssetFileDescriptor[] { assetFd });
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
					}
				} else {
					// Task gets information in background and recalls us on UI thread
					MetadataTask task = new MetadataTask(listener);
					infoTask = task;
					task.execute(new String[] { item.uri });
				}
			}
		}
        }
    }

	private boolean isNewStreamHtml(String fromURL) {
		// The result is false for a null uri, so null uris are never fetched, and false again for
		// the uri last marked in lastStreamHtml.
		return (fromURL != null) && !fromURL.equals(lastStreamHtml);
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The task and the pending item are cleared before anything is posted, so a state save
		// made before the runnable runs no longer reports a fetch in progress.
		infoTask = null;
		pendingItem = null;
		if (handler == null) {
			return;
		}
		
		// The rest runs on the handler's thread, because callers such as task callbacks may not be
		// on it, and dialogs must be handled there.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);
		        
				String CR = System.getProperty("line.separator");
				String shoutCast = "";
				String title = "";
		        // emptyStreamInfo() is compared by identity. Only null and the shared empty instance skip
		        // the server details.
		        if (info == null || info == StreamInfo.emptyStreamInfo()) {
			        title = item.title;
			        shoutCast = "";
		        } else {
				    if (info.getSongTitle().length() > 0) {
				        title = item.title + CR + CR + info.getSongTitle();
				    } else {
				        title = item.title;
				    }

				    shoutCast = "";
				    // The server details take five lines: online or offline depending on whether
				    // online is non-zero, current and unique listeners, peak listeners, maximum
				    // listeners, and bitrate.
				    shoutCast += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CR;
				    shoutCast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + CR;
				    shoutCast += getString(R.string.metadata_peak_listeners, info.peakListeners) + CR;
				    shoutCast += getString(R.string.metadata_max_listeners, info.maxListeners) + CR;
				    shoutCast += getString(R.string.metadata_bitrate, info.bitrate);
		        }

				trackInfoTitle = title;
				trackInfoShoutcast = shoutCast;
				// Artist, album and year are cleared, so onPrepareDialog hides those sections. The
				// scroll starts at the top for every new result.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				
				showingTrackInfo = true;
    			showDialog(2);	// Update the dialog and show it

                isNewStreamHtml(item.uri);
			}
		});
	}

	/////////////////////////////////////////////////////////////////////
	// Lifecycle methods
	/////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The broadcast manager must be ready before onStart registers receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio140747_activity_title);

        // The controls stub is swapped to this screen's radio controls layout before inflation.
        // When inflation returns no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Change the view stub's layout, then inflate it
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps the id declared by its own root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);	// Unable to inflate, so hide it
            }
        }

        // The buttons are looked up only after the stub has been inflated, because they live in
        // the radio controls layout.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null) {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
        	stopButton.setOnClickListener(this);
        }

        // The layout must contain the list, because later code uses recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name's resource id is looked up once and reused for the app name in share texts.
        if (textStyleIndex == -1) {
            textStyleIndex = AppInfo.getAppNameResId(this);
        }

        // True when track info was showing or being fetched before recreation
        boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the info dialog was showing or a fetch was still in
		// progress, and in that case the playlist load below uses a maximum age of 0.
		if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastStreamHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
	            setTrackTitle(statusText);
	        }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
            restoringTrackInfo = false;
		}

        final Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh start reads the AutoPlayTrack extra, so recreation after rotation does
            // not replay the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
		    fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play on a fresh start that did not come from a notification
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
		
        // When the manager is idle, an expandable playlist is requested from it. Otherwise the
        // list is built straight from the resource arrays and shown at once. When the manager is
        // already loading, the PLAYLIST_LOADED broadcast will bring the list, so only the flags
        // and spinner are set here.
        if (!Radio140747_PlaylistManager.isLoading(this)) {
	        // Kickoff loader to start retrieving playlist
            playlistExpandable = Playlist.isExpandable(this,
    				R.array.Radio140747_track_types, R.array.Radio140747_track_files);
			if (playlistExpandable) {
                needRefreshAction = true;

                final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;   // mills-secs * secs * mins * hours
                // The usual maximum age is 1000*60*60*24 = 86,400,000 ms, or one day. It drops to
                // 0 while track info is being restored.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0L : MAX_AGE_MILLISECS;
                startLoadPlaylist(maxAge);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
		        builder.folder = "Radio140747/radio_playlist_444400_278432_140747";
				builder = builder.withResources(this, 
						R.array.Radio140747_track_files,
						R.array.Radio140747_track_titles,
						R.array.Radio140747_track_descriptions,
						R.array.Radio140747_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
		        builder.shuffleMode = getShuffleMode();
		        builder.repeatMode = RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
        } else {
            // After recreation these flags come from the bundle, so they are computed again only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio140747_track_types, R.array.Radio140747_track_files);
                needRefreshAction = playlistExpandable;
            }

			if (Radio140747_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is attached here and again in onDelayedAdLoad.
        AdManager.attachBanner(this, bannerLayout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 applies theme colours until a swatch arrives through onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, bannerLayout);
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and the blinker stopped. The service bindings and
        // receivers were already released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;

		super.onDestroy();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
        // access is now granted and a request is waiting, the flow moves on to the
        // storage-permission step. Otherwise the waiting request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each case uses the track index stored before the prompt. An empty grantResults array, as
        // when the prompt is interrupted, sets nothing.
        switch (requestCode) {
            case REQ_STORAGE_PERMISSION_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set ringtone
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQ_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set notification sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQ_STORAGE_PERMISSION_FOR_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set alarm sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, including results handed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Set the TextView that shows the playback time to the given message.
	 */
	private void setTimeText(String message) {
		// The view is looked up lazily, so calls made before or after its lookup still work, and
		// calls are ignored when the layout lacks it.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(message);
		}
	}

    /**
     * Set the TextView that contains the track title to the given message.
     */
    private void setTrackTitle(String message) {
		// The text is stored even when no view exists, so instance state and the Stopped and
		// NOW_PLAYING_TEXT_CHANGED checks see the latest title.
		statusText = message;	// Save current track title

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying7) {
        // Pause shows only when the caller reports playing and the service is on this playlist.
        // Play and pause are never visible together, and the early return ends the method once
        // pause is shown.
        boolean showPause = isPlaying7 && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
	}

    /**
     * Defaults to STREAM until onStart reads the preferred player type.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                case R.id.pause:	// Pause playback
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.play: // Start / Resume playing
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        // Start playing track
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play gives the service this playlist and asks for its current index, or
                        // for index 0 when there is no playlist.
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio140747");
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        // Stop the track
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.next:
                    // Next and previous go through the service when it is playing this playlist.
                    // Otherwise they only move the local playlist's current index and redraw the
                    // rows, and without a playlist they show an error.
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        final String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(ShuffleMode.SHUFFLE, message);
                    } else {
                        final String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(ShuffleMode.SEQUENTIAL, message);
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each time with
                    // a toast. Without a playlist the cycle starts from OFF.
                    RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

	//----------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields without a
         * null check.
         */
        Radio140747 activity;

        /**
         * Runs off the UI thread and compares each cache entry of the playlist with the files on
         * disk and with the player state. It returns a Boolean that is true when any entry
         * changed, and the loops check isCancelled before each track.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The two network flags are read once per pass. Without wifi, no file counts as
                // available, which is how the existing comments below behave.
                boolean wifi = NetworkState.isWifi();
                boolean allowCaching = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead of a real current item.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // fileAvailable stays false unless wifi is true and fileName is
                                // non-empty. A pinned entry whose file is not found that way is
                                // unpinned.
                                if (cacheItem.pinned) {
                                    // If the cached file is missing, clear pinned flag
                                    boolean fileAvailable = false;
                                    String path = cacheItem.fileName;
                                    if (wifi && activity.audioCacheService != null && path != null && path.length() > 0) {
                                        String fullPath = activity.audioCacheService.getCacheFilePath(path);
                                        File file = new File(fullPath);
                                        fileAvailable = file.exists();
                                    }
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setFlag(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Pin the item if its file is available, otherwise reset its state
                                    boolean fileAvailable = false;
                                    String path = cacheItem.fileName;
                                    if (wifi && activity.audioCacheService != null && path != null && path.length() > 0) {
                                        String fullPath = activity.audioCacheService.getCacheFilePath(path);
                                        File file = new File(fullPath);
                                        fileAvailable = file.exists();
                                    }
                                    if (fileAvailable) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued entries are queued again only while downloads are allowed
                                // and the item is downloadable and not live. Otherwise an entry
                                // left in PLAYING or STREAMING is set to STOPPED unless it is the
                                // current item of this playlist.
                                if (allowCaching && (state == CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // Items no longer being played are marked stopped
                                    if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                        if (!playing || !isCurrentItem) {
                                            activity.audioCacheService.setState(url, CacheState.STOPPED);
                                            dataChanged = true;
                                        }
                                    }
                                }
                            }
		
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped player leaves the entry as set above.
                            if (playing && isCurrentItem) {
                                // Mirror the player's state on the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.audioCacheService.setState(url, CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pinned and downloaded checks run,
                    // with no player-state work.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // If the cached file is missing, clear pinned flag
                                    boolean fileAvailable = false;
                                    String path = cacheItem.fileName;
                                    if (wifi && activity.audioCacheService != null && path != null && path.length() > 0) {
                                        String fullPath = activity.audioCacheService.getCacheFilePath(path);
                                        File file = new File(fullPath);
                                        fileAvailable = file.exists();
                                    }
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setFlag(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Pin the item if its file is available, otherwise reset its state
                                    boolean fileAvailable = false;
                                    String path = cacheItem.fileName;
                                    if (wifi && activity.audioCacheService != null && path != null && path.length() > 0) {
                                        String fullPath = activity.audioCacheService.getCacheFilePath(path);
                                        File file = new File(fullPath);
                                        fileAvailable = file.exists();
                                    }
                                    if (fileAvailable) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
		}

        @Override
        protected final void onPostExecute(Object result) {
			// Runs on the UI thread. The rows are rebound only when the pass changed something and
			// was not cancelled.
			Boolean dataChanged = (Boolean)result;
			
            if (!isCancelled() && dataChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            }
        }
    }
}
