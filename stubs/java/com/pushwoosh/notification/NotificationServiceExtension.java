// Stand-in for the push SDK's extension base class. open() does the push service's part when a
// push is opened: it creates the extension that the app's manifest names and opens the message.
package com.pushwoosh.notification;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

public class NotificationServiceExtension {

    public static final String META_DATA = "com.pushwoosh.notification_service_extension";

    private Context _applicationContext;

    public static void open(Context context, JSONObject payload) throws Exception {
        String name = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString(META_DATA);
        NotificationServiceExtension extension = (NotificationServiceExtension) Class.forName(name)
                .getDeclaredConstructor().newInstance();
        extension._applicationContext = context.getApplicationContext();
        extension.startActivityForPushMessage(new PushMessage(payload));
    }

    protected void startActivityForPushMessage(PushMessage message) {
    }

    public final Context getApplicationContext() {
        return _applicationContext;
    }
}
