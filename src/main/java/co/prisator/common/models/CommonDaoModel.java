/*
 * Base for models that save, refresh and delete themselves through their own DAO and signal each
 * successful update or delete to observers. Writes go through update(), which runs daoUpdate on
 * the priority queue that CommonDao's writes require. SQL failures are logged and reported as zero
 * rows instead of being thrown, except in daoCreate.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.ormlite.HydratedReferenceObjectCache;
import co.prisator.hbmx.tasks.PriorityQueueTask;
import co.prisator.hbmx.tasks.TaskObservable;

import com.j256.ormlite.dao.Dao;

import rx.Observable;
import rx.subjects.BehaviorSubject;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonDaoModel<T, ID> {
    private static final Logger Log = LoggerFactory.getLogger(CommonDaoModel.class);
    /**
     * Field initializers run before the subclass's constructor body, so getDao() must not depend
     * on subclass fields set there.
     */
    private final Dao<T, ID> _dao = getDao();
    private final BehaviorSubject<Void> _deleteObservable;
    private final BehaviorSubject<Void> _updateObservable;

    public abstract boolean isHydrated();

    public abstract void setHydrated(boolean hydrated);

    protected abstract Dao<T, ID> getDao();

    protected CommonDaoModel() {
        this._updateObservable = BehaviorSubject.create();
        this._deleteObservable = BehaviorSubject.create();
        // Observers get one update signal at construction, before anything has been saved.
        this._updateObservable.onNext(null);
    }

    public Observable<Void> getUpdateObservable() {
        return this._updateObservable;
    }

    public Observable<Void> getDeleteObservable() {
        return this._deleteObservable;
    }

    public void notifyUpdateObservers() {
        this._updateObservable.onNext(null);
    }

    public long getStableID() {
        // Widens hashCode(), so the ID is only as stable as that method.
        return (long) hashCode();
    }

    public TaskObservable<T> update() {
        // The DAO write runs as a priority-queue task, and the returned observable yields this
        // model.
        return new PriorityQueueTask(PriorityQueueTask.DEFAULT_PRIORITY) {
            public Object access() {
                CommonDaoModel.this.daoUpdate();
                return CommonDaoModel.this;
            }
        }.submit();
    }

    public void hydrate() {
        daoRefresh();
        setHydrated(true);
        // Blocks until the refreshed, hydrated model has been saved.
        update().uncheckedGet();
    }

    protected void addToObjectCache() {
        HydratedReferenceObjectCache cache = CommonDaoManager.getInstance().getObjectCache();
        try {
            // Cache entries are keyed by the model class and by the id that ORMLite extracts from
            // this object.
            cache.put((Class<T>) getClass(), this._dao.extractId((T) this), (T) this);
        } catch (SQLException e) {
            Log.error("addToObjectCache() failed", e);
        }
    }

    protected int daoCreate() throws SQLException {
        return this._dao.create((T) this);
    }

    protected int daoRefresh() {
        try {
            return this._dao.refresh((T) this);
        } catch (SQLException e) {
            Log.error("daoRefresh() failed", e);
            return 0;
        }
    }

    protected int daoUpdate() {
        try {
            int u = this._dao.update((T) this);
            // Observers are signaled only after a successful update; on SQLException they get no
            // signal and 0 is returned.
            this._updateObservable.onNext(null);
            return u;
        } catch (SQLException e) {
            Log.error("daoUpdate() failed", e);
            return 0;
        }
    }

    protected int daoDelete() {
        try {
            int d = this._dao.delete((T) this);
            this._deleteObservable.onNext(null);
            return d;
        } catch (SQLException e) {
            Log.error("daoDelete() failed", e);
            return 0;
        }
    }

    protected void daoAssignEmptyForeignCollection(String field) throws SQLException {
        this._dao.assignEmptyForeignCollection((T) this, field);
    }
}
