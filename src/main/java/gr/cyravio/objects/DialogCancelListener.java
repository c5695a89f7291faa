/*
 * Reacts to the shared network dialog being cancelled by forgetting the dialog, marking retries as
 * cancelled and scheduling ResetCancelFlagAfterCancelRunnable to clear the mark, as the cancel
 * view's click listener does.
 */
package gr.cyravio.objects;

import android.content.DialogInterface;
import android.view.ViewGroup;

import gr.cyravio.statics.nvkErrorHandler;

class DialogCancelListener implements android.content.DialogInterface.OnCancelListener {
    private final ViewGroup viewDialog;
    DialogCancelListener(ViewGroup group) {
        viewDialog = group;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            nvkRemote.dialogNetwork = null;
            nvkRemote.dialogNetworkCancelClicked = true;
            // With default settings the reset runs 13100 ms later.
            if (viewDialog != null) viewDialog.postDelayed(new ResetCancelFlagAfterCancelRunnable(this), nvkRemote.CONNECTION_TIMEOUT + nvkRemote.WAIT_FOR_RETRY + 100);
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
        }
    }
}
