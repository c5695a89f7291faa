/*
 * Delayed task posted after a cancel tap that clears the shared cancel flag, so later failures can
 * retry again.
 */
package gr.cyravio.objects;

class ResetCancelFlagAfterClickRunnable implements Runnable {
    final DialogCancelClickListener owner;
    ResetCancelFlagAfterClickRunnable(DialogCancelClickListener o) {
        owner = o;
    }
    @Override
    public void run() {
        nvkRemote.dialogNetworkCancelClicked = false;
    }
}
