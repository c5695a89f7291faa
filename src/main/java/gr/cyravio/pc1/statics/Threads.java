/*
 * Static helpers for handing work between threads, delaying it, scheduling activity launches by
 * alarm, and formatting the current stack for logs. The RunOnUI overloads all lead to one method.
 * It runs the task inline when already on the main looper with no delay, and otherwise posts to a
 * main-looper handler created lazily and shared with RunOnBackground. RunOnBackground wraps work
 * in ThreadAsync and starts it immediately or after a delay posted through that same handler.
 * ScheduleIntent sets a one-shot wall-clock alarm that starts an activity, and the stack helpers
 * read the current thread's frames.
 */
package gr.cyravio.pc1.statics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.objects.ThreadAsync;
import gr.cyravio.statics.nvkErrorHandler;

public class Threads {
    /**
     * Created on first use by RunOnUI or by a delayed RunOnBackground, and bound to the
     * application's main looper.
     */
    public static Handler handler_ui;

    /**
     * Looper.prepare throws if the thread already has a looper. That exception is swallowed, so
     * repeated calls on one thread are harmless.
     */
    public static void PrepareLooper() {
        try {
            Looper.prepare();
        }
        catch ( Exception e ) {
        }
    }

    // ### GET STACK ########################################################
    public static String GetStack() {
        StringBuilder sb = new StringBuilder();
        String package_name = ApplicationClass.context.getPackageName();
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

        String last_method = null;

        sb.append(Thread.currentThread().toString() + " stack start ###############################");
        // Walks from the outermost frame at the end of the array to the innermost. Only frames
        // whose class name contains the app's package name are kept, so the output reads from
        // entry point down to the caller.
        for ( int i = stack.length - 1; i >= 0; i-- ) {
            StackTraceElement ste = stack[i];
            try {
                if ( ste.getClassName().contains(package_name) ) {
                    last_method = ste.getClassName() + "." + ste.getMethodName() + " line: " + String.valueOf(ste.getLineNumber());
                    sb.append("\n" + " -> " + last_method);
                }
            }
            catch ( Exception e ) {
                // Stops listing at the first frame that throws and keeps what was gathered so far.
                break;
            }
        }
        sb.append("\n" + Thread.currentThread().toString() + " stack end   ###############################");
        return sb.toString();
    }

    // ### RUN ON UI ########################################################
    public static void RunOnUI( Runnable runnable ) {
        RunOnUI(runnable, 0);
    }

    public static void RunOnUIDelayed(Runnable runnable, long delay) {
        RunOnUI(runnable, delay);
    }

    public static void RunOnUI( Runnable runnable, long delay ) {
        if ( runnable != null ) {
            // With delay 0 on the main looper the task runs before this method returns. With delay
            // 0 off the main looper it is posted. With delay 250 it is always posted delayed, even
            // on the main looper.
            if ( delay <= 0 && isMainLooper() ) {
                runnable.run();
                return;
            }
            if ( handler_ui == null ) handler_ui = new Handler(ApplicationClass.context.getMainLooper());

            if ( delay <= 0 ) handler_ui.post(runnable);
            else handler_ui.postDelayed(runnable, delay);
        }
    }

    // ### RUN ON BACKGROUND ################################################
    public static ThreadAsync RunOnBackground( Runnable background_runnable ) {
        return RunOnBackground(background_runnable, (Runnable)null);
    }

    public static ThreadAsync RunOnBackground( Runnable background_runnable, long delay ) {
        return RunOnBackground(background_runnable, delay, null);
    }

    public static ThreadAsync RunOnBackground( Runnable background_runnable, Runnable ui_runnable ) {
        return RunOnBackground(background_runnable, 0, ui_runnable);
    }

    public static ThreadAsync RunOnBackground( final Runnable background_runnable, final long delay, Runnable ui_runnable ) {
        // Prepares a looper on the calling thread first. On a thread that already has one,
        // PrepareLooper swallows the resulting exception.
        PrepareLooper();

        final ThreadAsync thread_async = new ThreadAsync(background_runnable, ui_runnable);
        try {
            // The delayed path uses the shared handler_ui, creating it here if RunOnUI has not
            // created it yet.
            if ( delay > 0 && handler_ui == null ) handler_ui = new Handler(ApplicationClass.context.getMainLooper());
            // The delayed start runs on the main looper through handler_ui. From either path an
            // IllegalStateException is not logged, while any other failure goes to
            // nvkErrorHandler.
            if ( delay > 0 ) handler_ui.postDelayed(new Runnable() { public void run() { try { thread_async.execute(""); } catch ( Exception e ) { if ( !( e instanceof IllegalStateException ) ) { nvkErrorHandler.PrintError(e); } } } }, delay);
            else thread_async.execute("");
        }
        catch ( Exception e ) {
            if ( !( e instanceof IllegalStateException ) ) {
                nvkErrorHandler.PrintError(e);
            }
        }
        // Returned at once, before the work has run, and with a delay before it has even started.
        return thread_async;
    }

