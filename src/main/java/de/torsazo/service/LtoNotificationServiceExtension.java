/*
 * After the default handling of an opened push message, also starts LtoWebView in a new task and
 * passes it the message serialized as JSON under the extra key PUSH_RECEIVE_EVENT.
 */
package de.torsazo.service;

import android.content.Context;
import android.content.Intent;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import de.torsazo.activities.LtoWebView;

public class LtoNotificationServiceExtension extends NotificationServiceExtension {

    @Override
    protected void startActivityForPushMessage( final PushMessage message ) {
        super.startActivityForPushMessage( message );

        final Context context = getApplicationContext();
        final Intent alertIntent = new Intent( context, LtoWebView.class );
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        alertIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );

        alertIntent.putExtra( "PUSH_RECEIVE_EVENT", message.toJson().toString() );

        context.startActivity( alertIntent );
    }
}
