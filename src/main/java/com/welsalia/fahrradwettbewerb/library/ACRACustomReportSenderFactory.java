/*
 * Gives ACRA the custom report sender: create returns a new ACRACustomReportSender on every call,
 * and enabled returns true for any configuration.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.content.Context;

import org.acra.config.CoreConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class ACRACustomReportSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, CoreConfiguration configuration) {
        return new ACRACustomReportSender();
    }

    @Override
    public boolean enabled(CoreConfiguration configuration) {
        return true;
    }

}
