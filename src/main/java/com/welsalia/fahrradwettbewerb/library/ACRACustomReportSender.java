/*
 * Sends ACRA crash reports as JSON in a POST request made with the app's HttpClient to a fixed
 * report endpoint. A backend failure or a JSON conversion failure is printed and rethrown as a
 * ReportSenderException.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.content.Context;

import com.welsalia.fahrradwettbewerb.library.backend.BackendCallFailedException;
import com.welsalia.fahrradwettbewerb.library.backend.HttpClient;

import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONException;

public class ACRACustomReportSender implements ReportSender {

    public ACRACustomReportSender() {

    }

    @Override
    public void send(Context context, CrashReportData data) throws ReportSenderException {
        HttpClient httpClient = new HttpClient();
        try {
            httpClient.sendPostRequest("https://reports.example/Projects/Fahrradwettbewerb/acraReceiver.php?staging=live", data.toJSON(), false, null, null, true, true);
        } catch (BackendCallFailedException | JSONException e) {
            e.printStackTrace();
            // Keeping the original exception as cause reports the failed send back through the
            // ReportSender contract instead of swallowing it.
            throw new ReportSenderException("sending report failed in custom report sender", e);
        }
    }
}
