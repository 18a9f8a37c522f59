/*
 * Handles load, save and expand requests for one static current playlist on the IntentService
 * worker thread. Each outcome is reported both as a local broadcast and as a status stored in
 * shared preferences. LOAD reads a saved PlaylistFile, checks its age, hands it to AudioService
 * and makes it current. SAVE writes the current playlist. EXPAND rebuilds the current playlist's
 * entries from four string-array resources, makes the result current and can then save it. CANCEL
 * is caught in onStartCommand on the main thread, where it marks the PlaylistFile or
 * PlaylistExpander held in the volatile fields and stops the service.
 */
package com.velnefen.songs.zahrahits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile. It
     * mirrors the last value setStatus stored in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file object of the latest load or save. It is put in this field before its work starts,
     * so CANCEL in onStartCommand and onDestroy, both on the main thread, can mark it while the
     * worker thread reads or writes.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander of the latest EXPAND. It is not cleared when that request ends, so later
     * cancels and the LOAD branch's cancellation test still see it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset here, so once set it holds for
     * the rest of this service instance. It is volatile because the worker thread reads it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Action and broadcast names below start with this prefix; the extra keys use the shorter
     * "com.velnefen.songs.zahrahits.PlaylistManager.extra." prefix instead, so the two must not be
     * built from the same string.
     */
    public static String getActionPrefix() {
        return "com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.";
    }
    /**
     * Static, so it outlives each service instance and can be read without one. It is set only
     * after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * The name given to super is used for the IntentService worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }



    @Override
    public void onCreate() {
        // super.onCreate starts the worker thread and its queue.
        super.onCreate();
        // All broadcasts are sent from onHandleIntent, which always runs after onCreate has set
        // this.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The marks are set before super.onDestroy stops the worker's queue. A request already running
     * is not interrupted; it sees the cancel only where it checks the file state, the expander or
     * its result.
     */
    @Override
    public void onDestroy() {
        // While saving, the file object being written is not marked cancelled; pending or running
        // loads are, and a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING ||
                        playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                    playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Built as an explicit intent for this class, so starting a service with it delivers it here.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The action must match the string compared in onHandleIntent exactly.
        Intent intent = new Intent("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.action.LOAD",
                null, context, PlaylistManager.class);
        intent.putExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.FILENAME", fileName);
        // a max age of 0 accepts the saved playlist regardless of its age
        intent.putExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Read by other components. On the worker thread it is replaced only after a LOAD or EXPAND
     * succeeds.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the value setStatus stored, so other components can query it without the service. A
     * missing key gives UNKNOWN; a stored name with no matching PlaylistStatus constant makes
     * valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Must name the same preferences file as writePreference, with the status under the STATUS
        // key.
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * The stored status outlives the service, so these can still report LOADING or EXPANDING after
     * the service stops mid-operation.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus currentState = readStatus(context);
        if (currentState == PlaylistStatus.LOADING || currentState == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus currentState = readStatus(context);
        return (currentState == PlaylistStatus.EXPANDING);
    }

    /**
     * A SAVE request stores SAVING twice, once in onHandleIntent and again in savePlaylist, so
     * this stays true throughout the write.
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus currentState = readStatus(context);
        if (currentState == PlaylistStatus.SAVING || currentState == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Returns a playlist only when the status ends FRESH. Otherwise it returns null with
     * NOT_FOUND, ERROR_LOADING or STALE. If the file object was cancelled during the read, it
     * returns null with the status still LOADING, and onHandleIntent reports the cancel.
     */
    private  Playlist loadPlaylist (String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new file object goes into the field before load starts, so a CANCEL arriving mid-read
        // marks this object rather than an older one.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the age leaves out how long loading took.
                // A maximum age of 0 or less skips the age check entirely.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // build the playlist from the loaded file unless it was cancelled or loading failed
                if (playlistFile.isValid() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    // Is it stale?
                    long age = now - playlistFile.timestamp;
                    // a negative age can happen if the clock is set back after the list is saved
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // list is stale.
                        setStatus(PlaylistStatus.STALE);
                        // Stale lists return null with status STALE. For example, with a one-day
                        // maximum and a file saved 25 hours ago, the age is 90000000 ms and the
                        // list is rejected.
                        return playlist;
                    }
                    // data loaded successfully.
                    // create the playlist
                    playlist = new Playlist(playlistFile, this);
                    // FRESH is stored before AudioService receives the list. onHandleIntent makes
                    // it current and broadcasts afterwards.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // PlaylistFile.load passes FileNotFoundException through as itself, and it is
                // caught before its superclass, so a missing file gives NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Files that cannot be read or parsed end here, including one missing id, entries
                // or timestamp.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist (Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips to ERROR_SAVING below.
        if (playlist != null && fileName != null && !"".equals(fileName) ) {
            // SAVING is stored here too because EXPAND calls this with the status at EXPANDED.
            // While it holds, onDestroy leaves the file being written unmarked.
            setStatus(PlaylistStatus.SAVING);
            // Replaces whatever file object a load left in the field.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    // On failure save marks the object FAILED and throws, which falls through to
                    // ERROR_SAVING below.
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast carries only FILENAME, not the status.
                    broadcastPlaylistSaved(fileName);
                    // saving ok, nothing else to do
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // there are no return statements before this point. That means there is an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError reads the status field, so setStatus has to come first for the broadcast
        // to carry ERROR_SAVING. The same order is kept before every broadcastError call.
        broadcastError(fileName, null);
    }

    /**
     * Both the field and the preference are updated. The field feeds the broadcasts and the
     * preference feeds the static queries. commit() writes synchronously on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every status change costs a synchronous preference write, and all calls shown come from
        // the worker thread.
        writePreference("STATUS", newStatus);
    }

    private void writePreference (String key, PlaylistStatus status) {
        // Fetches the preferences object on each call. A null object or editor skips the write
        // without any report.
        SharedPreferences sp = getSharedPreferences("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName and plId are added only when non-null. LOAD errors pass a file name and EXPAND
     * errors a playlist id, so receivers must allow for either extra to be missing.
     */
    private void broadcastError(String fileName, String plId) {
        Intent intent = new Intent();
        intent.setAction("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set the status before calling this.
        intent.putExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.FILENAME", fileName);
        }
        if (plId != null) {
            intent.putExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.PLAYLIST_ID", plId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs each queued intent in turn on the worker thread. A null intent, a CANCEL or an unknown
     * action changes nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is one day (24 * 60 * 60 * 1000). createLoadIntent
                // always passes 0, which turns the age check in loadPlaylist off.
                long maxAgeMillisecs = intent.getLongExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // No load is tried. With a null name the error broadcast carries no FILENAME.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // Any of three cancel marks counts: the service flag, this load's file object
                // marked CANCELLED, or the last expander's cancel. The test follows the load, so a
                // cancel after a successful read still replaces FRESH, and the list is neither
                // made current nor broadcast.
                if (cancelled ||
                        (playlistFile != null && !playlistFile.isValid()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A null playlist here means not found, a load error or a stale list. The STATUS
                // extra tells the receiver which one.
                if (playlist == null) {
                    // notify activity
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.STATUS", status.name());
                    notifyIntent.putExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notifyIntent);
                    return;
                }
                // there are no return statements before this point. That means the playlist is loaded. Notify the activity
                Intent notifyIntent = new Intent();
                notifyIntent.setAction("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.broadcast.PLAYLIST_LOADED");
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast is sent, so receivers
                // calling getCurrentPlaylist see the loaded list.
                setCurrentPlaylist(playlist);
                notifyIntent.putExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.FILENAME", fileName);
                // The id comes from the loaded file, so receivers can match it against later
                // EXPAND results.
                notifyIntent.putExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(notifyIntent);

            } else if ("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.action.SAVE".equals(action)) {
                // save currentPlaylist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever static playlist is current. savePlaylist handles a null one.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.FILENAME"));
            } else if ("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPANDING is stored before the current playlist is checked, so even the
                // no-playlist error passes through it.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist. Its id, extra and sources
                // carry over, but its entries do not.
                Playlist playlist = getCurrentPlaylist();
                String plId = null;
                Playlist newPl = null;

                if (playlist != null) {
                    // Kept so the later error broadcasts can name the playlist.
                    plId = playlist.id;
                    // All four array IDs must be supplied. A missing extra gives 0, and
                    // getStringArray throws for that ID.
                    int filesResId = intent.getIntExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // FILENAME is read only to decide on and perform the optional save.
                    String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.FILENAME");
                    // Saving is skipped only for an empty name. A null name passes this test, and
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(fileName) &&
                            intent.getBooleanExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Resources res;

                    // A cancel seen here stores CANCELLED_EXPANDING before any resource is read,
                    // and no expander is made for this request.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlist.id);
                        newPl = null;
                    } else if (playlist == null || (res = getResources()) == null) {
                        newPl = null;
                    } else {

                        // Put in the field before the resource arrays are read, so a CANCEL
                        // arriving during this step cancels this expander.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.extra);
                        if (playlistExpander != null) {
                            String[] playlistFilesArray = res.getStringArray(filesResId);
                            String[] playlistTitlesArray = res.getStringArray(titlesResId);
                            String[] playlistDescriptionsArray = res.getStringArray(descriptionsResId);
                            String[] playlistTypesArray = res.getStringArray(trackTypesResId);
                            // The sources are copied by reference, on top of the id and extra
                            // passed to the constructor.
                            playlistExpander.sourceDir = playlist.sourceDir;
                            playlistExpander.titleSource = playlist.titleSource;
                            playlistExpander.fileSource = playlist.fileSource;
                            playlistExpander.typeSource = playlist.typeSource;

                            // withEntries takes its count from the files array, so the other three
                            // arrays need at least as many items. build returns null if the
                            // expander was cancelled.
                            newPl = playlistExpander
                                    .withEntries(playlistFilesArray,
                                            playlistTitlesArray,
                                            playlistDescriptionsArray,
                                            playlistTypesArray)
                                    .build();
                        }
                    }

                    // An expander cancelled from onStartCommand during build ends here, and
                    // cancellation wins over any playlist build returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, plId);
                        return;
                    }

                    // update currentPlaylist
                    if (newPl != null) {
                        // EXPANDED is stored before AudioService and the broadcast receive the new
                        // list.
                        setStatus(PlaylistStatus.EXPANDED);
                        // update the Audio Service
                        AudioService.onPlaylistExpanded(newPl);
                        if (newPl != null) {
                            // notify the activity
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast for the same reason as after a load.
                            setCurrentPlaylist(newPl);
                            // The id is the current playlist's, unchanged by expansion.
                            notifyIntent.putExtra("com.velnefen.songs.zahrahits.PlaylistManager.extra.PLAYLIST_ID",
                                    newPl.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent and takes the status
                        // through SAVING to SAVED or ERROR_SAVING. After a successful expand and
                        // save, the stored status is SAVED.
                        if (savePlaylist) {
                            savePlaylist(newPl, fileName);
                        }
                    } else {
                        // Reached when no playlist was built and the expander, if there is one,
                        // reports no cancel.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, plId);
                    }
                } else {
                    // There is no current playlist to expand, and the error carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }

            } else if ("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * CANCEL is handled here on the main thread because IntentService runs queued intents one at a
     * time; in onHandleIntent it would only run after the load or expand it is meant to stop. The
     * intent is still passed to super, so it is also queued and reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();
            // Only CANCEL is acted on here; every other action just passes through to super.
            if ("com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel all operations and then stop itself
                cancelled = true;
                // Marks the file object even during a save. save never reads the state, so the
                // write still completes and sets FINISHED.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (playlistExpander != null) {
                    // cancel sets both the flag and the state, so build returns null even if it
                    // has already set RUNNING.
                    playlistExpander.cancel();
                }

                // stopSelf() without a start id asks the system to stop the service whatever else
                // has been started. onDestroy then repeats the marking for pending or running
                // work.
                stopSelf();
            }
        }

        // super.onStartCommand queues this intent for onHandleIntent like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
