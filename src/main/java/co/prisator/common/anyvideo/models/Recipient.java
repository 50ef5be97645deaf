/*
 * Stores the people a Conversation was addressed to, each as an ORMLite row with a generated ID
 * and a foreign key to its Conversation. Rows are added one at a time through create(), read back
 * per conversation by getRecipients(), and removed in bulk by clearRecipients(); their fields are
 * final, so a recipient is replaced rather than edited. Database errors are logged, not thrown.
 */
package co.prisator.common.anyvideo.models;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.task.BackgroundTask;
import co.prisator.common.anyvideo.util.Logger;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class Recipient {
    private static final String TAG = "Recipient";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONVERSATION_ID = "_conversation_id";
    public static final String COLUMN_FIRST_NAME = "_firstName";
    public static final String COLUMN_LAST_NAME = "_lastName";
    public static final String COLUMN_PHONE = "_phone";
    public static final String COLUMN_EMAIL = "_email";

    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * getConversation() looks the Conversation up again by ID instead of returning this reference.
     */
    @DatabaseField(foreign = true)
    private final Conversation _conversation;

    @DatabaseField
    private final String _firstName;

    @DatabaseField
    private final String _lastName;

    @DatabaseField
    private final String _phone;

    @DatabaseField
    private final String _email;

    /**
     * Empty constructor; ORMLite sets the fields from the row when loading.
     */
    private Recipient() {
        _conversation = null;
        _firstName = null;
        _lastName = null;
        _phone = null;
        _email = null;
    }

    private Recipient(Conversation conversation, String firstName, String lastName, String phone, String email) {
        _conversation = conversation;
        _firstName = firstName;
        _lastName = lastName;
        _phone = phone;
        _email = email;
    }

    public int getID() {
        return _id;
    }

    public Conversation getConversation() {
        // Null when no conversation is linked; otherwise a fresh lookup by the stored ID.
        return _conversation != null ? Conversation.get(_conversation.getID()) : null;
    }

    public String getFirstName() {
        return _firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public String getPhone() {
        return _phone;
    }

    public String getEmail() {
        return _email;
    }

    /**
     * Update by _id; with every mapped field final, it writes back the values loaded or set at
     * construction.
     */
    public void save() {
        try {
            Dao<Recipient, Integer> dao = AnyVideoApp.getInstance().getDatabaseHelper().getRecipientDao();
            dao.update(this);
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to save recipient", e);
        }
    }

    public void saveAsynchronous() {
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected void doInBackground() {
                try {
                    Dao<Recipient, Integer> dao = AnyVideoApp.getInstance().getDatabaseHelper().getRecipientDao();
                    dao.update(Recipient.this);
                } catch (SQLException e) {
                    Logger.error(TAG, "Failed to save recipient", e);
                }
            }
        };
        task.execute();
    }

    /**
     * Null when the ID is absent or the query fails.
     */
    public static Recipient get(int id) {
        AnyVideoApp anyViewApp = AnyVideoApp.getInstance();

        Recipient recipient = null;
        try {
            Dao<Recipient, Integer> dao = anyViewApp.getDatabaseHelper().getRecipientDao();
            recipient = dao.queryForId(id);
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to get Recipient", e);
        }

        return recipient;
    }

    /**
     * Inserts the row, letting ORMLite fill in the generated ID, then returns a freshly read copy;
     * if the insert fails the ID is still 0 and that ID is looked up.
     */
    public static Recipient create(Conversation conversation, String firstName, String lastName, String phone, String email) {
        AnyVideoApp anyViewApp = AnyVideoApp.getInstance();

        Recipient recipient = new Recipient(conversation, firstName, lastName, phone, email);
        try {
            Dao<Recipient, Integer> dao = anyViewApp.getDatabaseHelper().getRecipientDao();
            dao.create(recipient);
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to create recipient", e);
        }

        return get(recipient.getID());
    }

    /**
     * Matches _conversation_id against the conversation's ID, so conversation must be non-null;
     * gives an empty list when it has no recipients and null when the query fails.
     */
    public static List<Recipient> getRecipients(Conversation conversation) {
        AnyVideoApp anyViewApp = AnyVideoApp.getInstance();

        List<Recipient> recipients = null;
        try {
            Dao<Recipient, Integer> dao = anyViewApp.getDatabaseHelper().getRecipientDao();

            QueryBuilder<Recipient, Integer> builder = dao.queryBuilder();
            builder.where().eq(COLUMN_CONVERSATION_ID, conversation.getID());
            recipients = builder.query();
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to get recipients for a conversation", e);
        }

        return recipients;
    }

    /**
     * Deletes every recipient row of the conversation in one statement; conversation must be
     * non-null, and a failure is only logged.
     */
    public static void clearRecipients(Conversation conversation) {
        AnyVideoApp anyViewApp = AnyVideoApp.getInstance();

        try {
            Dao<Recipient, Integer> dao = anyViewApp.getDatabaseHelper().getRecipientDao();
            DeleteBuilder<Recipient, Integer> builder = dao.deleteBuilder();
            builder.where().eq(COLUMN_CONVERSATION_ID, conversation.getID());
            builder.delete();
        } catch (SQLException e) {
            Logger.error(TAG, "Failed to clear recipients", e);
        }

    }
}
