/*
 * Delayed task that clears the shared cancel flag, so later failed requests can retry again.
 */
package gr.cyravio.objects;

class ResetCancelFlagAfterCancelRunnable implements Runnable {
    final DialogCancelListener owner;
    ResetCancelFlagAfterCancelRunnable(DialogCancelListener o) {
        owner = o;
    }
    @Override
    public void run() {
        nvkRemote.dialogNetworkCancelClicked = false;
    }
}
