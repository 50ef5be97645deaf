/*
 * Stores outgoing requests as ORMLite rows and hands pending ones to RequestTask. Headers and
 * params are kept as JSON text: the constructor builds it from maps, and the getters parse it back
 * into unmodifiable maps. The create methods insert a row and then re-read it by its generated id,
 * so callers get the object as stored. queueTasks loads every row whose state is not COMPLETE and
 * calls queueTask on each. queueTask starts a task only under its own conditions, and taskFinished
 * records the outcome and detaches the task.
 */
package co.prisator.common.anyvideo.models;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.task.BackgroundTask;
import co.prisator.common.anyvideo.task.RequestTask;
import co.prisator.common.anyvideo.task.Task;
import co.prisator.common.anyvideo.util.Logger;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private static final String TAG = "Request";

    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_CLIENT_ERROR = "CLIENT_ERROR";

    public static final String STATE_READY_FOR_REQUEST = "READY_FOR_REQUEST";
    public static final String STATE_COMPLETE = "COMPLETE";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URL = "_url";
    public static final String COLUMN_TYPE = "_type";
    public static final String COLUMN_HEADERS = "_headers";
    public static final String COLUMN_PARAMS = "_params";
    public static final String COLUMN_CALLBACK_ID = "_callbackId";
    public static final String COLUMN_CALLBACK_MODEL = "_callbackModel";
    public static final String COLUMN_CALLBACK_METHOD = "_callbackMethod";
    public static final String COLUMN_STATE = "_state";

    /**
     * The database assigns _id on insert, and the DAO writes it back into this object.
     */
    @DatabaseField(generatedId = true) private int _id;
    @DatabaseField final private String _url;
    @DatabaseField final private int _type;
    @DatabaseField final private String _headers;
    @DatabaseField final private String _params;
    @DatabaseField final private String _callbackId;
    @DatabaseField final private String _callbackModel;
    @DatabaseField final private String _callbackMethod;
    @DatabaseField volatile private String _state;

    /**
     * Not a database field, so it lives only in this in-memory instance and is never stored in the
     * row.
     */
    private volatile Task _task;

    @SuppressWarnings("unused")
    private Request() {
        _url = null;
        _type = 0;
        _headers = null;
        _params = null;
        _callbackId = null;
        _callbackModel = null;
        _callbackMethod = null;
    }

    private Request(String url,
                    int type,
                    Map<String, String> headers,
                    Map<String, Object> params,
                    String callbackId,
                    String callbackModel,
                    String callbackMethod) {
        _url = url;
        _type = type;
        // A null map is stored as an empty JSON object, so toMap always gets parseable text. For
        // example, headers {Accept=json} become the string {"Accept":"json"}.
        if (headers != null) {
            JSONObject headerMapObj = new JSONObject(headers);
            _headers = headerMapObj.toString();
        }
        else {
            JSONObject headerMapObj = new JSONObject();
            _headers = headerMapObj.toString();
        }
        if (params != null) {
            JSONObject paramMapObj = new JSONObject(params);
            _params = paramMapObj.toString();
        }
        else {
            JSONObject paramMapObj = new JSONObject();
            _params = paramMapObj.toString();
        }
        _callbackId = callbackId;
        _callbackModel = callbackModel;
        _callbackMethod = callbackMethod;
        // New rows start as READY_FOR_REQUEST, which is the only state queueTask will start a task
        // for.
        _state = STATE_READY_FOR_REQUEST;
    }

    private Request(String url, int type, Map<String, String> headers, Map<String, Object> params) {
        this(url, type, headers, params, null, null, null);
    }

    public int getID() {
        return _id;
    }

    public String getURL() {
        return _url;
    }

    public int getType() {
        return _type;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getHeaders() {
        // The second argument only fixes the type parameter; its value is never read. Each call
        // parses _headers again, so the stored string cannot be changed through the returned map.
        Map<String, String> map = toMap(_headers, new String());
        return map;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getParams() {
        // Values come back as whatever JSONObject.get returns, so a nested map passed in is read
        // back as a JSONObject rather than a Map.
        Map<String, Object> map = toMap(_params, new Object());
        return map;
    }

    public String getCallbackId() {
        return _callbackId;
    }

    public String getCallbackModel() {
        return _callbackModel;
    }

    public String getCallbackMethod() {
        return _callbackMethod;
    }

    public String getState() {
        return _state;
    }

    public void setState(String state) {
        _state = state;
    }

    /**
     * Clearing _task lets a later queueTask start this object again if its state is still ready.
     * The row is saved with the state passed in.
     */
    public synchronized void taskFinished(String state) {
        _state = state;
        _task = null;
        // The save runs on the caller's thread while this instance's lock is still held.
        save();
    }

    public void save() {
        AnyVideoApp application = AnyVideoApp.getInstance();
        try {
            // createOrUpdate inserts when no row with this id exists; otherwise it updates the
            // existing row.
            application.getDatabaseHelper().getRequestDao().createOrUpdate(this);
        }
        catch (SQLException exception) {
            Logger.error(TAG, "Failed to save request", exception);
        }
    }

    public void saveAsynchronous() {
        // The background job writes the field values as they are when it runs, not as they were
        // when this method was called.
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected void doInBackground() {
                AnyVideoApp application = AnyVideoApp.getInstance();
                try {
                    application.getDatabaseHelper().getRequestDao().createOrUpdate(Request.this);
                }
                catch (SQLException exception) {
                    Logger.error(TAG, "Failed to save request", exception);
                }
            }
        };
        task.execute();
    }

    private synchronized void queueTask() {
        // A task starts only when none is attached and the state is READY_FOR_REQUEST; any other
        // state, including COMPLETE, leaves the object untouched. Holding the instance lock keeps
        // this check consistent with taskFinished.
        if (_task == null && !_state.equals(STATE_COMPLETE) && _state.equals(STATE_READY_FOR_REQUEST)) {
            _task = new RequestTask(this);
            // The task is dropped again if it could not be started
            if (_task.start(0L) == null) {
                _task = null;
            }
        }
    }

    /**
     * Returns null both when no row has this id and when the query throws SQLException.
     */
    public static Request get(Integer id) {
        AnyVideoApp application = AnyVideoApp.getInstance();
        try {
            return application.getDatabaseHelper().getRequestDao().queryForId(id);
        } catch (SQLException exception) {
            Logger.error(TAG, "Failed to get request", exception);
            return null;
        }
    }

    public static Request create(String url,
                                 int type,
                                 Map<String, String> headers,
                                 Map<String, Object> params,
                                 String callbackId,
                                 String callbackModel,
                                 String callbackMethod) {
        Request request = new Request(url, type, headers, params, callbackId, callbackModel, callbackMethod);
        request = create(request);
        return request;
    }

    public static Request create(String url, int type, Map<String, String> headers, Map<String, Object> params) {
        Request request = new Request(url, type, headers, params);
        request = create(request);
        return request;
    }

    /**
     * names() returns null for an empty object, so "{}" yields an empty map. The cast to T is
     * unchecked, so a value of the wrong type only fails where the caller uses it. Malformed JSON
     * is logged and rethrown as RuntimeException.
     */
    private static <T> Map<String, T> toMap(String json, T object) {
        Map<String, T> map = null;
        try {
            map = new HashMap<String, T>();
            JSONObject paramMapObj = new JSONObject(json);
            JSONArray names = paramMapObj.names();
            if (names != null) {
                for (int i=0; i<names.length(); i++) {
                    String name = names.getString(i);
                    map.put(name, (T)paramMapObj.get(name));
                }
            }
            map = Collections.unmodifiableMap(map);
        }
        catch (JSONException exception) {
            Logger.error(TAG, "Failed to turn json into map", exception);
            throw new RuntimeException(exception);
        }
        return map;
    }

    private static Request create(Request request) {
        AnyVideoApp application = AnyVideoApp.getInstance();
        try {
            application.getDatabaseHelper().getRequestDao().create(request);
        }
        catch (SQLException exception) {
            Logger.error(TAG, "Failed to create request", exception);
        }
        // Re-reading by id returns the stored row. If the insert failed, _id was never assigned,
        // so the lookup is made with 0.
        return Request.get(request.getID());
    }

    /**
     * Being static and synchronized, this method locks Request.class, so two passes cannot
     * overlap; each queueTask also takes the lock of its own instance.
     */
    public synchronized static void queueTasks() {
        AnyVideoApp applicaiton = AnyVideoApp.getInstance();
        try {
            QueryBuilder<Request, Integer> builder = applicaiton.getDatabaseHelper().getRequestDao().queryBuilder();
            Where<Request, Integer> where = builder.where();
            where.ne(COLUMN_STATE, Request.STATE_COMPLETE);
            // ascending=false orders rows by callback id in descending order.
            builder.orderBy(Request.COLUMN_CALLBACK_ID, false);
            List<Request> requests = builder.query();
            for (Request request : requests) {
                request.queueTask();
            }
        } catch (SQLException exception) {
            Logger.error(TAG, "Failed to queue tasks", exception);
        }
    }
}
