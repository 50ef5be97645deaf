/*
 * Creates a group conversation with a fresh XID and the given title. It adds the current user and
 * then each listed user, copies an optional icon file into the conversation's icon path, marks the
 * icon for upload, saves and posts.
 */
package co.prisator.common.models;

import co.prisator.common.CommonApplication;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.XIDUtils;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.io.File;
import java.util.List;

final class CreateGroupTask extends Task<Conversation> {
    final String title;
    final List users;
    final String iconPath;

    CreateGroupTask(String title, List users, String iconPath) {
        this.title = title;
        this.users = users;
        this.iconPath = iconPath;
    }

    @Override
    public final Conversation access() {
        Conversation conversation = Conversation.createEmpty(XIDUtils.createXID(), Conversation.PostedState.NOT_POSTED, Conversation.DefaultHiddenState.NOT_HIDDEN, Conversation.GroupState.GROUP, this.title).get();
        // Each addUser is awaited, so members are added one at a time and all of them are in place
        // before the icon and post steps run.
        conversation.addUser(User.currentUser(), false).await();
        for (User user : (List<User>) this.users) {
            conversation.addUser(user, false).await();
        }
        // A new XID names the copied icon file. When iconPath is null, iconID stays null and that
        // null is stored on the conversation.
        String iconID = null;
        if (this.iconPath != null) {
            iconID = XIDUtils.createXID();
            FileUtils.copyFile(new File(this.iconPath), new File(Conversation.getIconPath(iconID)));
        }
        conversation.setIconID(iconID);
        conversation.setLocalIconReady(true);
        conversation.resetIconUpload();
        // The transfer queuing service is run only in the main-thread callback, after the update
        // that saves the icon state has completed.
        conversation.update().completeOnMain(new TaskResult<Conversation>() {
            @Override
            public void onResult(Conversation conversation) {
                CommonApplication.getInstance().runTransferQueuingService();
            }
        });
        // post is called straight away; it does not wait for the update callback above.
        conversation.post();
        return conversation;
    }
}
