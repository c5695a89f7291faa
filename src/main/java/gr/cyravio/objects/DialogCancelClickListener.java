/*
 * Handles a tap on the network dialog's cancel view by closing the shared dialog if it is showing
 * and marking retries as cancelled. It then schedules ResetCancelFlagAfterClickRunnable to clear
 * that mark later.
 */
package gr.cyravio.objects;

import android.view.View;
import android.view.ViewGroup;

import gr.cyravio.statics.nvkErrorHandler;

class DialogCancelClickListener implements android.view.View.OnClickListener {
    private final ViewGroup viewDialog;
    DialogCancelClickListener(ViewGroup group) {
        viewDialog = group;
    }
    @Override
    public void onClick(View v) {
        try {
            if (nvkRemote.dialogNetwork != null && nvkRemote.dialogNetwork.isShowing()) {
                nvkRemote.dialogNetwork.dismiss();
            } 
            nvkRemote.dialogNetwork = null;
            nvkRemote.dialogNetworkCancelClicked = true;
            // The flag stays set for one connection timeout plus one retry wait plus 100 ms, 12000
            // + 1000 + 100 = 13100 ms with the defaults.
            if (viewDialog != null) viewDialog.postDelayed(new ResetCancelFlagAfterClickRunnable(this), nvkRemote.CONNECTION_TIMEOUT + nvkRemote.WAIT_FOR_RETRY + 100);
        } catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
        }
    }
}
