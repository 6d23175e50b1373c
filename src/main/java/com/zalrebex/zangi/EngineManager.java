/*
 * Builds the app's service objects lazily through getters and starts and stops them as a group.
 * Each getter creates its object on first call and keeps it in a field, and several getters return
 * the same object under other names. startCoreServices and startDataServices each start their own
 * set once, guarded by the started and dataServicesStarted flags under the object's lock. stop
 * shuts every service down and drops some of the references, so the next start builds fresh
 * objects for those. copyPemFiles is a static helper that copies bundled key files out of the
 * assets into storage.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Vibrator;

import com.zalrebex.zangi.core.services.AppSettings;
import com.zalrebex.zangi.core.services.BackgroundService;
import com.zalrebex.zangi.core.services.ConfigService;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.CoreService;
import com.zalrebex.zangi.core.services.GroupService;
import com.zalrebex.zangi.core.services.MediaService;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.services.PresenceService;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.services.SignalingService;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.StorageService;
import com.zalrebex.zangi.core.connection.keepalive.AudioService;
import com.zalrebex.zangi.core.connection.keepalive.ChatService;
import com.zalrebex.zangi.core.connection.keepalive.ConnectionManager;
import com.zalrebex.zangi.core.connection.keepalive.ContactSyncManager;
import com.zalrebex.zangi.core.connection.keepalive.DefaultCoreService;
import com.zalrebex.zangi.core.connection.keepalive.DefaultFileTransferService;
import com.zalrebex.zangi.core.connection.keepalive.DefaultGroupService;
import com.zalrebex.zangi.core.connection.keepalive.DefaultMediaService;
import com.zalrebex.zangi.core.services.impl.AudioRouteService;
import com.zalrebex.zangi.core.services.impl.CallSoundService;
import com.zalrebex.zangi.core.services.impl.DefaultPresenceService;
import com.zalrebex.zangi.core.connection.keepalive.DefaultSignalingService;
import com.zalrebex.zangi.core.connection.keepalive.DefaultStorageService;
import com.zalrebex.zangi.core.connection.keepalive.MessagingService;
import com.zalrebex.zangi.core.connection.keepalive.StoragePaths;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the app's service objects and creates each one on first request. Services start in two
 * phases: startCoreServices runs audio, signaling, media, messaging and config, and
 * startDataServices runs the rest. stop ends both phases.
 */
public class EngineManager {

    private static final String TAG = EngineManager.class.getCanonicalName();
    /**
     * Returned by getInstance; no code in this class assigns it, so it stays null until something
     * else does.
     */
    protected static EngineManager instance;
    protected Preferences audioEngine;
    protected SignalingService signalingService;
    /**
     * Volatile because getMessagingService reads it outside the lock during its double-checked
     * creation; the other service fields are plain.
     */
    protected volatile AppSettings messagingService;
    protected PresenceService presenceService;
    protected StorageService registrationService;
    protected MessageStore callService;
    protected ContactService networkService;
    protected MediaService mediaService;
    protected ConfigService configService;
    protected GroupService groupService;
    protected StickerService notificationService;
    protected CoreService coreService;
    protected ChatService chatService;
    private AudioRouteService audioRouteService;
    private CallSoundService callAudio;
    protected Activity activity;
    /**
     * Set by startCoreServices even when a start failed, and cleared only by stop; it covers the
     * core phase alone.
     */
    protected boolean started;
    /**
     * Starts true, so the engine counts as being in background mode until setBackgroundMode(false)
     * is called.
     */
    protected boolean backgroundMode = true;
    protected boolean dataServicesStarted;
    protected final NotificationManager notificationManager;
    protected final Vibrator vibrator;
    private Activity pendingActivity;

    protected EngineManager() {

        Context ctx = ZangiApplication.getContext();
        // The application context can be null when the engine is built, so notificationManager is
        // optional and stop checks it before use.
        if (ctx != null) {
            this.notificationManager = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            this.notificationManager = null;
        }
        this.vibrator = null;
    }

    // Copies the bundled public keys into the given directory unless they already exist there.
    public static void copyPemFiles(final String storagePath, AssetManager am) {
        // Each file is handled on its own: a failure on the first is logged inside copyAsset and
        // the second is still tried.
        copyAsset(storagePath, "public.pem", am);
        copyAsset(storagePath, "public-packet.pem", am);

    }

