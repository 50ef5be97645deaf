/*
 * Persists one invite row linking a conversation to its source, batch, optional message and text
 * and URL settings. ORMLite loads the referenced conversation and message when a row is read. The
 * public static create builds a hydrated instance, saves it from a high-priority task and hands
 * back the saved object through a TaskObservable. queryAll reads every row on a plain task, and
 * delete removes this row. Equality and hashing use the generated id alone.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.tasks.PriorityQueueTask;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(daoClass = CommonDao.class)
public class Invite extends CommonDaoModel<Invite, Integer> {

  static final Logger Log = LoggerFactory.getLogger(Invite.class);

  /**
   * ORMLite fills this generated id when the row is created; until then it stays 0, and that 0 is
   * the value equals and hashCode see.
   */
  @DatabaseField(generatedId = true)
  private int _id;

  /**
   * foreignAutoRefresh makes ORMLite load the full Conversation when an Invite row is read, not
   * just its id; volatile on this and the other mutable fields makes a write on one thread visible
   * to reads on another.
   */
  @DatabaseField(foreign = true, foreignAutoRefresh = true)
  private volatile Conversation _conversation;

  @DatabaseField
  private volatile InviteSource _source;

  @DatabaseField
  private volatile InviteBatch _batch;

  /**
   * Only SERVER is stored as true; NONE and CLIENT both store false, so a saved row cannot tell
   * those two apart.
   */
  @DatabaseField
  private volatile boolean _serverInvite;

  @DatabaseField(foreign = true, foreignAutoRefresh = true)
  private volatile Message _message;

  @DatabaseField
  private volatile String _inviteTextOverride;

  @DatabaseField
  private volatile InviteUrlType _inviteUrlType;

  /**
   * Stored as a column, so rows read back carry the saved value; the public constructor starts it
   * at true, while the ORMLite constructor leaves it false until the column is loaded.
   */
  @DatabaseField
  private volatile boolean _hydrated;

  @SuppressWarnings("UnusedDeclaration")
  private Invite() {
    // Required by ORMLite
  }

  public Invite(Conversation conversation,
                InviteSource source,
                InviteBatch batch,
                InviteType inviteType,
                String inviteTextOverride,
                InviteUrlType inviteUrlType,
                Message message) {
    _conversation = conversation;
    _source = source;
    _batch = batch;
    _serverInvite = inviteType == InviteType.SERVER;
    _message = message;
    _inviteTextOverride = inviteTextOverride;
    _inviteUrlType = inviteUrlType;
    _hydrated = true;
  }

  public enum InviteType {
    NONE,
    SERVER,
    CLIENT,
  }

  public enum InviteUrlType {
    PROVIDED_BY_SERVER,
    INCLUDED_IN_OVERRIDE
  }

  /**
   * Saves the given invite on a high-priority task and yields that same instance, now holding its
   * generated id; an SQLException is rethrown unchecked rather than turned into a null result.
   */
  private static TaskObservable<Invite> create(final Invite invite) {
    return new PriorityQueueTask<Invite>(PriorityQueueTask.HIGH_PRIORITY) {
      @Override
      public final Invite access() {
        try {
          invite.daoCreate();
        } catch (SQLException e) {
          throw new RuntimeException(e);
        }
        return invite;
      }
    }.submit();
  }

  public int getID() {
    return _id;
  }

  public Conversation getConversation() {
    return _conversation;
  }

  public InviteSource getSource() {
    return _source;
  }

  public InviteBatch getBatch() {
    return _batch;
  }

  public String getInviteTextOverride() {
    return _inviteTextOverride;
  }

  public InviteUrlType inviteUrlType() {
    return _inviteUrlType;
  }

  public boolean isServerInvite() {
    return _serverInvite;
  }

  /**
   * Get the message that invited the user. This can be null, so check for
   * a null case before calling this function in a chain.
   *
   * @return the message that invited the user.
   */
  public Message getMessage() {
    return _message;
  }
  @Override
  public boolean isHydrated() {
    return _hydrated;
  }
  @Override
  public void setHydrated(boolean hydrated) {
    _hydrated = hydrated;
  }

  public static TaskObservable<Invite> create(Conversation conversation,
                                              InviteSource source,
                                              InviteBatch batch,
                                              InviteType inviteType,
                                              String inviteTextOverride,
                                              InviteUrlType inviteUrlType,
                                              Message message) {
    return create(new Invite(conversation, source, batch, inviteType, inviteTextOverride, inviteUrlType, message));
  }

  /**
   * Runs on a plain Task rather than a priority task; a failed query is logged and yields an empty
   * list, so callers see the same result as when no invites exist.
   */
  public static TaskObservable<List<Invite>> queryAll() {
    return new Task<List<Invite>>() {
      @Override
      public final List<Invite> access() {
        try {
          return CommonDaoManager.getInstance().getInviteDao().queryBuilder().query();
        } catch (SQLException e) {
          Log.error("Failed to get invites", e);
          return Collections.emptyList();
        }
      }
    }.submit();
  }

  /**
   * Removes this row through daoDelete on a default-priority task and completes with null.
   */
  public TaskObservable<Void> delete() {
    return new PriorityQueueTask<Void>(PriorityQueueTask.DEFAULT_PRIORITY) {
      @Override
      public Void access() {
        daoDelete();
        return null;
      }
    }.submit();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Invite && ((Invite)o).getID() == this.getID();
  }

  @Override
  public int hashCode() {
    return getID();
  }

  @Override
  protected Dao<Invite, Integer> getDao() {
    return CommonDaoManager.getInstance().getInviteDao();
  }
}
