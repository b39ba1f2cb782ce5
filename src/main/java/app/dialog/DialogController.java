/*
 * Shares one indeterminate progress dialog among overlapping requests. showDialog records each
 * request in three parallel lists (id, cancel listener, message resource) and returns a new id;
 * removeRequest takes one out again by that id. The dialog is built lazily on the first call. It
 * is shown only when nothing is pending; otherwise it just gets the newest message. It is
 * dismissed when the last pending request is removed, and a user cancel runs every stored listener
 * and clears all request state at once.
 */
package app.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class DialogController {

    /**
     * Instantiated reflectively through its first public constructor with no arguments; the rest
     * of the class casts the instance to ProgressDialogHolder.
     */
    public Class<? extends DialogHolder> dialogClass = ProgressDialogHolder.class;

    // Acitivty interface to get Activity context
    public interface DialogHost {
        Activity getActivity();
    }

    public DialogHost activityProvider;
    /**
     * Set only by the Activity constructor; dialog calls are posted with runOnUiThread only when
     * this is set, otherwise they run on the caller's thread.
     */
    public Activity activity;
    public DialogHolder dialog;

    /**
     * Parallel lists: index i of requestIds, cancelListeners and messageIds describes the same
     * request, so every add and remove must touch all three together.
     */
    public ArrayList<Integer> requestIds;
    /**
     * Number of live requests, kept equal to the list sizes; zero means the dialog may be shown
     * afresh.
     */
    public int pendingCount = 0;
    /**
     * Only grows, also across cancels, so returned ids stay distinct; e.g. after ids 1 and 2 are
     * cancelled, the next request still gets 3.
     */
    public int requestCounter = 0;
    public ArrayList<OnCancelListener> cancelListeners;
    public ArrayList<Integer> messageIds;
    /**
     * Installed as the dialog's cancel handler: calls each stored listener in request order,
     * skipping null ones, then forgets all pending requests so the next showDialog starts from
     * zero.
     */
    public OnCancelListener cancelListener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface arg0) {
            if(cancelListeners != null) {
                for(int i = 0; i < cancelListeners.size(); i++) {
                    OnCancelListener cancelListener = cancelListeners.get(i);
                    if(cancelListener != null) {
                        cancelListener.onCancel(arg0);
                    }
                }
            }
            pendingCount = 0;
            requestIds.clear();
            cancelListeners.clear();
            messageIds.clear();
        }
    };

    public DialogController(DialogHost host) {
        activityProvider = host;
        requestIds = new ArrayList<Integer>();
        cancelListeners = new ArrayList<OnCancelListener>();
        messageIds = new ArrayList<Integer>();
    }

    public DialogController(Activity activity) {
        this.activity = activity;
        requestIds = new ArrayList<Integer>();
        cancelListeners = new ArrayList<OnCancelListener>();
        messageIds = new ArrayList<Integer>();
    }

    /**
     * Prefers the activity given to the constructor and otherwise asks the host on every call, so
     * the host may return a different or null activity later.
     */
    public Activity getActivity() {
        Activity activity = this.activity;
        if (activity == null && activityProvider != null) {
            activity = activityProvider.getActivity();
        }
        return activity;
    }

    /**
     * Returns the new request id, or -1 without recording anything when resId is negative or no
     * activity is available.
     */
    public int showDialog(int resId, OnCancelListener listener) {
        if(resId < 0) {
            return -1;
        }
        if(getActivity() == null) {
            return -1;
        }

        // Built once and reused for all later requests; cancelling does not clear it, so the same
        // dialog is shown again next time.
        if(dialog == null) {
            DialogHolder tmpDialog = null;
            try {
                Constructor<?>[] constructors = dialogClass.getConstructors();
                tmpDialog = (DialogHolder) constructors[0].newInstance();
            } catch (Exception e) {
                Log.e(DialogController.class.getSimpleName(), e.getMessage(), e);
            }
            dialog = tmpDialog;

            Activity activity = getActivity();
            ((ProgressDialogHolder)dialog).progressDialog = new ProgressDialog(activity);
            ((ProgressDialogHolder)dialog).progressDialog.setTitle("");
            ((ProgressDialogHolder)dialog).progressDialog.setCancelable(true);
            ((ProgressDialogHolder)dialog).progressDialog.setIndeterminate(true);
            ((ProgressDialogHolder)dialog).progressDialog.setCanceledOnTouchOutside(false);
            ((ProgressDialogHolder)dialog).progressDialog.setOnCancelListener(cancelListener);
        }

        String message = null;
        // Skips the string lookup when the newest pending request already uses the same resource;
        // e.g. two calls in a row with the same resId load the text only for the first, and the
        // second leaves the message as it is.
        if(messageIds.size() == 0 || messageIds.get(messageIds.size() - 1) != resId) {
            message = getActivity().getString(resId);
        }
        final String text = message;
        // Show only for the first request of a batch; while others are pending the dialog is
        // already up and only its text changes.
        if (((ProgressDialogHolder) dialog).cancelable && pendingCount == 0) {
            if (this.activity != null) {
                this.activity.runOnUiThread(new Runnable() {

                    public void run() {
                        if(text != null) {
                            ((ProgressDialogHolder) dialog).progressDialog.setMessage(text);
                        }
                        ((ProgressDialogHolder) dialog).progressDialog.show();
                    }

                });
            } else {
                // Without the activity field the dialog is touched directly on the calling thread,
                // and failures are only printed.
                try {
                    if(text != null) {
                        ((ProgressDialogHolder) dialog).progressDialog.setMessage(text);
                    }
                    ((ProgressDialogHolder) dialog).progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(text != null) {
            if (this.activity != null) {
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (text != null) {
                            ((ProgressDialogHolder) dialog).progressDialog.setMessage(text);
                        }
                    }
                });
            } else {
                try{
                    ((ProgressDialogHolder) dialog).progressDialog.setMessage(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Recorded after the show, so the pendingCount == 0 test above still sees the state before
        // this request.
        pendingCount++;
        requestIds.add(++requestCounter);
        cancelListeners.add(listener);
        messageIds.add(resId);

        return requestCounter;
    }

    /**
     * A null requestId removes the oldest request at index 0; an unknown id, or no pending
     * requests, makes the call do nothing.
     */
    public void removeRequest(final Integer requestId) {
        if(pendingCount <= 0) {
            return;
        }

        int idx = 0;
        if(requestId != null) {
            idx = requestIds.indexOf(requestId);
        }
        if(idx < 0) {
            return;
        }
        pendingCount--;
        // Computed before removal: true when the newest request, whose message is the one on
        // screen, is being dropped.
        final boolean lastRequest = (idx == requestIds.size() - 1);

        requestIds.remove(idx);
        cancelListeners.remove(idx);
        messageIds.remove(idx);

        // The lists are updated even when the dialog is hidden; dismissing and retitling happen
        // only while it is visible.
        if(dialog != null && ((ProgressDialogHolder)dialog).progressDialog.isShowing()) {
            if(pendingCount == 0) {
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ((ProgressDialogHolder)dialog).progressDialog.dismiss();
                        }
                    });
                } else {
                    ((ProgressDialogHolder)dialog).progressDialog.dismiss();
                }
            } else if(lastRequest) {
                // After removing the newest entry, idx - 1 is the new last index; e.g. with ids
                // [1,2,3], removing 3 gives idx 2, and the message of id 2 at index 1 is shown.
                // pendingCount > 0 guarantees that entry exists, and the text is set on the
                // calling thread.
                DialogHolder dialogBuf = dialog;
                final String messageBuf = getActivity().getString(messageIds.get(idx - 1));
                ((ProgressDialogHolder)dialogBuf).progressDialog.setMessage(messageBuf);
            }
        }

    }
}
