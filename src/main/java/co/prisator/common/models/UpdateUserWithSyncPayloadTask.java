/*
 * Applies a server sync payload to one user and saves it only if something changed. Each known key
 * is read only when present and non-null, then compared with the local field and copied through
 * its setter, which marks the user dirty. Names are filled only when the local name is null, so
 * names from the device contact are kept. The payload type decides whether the save is awaited. A
 * JSONException is logged and rethrown unchecked.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateUserWithSyncPayloadTask extends Task<User> {
    final User user;
    final JSONObject payload;
    final SyncPayloadType syncPayloadType;
    UpdateUserWithSyncPayloadTask(User user, JSONObject payload, SyncPayloadType syncPayloadType) {
        super();
        this.user = user;
        this.payload = payload;
        this.syncPayloadType = syncPayloadType;
    }

    @Override
    public User access() {
        try {
            boolean dirty = false;
            // isNull is true for a missing key and for an explicit JSON null, so either one leaves
            // the stored server ID untouched.
            if (!payload.isNull("user_id")) {
                String serverUserID = payload.getString("user_id");
                if (!serverUserID.equals(user._serverUserID)) {
                    // The setter only assigns the field; the row is written by the single update
                    // at the end.
                    user.setXID(serverUserID);
                    dirty = true;
                }
            }

            if (!payload.isNull("phone")) {
                String phone = payload.getString("phone");
                if (!phone.equals(user._phone)) {
                    user.setPhone(phone);
                    dirty = true;
                }
            }

            if (!payload.isNull("is_registered")) {
                // getBoolean throws JSONException if the value is not a boolean or a true/false
                // string, which ends the whole update.
                boolean registered = payload.getBoolean("is_registered");
                if (registered != user._registered) {
                    user.setRegistered(registered);
                    dirty = true;
                }
            }

            // make sure we have our first name.
            String localFirstName = user._firstName;
            // Example: a local first name of Ann stays Ann even if the payload says Anna; only a
            // null local name is replaced.
            if (localFirstName == null && !payload.isNull("first_name")) {
                String firstName = payload.getString("first_name");
                if (!firstName.equals(localFirstName)) {
                    user.setFirstName(firstName);
                    dirty = true;
                }
            }

            // make sure we have our last name.
            String localLastName = user._lastName;
            if (localLastName == null && !payload.isNull("last_name")) {
                String lastName = payload.getString("last_name");
                if (!lastName.equals(localLastName)) {
                    user.setLastName(lastName);
                    dirty = true;
                }
            }

            if (!payload.isNull("contact_quality")) {
                int quality = payload.getInt("contact_quality");
                // Example: payload 3 with stored 3 leaves dirty unchanged; payload 5 with stored 3
                // sets 5 and marks dirty.
                if (quality != user._contactQuality) {
                    user.setContactQuality(quality);
                    dirty = true;
                }
            }

            if (!payload.isNull("icon_id")) {
                String iconID = payload.getString("icon_id");
                // iconID will change if user has updated their user account icon since the last sync
                if (!iconID.equals(user._iconID)) {
                    // setIconID may delete the cached icon file for the old ID and submit its own
                    // unawaited update before the final update below.
                    user.setIconID(iconID);
                    dirty = true;
                }
            }

            if (dirty) {
                // full syncs don't wait for each user update
                if (syncPayloadType != SyncPayloadType.SYNC_ALL && syncPayloadType != SyncPayloadType.SYNC_ALL_INITIAL) {
                    // For request, push and other non-full-sync types, the task waits for the
                    // write before returning the user.
                    TaskObservable<User> daoLogic = user.update();
                    daoLogic.await();
                } else {
                    // The update is started but not awaited, so the returned user may not be saved
                    // yet when this task completes.
                    user.update();
                }
            }
            return user;
        } catch (JSONException e) {
            User.Log.error("Failed to update user", e);
            // Rethrowing fails the task instead of returning a partly applied user; fields already
            // set in memory stay changed but unsaved.
            throw new RuntimeException(e);
        }
    }
}
