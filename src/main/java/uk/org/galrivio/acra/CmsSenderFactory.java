/*
 * Report sender factory for ACRA that ignores its context and configuration and returns a new
 * CmsReportSender on each call.
 */
package uk.org.galrivio.acra;

import android.content.Context;

import reporting.CmsReportSender;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class CmsSenderFactory implements ReportSenderFactory {
	@Override
	public ReportSender create(Context context, ACRAConfiguration config) {
		return new CmsReportSender();
	}
}
