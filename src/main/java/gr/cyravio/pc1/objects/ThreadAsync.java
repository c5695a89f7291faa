/*
 * Wraps two Runnables in an AsyncTask: background_runnable runs in doInBackground, then
 * ui_runnable runs in onPostExecute on the UI thread. A non-null result string signals success; an
 * exception in the background step is logged and returns null, so the UI step is skipped.
 * Cancellation also skips either step, and a null background runnable still lets the UI step run.
 */
package gr.cyravio.pc1.objects;

import android.os.AsyncTask;

import gr.cyravio.statics.nvkErrorHandler;

public class ThreadAsync extends AsyncTask<String, Void, String>
{
    private Runnable background_runnable = null;
    private Runnable ui_runnable = null;

    public ThreadAsync(Runnable background_runnable, Runnable ui_runnable)
    {
        this.background_runnable = background_runnable;
        this.ui_runnable = ui_runnable;
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected void onProgressUpdate(Void... values)
    {
    }

    @Override
    protected String doInBackground(String... params)
    {
        if (background_runnable != null && !isCancelled())
        {
            try
            {
                background_runnable.run();
            }
            catch (Exception e)
            {
                nvkErrorHandler.PrintError(e);
                return null;
            }
        }
        return "No errors";
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (ui_runnable != null && !isCancelled() && result != null)
        {
            try
            {
                ui_runnable.run();
            }
            catch (Exception e)
            {
                nvkErrorHandler.PrintError(e);
            }
        }
    }
}
