/*
 * Persists the registered push models as one list in a private preferences file through
 * ComplexPreferences, wrapped in ListComplexObject under a single key. Registering and
 * unregistering each read the whole list, change it in memory, then store and commit the whole
 * list again.
 */
package com.ixtafen.weeronline.more;

import android.content.Context;

import com.ixtafen.weeronline.utils.ComplexPreferences;

import java.util.ArrayList;
import java.util.List;

public class PushModelHelper {
    private static final String PREFS_NAME = "push_notifications";
    private static final String PROPERTY_REGISTERED_NOTIFICATIONS = "registered_notifications";

    /**
     * Wraps the list in an object so it can be stored under one key and read back by passing this
     * class to getObject.
     */
    static class ListComplexObject {
        List<PushModel> notifications;

        public List<PushModel> getNotifications() {
            return notifications;
        }

        public void setNotifications(List<PushModel> notifications) {
            this.notifications = notifications;
        }
    }

    public static List<PushModel> getRegisteredNotifications(Context ctx) {
        ComplexPreferences cp = ComplexPreferences.getComplexPreferences(ctx, PREFS_NAME, Context.MODE_PRIVATE);
        ListComplexObject ncl = cp.getObject(PROPERTY_REGISTERED_NOTIFICATIONS, ListComplexObject.class);

        if (ncl == null) {
            // When nothing is stored yet this returns a new empty, modifiable list, so callers can
            // add to it.
            return new ArrayList<PushModel>();
        } else {
            return ncl.getNotifications();
        }
    }

    public static void registerNotification(Context ctx, PushModel notification) {
        ComplexPreferences cp = ComplexPreferences.getComplexPreferences(ctx, PREFS_NAME, Context.MODE_PRIVATE);

        List<PushModel> notifications = getRegisteredNotifications(ctx);
        // There is no duplicate check: registering an equal model twice stores it twice.
        notifications.add(notification);

        ListComplexObject ncl = new ListComplexObject();
        ncl.setNotifications(notifications);
        cp.putObject(PROPERTY_REGISTERED_NOTIFICATIONS, ncl);
        cp.commit();
    }

    public static void unregisterNotification(Context ctx, PushModel notification) {
        ComplexPreferences cp = ComplexPreferences.getComplexPreferences(ctx, PREFS_NAME, Context.MODE_PRIVATE);

        List<PushModel> notifications = getRegisteredNotifications(ctx);
        // Removes only the first entry that is equal by PushModel.equals; with no match, the
        // unchanged list is written back.
        notifications.remove(notification);

        ListComplexObject ncl = new ListComplexObject();
        ncl.setNotifications(notifications);
        cp.putObject(PROPERTY_REGISTERED_NOTIFICATIONS, ncl);
        cp.commit();
    }
}
