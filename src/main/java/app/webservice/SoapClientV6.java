/*
 * Client for XMDS protocol v6. It reports API version 6, which goes into the v= query parameter of
 * its requests, and adds a working reportFaults call that posts fault XML and returns whether the
 * reply is exactly "true". Network failures are retried once after 500 ms before the shared
 * failure count is raised, and SOAP faults and HTTP errors are rethrown at once.
 */
package app.webservice;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import xmds.AppSettings;
import xmds.InstallationState;

public final class SoapClientV6 extends SoapClientV5
{
	/**
	 * Create client (xmds protocol v6)
	 * @param xmdsUrl address of XMDS
	 */
	public SoapClientV6(String xmdsUrl, String hardwareKey)
	{
		super(xmdsUrl, hardwareKey);
	}
	@Override
	public final int apiVersion()
	{
		return 6;
	}

	@Override
	public final boolean reportFaults(String faultXml) throws Exception
	{
		// Get parameters
		SoapObject envelope = new SoapObject("", "reportFaults");
		envelope.addProperty("serverKey", serverKey);
		envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
		// Fault XML is sent under the parameter name "fault", with no version parameter and no
		// protocol switch.
		envelope.addProperty("fault", faultXml);

		// Prepare the envelope
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.bodyOut = envelope;

		int sTries = 0;
		while (true)
		{
			try
			{
				// Perform SOAP request
				new HttpTransport(address + "?v=" + apiVersion() + "&method=reportFaults").call("", soapEnvelope);
				InstallationState.consecutiveFailures = 0;

				return soapEnvelope.getResponse().toString().equals("true");
			}
			// Server errors are not retried
			catch (SoapFault | HttpResponseException ex) {
				throw ex;
			}
			// Network error?
			catch (Exception ex)
			{
				sTries ++;
				if (sTries < 2)
					Thread.sleep(500);
				else
				{
					InstallationState.incrementFailureCount();
					throw ex;
				}
			}
		}
	}
}
