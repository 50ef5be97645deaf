/*
 * Runs a full conversation sync on the IntentService worker thread. Failures that look temporary
 * are retried every five seconds, and the start, completion or failure is reported to the
 * connection manager. A static AtomicBoolean serves as both flag and monitor, so callers of run()
 * can block until the sync ends. The first sync after handleAppEnteredForeground is reported as an
 * app-open sync and also reconciles muted conversations and blocked users with the server.
 */
package co.prisator.common.marcopolo.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import co.prisator.common.CommonApplication;
import co.prisator.common.hbmx.ConnectionManager;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.ConnectionEvent;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncService extends IntentService {
    static final Logger Log = LoggerFactory.getLogger(SyncService.class);

    /**
     * True from run() until onHandleIntent's finally block clears it; waiters in run() block on
     * this object.
     */
    private final static AtomicBoolean _syncPending = new AtomicBoolean();

    /**
     * Syncs requested through run() and not yet finished; guarded by _syncPending.
     */
    private static int _pendingRuns = 0;

    /**
     * Starts true, so a fresh process does not treat its first sync as app-open. It is set true
     * again only after a successful sync.
     */
    private static volatile boolean _syncedAfterEnteredForeground = true;

    public SyncService() {
        super("SyncService");
    }

    /*
    Sync with MarcoPolo
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The finally block below clears this flag and wakes waiters once no requested sync
        // remains, even if initialization or the sync throws.
        _syncPending.set(true);
        try {
            CommonApplication.getInstance().initialize();

            // Read once, so the start event and the later refresh decision agree even if the flag
            // changes meanwhile.
            final boolean syncOnAppOpen = !_syncedAfterEnteredForeground;
            if (syncOnAppOpen) {
                ConnectionManager.getInstance().reportConnectionEvent(ConnectionEvent.SYNC_START_ON_APP_OPEN);
            } else {
                ConnectionManager.getInstance().reportConnectionEvent(ConnectionEvent.SYNC_START);
            }

            boolean syncSucceeded = false;
            // Retries stop on success, with no network, when the app is in the background, or with
            // no signed-in user. For example, two failures and then a success in the foreground
            // take three passes and about ten seconds of sleep.
            while (!syncSucceeded) {
                syncSucceeded = Conversation.syncAll();
                if (syncSucceeded) {
                    break;
                }

                if (!ConnectionManager.hasInternetConnection()) {
                    break;
                }

                if (CommonApplication.getInstance().isInBackground()) {
                    break;
                }

                if (User.currentUser() == null) {
                    break;
                }

                // An interrupt only shortens the pause and is logged; the loop retries at once
                // without keeping the interrupt status.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Log.trace("Interrupted during sync retry");
                }
            }

            // Only success clears the app-open state, so after a failure the next sync still
            // counts as app-open.
            if (syncSucceeded) {
                _syncedAfterEnteredForeground = true;
                TransferQueuingService.run(this);
                ConnectionManager.getInstance().reportConnectionEvent(ConnectionEvent.SYNC_COMPLETE);

                // Both refreshes are awaited, so the finally block, and with it any waiting caller
                // of run(), is held until their local writes finish.
                if (syncOnAppOpen) {
                    refreshMutedConversations().await();
                    refreshBlockedUsers().await();
                }
            } else {
                ConnectionManager.getInstance().reportConnectionEvent(ConnectionEvent.SYNC_FAILED);
            }
        } finally {
            synchronized (_syncPending) {
                if (_pendingRuns > 0) {
                    _pendingRuns--;
                }
                if (_pendingRuns == 0) {
                    _syncPending.set(false);
                }
                _syncPending.notifyAll();
            }
        }
    }

    /**
     * The local copy of muted conversations loses every one the server lists, and what remains is
     * unmuted. For example, local {A,B} and server {B,C} mutes C, keeps B and unmutes A. Server
     * ids with no local conversation are skipped.
     */
    private TaskObservable<Void> refreshMutedConversations() {
        return new Task<Void>() {
            @Override
            public Void access() {
                //create copy of current muted conversations
                HashSet<Conversation> mutedConversations = new HashSet<>(Conversation.queryMutedConversations().get());

                //fetch current mute conversations from server
                HashSet<String> xidSet = new HashSet<>(ApplicationIntf.getRestApi().getMutedConversations().getMutedConversations());
                for (String xid : xidSet) {
                    Conversation conversation = Conversation.queryByXid(xid).get();

                    if (conversation == null) {
                        Log.warn("Trying to mute null conversation");
                        continue;
                    }

                    //remove all conversations that are muted both on the server and locally
                    //from our local copy
                    mutedConversations.remove(conversation);

                    //if the server is sending muted and our local is not muted, mute locally
                    if (!conversation.isMuted()) {
                        conversation.setMuted(true);
                        conversation.update().await();
                    }
                }

                //since we removed all current muted conversations from our local copy what remains should be unmuted
                for (Conversation conversation : mutedConversations) {
                    conversation.setMuted(false);
                    conversation.update().await();
                }
                return null;
            }
        }.submit();
    }

    /**
     * Same reconciliation as the muted one, applied to blocked users.
     */
    private TaskObservable<Void> refreshBlockedUsers() {
        return new Task<Void>() {
            @Override
            public Void access() {
                //create copy of current blocked users
                HashSet<User> blockedUsers = new HashSet<>(User.queryBlockedUsers().get());

                //fetch current blocked users from server
                HashSet<String> xidSet = new HashSet<>(ApplicationIntf.getRestApi().getBlockedUsers().getBlockedUsers());
                for (String xid : xidSet) {
                    User user = User.queryByXid(xid).get();

                    if (user == null) {
                        Log.warn("Trying to unblock null user");
                        continue;
                    }

                    //remove all users that are blocked both on the server and locally
                    //from our local copy
                    blockedUsers.remove(user);

                    //if the server is sending blocked and our local is not blocked, block locally
                    if (!user.isBlocked()) {
                        user.setBlocked(true);
                        user.update().await();
                    }
                }

                //since we removed all current blocked users from our local copy what remains should be unblocked
                for (User user : blockedUsers) {
                    user.setBlocked(false);
                    user.update().await();
                    // Unblocking a user also unblocks the messages of that user's conversation, if
                    // there is one.
                    Conversation conversation = Conversation.queryByRecipient(user).get();
                    if (conversation != null) {
                        conversation.unblockMessages().await();
                    }
                }

                return null;
            }
        }.submit();
    }

    /**
     * The flag is raised before the service starts, so a waiter cannot see it false before the
     * sync begins. With waitForSync the caller blocks until the finally block clears it; an
     * interrupt ends the wait with a warning.
     */
    public static void run(Context context, boolean waitForSync) {
        synchronized (_syncPending) {
            _pendingRuns++;
            _syncPending.set(true);
        }
        try {
            context.startService(new Intent(context, SyncService.class));
        } catch (RuntimeException e) {
            // No sync was queued, so this request no longer counts.
            synchronized (_syncPending) {
                _syncPending.set(--_pendingRuns > 0);
                _syncPending.notifyAll();
            }
            throw e;
        }
        if (waitForSync) {
            synchronized (_syncPending) {
                try {
                    while (_syncPending.get()) {
                        _syncPending.wait();
                    }
                } catch (InterruptedException e) {
                    Log.warn("Interrupted during waitForPendingSync()", e);
                }
            }
        }
    }

    /**
     * Marks the next sync as the app-open sync until one succeeds.
     */
    public static void handleAppEnteredForeground() {
        _syncedAfterEnteredForeground = false;
    }
}
