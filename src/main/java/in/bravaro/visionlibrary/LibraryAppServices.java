/*
 * Keeps the app in step with the library portal's notice feed. bind and sync queue one feed
 * request on a single-thread worker, and the busy flag lets only one sync run at a time. Each sync
 * records notice keys in shared preferences, posts a notification only for keys it has not seen
 * before, then registers a Firebase messaging token with the server. call performs every HTTP
 * exchange and shares the WebView cookie jar in both directions, while schedule, channel and clear
 * set up the periodic job and the channel and wipe the stored state.
 */
package in.bravaro.visionlibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryAppServices {
    static final String URL="https://portal.example/library/api/app-v7.php";
    /**
     * With a single thread, feed syncs and token uploads run one after another, never in parallel.
     */
    static final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * Set by compareAndSet in sync and cleared in its finally block, so it is true while a sync is
     * queued or running.
     */
    static final AtomicBoolean busy=new AtomicBoolean();
    static long lastBind;

    static void bind(Context context){
        // Throttles to one sync per 20 seconds: after a bind at 0 ms, one at 5000 ms returns and
        // one at 21000 ms runs.
        if(SystemClock.elapsedRealtime()-lastBind<20000)return;
        lastBind=SystemClock.elapsedRealtime();
        sync(context,()->{});
    }

    static void sync(Context context,Runnable done){
        Context app=context.getApplicationContext();
        // If a sync is already in flight, the callback runs at once, so done does not promise
        // fresh data.
        if(!busy.compareAndSet(false,true)){
            done.run();return;
        }
        worker.execute(()->{
            try{
                // A failed request, or a feed without actor or notices, falls to the catch and the
                // sync simply ends.
                JSONObject feed=call("feed",null);
                SharedPreferences prefs=app.getSharedPreferences("library_push_v7",Context.MODE_PRIVATE);
                String actor=feed.getString("actor");
                // When a different actor appears, the previous user's seen keys are dropped, so
                // the loop below treats this feed as a first sync.
                if(!actor.equals(prefs.getString("actor","")))prefs.edit().remove("seen").apply();
                prefs.edit().putString("actor",actor).apply();
                ReadNoticesV7.owner(app,actor);
                JSONArray notices=feed.getJSONArray("notices");
                // A new HashSet is needed because the set returned by getStringSet must not be
                // modified in place.
                Set<String> seen=new HashSet<>(prefs.getStringSet("seen",Collections.emptySet()));
                // On the first sync, existing notices are only recorded, not shown.
                boolean first=seen.isEmpty();
                for(int i=0;i<notices.length();i++){
                    JSONObject notice=notices.getJSONObject(i);
                    String key=notice.getString("item_key");
                    // Example: seen holds notice:1 and the feed has notice:1 and notice:2; only
                    // notice:2 is shown, then both keys are stored.
                    if(!first&&!seen.contains(key))notice(app,key,notice.optString("title"),notice.optString("body"));
                    seen.add(key);
                }
                prefs.edit().putStringSet("seen",seen).apply();
                JSONObject firebase=feed.optJSONObject("firebase");
                if(firebase!=null){
                    prefs.edit().putString("firebase",firebase.toString()).apply();
                    initialize(app,firebase);
                    // The upload is queued on the worker, so it runs after this sync's finally has
                    // cleared busy, and it reuses this feed's csrf value. Upload failures are
                    // dropped.
                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token->worker.execute(()->{
                        try{
                            call("token","csrf_token="+URLEncoder.encode(feed.getString("csrf"),"UTF-8")+"&token="+URLEncoder.encode(token,"UTF-8"));
                        }catch(Exception ignored){}
                    }));
                }
            }catch(Exception ignored){
            }finally{
                busy.set(false);
                done.run();
            }
        });
    }

    /**
     * Sends a GET when post is null, otherwise a form-encoded POST, with action in the query
     * string. It returns parsed JSON only for status 200 with ok true and throws otherwise.
     */
    static JSONObject call(String action,String post)throws Exception{
        HttpURLConnection c=(HttpURLConnection)new URL(URL+"?action="+action).openConnection();
        // Redirects are not followed, so any 3xx response fails the 200 check below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(6000);
        c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent","VisionLibraryStudentAndroid/17");
        // Sending the WebView's cookies lets these requests carry the same session as the in-app
        // pages.
        String cookie=CookieManager.getInstance().getCookie(URL);
        if(cookie!=null)c.setRequestProperty("Cookie",cookie);
        try{
            if(post!=null){
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                try(OutputStream o=c.getOutputStream()){o.write(post.getBytes("UTF-8"));}
            }
            if(c.getResponseCode()!=200)throw new IOException("Sign in or connect to retry");
            ByteArrayOutputStream buffer=new ByteArrayOutputStream();
            try(InputStream in=c.getInputStream()){
                byte[] chunk=new byte[4096];
                int count;
                while((count=in.read(chunk))!=-1){
                    // Reject responses larger than about 1 MB.
                    if(buffer.size()+count>1_000_000)throw new IOException();
                    buffer.write(chunk,0,count);
                }
            }
            List<String> cookies=null;
            // Header names are compared case-insensitively, and if several keys match, the last
            // one's list wins.
            for(Map.Entry<String,List<String>> header:c.getHeaderFields().entrySet())if("Set-Cookie".equalsIgnoreCase(header.getKey()))cookies=header.getValue();
            if(cookies!=null){
                CountDownLatch latch=new CountDownLatch(cookies.size());
                List<String> value=cookies;
                // setCookie runs on the main looper while this thread waits up to three seconds
                // for every callback. call must therefore run off the main thread.
                new Handler(Looper.getMainLooper()).post(()->{
                    for(String one:value)CookieManager.getInstance().setCookie(URL,one,done->latch.countDown());
                });
                latch.await(3,TimeUnit.SECONDS);
            }
            JSONObject json=new JSONObject(buffer.toString("UTF-8"));
            // A body without ok set to true counts as a failure even with HTTP 200.
            if(!json.optBoolean("ok"))throw new IOException();
            return json;
        }finally{
            c.disconnect();
        }
    }

    static void initialize(Context context,JSONObject firebase){
        try{
            // Only the first configuration in a process takes effect; a missing field throws and
            // is ignored, which leaves Firebase uninitialized.
            if(FirebaseApp.getApps(context).isEmpty()){
                FirebaseOptions.Builder builder=new FirebaseOptions.Builder()
                        .setProjectId(firebase.getString("projectId"))
                        .setGcmSenderId(firebase.getString("senderId"))
                        .setApplicationId(firebase.getString("applicationId"))
                        .setApiKey(firebase.getString("apiKey"));
                FirebaseApp.initializeApp(context,builder.build());
            }
        }catch(Exception ignored){}
    }

    static void schedule(Context context){
        channel(context);
        JobScheduler scheduler=context.getSystemService(JobScheduler.class);
        // An already pending job 7001 is left alone, so repeated calls do not restart its
        // 15-minute period.
        if(scheduler.getPendingJob(7001)==null)scheduler.schedule(new JobInfo.Builder(7001,new ComponentName(context,LibraryNoticeJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15*60*1000L)
                .build());
    }

    static void channel(Context context){
        // Creating an existing channel again does not change its importance, so this can safely
        // run before each notification.
        NotificationChannel channel=new NotificationChannel("library_notices","Library attendance & notices",NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Attendance IN/OUT and Library announcements");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static void notice(Context context,String id,String title,String body){
        // Only ids such as notice:42 or legacy:42 pass. Any other id, or Android 13+ without
        // POST_NOTIFICATIONS granted, posts nothing and raises no error.
        if(id==null||!id.matches("(?:notice|legacy):[0-9]{1,18}")||Build.VERSION.SDK_INT>=33&&context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=android.content.pm.PackageManager.PERMISSION_GRANTED)return;
        channel(context);
        Intent intent=new Intent(context,LibraryActivity.class).putExtra("notices",true).setAction("library.notice."+id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The per-id action keeps each intent distinct, and the request code is the id's hash with
        // the sign bit cleared, so each notice keeps its own PendingIntent.
        PendingIntent pending=PendingIntent.getActivity(context,id.hashCode()&0x7fffffff,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notification=new Notification.Builder(context,"library_notices")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setCategory(Notification.CATEGORY_EVENT)
                .setShowWhen(true)
                .setPublicVersion(new Notification.Builder(context,"library_notices")
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle("Vision Library")
                        .setContentText("New Library update \u00b7 Unlock to view")
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .build())
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        ReadNoticesV7.post(context,id,notification);
    }

    static void clear(Context context){
        ReadNoticesV7.reset(context);
        // Without actor and seen, the next sync treats its feed as a first sync and shows no
        // earlier notices.
        context.getSharedPreferences("library_push_v7",Context.MODE_PRIVATE).edit().remove("actor").remove("seen").apply();
    }
}
