/*
 * Turns an ACRA crash report into one error trace of a log XML document and submits it through the
 * SOAP client.
 */
package reporting;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.common.xml.XmlEscapers;

import app.util.AppHelpers;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.joda.time.LocalDateTime;

import xmds.AppSettings;

/**
 * Sends a crash report to the CMS as one error entry of its log, through SubmitLog. It runs in
 * ACRA's own process, so it loads the settings itself.
 */
public final class CmsReportSender implements ReportSender {
    @Override
    public void send(Context context, CrashReportData report) throws ReportSenderException {
        // Because reload is false, this load neither posts a screenshot event nor arms the
        // screenshot alarm.
        AppSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context, false);
        String message = "Crash in version " + report.getProperty(ReportField.APP_VERSION_CODE)
                + " on Android " + report.getProperty(ReportField.ANDROID_VERSION)
                + " (" + report.getProperty(ReportField.PHONE_MODEL) + "): "
                + report.getProperty(ReportField.STACK_TRACE);
        // The date uses the yyyy-MM-dd HH:mm:ss pattern in local time, and escaping the message
        // keeps a <, > or & in a stack trace from breaking the XML.
        String xml = "<log><trace date=\"" + new LocalDateTime().toString(AppSettings.dateFormat)
                + "\" category=\"error\"><method>CrashReport</method><message>"
                + XmlEscapers.xmlContentEscaper().escape(message) + "</message></trace></log>";
        try {
            AppHelpers.soapClient(context).submitLog(xml);
        } catch (Exception e) {
            // Any exception from building the client or submitting the log is rethrown as
            // ReportSenderException, so ACRA treats the report as not sent.
            throw new ReportSenderException("Unable to send the crash report to the CMS", e);
        }
    }
}
