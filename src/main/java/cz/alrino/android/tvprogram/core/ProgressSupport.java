/*
 * Shows the progress of a batch of background subtasks on the current ProjectBaseActivity's
 * progress bar. Callers register each subtask with increaseSubtask, may report partial progress of
 * the running one, and call finishTask when each ends. The counters are plain floats shared by
 * these calls, and every UI change is posted to the main thread. Once finished reaches subtasks,
 * both counters reset to zero, so the next registered subtask starts a new batch and shows the bar
 * again.
 */
package cz.alrino.android.tvprogram.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.common.ProjectBaseActivity;

import java.util.concurrent.BlockingQueue;

public class ProgressSupport {

    /**
     * Both counters are zero only before the first subtask of a batch, so only that call posts
     * start(); every call then adds one expected subtask.
     */
    public void increaseSubtask() {
        if (subtasks == 0f) {
            start();
        }
        subtasks += 1f;
    }

    public void finishTask() {
        finished += 1f;
        // Example of the empty-queue branch: with subtasks 5, finished 3 and an empty queue,
        // subtasks drops to 2, so the next finishTask makes finished 4 and finishes the batch.
        if (finished >= subtasks) {
            finish();
        } else if (queue.size() == 0) {
            //fix for more task than are in subtasks
            subtasks = this.finished - 1f;
        }
    }

    public void forcefinishAll() {
        finish();
    }

    /**
     * Each finished subtask is worth 100/subtasks points, and percent scales the share of the
     * running one. With finished 1, subtasks 4 and percent 50, the result is 25 + 12.5 = 37.5.
     */
    public void setProgressOfCurrentTask(float percent) {
        float actualPercent = 100f * (finished / subtasks) + 1f/subtasks * percent;
        // Posts only when the value moves more than 5 points from the last posted value, which
        // limits main-thread posts.
        if (Math.abs(actualPercent - lastProgress) > 5) {
            DebugLog.d("update(" + finished + "/" + subtasks + " + 1f/" + subtasks + " * " + actualPercent +");");
            update(actualPercent);
            lastProgress = actualPercent;
        }
    }

    private float subtasks = 0;
    private float finished = 0;
    private float lastProgress = 0;

    private void update(final float progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = Core.getInstance().getCurrentActivity();
                if (activity != null && activity instanceof ProjectBaseActivity) {
                    // Multiplying by 100 maps 0–100 onto 0–10000, the same scale finish() uses for
                    // a full bar.
                    int pr = Math.round(progress * 100f);
                    try {
                        ((ProjectBaseActivity)activity).setSupportProgress(pr);
                    } catch (Exception ignore) {
                    }
                }

            }
        });

    }

    private void start() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = Core.getInstance().getCurrentActivity();
                if (activity != null && activity instanceof ProjectBaseActivity) {
                    try {
                        ((ProjectBaseActivity)activity).setSupportProgress(0);
                        ((ProjectBaseActivity)activity).setSupportProgressBarVisibility(true);
                    } catch (Exception ignore) {
                    }
                }

            }
        });
    }

    private void finish() {
        // The counters are reset before posting, so a later increaseSubtask sees zero and posts
        // start() again.
        subtasks = 0;
        finished = 0;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = Core.getInstance().getCurrentActivity();
                if (activity != null && activity instanceof ProjectBaseActivity) {
                    try {
                        ((ProjectBaseActivity)activity).setSupportProgress(10000);
                    } catch (Exception ignore) {
                    }
                }

            }
        });
    }

    /**
     * Bound to the main looper, so each posted Runnable looks up the current activity and touches
     * its views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private BlockingQueue<Runnable> queue;

    /**
     * The queue's size is read by finishTask while a batch is still unfinished, so it must be set
     * before that point.
     */
    public void setWorkQueueReference(BlockingQueue<Runnable> queue) {
        this.queue = queue;
    }
}
