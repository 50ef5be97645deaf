/*
 * Reads UserAttributes and writes back only the fields named in fieldsToUpdate.
 */
package co.prisator.hbmx.mp;

import java.util.HashSet;

/**
 * User interface.
 */
public interface UserIntf {
    UserAttributes getAttributes();

    void commit(UserAttributes attributes, HashSet<UserFields> fieldsToUpdate);
}
