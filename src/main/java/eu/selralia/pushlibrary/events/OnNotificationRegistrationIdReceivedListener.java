package eu.selralia.pushlibrary.events;

/**
 * Call once a notification is ready and we have the registration id
 *
 */

public interface OnNotificationRegistrationIdReceivedListener {
    /**
     * Event raised once phone is registered
     * @param regId The registration ID for this device
     */
    public void notificationRegistrationIdReceived(String regId);
}
