/*
 * Keeps a static registry of live Android activities so the app can track the foreground activity,
 * finish activities by class, return to a home activity, and shut down or restart. Initialize must
 * run before any method that uses the list, and activities are expected to call ActivityOpened and
 * ActivityClosed so the list mirrors what is open. When a close leaves the list empty, a delayed
 * timer task calls ExitApplication, which finishes everything and, if ForceExitApplication is set,
 * ends the process after ForceExitApplicationDelay milliseconds. Most methods catch their own
 * exceptions and pass them to the error handler instead of throwing.
 */
package gr.cyravio.statics;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class nvkActivities {

    /**
     * Stays null until Initialize runs, which isInitialized reports; it is read from the timer
     * thread in ActivityClosed as well as from callers.
     */
    private static ArrayList<Activity> LoadedActivities = null;
    /**
     * Set by ActivityOpened and cleared by any close, GoHome and ExitApplication, so it can be
     * null while other activities are still loaded.
     */
    public static Activity currentActivity;
    public static boolean ForceExitApplication = true;
    /**
     * Milliseconds between finishing the activities in ExitApplication and calling System.exit.
     */
    public static long ForceExitApplicationDelay = 2000;


// ---------- END OF CLASS VARIABLES ----------

    public static final boolean isInitialized() {
        return LoadedActivities != null;
    }

    public static void Initialize(){
        LoadedActivities = new ArrayList<>();
    }

    public static void ActivityOpened(final Activity activity){
        try
        {
            // Pruning first keeps the index-based loops elsewhere from reaching null entries.
            RemoveNullActivities();
            currentActivity = activity;
            // Each opened activity refreshes the shared application context before nvkGeneral
            // initializes its statics from it.
            nvkGeneral.ApplicationContext = activity.getApplicationContext();
            // The guard keeps an activity registered only once even if it is reported opened
            // twice.
            if(!LoadedActivities.contains(activity)){
                LoadedActivities.add(activity);
            }
            nvkGeneral.InitializeCriticalStatics(activity);
        }
        catch (Exception ex)
        {
            nvkErrorHandler.PrintError(ex);
        }
    }

    public static void ActivityClosed(final Activity activity){
        ActivityClosed(activity, true);
    }
    public static void ActivityClosed(final Activity activity, boolean checkForTermination){
        try
        {
            RemoveNullActivities();
            // Cleared whichever activity closed, not only when it was the current one.
            currentActivity = null;
            if(LoadedActivities.contains(activity)){
                LoadedActivities.remove(activity);
            }
            if(checkForTermination){
                // The exit check runs one second later on a timer thread, so an activity started
                // during this close can register first; only if the list is still empty does the
                // app exit, and any failure there is swallowed.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try
                        {
                            if(LoadedActivities.size() == 0){
                                ExitApplication();
                            }
                        }
                        catch (Exception ex) { }
                    }
                }, 1000);
            }
        }
        catch (Exception ex)
        {
            nvkErrorHandler.PrintError(ex);
        }
    }

    public static void RemoveNullActivities(){
        try
        {
            // Walking backwards means removing index i does not shift entries not yet visited.
            for (int i = LoadedActivities.size() - 1; i >= 0; i--)
            {
                if(LoadedActivities.get(i) == null){
                    LoadedActivities.remove(i);
                }
            }
        }
        catch (Exception ex)
        {
            nvkErrorHandler.PrintError(ex);
        }
    }

    public static boolean ActivityIsLoaded(Object activityClass){
        try
        {
            RemoveNullActivities();
            for (int i = 0; i < LoadedActivities.size(); i++)
            {
                // A Class argument prints as "class a.b.Name", matching an activity of exactly
                // that class; subclasses do not match.
                if(LoadedActivities.get(i).getClass().toString().equals(activityClass.toString())){
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            nvkErrorHandler.PrintError(ex);
        }
        return false;
    }

    public static void FinishActivity(Class activityClass){
        try
        {
            RemoveNullActivities();
            Activity act;
            for (int i = 0; i < LoadedActivities.size(); i++)
            {
                try
                {
                    act = LoadedActivities.get(i);
                    // Only the first activity of exactly this class is finished, and its entry
                    // stays until its own ActivityClosed call removes it.
                    if(act.getClass().equals(activityClass)){
                        act.finish();
                        return;
                    }
                }
                catch (Exception ex){ }
            }
        }
        catch (Exception ex)
        {
            nvkErrorHandler.PrintError(ex);
        }
    }

    public static void StartActivityWithTransition(Activity caller, Intent intent, int EnterTransitionId, int LeaveTransitionId){
        try
        {
            caller.startActivity(intent);
            // Must follow startActivity so the given enter and exit animations apply to this
            // transition.
            caller.overridePendingTransition(EnterTransitionId, LeaveTransitionId);
        }
        catch (Exception ex)
        {
            nvkErrorHandler.PrintError(ex);
        }
    }

    public static void GoHome(Class classHome)
    {
        try
        {
            RemoveNullActivities();
            currentActivity = null;
            Activity act;
            // Every instance of classHome is kept; all others are finished and removed, backwards
            // so indices stay valid.
            for (int i = LoadedActivities.size() - 1; i >= 0; i--)
            {
                try
                {
                    act = LoadedActivities.get(i);
                    if(!act.getClass().equals(classHome)){
                        act.finish();
                        LoadedActivities.remove(i);
                    }
                }
                catch (Exception ex){ }
            }
        }
        catch (Exception ex)
        {
            nvkErrorHandler.PrintError(ex);
        }
    }

    public static void ExitApplication(){
        try
        {
            RemoveNullActivities();
            currentActivity = null;
            Activity act;
            for (int i = LoadedActivities.size() - 1; i >= 0; i--)
            {
                try
                {
                    act = LoadedActivities.get(i);
                    act.finish();
                    // Moving the task back hides the app at once while the finish calls complete.
                    act.moveTaskToBack(true);
                    LoadedActivities.remove(i);
                }
                catch (Exception ex){ }
            }
        }
        catch (Exception ex)
        {
            nvkErrorHandler.PrintError(ex);
        }
        // Without the forced exit the process may live on after all activities finish.
        if(ForceExitApplication){
            try
            {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try
                        {
                            System.exit(0);
                        }
                        catch (Exception ex) { }
                    }
                }, ForceExitApplicationDelay);
            }
            catch (Exception ex){ }
        }
    }

    public static void RestartApplication(Context context, Class<?> startingClass){
        try {
            Intent mStartActivity = new Intent(context, startingClass);
            // The alarm starts startingClass 100 ms later, after System.exit has ended this
            // process, and FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
            // request code. If scheduling fails, the fallback only exits without restarting.
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, 123456, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
        catch (Exception ex)
        {
            nvkErrorHandler.PrintError(ex);
            ExitApplication();
        }
    }

    // Reads the activity records of ActivityThread by reflection and returns the first one that is not paused
    public static Activity getCurrentActivity(){
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map activities = (Map) activitiesField.get(activityThread);
            // Map order decides which record wins when several are unpaused; null is returned if
            // none is unpaused or any reflective lookup fails.
            for(Object object: activities.values()) {
                Class<?> activityRecordClass = object.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(object)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(object);
                }
            }

        } catch (Exception ex){
            nvkErrorHandler.PrintError(ex);
        }
        return null;
    }

}
