/*
 * Merges one device-contact phone entry into the user table through the QueryOrCreateTask
 * query/create pair. query() loads or inserts the row keyed by phone and overwrites its contact
 * fields only when the incoming phone type ranks at least as high as the stored one. create()
 * builds a fully populated User and inserts it.
 */
package co.prisator.common.models;

final class CreateOrUpdateUserByContactTask extends QueryOrCreateTask<User> {
    final String phone;
    final String phoneType;
    final int deviceRawID;
    final String deviceContactID;
    final String firstName;
    final String lastName;
    final String photoURI;
    final User.PriorityInfo priorityInfo;
    CreateOrUpdateUserByContactTask(String phone, String phoneType, int deviceRawID, String deviceContactID, String firstName, String lastName, String photoURI, User.PriorityInfo priorityInfo) {
        super();
        this.phone = phone;
        this.phoneType = phoneType;
        this.deviceRawID = deviceRawID;
        this.deviceContactID = deviceContactID;
        this.firstName = firstName;
        this.lastName = lastName;
        this.photoURI = photoURI;
        this.priorityInfo = priorityInfo;
    }

    @Override
    public final User query() {
        User user = User.queryOrCreateByPhone(phone).get();
        // A row just created from the phone alone has a null phone type, so phoneTypeMoreImportant
        // returns true and every contact field below is filled in. Example: stored Mobile,
        // incoming Home returns false, and the row is left unchanged.
        if (User.phoneTypeMoreImportant(phoneType, user.getPhoneType())) {
            user.setPhoneType(phoneType);
            user.setDeviceRawID(deviceRawID);
            user.setDeviceContactID(deviceContactID);
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setPhotoURI(photoURI);
            user.setPriorityInfo(priorityInfo);
            // await blocks this task until the database update finishes, so the user is returned
            // only after the write.
            user.update().await();
        }
        return user;
    }

    @Override
    public final User create() {
        // The eight-argument constructor calls toString on priorityInfo, so a null priorityInfo
        // throws here.
        User newUser = new User(phone, phoneType, deviceRawID, deviceContactID, firstName, lastName, photoURI, priorityInfo);
        return User.create(newUser).get();
    }
}
