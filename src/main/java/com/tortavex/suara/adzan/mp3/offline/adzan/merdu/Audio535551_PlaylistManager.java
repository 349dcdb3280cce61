/*
 * Runs playlist load, save and expand requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. The latest loaded or expanded playlist is
 * kept in a static field that getCurrentPlaylist returns. Each status change goes both to a field
 * and to private SharedPreferences, so the static helpers can query status without a service
 * instance. Load reads a file through Playlist.PlaylistLoader and marks it STALE when it is older
 * than a maximum age. Save writes the static playlist, and expand builds a new playlist from it
 * plus string-array resources and can save the result. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it flags the service, cancels any loader or expander, and
 * stops the service.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535551_PlaylistManager extends IntentService {

		// Private members

		private static Playlist loadedPlaylist = null;

		/**
		 * Holds the last value passed to setStatus; it is volatile because onDestroy reads it on
		 * the main thread while onHandleIntent writes it on the worker thread.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		/**
		 * Set by a CANCEL intent; nothing in this class resets it, so later LOAD or EXPAND work in
		 * the same instance reports cancellation.
		 */
		private volatile boolean cancelled;
		/**
		 * Keep the most recent loader and expander so onStartCommand and onDestroy, on the main
		 * thread, can cancel work running on the worker thread.
		 */
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistExpander expander;

		private android.support.v4.content.LocalBroadcastManager localBroadcastManager;


		// Construction

		public Audio535551_PlaylistManager() {
			// IntentService uses this name for its worker thread.
			super("Audio535551_PlaylistManager");
		}


		// Helper methods

		static Intent createLoadIntent(Context context, String filename) {
			// Builds an explicit LOAD intent with a max age of 0, which makes loadPlaylistFile
			// accept the file whatever its age, unlike the one-day default onHandleIntent uses
			// when the extra is absent.
			Intent intent = new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager.action.LOAD", null, context, Audio535551_PlaylistManager.class);
			intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
			return intent;
		}

		/**
		 * Returns the playlist only when loading succeeds and the file is young enough, and then
		 * sets FRESH and notifies AudioService; a too-old file sets STALE, a missing file
		 * NOT_FOUND, and a cancelled or failed load returns null without changing status. Example:
		 * maxAge 86400000 and a timestamp 90000000 ms before now give fileAge greater than maxAge,
		 * so STALE; a future timestamp gives a negative age and is also STALE unless maxAge is
		 * non-positive.
		 */
		private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
			Playlist playlist = null;

			loader = new Playlist.PlaylistLoader();

			if (loader != null) {
				try {
					// Taking now before the load means the time spent reading is not added to the
					// file's age.
					long now = System.currentTimeMillis();
					
					loader.load(this, filename);
					
					if (!loader.isCancelled() && !loader.isFailed()) {
						long fileAge = 0;
						
						fileAge = now - loader.timestamp;
						
						// A non-positive maximum age accepts a file of any age
						if (maxAgeMillisecs <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillisecs)) {
							playlist = loader.getPlaylist(this);
							
							setStatus(PlaylistStatus.FRESH);
							
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			return playlist;
		}

		/**
		 * Rejects a null playlist or an empty filename with ERROR_SAVING and an error broadcast;
		 * otherwise it wraps the playlist in a new loader, which also replaces the loader that
		 * onDestroy checks, and broadcasts PLAYLIST_SAVED on success.
		 */
		private void savePlaylistFile(Playlist playlist, String filename) {
			if (playlist == null || filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}

		/**
		 * commit writes synchronously, so the value is persisted before setStatus returns;
		 * getStatus reads the same preferences file under the same key.
		 */
		private void setStatus(PlaylistStatus newStatus) {
			status = newStatus;

			SharedPreferences prefs = getSharedPreferences(
					"com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager",
					Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString("STATUS",
							newStatus.name());
					editor.commit();
				}
			}
		}

		/**
		 * Sends the current status name plus whichever of filename and playlist id are non-null,
		 * so receivers tell the kind of failure from STATUS.
		 */
		private void broadcastError(String filename, String playlistId) {
			Intent intent = new Intent();
			intent.setAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.STATUS", status.name());

			if (filename != null) {
				intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME", filename);
			}

			if (playlistId != null) {
				intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}

			localBroadcastManager.sendBroadcast(intent);
		}


		// Static accessors

		public static String getActionPrefix() {
			// Every action and broadcast string in this class starts with this prefix; the extra
			// keys use a different one.
			return "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager.";
		}

		static PlaylistStatus getStatus(ContextWrapper context) {
			// Reads the persisted status, so it works from any context without a service instance;
			// it returns UNKNOWN when nothing has been stored yet.
			PlaylistStatus status = PlaylistStatus.UNKNOWN;

			SharedPreferences prefs = context.getSharedPreferences("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager", Context.MODE_PRIVATE);
			if (prefs != null && prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}

			return status;
		}

		static Playlist getCurrentPlaylist() {
			return loadedPlaylist;
		}

		static boolean isLoadingOrExpanding(ContextWrapper context) {
			// These checks reflect the last status written, which outlives the service instance
			// that wrote it.
			PlaylistStatus status = getStatus(context);
			return (status == PlaylistStatus.LOADING 
					|| status == PlaylistStatus.EXPANDING);
		}

		static boolean isExpanding(ContextWrapper context) {
			PlaylistStatus status = getStatus(context);
			return (status == PlaylistStatus.EXPANDING);
		}

		static boolean isSavingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = getStatus(context);
			return (status == PlaylistStatus.SAVING 
					|| status == PlaylistStatus.EXPANDING);
		}


		// Package access methods

		static void setCurrentPlaylist(Playlist playlist) {
			// Replaces the static playlist that SAVE writes and EXPAND starts from.
			loadedPlaylist = playlist;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			
			// Needs a Context, so it is set here; every broadcast in this class goes through it
			// and stays within the app process.
			localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Runs on the main thread as each intent arrives, so CANCEL takes effect while earlier
			// intents are still queued or running on the worker thread; the CANCEL intent is still
			// passed to super and later reaches onHandleIntent, where it does nothing.
			if (intent != null) {
				String action = intent.getAction();

				if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager.action.CANCEL".equals(action)) {
					cancelled = true;
					
					if (loader != null) {
						// Marks the loader cancelled directly; loadPlaylistFile and onHandleIntent
						// check isCancelled afterwards.
						loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					}

					if (expander != null) { 
						expander.cancel();
					}

					// stopSelf leads to onDestroy, which cancels any loader or expander still
					// pending or running.
					stopSelf();
				}
			}

			return super.onStartCommand(intent, flags, startId);
		}

		@Override
		public void onDestroy() {
			// Skipped while SAVING, so a save in progress is not marked cancelled.
			if ((status != PlaylistStatus.SAVING) && 
				(loader != null) && 
				(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null && (expander.isPending() || expander.isRunning())) {
				expander.cancel();
			}

			super.onDestroy();
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				Playlist playlist = null;

				String action = intent.getAction();

				if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager.action.LOAD".equals(action)) {
					// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
					// reports true while the file is read.
					setStatus(PlaylistStatus.LOADING);
					
					String filename = intent.getStringExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME");
					// Without the extra, the maximum age is 86400000 ms (24 hours);
					// createLoadIntent passes 0 instead, which accepts any age.
					long maxAge = intent.getLongExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
					
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						playlist = loadPlaylistFile(filename, maxAge);
						
						// Any of the three cancel signals outranks the result, so a playlist
						// already read is not stored as current and CANCELLED_LOADING is
						// broadcast.
						if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else {
							// null covers NOT_FOUND, STALE, ERROR_LOADING and a failed loader
							// whose status is still LOADING; the STATUS extra lets receivers tell
							// these apart.
							if (playlist == null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.STATUS", status.name());
								broadcastIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME", filename);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							} else {
								if (playlist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									
									// Set before the broadcast so receivers calling
									// getCurrentPlaylist get the new playlist.
									loadedPlaylist = playlist;
									
									broadcastIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME", filename);
									broadcastIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
									
									localBroadcastManager.sendBroadcast(broadcastIntent);
								}
							}
						}
					}
				} else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager.action.SAVE".equals(action)) {
					// Saves the static current playlist, not one carried in the intent; with none
					// loaded, savePlaylistFile reports ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					
					String filename = intent.getStringExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME");
					
					savePlaylistFile(loadedPlaylist, filename);
				} else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager.action.EXPAND".equals(action)) {
					// Expansion starts from the static current playlist; with none,
					// ERROR_EXPANDING is broadcast with no filename or id.
					setStatus(PlaylistStatus.EXPANDING);

					Playlist originalPlaylist = loadedPlaylist;

					if (originalPlaylist != null) {
						// The id is kept before building so later error broadcasts carry the
						// original playlist's id.
						String originalPlaylistId = originalPlaylist.id;

						int filesResId = 0;
						int titlesResId = 0;
						int descriptionsResId = 0;
						int trackTypesResId = 0;

						boolean saveAfterExpanding = false;
						String filename = null;

						filesResId = intent.getIntExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILES_RES_ID", 0);
						titlesResId = intent.getIntExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.TITLES_RES_ID", 0);
						descriptionsResId = intent.getIntExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						trackTypesResId = intent.getIntExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						filename = intent.getStringExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME");
						// A null filename passes the empty-string test; if the flag is set,
						// savePlaylistFile then reports ERROR_SAVING after a successful expand.
						saveAfterExpanding = (!"".equals(filename)) 
								&& intent.getBooleanExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

						// Expand the playlist

						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalPlaylist.id);
						} else if (originalPlaylist != null) {
							Resources resources = getResources();

							if (resources != null) {
								// Copies id, name and metadata from the original, then adds tracks
								// from the four string-array resources named by the intent extras.
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.description = originalPlaylist.description;
									expander.publisher = originalPlaylist.publisher;
									expander.author = originalPlaylist.author;
									expander.artwork = originalPlaylist.artwork;
									expander.folder = originalPlaylist.folder;

									Playlist.PlaylistExpander expandedPlaylistExpander = expander.addTracks(files, titles, descriptions, trackTypes);
									playlist = expandedPlaylistExpander.build();
								}
							}
						}

						// A cancelled expander outranks a playlist that was already built.
						if ((expander != null) && (expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalPlaylistId);
						} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								// AudioService is told first, and loadedPlaylist is replaced
								// before sending so receivers calling getCurrentPlaylist see the
								// expanded playlist.
								AudioService.onPlaylistExpanded(playlist);
								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								loadedPlaylist = playlist;

								broadcastIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								localBroadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving sets SAVING and then SAVED or ERROR_SAVING, overwriting
							// EXPANDED in the persisted status.
							if (saveAfterExpanding) {
								savePlaylistFile(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}

				} else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535551.PlaylistManager.action.CANCEL".equals(action)) {
					// Cancellation is handled in onStartCommand
				}
			}
		}
	}
