/*
 * Wraps ORMLite's BaseDaoImpl so that every DAO built on it shares one object cache from
 * CommonDaoManager and checks that writes run on the priority task queue. Each constructor defers
 * to the matching superclass constructor and then attaches the cache. The create, update, updateId
 * and delete methods assert the queue before delegating, while queries, refresh and counts
 * delegate with no queue check. Models reach these writes through CommonDaoModel, whose update
 * submits a PriorityQueueTask.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.tasks.TaskManager;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonDao<T, ID> extends BaseDaoImpl<T, ID> {
    private static final Logger Log = LoggerFactory.getLogger(CommonDao.class);

    public CommonDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        commonInit();
    }

    public CommonDao(ConnectionSource connectionSource, DatabaseTableConfig<T> databaseTableConfig) throws SQLException {
        super(connectionSource, databaseTableConfig);
        commonInit();
    }

    public CommonDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
        commonInit();
    }

    /**
     * A failure to attach the cache is only logged; the DAO is still built and works without
     * caching.
     */
    private void commonInit() {
        try {
            setObjectCache(CommonDaoManager.getInstance().getObjectCache());
        } catch (SQLException e) {
            Log.warn("failed to enable object cache on DAO");
        }
    }

    public T queryForId(ID id) throws SQLException {
        return super.queryForId(id);
    }

    public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
        return super.queryForFirst(preparedQuery);
    }

    public List<T> queryForAll() throws SQLException {
        return super.queryForAll();
    }

    public List<T> queryForEq(String fieldName, Object value) throws SQLException {
        return super.queryForEq(fieldName, value);
    }

    public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
        return super.query(preparedQuery);
    }

    /**
     * Delegates to the Args variant, so queryForMatching and queryForMatchingArgs behave the same
     * here.
     */
    public List<T> queryForMatching(T matchObj) throws SQLException {
        return super.queryForMatchingArgs(matchObj);
    }

    public List<T> queryForMatchingArgs(T matchObj) throws SQLException {
        return super.queryForMatchingArgs(matchObj);
    }

    public List<T> queryForFieldValues(Map<String, Object> fieldValues) throws SQLException {
        return super.queryForFieldValues(fieldValues);
    }

    public List<T> queryForFieldValuesArgs(Map<String, Object> fieldValues) throws SQLException {
        return super.queryForFieldValuesArgs(fieldValues);
    }

    public T queryForSameId(T data) throws SQLException {
        return super.queryForSameId(data);
    }

    /**
     * Every write goes through the queue check first, so a write issued from the wrong thread is
     * checked before any SQL runs.
     */
    public int create(T data) throws SQLException {
        assertRunningOnTransactionQueue();
        return super.create(data);
    }

    public int create(Collection<T> datas) throws SQLException {
        assertRunningOnTransactionQueue();
        return super.create(datas);
    }

    public T createIfNotExists(T data) throws SQLException {
        assertRunningOnTransactionQueue();
        return super.createIfNotExists(data);
    }

    public Dao.CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
        assertRunningOnTransactionQueue();
        return super.createOrUpdate(data);
    }

    public int update(T data) throws SQLException {
        assertRunningOnTransactionQueue();
        return super.update(data);
    }

    public int updateId(T data, ID newId) throws SQLException {
        assertRunningOnTransactionQueue();
        return super.updateId(data, newId);
    }

    public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
        assertRunningOnTransactionQueue();
        return super.update(preparedUpdate);
    }

    /**
     * Refresh only reloads fields into the object and writes nothing, so it skips the queue check.
     */
    public int refresh(T data) throws SQLException {
        return super.refresh(data);
    }

    public int delete(T data) throws SQLException {
        assertRunningOnTransactionQueue();
        return super.delete(data);
    }

    public int deleteById(ID id) throws SQLException {
        assertRunningOnTransactionQueue();
        return super.deleteById(id);
    }

    public int delete(Collection<T> datas) throws SQLException {
        assertRunningOnTransactionQueue();
        return super.delete(datas);
    }

    public int deleteIds(Collection<ID> ids) throws SQLException {
        assertRunningOnTransactionQueue();
        return super.deleteIds(ids);
    }

    public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
        assertRunningOnTransactionQueue();
        return super.delete(preparedDelete);
    }

    /**
     * Counts are reads and pass through unchecked, like the queries.
     */
    public long countOf() throws SQLException {
        return super.countOf();
    }

    public long countOf(PreparedQuery<T> preparedQuery) throws SQLException {
        return super.countOf(preparedQuery);
    }

    /**
     * The transaction queue named in the message is the one TaskManager reports through
     * isRunningOnPriorityQueue; what a failed check does is left to DevUtils.Assert.
     */
    private void assertRunningOnTransactionQueue() {
        DevUtils.Assert(TaskManager.getInstance().isRunningOnPriorityQueue(), "running on transaction queue assert failed");
    }
}