    /**
     * Copies one asset to storagePath/fileName; for example "/data/x" and "public.pem" give
     * "/data/x/public.pem". IOExceptions are logged, not thrown, so callers never see a failure.
     */
    private static void copyAsset(final String storagePath, final String fileName, AssetManager am) {
        try {
            File file = new File(String.format("%s/%s", storagePath, fileName));
            // An existing file is kept as it is, even if it differs from the asset, so each file
            // is copied at most once.
            if (!file.exists()) {
                InputStream in = am.open(fileName);
                OutputStream out = null;
                // Becomes true only after the last write, flush and close succeed; the finally
                // block uses it to tell a finished copy from a partial one.
                boolean copied = false;
                try {
                    out = new FileOutputStream(file);
                    // Streams the asset 1 KB at a time until read returns -1 at end of input.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    out.close();
                    copied = true;
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                    // On any failure after the copy began, including a failing close, the partial
                    // file is closed and deleted, so the exists check above lets a later call
                    // retry.
                    if (!copied) {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }
                        file.delete();
                    }
                }
            }
        } catch (IOException ex) {
            // IOExceptions from opening the asset or from the copy end up here after cleanup;
            // runtime exceptions are not caught.
            Logger.logException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Unlike the service getters, this creates nothing and returns null while instance is unset.
     */
    public static EngineManager getInstance() {
        return instance;
    }

    /**
     * Double-checked creation: the unlocked read skips the lock once a service exists, and the
     * second read inside the lock keeps two threads that both saw null from each creating a
     * ConnectionManager. Copying into result keeps the fast path to one volatile read.
     */
    public AppSettings getMessagingService() {
        AppSettings result = messagingService;
        if (result == null) {
            synchronized (this) {
                result = messagingService;
                if (result == null) {
                    result = new ConnectionManager();
                    messagingService = result;
                }
            }
        }
        return result;
    }

    public PresenceService getPresenceService() {
        // Created on first use and kept until stop clears the field; most getters below follow the
        // same pattern.
        if (presenceService == null) {
            presenceService = new DefaultPresenceService();
        }
        return presenceService;
    }

    public GroupService getGroupService() {
        // stop does not clear groupService, so after a stop the next startDataServices starts this
        // same object again.
        if (groupService == null) {
            groupService = new DefaultStorageService();
        }
        return groupService;
    }

    public StickerService getNotificationService() {
        // Also not cleared by stop; the same object is stopped and later restarted, and
        // getStickerService returns it too.
        if (notificationService == null) {
            notificationService = new DefaultGroupService();
        }
        return notificationService;
    }

    public BackgroundService getChatService() {
        // This object is in neither start phase nor stop; it is created here and kept for the
        // engine's lifetime.
        if (chatService == null) {
            chatService = new ChatService();
        }
        return chatService;
    }

    public CoreService getCoreService() {
        // Started last in the data phase and stopped last in stop; stop does not clear it, so it
        // is reused.
        if (coreService == null) {
            coreService = new DefaultCoreService();
        }
        return coreService;
    }

    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    public Activity getPendingActivity() {
        return pendingActivity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only logs and stores the flag; no service is started or stopped here.
     */
    public synchronized void setBackgroundMode(boolean backgroundMode) {
        Logger.debug(TAG, "!!!!!Set Background mode=" + backgroundMode);
        this.backgroundMode = backgroundMode;
    }

    public void setPendingActivity(Activity activity) {
        this.pendingActivity = activity;
    }

    /**
     * Starts the core phase once; later calls return true without starting anything until stop
     * clears started.
     */
    public synchronized boolean startCoreServices() {
        boolean success = true;
        Logger.debug(TAG, "Engine start");
        if (started) {
            Logger.debug(TAG, "Engine start mStarted");
            return success;
        }

        // The non-short-circuit &= calls every start even after one fails: if signaling fails,
        // media, messaging and config still start and the method returns false. The settings store
        // starts first.
        success &= getAudioEngine().start();
        success &= getSignalingService().start();
        success &= getMediaService().start();
        success &= getMessagingService().start();
        success &= getConfigService().start();

        Logger.debug(TAG,"Engine start ");
        if (success) {
            Logger.debug(TAG,"Engine start success");
            // The native service is started only when every core start succeeded and it is not
            // already running; the running check is made on ZangiNativeService whatever class
            // getServiceClass returns.
            if (!ZangiNativeService.isRunning()) {
                ZangiApplication.getContext().startService(new Intent(ZangiApplication.getContext(), getServiceClass()));
            }
        } else {
            Logger.error(TAG, "Failed to start services");
        }

        // Set even on failure, so a retry after a false result returns true without restarting
        // anything; stop has to run before another attempt.
        started = true;
        return success;
    }

    /**
     * Stops both phases in one pass, whichever of them ran.
     */
    public synchronized boolean stop() {
        // Returns without stopping anything when neither startCoreServices nor startDataServices has run.
        if (!started && !dataServicesStarted) {
            return true;
        }
        boolean success = true;
        // Each getter here creates its service if it does not exist yet, so stopping after only
        // startCoreServices also builds and stops the data-phase services. As in the start
        // methods, &= lets every stop run even after one fails.
        success &= getConfigService().stop();
        success &= getNetworkService().stop();
        success &= getAudioEngine().stop();
        success &= getRegistrationService().stop();
        success &= getMessagingService().stop();
        success &= getPresenceService().stop();
        success &= getSignalingService().stop();
        success &= getStorageService().stop();
        success &= getMediaService().stop();
        success &= getGroupService().stop();
        success &= getNotificationService().stop();
        success &= getCoreService().stop();
        if (!success) {
            Logger.error(TAG, "Failed to stop services");
        }
        // Only these eight fields are cleared, so the next start creates new objects for them; the
        // media, group, sticker, core, chat, audio route and call sound objects are kept and
        // reused.
        audioEngine = null;
        signalingService = null;
        messagingService = null;
        presenceService = null;
        callService = null;
        networkService = null;
        configService = null;
        registrationService = null;

        if (notificationManager != null) {
            // Removes every notification the app has posted.
            notificationManager.cancelAll();
        }

        // Both flags are cleared even when a stop failed, so either start method runs its services
        // again on its next call.
        started = false;
        dataServicesStarted = false;
        return success;
    }

    /**
     * This is the class that startCoreServices passes to startService.
     */
    public Class<? extends ZangiNativeService> getServiceClass() {
        return ZangiNativeService.class;
    }

    /**
     * Returns the combined result of the seven starts; until stop runs, later calls return true
     * without retrying.
     */
    public synchronized boolean startDataServices() {
        boolean success = true;
        Logger.debug(TAG,"Engine startDataServices success");
        // Tracked apart from started, so startDataServices can run before, after or without
        // startCoreServices. Like startCoreServices, it marks itself started even on failure.
        if (dataServicesStarted) {
            Logger.debug(TAG, "Engine startDataServices mDataServicesStarted");
            return success;
        }
        Logger.debug(TAG, "startDataServices");
        // Same &= pattern as startCoreServices, so each start runs regardless of earlier failures.
        // Unlike the core phase, no native service is started here.
        success &= getRegistrationService().start();
        success &= getPresenceService().start();
        success &= getNetworkService().start();
        success &= getStorageService().start();
        success &= getGroupService().start();
        success &= getNotificationService().start();
        success &= getCoreService().start();
        dataServicesStarted = true;
        Logger.debug(TAG,"Engine startDataServices success");
        return success;
    }

    /**
     * Reports only the core phase; running startDataServices alone leaves this false.
     */
    public synchronized boolean isStarted() {
        return started;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        // Prefers the activity set by setActivity and falls back to the application context, so
        // setActivity(null) switches callers back to the application context.
        return activity != null ? activity : ZangiApplication.getContext();
    }

    public MediaService getMediaService() {
        if (mediaService == null) {
            mediaService = new DefaultMediaService();
        }
        return mediaService;
    }

    public Preferences getAudioEngine() {
        // One object backs getAudioEngine, getSettings, getPreferences and
        // getConfigurationService. It is started first in the core phase, and after stop a new one
        // replaces it under all four names at once.
        if (audioEngine == null) {
            audioEngine = new AudioService();
        }
        return audioEngine;
    }

    // The settings store is also reached under these names.
    public Preferences getSettings() {
        return getAudioEngine();
    }

    public Preferences getPreferences() {
        return getAudioEngine();
    }

    public Preferences getConfigurationService() {
        return getAudioEngine();
    }

    /**
     * Synchronized, so concurrent first calls share one AudioRouteService; stop never clears it,
     * so it lives as long as the engine.
     */
    public synchronized AudioRouteService getAudioRouteService() {
        if (audioRouteService == null) {
            audioRouteService = new AudioRouteService();
        }
        return audioRouteService;
    }

    // The audio routes are also reached under this name.
    public AudioRouteService getAudioService() {
        return getAudioRouteService();
    }

    // ... and under this one, by the call screens.
    public AudioRouteService getAudioRouter() {
        return getAudioRouteService();
    }

    /**
     * Same locking and lifetime as getAudioRouteService: created once under the lock and never
     * cleared by stop.
     */
    public synchronized CallSoundService getCallAudio() {
        if (callAudio == null) {
            callAudio = new CallSoundService();
        }
        return callAudio;
    }

    // The call sounds are also reached under this name.
    public CallSoundService getRingtoneHelper() {
        return getCallAudio();
    }

    public ConfigService getConfigService() {
        // Started last in the core phase and stopped first in stop, which then clears the field.
        if (configService == null) {
            configService = new MessagingService();
        }
        return configService;
    }

    public StorageService getStorageService() {
        // Started in the data phase; stop clears it through the registrationService field.
        if (registrationService == null) {
            registrationService = new DefaultFileTransferService();
        }
        return registrationService;
    }

    public ContactService getNetworkService() {
        if (networkService == null) {
            networkService = new ContactSyncManager();
        }
        return networkService;
    }

    // The contacts are also reached under this name.
    public ContactService getContactService() {
        return getNetworkService();
    }

    public MessageStore getRegistrationService() {
        // Backed by the callService field, which stop clears, so the next data phase gets a new
        // object.
        if (callService == null) {
            callService = new StoragePaths();
        }
        return callService;
    }

    // The local store and the sticker packs are also reached under these names.
    public MessageStore getMessageStore() {
        return getRegistrationService();
    }

    public StickerService getStickerService() {
        return getNotificationService();
    }

    public SignalingService getSignalingService() {
        // Started second in the core phase, right after the settings store, and cleared by stop.
        if (signalingService == null) {
            signalingService = new DefaultSignalingService();
        }
        return signalingService;
    }
}
