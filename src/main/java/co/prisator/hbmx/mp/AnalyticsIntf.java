/*
 * Declares a sink for app analytics events: each abstract method reports one event, such as camera
 * and recording errors, message sends and deletes, invite outcomes, survey and screen views,
 * suggested-friend actions and user blocking, and two methods turn invite enums into names. The
 * private CppProxy subclass is the only implementation in this class and ties it to a native
 * object held by a long handle. Every public call on the proxy hands its arguments, unchanged and
 * in order, to a matching private native method that takes the handle first. The handle is
 * released at most once, by destroy or by finalize, with an AtomicBoolean guarding the release.
 * Each forwarding call asserts that the release has not happened yet.
 */
package co.prisator.hbmx.mp;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AnalyticsIntf
{
    /**
     * Every abstract method returns void except getInviteBatchName and getInviteSourceName. None
     * declares a checked exception, so an implementation can report a failure to the caller only
     * through an unchecked exception.
     */
    public abstract void cameraError(String type, String side, int code);

    public abstract void errorAlert(String title, String text, String button, int code, String source);

    public abstract void recordingError(String details, String tmpVideoFilePath, String tmpAudioFilePath, String destinationPath, int code);

    /**
     * CppProxy forwards these nine values in this same order to native_recordDone. Adding or
     * reordering a parameter means changing the abstract method, the override and the native
     * declaration together.
     */
    public abstract void recordDone(String videoMessageId, 
                           CameraType cameraType, 
                           int videoCount, 
                           boolean hasVideoFilter, 
                           boolean hasAudioFilter, 
                           boolean hasWord, 
                           boolean hasStickers, 
                           VideoFilterType videoFilter, 
                           AudioFilterType audioFilter);

    /**
     * connectedFriendsIncluded is a plain int with no range check on the Java side, so a negative
     * or zero value is forwarded as given.
     */
    public abstract void groupCreateStart(GroupCreateSource source, int connectedFriendsIncluded);

    public abstract void groupCreateFriendPick();

    public abstract void groupCreateFriendSearch();

    public abstract void groupCreateNext();

    /**
     * messageSend and messageDelete take a MessageIntf object, while messageSendToApp below takes
     * a String, so the two kinds of argument cannot stand in for each other.
     */
    public abstract void messageSend(MessageIntf messageId, boolean userInitiated);

    public abstract void messageDelete(MessageIntf messageId, boolean warningDismissed);

    public abstract void messageForward();

    public abstract void messageSendToApp(String messageId);

    /**
     * Only clientInviteSend takes isInvitable, and it lists service before name. Skip, Success and
     * Fail list name before service, and Success and Fail also add a userId. Because of this, both
     * Strings must be matched by position against each signature; a swap still compiles.
     */
    public abstract void clientInviteSend(String source, InviteSource inviteSource, InviteBatch inviteBatch, boolean isInvitable, String service, String name, int count);

    public abstract void clientInviteSkip(String source, InviteSource inviteSource, InviteBatch inviteBatch, String name, String service, int count);

    public abstract void clientInviteSuccess(String source, InviteSource inviteSource, InviteBatch inviteBatch, String name, String service, String userId, int count);

    /**
     * Only the failure event takes an InviteFailureReason, and it comes second, right after
     * source.
     */
    public abstract void clientInviteFail(String source, InviteFailureReason reason, InviteSource inviteSource, InviteBatch inviteBatch, String name, String service, String userId, int count);

    public abstract void clientPhonelessSend(String messageId, InviteSource type, String deeplink);

    /**
     * The show, complete and dismiss events for a survey all take the same SurveyTrigger, so one
     * value can be passed through all three.
     */
    public abstract void surveyShown(SurveyTrigger source);

    public abstract void surveyCompleted(SurveyTrigger source);

    public abstract void surveyDismissed(SurveyTrigger source);

    public abstract void findFriendsOptInShow(boolean firstShow, boolean contactsFriendsAvailable, boolean fbFriendsAvailable);

    /**
     * Of these seven values, four are adjacent ints. Passing the counts in the wrong order still
     * compiles, so callers must follow this parameter order exactly.
     */
    public abstract void firstHomeShow(boolean contactsAvailable, boolean facebookAvailable, boolean contactsOptIn, int connectedFriendsCount, int inviteContactsCount, int inviteFacebookCount, int surveyPendingCount);

    public abstract void homeShow(int surveyPendingCount);

    /**
     * firstConversationOpen and convOpenDenied have identical boolean signatures, and firstRecord
     * shares their two setup flags. They differ only in which native method CppProxy reaches.
     */
    public abstract void firstConversationOpen(boolean isFriend, boolean phoneSetupPending, boolean emailSetupPending);

    public abstract void firstRecord(boolean contactsOptIn, boolean phoneSetupPending, boolean emailSetupPending);

    public abstract void convOpenDenied(boolean isFriend, boolean phoneSetupPending, boolean emailSetupPending);

    public abstract void joinApptimizeExperiment(String experiment_id, String variant_id);

    public abstract void suggestedFriendsShow();

    public abstract void suggestedFriendsCanceled();

    public abstract void suggestedFriendsInviteAll(boolean facebookFriends, boolean contacts, int selectedFriendsCount);

    public abstract void suggestedFriendsInviteSuggested(int suggesterIndex, boolean facebookFriends, boolean contacts, int selectedFriendsCount);

    public abstract void suggestedFriendsBackPressed(boolean isFacebookFriendsTab, boolean isContactsTab, int selectedFriendsCount);

    public abstract void suggestedFriendsInviteAllShow();

    public abstract void suggestedFriendsInviteAllSuggested();

    /**
     * The two name lookups are the only methods that return data. In CppProxy the String comes
     * straight back from the native call with no caching, so every call crosses into native code
     * again.
     */
    public abstract String getInviteBatchName(InviteBatch inviteBatch);

    public abstract String getInviteSourceName(InviteSource source);

    public abstract void userBlock(UserBlockSource source);

    public abstract void userUnblock(UserBlockSource source);

    /**
     * Backs every abstract method with a native call on the object behind nativeRef. The
     * constructor is private and nothing in this class calls it, so instances can only be made
     * outside ordinary Java calls, for example by native code through JNI.
     */
    private static final class CppProxy extends AnalyticsIntf
    {

        /**
         * Opaque handle to the native object, never zero once construction succeeds. It is the
         * first argument to every native_ method and to nativeDestroy, and the Java side never
         * reads its value otherwise.
         */
        private final long nativeRef;
        /**
         * Starts false, is set once by destroy and is never cleared. Because it is atomic, destroy
         * can be called from an application thread and from the finalizer thread without the
         * handle being freed twice.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected before the field is set, so every later native call can
            // rely on a non-zero nativeRef.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet returns the previous value. The first call sees false and frees the native
            // object; every later call sees true and does nothing. For example, calling destroy()
            // and then finalize() runs nativeDestroy exactly once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Frees the native object for this handle. It is reached only through destroy, and only on
         * the first call.
         */
        private native void nativeDestroy(long _nativeRef);

        protected void finalize() throws Throwable
        {
            // Depends on destroy doing nothing on repeat calls, so an object already released by
            // hand is not freed again when the garbage collector finalizes it.
            destroy();
            // super.finalize runs after destroy, so the handle is already released before Object's
            // own finalization step.
            super.finalize();
        }

        public void cameraError(String type, String side, int code)
        {
            // This check is a Java assert, so it runs only when the JVM has assertions enabled.
            // Without them the call goes straight to native code with the stored handle.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Every forwarding method has this shape: the handle first, then the caller's
            // arguments unchanged and in order, with no null check or conversion on the Java side.
            native_cameraError(this.nativeRef, type, side, code);
        }
        private native void native_cameraError(long _nativeRef, String type, String side, int code);

        public void errorAlert(String title, String text, String button, int code, String source)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_errorAlert(this.nativeRef, title, text, button, code, source);
        }
        private native void native_errorAlert(long _nativeRef, String title, String text, String button, int code, String source);

        public void recordingError(String details, String tmpVideoFilePath, String tmpAudioFilePath, String destinationPath, int code)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_recordingError(this.nativeRef, details, tmpVideoFilePath, tmpAudioFilePath, destinationPath, code);
        }
        private native void native_recordingError(long _nativeRef, String details, String tmpVideoFilePath, String tmpAudioFilePath, String destinationPath, int code);

        public void recordDone(String videoMessageId, CameraType cameraType, int videoCount, boolean hasVideoFilter, boolean hasAudioFilter, boolean hasWord, boolean hasStickers, VideoFilterType videoFilter, AudioFilterType audioFilter)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // cameraType, videoFilter and audioFilter reach native code as Java enum objects, not
            // as ordinals or names.
            native_recordDone(this.nativeRef, videoMessageId, cameraType, videoCount, hasVideoFilter, hasAudioFilter, hasWord, hasStickers, videoFilter, audioFilter);
        }
        private native void native_recordDone(long _nativeRef, String videoMessageId, CameraType cameraType, int videoCount, boolean hasVideoFilter, boolean hasAudioFilter, boolean hasWord, boolean hasStickers, VideoFilterType videoFilter, AudioFilterType audioFilter);

        public void groupCreateStart(GroupCreateSource source, int connectedFriendsIncluded)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_groupCreateStart(this.nativeRef, source, connectedFriendsIncluded);
        }
        private native void native_groupCreateStart(long _nativeRef, GroupCreateSource source, int connectedFriendsIncluded);

        public void groupCreateFriendPick()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // An event with no arguments still passes the handle, which is the only value the
            // native method receives.
            native_groupCreateFriendPick(this.nativeRef);
        }
        private native void native_groupCreateFriendPick(long _nativeRef);

        public void groupCreateFriendSearch()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_groupCreateFriendSearch(this.nativeRef);
        }
        private native void native_groupCreateFriendSearch(long _nativeRef);

        public void groupCreateNext()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_groupCreateNext(this.nativeRef);
        }
        private native void native_groupCreateNext(long _nativeRef);

        public void messageSend(MessageIntf messageId, boolean userInitiated)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_messageSend(this.nativeRef, messageId, userInitiated);
        }
        private native void native_messageSend(long _nativeRef, MessageIntf messageId, boolean userInitiated);

        public void messageDelete(MessageIntf messageId, boolean warningDismissed)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_messageDelete(this.nativeRef, messageId, warningDismissed);
        }
        private native void native_messageDelete(long _nativeRef, MessageIntf messageId, boolean warningDismissed);

        public void messageForward()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_messageForward(this.nativeRef);
        }
        private native void native_messageForward(long _nativeRef);

        public void messageSendToApp(String messageId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_messageSendToApp(this.nativeRef, messageId);
        }
        private native void native_messageSendToApp(long _nativeRef, String messageId);

        public void clientInviteSend(String source, InviteSource inviteSource, InviteBatch inviteBatch, boolean isInvitable, String service, String name, int count)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_clientInviteSend(this.nativeRef, source, inviteSource, inviteBatch, isInvitable, service, name, count);
        }
        private native void native_clientInviteSend(long _nativeRef, String source, InviteSource inviteSource, InviteBatch inviteBatch, boolean isInvitable, String service, String name, int count);

        public void clientInviteSkip(String source, InviteSource inviteSource, InviteBatch inviteBatch, String name, String service, int count)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_clientInviteSkip(this.nativeRef, source, inviteSource, inviteBatch, name, service, count);
        }
        private native void native_clientInviteSkip(long _nativeRef, String source, InviteSource inviteSource, InviteBatch inviteBatch, String name, String service, int count);

        public void clientInviteSuccess(String source, InviteSource inviteSource, InviteBatch inviteBatch, String name, String service, String userId, int count)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_clientInviteSuccess(this.nativeRef, source, inviteSource, inviteBatch, name, service, userId, count);
        }
        private native void native_clientInviteSuccess(long _nativeRef, String source, InviteSource inviteSource, InviteBatch inviteBatch, String name, String service, String userId, int count);

        public void clientInviteFail(String source, InviteFailureReason reason, InviteSource inviteSource, InviteBatch inviteBatch, String name, String service, String userId, int count)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_clientInviteFail(this.nativeRef, source, reason, inviteSource, inviteBatch, name, service, userId, count);
        }
        private native void native_clientInviteFail(long _nativeRef, String source, InviteFailureReason reason, InviteSource inviteSource, InviteBatch inviteBatch, String name, String service, String userId, int count);

        public void clientPhonelessSend(String messageId, InviteSource type, String deeplink)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The InviteSource here is named type, but it is the same enum the invite events pass
            // as inviteSource.
            native_clientPhonelessSend(this.nativeRef, messageId, type, deeplink);
        }
        private native void native_clientPhonelessSend(long _nativeRef, String messageId, InviteSource type, String deeplink);

        public void surveyShown(SurveyTrigger source)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_surveyShown(this.nativeRef, source);
        }
        private native void native_surveyShown(long _nativeRef, SurveyTrigger source);

        public void surveyCompleted(SurveyTrigger source)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_surveyCompleted(this.nativeRef, source);
        }
        private native void native_surveyCompleted(long _nativeRef, SurveyTrigger source);

        public void surveyDismissed(SurveyTrigger source)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_surveyDismissed(this.nativeRef, source);
        }
        private native void native_surveyDismissed(long _nativeRef, SurveyTrigger source);

        public void findFriendsOptInShow(boolean firstShow, boolean contactsFriendsAvailable, boolean fbFriendsAvailable)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_findFriendsOptInShow(this.nativeRef, firstShow, contactsFriendsAvailable, fbFriendsAvailable);
        }
        private native void native_findFriendsOptInShow(long _nativeRef, boolean firstShow, boolean contactsFriendsAvailable, boolean fbFriendsAvailable);

        public void firstHomeShow(boolean contactsAvailable, boolean facebookAvailable, boolean contactsOptIn, int connectedFriendsCount, int inviteContactsCount, int inviteFacebookCount, int surveyPendingCount)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_firstHomeShow(this.nativeRef, contactsAvailable, facebookAvailable, contactsOptIn, connectedFriendsCount, inviteContactsCount, inviteFacebookCount, surveyPendingCount);
        }
        private native void native_firstHomeShow(long _nativeRef, boolean contactsAvailable, boolean facebookAvailable, boolean contactsOptIn, int connectedFriendsCount, int inviteContactsCount, int inviteFacebookCount, int surveyPendingCount);

        public void homeShow(int surveyPendingCount)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_homeShow(this.nativeRef, surveyPendingCount);
        }
        private native void native_homeShow(long _nativeRef, int surveyPendingCount);

        public void firstConversationOpen(boolean isFriend, boolean phoneSetupPending, boolean emailSetupPending)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_firstConversationOpen(this.nativeRef, isFriend, phoneSetupPending, emailSetupPending);
        }
        private native void native_firstConversationOpen(long _nativeRef, boolean isFriend, boolean phoneSetupPending, boolean emailSetupPending);

        public void firstRecord(boolean contactsOptIn, boolean phoneSetupPending, boolean emailSetupPending)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_firstRecord(this.nativeRef, contactsOptIn, phoneSetupPending, emailSetupPending);
        }
        private native void native_firstRecord(long _nativeRef, boolean contactsOptIn, boolean phoneSetupPending, boolean emailSetupPending);

        public void convOpenDenied(boolean isFriend, boolean phoneSetupPending, boolean emailSetupPending)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_convOpenDenied(this.nativeRef, isFriend, phoneSetupPending, emailSetupPending);
        }
        private native void native_convOpenDenied(long _nativeRef, boolean isFriend, boolean phoneSetupPending, boolean emailSetupPending);

        public void joinApptimizeExperiment(String experiment_id, String variant_id)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Both Strings are forwarded as given; the Java side checks neither for null nor for
            // emptiness.
            native_joinApptimizeExperiment(this.nativeRef, experiment_id, variant_id);
        }
        private native void native_joinApptimizeExperiment(long _nativeRef, String experiment_id, String variant_id);

        public void suggestedFriendsShow()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_suggestedFriendsShow(this.nativeRef);
        }
        private native void native_suggestedFriendsShow(long _nativeRef);

        public void suggestedFriendsCanceled()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_suggestedFriendsCanceled(this.nativeRef);
        }
        private native void native_suggestedFriendsCanceled(long _nativeRef);

        public void suggestedFriendsInviteAll(boolean facebookFriends, boolean contacts, int selectedFriendsCount)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_suggestedFriendsInviteAll(this.nativeRef, facebookFriends, contacts, selectedFriendsCount);
        }
        private native void native_suggestedFriendsInviteAll(long _nativeRef, boolean facebookFriends, boolean contacts, int selectedFriendsCount);

        public void suggestedFriendsInviteSuggested(int suggesterIndex, boolean facebookFriends, boolean contacts, int selectedFriendsCount)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // suggesterIndex comes first, ahead of the two booleans and the count that this method
            // shares with suggestedFriendsInviteAll.
            native_suggestedFriendsInviteSuggested(this.nativeRef, suggesterIndex, facebookFriends, contacts, selectedFriendsCount);
        }
        private native void native_suggestedFriendsInviteSuggested(long _nativeRef, int suggesterIndex, boolean facebookFriends, boolean contacts, int selectedFriendsCount);

        /**
         * This override names its parameters facebookFriends and contacts, while the abstract
         * declaration uses isFacebookFriendsTab and isContactsTab. Java matches overrides by
         * position and type, so the values pass through unchanged.
         */
        public void suggestedFriendsBackPressed(boolean facebookFriends, boolean contacts, int selectedFriendsCount)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_suggestedFriendsBackPressed(this.nativeRef, facebookFriends, contacts, selectedFriendsCount);
        }
        private native void native_suggestedFriendsBackPressed(long _nativeRef, boolean facebookFriends, boolean contacts, int selectedFriendsCount);

        public void suggestedFriendsInviteAllShow()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_suggestedFriendsInviteAllShow(this.nativeRef);
        }
        private native void native_suggestedFriendsInviteAllShow(long _nativeRef);

        public void suggestedFriendsInviteAllSuggested()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_suggestedFriendsInviteAllSuggested(this.nativeRef);
        }
        private native void native_suggestedFriendsInviteAllSuggested(long _nativeRef);

        public String getInviteBatchName(InviteBatch inviteBatch)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // A null inviteBatch is passed through to native code as is; the Java side supplies no
            // default name.
            return native_getInviteBatchName(this.nativeRef, inviteBatch);
        }
        private native String native_getInviteBatchName(long _nativeRef, InviteBatch inviteBatch);

        public String getInviteSourceName(InviteSource source)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getInviteSourceName(this.nativeRef, source);
        }
        private native String native_getInviteSourceName(long _nativeRef, InviteSource source);

        public void userBlock(UserBlockSource source)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // userBlock and userUnblock take the same UserBlockSource and differ only in which
            // native method they reach.
            native_userBlock(this.nativeRef, source);
        }
        private native void native_userBlock(long _nativeRef, UserBlockSource source);

        public void userUnblock(UserBlockSource source)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_userUnblock(this.nativeRef, source);
        }
        private native void native_userUnblock(long _nativeRef, UserBlockSource source);
    }
}
