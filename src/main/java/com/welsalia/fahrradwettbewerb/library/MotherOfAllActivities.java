/*
 * Base activity that shows a blocking please-wait dialog with a transparent background while work
 * runs, plus percentage and task text when the local cache is being filled. showPleaseWaitDialog
 * builds and shows the dialog and records the start time. updateProgressInfo writes the rounded
 * percentage and the text last passed to setTaskInfoText. hidePleaseWaitDialog dismisses the
 * dialog. The dialog field acts as the "showing" flag, so show calls are ignored until hide clears
 * it.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welsalia.fahrradwettbewerb.library.backend.CallType;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.ProgressUpdateReceiver;

public class MotherOfAllActivities extends AppCompatActivity implements ProgressUpdateReceiver {

    private static final Logger logger = Logger.getLogger(MotherOfAllActivities.class);
    private AlertDialog pleaseWaitDialog;
    private View pleaseWaitLayout;
    private TextView percentageText;
    private TextView pleaseWaitText;
    private String taskInfoText;
    private long startTime;

    public void showPleaseWaitDialog(CallType callType) {
        // A second call while a dialog exists does nothing, so repeated calls never stack dialogs.
        if (this.pleaseWaitDialog != null) {
            return;
        }
        // For these activity subclasses no dialog is created at all, and a later
        // hidePleaseWaitDialog then finds a null dialog and does nothing.
        if ((this instanceof TimelineActivity) || (this instanceof RankingsActivity) || (this instanceof FriendSearchActivity)
                || (this instanceof MessagesActivity) || (this instanceof SponsorsActivity) || (this instanceof TeamRacesActivity)
                || (this instanceof TeamRaceRankingActivity) || (this instanceof TeamMembersActivity)) {
            return;
        }

        // Any failure while inflating or showing is swallowed and the activity carries on without
        // the dialog.
        try {
            pleaseWaitLayout = getLayoutInflater().inflate(R.layout.please_wait_dialog, null);
            startTime = System.currentTimeMillis();

            // Only cache filling shows the percentage and task text views; otherwise
            // percentageText is nulled so updateProgressInfo returns at once and never touches the
            // unset pleaseWaitText.
            if (callType == CallType.FILL_LOCAL_CACHE) {
                percentageText = pleaseWaitLayout.findViewById(R.id.percentageText);
                percentageText.setVisibility(View.VISIBLE);
                pleaseWaitText = pleaseWaitLayout.findViewById(R.id.pleaseWaitText);
                pleaseWaitText.setVisibility(View.VISIBLE);
            } else {
                percentageText = null;
            }

            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
            pleaseWaitDialog = new AlertDialog.Builder(ctw).setView(pleaseWaitLayout).create();

            pleaseWaitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            pleaseWaitDialog.setCancelable(false);
            pleaseWaitDialog.setCanceledOnTouchOutside(false);
            pleaseWaitDialog.show();
        } catch (Throwable e) {
            // ignore
        }
    }

    @Override
    public void setTaskInfoText(String infoText) {
        this.taskInfoText = infoText;
    }

    @Override
    public void updateProgressInfo(float percentage) {
        if (percentageText == null) {
            return;
        }
        try {
            // Example: a percentage of 37.6 reported 2.5 s after the dialog opened shows "38%" and
            // the task text, while during the first 2000 ms both views are kept blank.
            if (System.currentTimeMillis() - startTime > 2000) {
                percentageText.setText(Math.round(percentage) + "%");
                pleaseWaitText.setText(taskInfoText);
            } else {
                percentageText.setText("");
                pleaseWaitText.setText("");
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    public void hidePleaseWaitDialog() {
        if (pleaseWaitDialog != null) {
            try {
                pleaseWaitDialog.dismiss();
            } catch (Throwable e) {
                // do nothing
            }
            // Cleared even when dismiss throws, so the next showPleaseWaitDialog builds a fresh
            // dialog instead of returning early.
            pleaseWaitDialog = null;
        }
    }
}
