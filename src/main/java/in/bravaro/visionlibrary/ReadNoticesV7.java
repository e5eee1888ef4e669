package in.bravaro.visionlibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The notices on show: the account they belong to and the ids posted for it, each notification
 * tagged with its notice id.
 */
final class ReadNoticesV7 {
    private static SharedPreferences prefs(Context context){return context.getSharedPreferences("library_read_notices_v7",Context.MODE_PRIVATE);}
    /**
     * Another account than the stored one takes down the previous account's notifications first.
     */
    static synchronized void owner(Context context,String actor){
        if(!actor.equals(prefs(context).getString("owner",actor)))reset(context);
        prefs(context).edit().putString("owner",actor).apply();
    }
    static synchronized void post(Context context,String id,Notification.Builder notification){
        context.getSystemService(NotificationManager.class).notify(id,7001,notification.build());
        Set<String> ids=new HashSet<>(prefs(context).getStringSet("ids",Collections.emptySet()));
        ids.add(id);
        prefs(context).edit().putStringSet("ids",ids).apply();
    }
    static synchronized void reset(Context context){
        NotificationManager manager=context.getSystemService(NotificationManager.class);
        for(String id:prefs(context).getStringSet("ids",Collections.emptySet()))manager.cancel(id,7001);
        prefs(context).edit().remove("owner").remove("ids").apply();
    }
}
