/*
 * Stand-in for the native core's analytics (AnalyticsIntf): each event becomes one log line, "event name
 * key=value ...", through the app's log callback.
 */
package co.prisator.standin.core;

import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.mp.AnalyticsIntf;
import co.prisator.hbmx.mp.AudioFilterType;
import co.prisator.hbmx.mp.CameraType;
import co.prisator.hbmx.mp.GroupCreateSource;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteFailureReason;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.mp.MessageIntf;
import co.prisator.hbmx.mp.SurveyTrigger;
import co.prisator.hbmx.mp.UserBlockSource;
import co.prisator.hbmx.mp.VideoFilterType;

/**
 * Turns each AnalyticsIntf callback into one INFO line on the core's log, tagged "Analytics.cpp",
 * and sends nothing anywhere. The event method builds "event <name>" plus " key=value" for each
 * pair, so homeShow(2) logs "event homeShow surveyPendingCount=2".
 */
final class AnalyticsStandIn extends AnalyticsIntf {
    private final HbmxCore _core;

    AnalyticsStandIn(HbmxCore core) {
        _core = core;
    }

    /**
     * Arguments must come as key, value pairs. Values go through StringBuilder.append, so null
     * prints as "null" and enums print their toString.
     */
    private void event(String name, Object... keysAndValues) {
        StringBuilder line = new StringBuilder("event ").append(name);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            line.append(' ').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
        }
        _core.log(LogLevel.INFO, "Analytics.cpp", line.toString());
    }

    @Override
    public void cameraError(String type, String side, int code) {
        event("cameraError", "type", type, "side", side, "code", code);
    }

    @Override
    public void errorAlert(String title, String text, String button, int code, String source) {
        event("errorAlert", "title", title, "text", text, "button", button, "code", code, "source", source);
    }

    @Override
    public void recordingError(String details, String tmpVideoFilePath, String tmpAudioFilePath, String destinationPath, int code) {
        event("recordingError", "details", details, "tmpVideoFilePath", tmpVideoFilePath, "tmpAudioFilePath", tmpAudioFilePath, "destinationPath", destinationPath, "code", code);
    }

    @Override
    public void recordDone(String videoMessageId, CameraType cameraType, int videoCount, boolean hasVideoFilter, boolean hasAudioFilter, boolean hasWord, boolean hasStickers, VideoFilterType videoFilter, AudioFilterType audioFilter) {
        event("recordDone", "videoMessageId", videoMessageId, "cameraType", cameraType, "videoCount", videoCount, "hasVideoFilter", hasVideoFilter, "hasAudioFilter", hasAudioFilter, "hasWord", hasWord, "hasStickers", hasStickers, "videoFilter", videoFilter, "audioFilter", audioFilter);
    }

    @Override
    public void groupCreateStart(GroupCreateSource source, int connectedFriendsIncluded) {
        event("groupCreateStart", "source", source, "connectedFriendsIncluded", connectedFriendsIncluded);
    }

    @Override
    public void groupCreateFriendPick() {
        event("groupCreateFriendPick");
    }

    @Override
    public void groupCreateFriendSearch() {
        event("groupCreateFriendSearch");
    }

    @Override
    public void groupCreateNext() {
        event("groupCreateNext");
    }

    @Override
    public void messageSend(MessageIntf messageId, boolean userInitiated) {
        // Logs the message's xid, not the object, so messageId must be non-null here.
        event("messageSend", "messageId", messageId.getAttributes().getXid(), "userInitiated", userInitiated);
    }

    @Override
    public void messageDelete(MessageIntf messageId, boolean warningDismissed) {
        // Uses the same xid lookup as messageSend, with the same non-null need.
        event("messageDelete", "messageId", messageId.getAttributes().getXid(), "warningDismissed", warningDismissed);
    }

    @Override
    public void messageForward() {
        event("messageForward");
    }

    @Override
    public void messageSendToApp(String messageId) {
        event("messageSendToApp", "messageId", messageId);
    }

    @Override
    public void clientInviteSend(String source, InviteSource inviteSource, InviteBatch inviteBatch, boolean isInvitable, String service, String name, int count) {
        event("clientInviteSend", "source", source, "inviteSource", inviteSource, "inviteBatch", inviteBatch, "isInvitable", isInvitable, "service", service, "name", name, "count", count);
    }

    @Override
    public void clientInviteSkip(String source, InviteSource inviteSource, InviteBatch inviteBatch, String name, String service, int count) {
        event("clientInviteSkip", "source", source, "inviteSource", inviteSource, "inviteBatch", inviteBatch, "name", name, "service", service, "count", count);
    }

    @Override
    public void clientInviteSuccess(String source, InviteSource inviteSource, InviteBatch inviteBatch, String name, String service, String userId, int count) {
        event("clientInviteSuccess", "source", source, "inviteSource", inviteSource, "inviteBatch", inviteBatch, "name", name, "service", service, "userId", userId, "count", count);
    }

    @Override
    public void clientInviteFail(String source, InviteFailureReason reason, InviteSource inviteSource, InviteBatch inviteBatch, String name, String service, String userId, int count) {
        event("clientInviteFail", "source", source, "reason", reason, "inviteSource", inviteSource, "inviteBatch", inviteBatch, "name", name, "service", service, "userId", userId, "count", count);
    }

    @Override
    public void clientPhonelessSend(String messageId, InviteSource type, String deeplink) {
        event("clientPhonelessSend", "messageId", messageId, "type", type, "deeplink", deeplink);
    }

    @Override
    public void surveyShown(SurveyTrigger source) {
        event("surveyShown", "source", source);
    }

    @Override
    public void surveyCompleted(SurveyTrigger source) {
        event("surveyCompleted", "source", source);
    }

    @Override
    public void surveyDismissed(SurveyTrigger source) {
        event("surveyDismissed", "source", source);
    }

    @Override
    public void findFriendsOptInShow(boolean firstShow, boolean contactsFriendsAvailable, boolean fbFriendsAvailable) {
        event("findFriendsOptInShow", "firstShow", firstShow, "contactsFriendsAvailable", contactsFriendsAvailable, "fbFriendsAvailable", fbFriendsAvailable);
    }

    @Override
    public void firstHomeShow(boolean contactsAvailable, boolean facebookAvailable, boolean contactsOptIn, int connectedFriendsCount, int inviteContactsCount, int inviteFacebookCount, int surveyPendingCount) {
        event("firstHomeShow", "contactsAvailable", contactsAvailable, "facebookAvailable", facebookAvailable, "contactsOptIn", contactsOptIn, "connectedFriendsCount", connectedFriendsCount, "inviteContactsCount", inviteContactsCount, "inviteFacebookCount", inviteFacebookCount, "surveyPendingCount", surveyPendingCount);
    }

    @Override
    public void homeShow(int surveyPendingCount) {
        event("homeShow", "surveyPendingCount", surveyPendingCount);
    }

    @Override
    public void firstConversationOpen(boolean isFriend, boolean phoneSetupPending, boolean emailSetupPending) {
        event("firstConversationOpen", "isFriend", isFriend, "phoneSetupPending", phoneSetupPending, "emailSetupPending", emailSetupPending);
    }

    @Override
    public void firstRecord(boolean contactsOptIn, boolean phoneSetupPending, boolean emailSetupPending) {
        event("firstRecord", "contactsOptIn", contactsOptIn, "phoneSetupPending", phoneSetupPending, "emailSetupPending", emailSetupPending);
    }

    @Override
    public void convOpenDenied(boolean isFriend, boolean phoneSetupPending, boolean emailSetupPending) {
        event("convOpenDenied", "isFriend", isFriend, "phoneSetupPending", phoneSetupPending, "emailSetupPending", emailSetupPending);
    }

    @Override
    public void joinApptimizeExperiment(String experiment_id, String variant_id) {
        event("joinApptimizeExperiment", "experiment_id", experiment_id, "variant_id", variant_id);
    }

    @Override
    public void suggestedFriendsShow() {
        event("suggestedFriendsShow");
    }

    @Override
    public void suggestedFriendsCanceled() {
        event("suggestedFriendsCanceled");
    }

    @Override
    public void suggestedFriendsInviteAll(boolean facebookFriends, boolean contacts, int selectedFriendsCount) {
        event("suggestedFriendsInviteAll", "facebookFriends", facebookFriends, "contacts", contacts, "selectedFriendsCount", selectedFriendsCount);
    }

    @Override
    public void suggestedFriendsInviteSuggested(int suggesterIndex, boolean facebookFriends, boolean contacts, int selectedFriendsCount) {
        event("suggestedFriendsInviteSuggested", "suggesterIndex", suggesterIndex, "facebookFriends", facebookFriends, "contacts", contacts, "selectedFriendsCount", selectedFriendsCount);
    }

    @Override
    public void suggestedFriendsBackPressed(boolean isFacebookFriendsTab, boolean isContactsTab, int selectedFriendsCount) {
        event("suggestedFriendsBackPressed", "isFacebookFriendsTab", isFacebookFriendsTab, "isContactsTab", isContactsTab, "selectedFriendsCount", selectedFriendsCount);
    }

    @Override
    public void suggestedFriendsInviteAllShow() {
        event("suggestedFriendsInviteAllShow");
    }

    @Override
    public void suggestedFriendsInviteAllSuggested() {
        event("suggestedFriendsInviteAllSuggested");
    }

    @Override
    public String getInviteBatchName(InviteBatch inviteBatch) {
        // Returns the enum constant's name() as the batch name.
        return inviteBatch.name();
    }

    @Override
    public String getInviteSourceName(InviteSource source) {
        return source.name();
    }

    @Override
    public void userBlock(UserBlockSource source) {
        event("userBlock", "source", source);
    }

    @Override
    public void userUnblock(UserBlockSource source) {
        event("userUnblock", "source", source);
    }
}
