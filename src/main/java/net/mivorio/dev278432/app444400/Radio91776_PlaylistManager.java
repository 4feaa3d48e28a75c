/*
 * An IntentService that runs playlist jobs one intent at a time on its worker thread: it loads a
 * playlist file and checks its age, expands the current playlist with tracks from string-array
 * resources, and saves a playlist to a file. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, so the static helpers can report progress without a reference to the service.
 * Results go out as local broadcasts carrying the filename, status or playlist id. Loaded and
 * expanded playlists go into a static field that later EXPAND and SAVE intents read. CANCEL is
 * caught in onStartCommand, ahead of the queue, and flags the running loader or builder.
 */
package net.mivorio.dev278432.app444400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio91776_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast string begins with the value getActionPrefix returns; the extra
	 * keys below do not share that prefix.
	 */
	private static final String ACTION_LOAD="net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE="net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND="net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL="net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_ERROR="net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_LOADED="net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED="net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED="net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED="net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_MAX_AGE_MILLISECS="net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME="net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID="net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID="net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID="net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID="net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING="net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS="net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID="net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Static, so it outlives this service instance; it holds the last playlist loaded, expanded or
	 * passed to setCurrentPlaylist, and it is the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist=null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore=null;
	private volatile Playlist.PlaylistBuilder playlistExpander=null;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and not cleared here, so LOAD or EXPAND intents handled later by
	 * this instance also end as cancelled.
	 */
	private volatile boolean cancelled=false;

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context,String path)
	{
		Intent intent=new Intent(ACTION_LOAD,null,context,Radio91776_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return "net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.";
	}

	public Radio91776_PlaylistManager() {
		super("Radio91776_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, or the loader was cancelled or
	 * failed; in the last two cases the status stays LOADING and the caller decides what to
	 * report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist=null;
		playlistStore=new Playlist.PlaylistLoader();
		if (playlistStore!=null)
		{
			try
			{
				// Taken before the file is loaded, so read time does not count toward the age.
				long now=System.currentTimeMillis();
				playlistStore.load(this,filename);
				if (!playlistStore.isCancelled()&&!playlistStore.hasFailed())
				{
					long age=now-playlistStore.timestamp;
					// A non-positive max age disables the check; otherwise the age must fall in
					// 0..maxAgeMillis, e.g. saved 30 minutes ago gives 1,800,000 ms, inside the
					// 86,400,000 ms default, so FRESH, while a timestamp later than now gives a
					// negative age and STALE.
					if (maxAgeMillis<=0||((age>=0)&&(age<=maxAgeMillis)))
					{
						playlist=playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the UI broadcast that
						// onHandleIntent sends.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, and gives UNKNOWN if nothing
	 * was ever written; valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences settings=context.getSharedPreferences("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager",MODE_PRIVATE);
		if (settings!=null&&settings.contains("STATUS"))
		{
			status=PlaylistStatus.valueOf(settings.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sends the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename,String playlistId)
	{
		// Inform UI
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename!=null)
			intent.putExtra(EXTRA_FILENAME,filename);
		if (playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist=value;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist,String filename)
	{
		if ((playlist==null)||(filename==null)||("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING also tells onDestroy to leave the store alone, so a save in progress is not
		// cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistStore=new Playlist.PlaylistLoader(playlist);
		if (playlistStore!=null)
		{
			try
			{
				playlistStore.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				// Inform UI
				Intent intent=new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME,filename);
				broadcaster.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus value)
	{
		status=value;
		// Save status in persistent storage
		SharedPreferences settings=getSharedPreferences("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager",MODE_PRIVATE);
		if (settings!=null)
		{
			SharedPreferences.Editor editor=settings.edit();
			if (editor!=null)
			{
				editor.putString("STATUS",value.name());
				// commit writes synchronously, so readStatus in any component sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers go through the stored status, so they report the last value written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		return (status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		return (status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any intent is handled, so every broadcast helper can use it.
		broadcaster=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel loader
		if ((status!=PlaylistStatus.SAVING)
		    	&&(playlistStore!=null)&&(playlistStore.isPending()||playlistStore.isRunning()))
		{
			playlistStore.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel expander
	    if ((playlistExpander!=null)&&(playlistExpander.isPending()||playlistExpander.isRunning()))
	    {
	    	playlistExpander.cancel();
	    }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent!=null)
		{
			final String action=intent.getAction();
			// Without the extra the max age defaults to 24 hours, 86,400,000 ms; createLoadIntent
			// passes 0 instead.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24L*60L*60L*1000L);
				if (filename==null||"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist=loadPlaylist(filename,maxAgeMillis);
				// Any of these flags turns the outcome into CANCELLED_LOADING, even if a playlist
				// was read.
				if (cancelled||((playlistStore!=null)&&playlistStore.isCancelled())
						||((playlistExpander!=null)&&playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra lets receivers tell NOT_FOUND, STALE, ERROR_LOADING or a failed
				// load (still LOADING) apart.
				if (playlist==null)
				{
					// Report failure
					// Inform UI
					Intent notLoadedIntent=new Intent();
					notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME,filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
				else
				{
					// Inform UI
					if (playlist!=null)
					{
						Intent loadedIntent=new Intent();
						loadedIntent.setAction(BROADCAST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so a failed load keeps the earlier playlist
						// for EXPAND and SAVE.
						currentPlaylist=playlist;
						loadedIntent.putExtra(EXTRA_FILENAME,filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				boolean saveAfterExpand=false;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist template=currentPlaylist;
				if (template==null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId=template.id;
				Playlist expandedPlaylist=null;
				// A missing extra gives 0, which is no resource id, so getStringArray below would
				// throw; each extra must name a string array.
				int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string turns saving off; a missing filename is null, the flag is
				// still read, and a later savePlaylist(null) ends in ERROR_SAVING.
				if (!"".equals(filename))
				{
					saveAfterExpand=intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
				}
				else
				{
					filename=null;
					saveAfterExpand=false;
				}
				
				Resources resources=null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				}
				else
					resources=getResources();

				if (resources!=null)
				{
					// The builder takes the template's id and name, so the expanded playlist keeps
					// the template's id.
					playlistExpander=new Playlist.PlaylistBuilder(template.id,template.name);
					if (playlistExpander!=null)
					{
						String[] files=resources.getStringArray(filesResId);
						String[] titles=resources.getStringArray(titlesResId);
						String[] descriptions=resources.getStringArray(descriptionsResId);
						String[] trackTypes=resources.getStringArray(trackTypesResId);
						playlistExpander.description=template.description;
						playlistExpander.author=template.author;
						playlistExpander.category=template.category;
						playlistExpander.artwork=template.artwork;
						// The folder too, so the expanded list's asset tracks still play from it.
						playlistExpander.folder=template.folder;
						expandedPlaylist=playlistExpander.addTracks(files,titles,descriptions,trackTypes).build();
					}
				}
				// A cancel that reaches the builder wins even if build already returned a
				// playlist.
				if ((playlistExpander!=null)&&playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expandedPlaylist!=null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Inform UI
					if (expandedPlaylist!=null)
					{
						Intent expandedIntent=new Intent();
						expandedIntent.setAction(BROADCAST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the current playlist lets a later SAVE intent write the
						// expanded list.
						currentPlaylist=expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// Saving comes after the EXPANDED broadcast, so listeners see EXPANDED first,
					// then SAVED or an error.
					if (saveAfterExpand)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at handling time, which may be a playlist from a LOAD
				// or EXPAND queued earlier.
				Playlist playlist=currentPlaylist;
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent may still be busy with
	 * an earlier one, so cancellation must be flagged here; the CANCEL intent is still passed to
	 * super and reaches the queue, where it is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		if ((intent!=null)&&ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled=true;
			if (playlistStore!=null)
				playlistStore.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander!=null)
				playlistExpander.cancel();
			// Asks the service to stop once the running job has been flagged.
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}

}