    // ### SCHEDULE INTENT ##################################################
    public static void ScheduleIntent( Class target_class ) {
        // The default delay is 500 ms.
        ScheduleIntent(target_class, 500);
    }

    public static void ScheduleIntent( Class target_class, long schedule_delay ) {
        ScheduleIntent(target_class, schedule_delay, null);
    }

    public static void ScheduleIntent( Class target_class, long schedule_delay, String intent_extra ) {
        Intent intentMain = new Intent(ApplicationClass.context, target_class);
        // The extra travels as the intent's data URI and is skipped when empty or null.
        if ( !Strings.isEmptyOrNull(intent_extra) ) {
            intentMain.setData(Uri.parse(intent_extra));
        }
        // Request code 0 with FLAG_ONE_SHOT means the pending intent can fire only once. RTC uses
        // wall-clock time and does not wake the device, so a 500 ms delay fires at now plus 500 ms
        // or at the next wake.
        PendingIntent intent = PendingIntent.getActivity(ApplicationClass.context, 0, intentMain, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) ApplicationClass.context.getSystemService(Context.ALARM_SERVICE);
        // When no alarm service is returned, nothing is scheduled and no error is raised.
        if ( mgr != null ) mgr.set(AlarmManager.RTC, System.currentTimeMillis() + schedule_delay, intent);
    }

    public static void ScheduleIntent( Intent intent ) {
        ScheduleIntent(intent, 500);
    }

    public static void ScheduleIntent( Intent intent, long schedule_delay ) {
        PendingIntent pending_intent = PendingIntent.getActivity(ApplicationClass.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) ApplicationClass.context.getSystemService(Context.ALARM_SERVICE);
        if ( mgr != null ) mgr.set(AlarmManager.RTC, System.currentTimeMillis() + schedule_delay, pending_intent);
    }

    /**
     * Compares threads, whereas isMainLooper compares the calling thread's looper. RunOnUI relies
     * on the looper form.
     */
    public static boolean isMainThread() {
        return ( Looper.getMainLooper().getThread() == Thread.currentThread() );
    }

    public static boolean isMainLooper() {
        return ( Looper.myLooper() == Looper.getMainLooper() );
    }

    /**
     * Anything that is not an AsyncTask fails the cast, and that failure is swallowed like any
     * error from execute.
     */
    public static void StartAsyncTask( Object oAsync, Object[] objs ) {
        try {
            ( (AsyncTask)oAsync ).execute(objs);
        }
        catch ( Exception e ) {
        }
    }

    // ### GET CURRENT METHOD ###############################################
    public static String GetCurrentMethod() {
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            if ( ste != null ) {
                if ( ste.length > 0 ) {
                    // Formats frame 1 as method name, arrow and line, such as "onResume -> 42". A
                    // stack of length 1 fails on this index, and the catch then leads to
                    // "Unknown".
                    if ( ste[1] != null ) {
                        return ( Strings.NullToEmpty(ste[1].getMethodName()) + " -> " + ste[1].getLineNumber() );
                    }
                }
            }
        }
        catch ( Exception e ) {
            nvkErrorHandler.PrintError(e);
        }
        return "Unknown";
    }

    // ### GET METHOD STACK #################################
    public static String GetMethodStack() { return GetMethodStack(100); }
    public static String GetMethodStack( int int_depth ) {
        StringBuilder sb = new StringBuilder();
        sb.append("Method Stack:");

        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            String method_name;

            // Starts at index 2 and stops before int_depth+1, so depth 100 examines indices 2
            // through 100, which is 99 frames. Frames named GetMethodStack or getStackTrace are
            // skipped.
            for ( int i=2; i < ste.length && i < int_depth+1; i++ ) {
                method_name = ste[i].getMethodName();
                if ( method_name.equals("GetMethodStack") || method_name.equals("getStackTrace") ) continue;

                sb.append("\n\t" + ste[i].getClassName() + "." + ste[i].getMethodName() + " - line " + ste[i].getLineNumber());
            }
        }
        catch( Exception e ) {
            nvkErrorHandler.PrintError(e);
            // Frames already appended stay in the output, and "Unknown" is added after them.
            sb.append("\n\tUnknown");
        }

        return sb.toString();
    }
}
