/*
 * Builds SOAP 1.1 requests for an XMDS endpoint and sends them. The calls cover resource fetch,
 * media inventory, status, registration, schedule, required files, logs, stats and screenshots.
 * Each method fills a SoapObject whose parameters depend on protocolVersion: 0 gives the v4 shape,
 * and any other value gives the v3 shape with an extra version parameter of 3. The request is
 * posted to address with the API version and method name in the query string. Every method that
 * sends retries a network failure once, passes SOAP faults and HTTP errors straight through, and
 * resets InstallationState.consecutiveFailures to 0 on success.
 */
package app.webservice;

import errors.RateLimitException;
import xmds.AppSettings;
import xmds.InstallationState;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;

/**
 * Fields used here but not declared here, such as serverKey, address, retryAfterTime,
 * xmdsCheckTime and clockCheckTime, are inherited from SoapClientBase.
 */
public class SoapClient extends SoapClientBase
{
	/** xmds protocol version (0 -> v4, others -> v3) */
	public final int protocolVersion;

	/**
	 * Create client
	 * @param protocolVersion xmds version (0 -> v4, others -> v3)
	 * @param xmdsUrl address of XMDS
	 */
	public SoapClient(int protocolVersion, String xmdsUrl, String hardwareKey)
	{
		// The hardwareKey argument goes to the base class, while every envelope built below reads
		// AppSettings.hardwareKey at send time.
		super(xmdsUrl, hardwareKey);

		this.protocolVersion = protocolVersion;
	}
	/**
	 * Maps protocolVersion to the number placed in the v= query parameter: 0 gives 4, and any
	 * other value, for example 1 or -1, gives 3. The method is not final, so a subclass can change
	 * the version that appears in every request URL.
	 */
	public int apiVersion()
	{
		return protocolVersion == 0 ? 4 : 3;
	}


	/**
	 * Asks XMDS for the content of one media item in a region of a layout, and returns the
	 * response body cast to String.
	 */
	public final String fetchResource(int layoutId, String regionId, String mediaId) throws Exception
	{
		SoapObject envelope = null;

		// Deal with different version envelopes
		switch (protocolVersion)
		{
			case 0:
			{
				// Get parameters
				envelope = new SoapObject("", "getResource");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				// layoutId is sent as decimal text, so 12 becomes "12".
				envelope.addProperty("layoutId", layoutId+ "");
				envelope.addProperty("regionId", regionId);
				envelope.addProperty("mediaId", mediaId);
				break;
			}
			default:
				// Parameters
				envelope = new SoapObject("", "getResource");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				// Only the v3 shape carries a version parameter, and it is sent as the integer 3
				// rather than as text.
				envelope.addProperty("version", 3);
				envelope.addProperty("layoutId", layoutId + "");
				envelope.addProperty("regionId", regionId);
				envelope.addProperty("mediaId", mediaId);
				break;
		}
		// Prepare the envelope
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// The same envelope object is sent again on a retry, so its body is built only once.
		soapEnvelope.bodyOut = envelope;

		// sTries counts failed attempts. The first failure (1 < 2) sleeps 500 ms and loops, and
		// the second failure (2) records a failure and rethrows, so at most two requests go out.
		int sTries = 0;
		while (true)
		{
			try
			{
				// Perform SOAP request
				new HttpTransport(address + "?v=" + apiVersion() + "&method=getResource").call("", soapEnvelope);
				// The shared counter is cleared only after a successful call, and raised only when
				// both attempts fail.
				InstallationState.consecutiveFailures = 0;

				// Any exception thrown here, including a failed cast of the response, falls into
				// the generic catch below and is retried like a network error.
				return (String)soapEnvelope.getResponse();
			}
			// Server errors are not retried
			catch (SoapFault | HttpResponseException ex) {
				// Rethrown at once without touching the failure counter, so a server-side
				// rejection is not counted as a connectivity failure.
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
	/**
	 * Posts the inventory XML and reports whether the reply text is exactly "true". Any other
	 * text, including "True", gives false.
	 */
	public final boolean sendMediaInventory(String inventoryXml) throws Exception
	{
		SoapObject envelope = null;

		// Deal with different version envelopes
		switch (protocolVersion)
		{
			case 0:
			{
				// Get parameters
				envelope = new SoapObject("", "mediaInventory");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				envelope.addProperty("mediaInventory", inventoryXml);
				break;
			}
			default:
				// Param list
				envelope = new SoapObject("", "mediaInventory");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				envelope.addProperty("version", 3);
				envelope.addProperty("mediaInventory", inventoryXml);
				break;
		}
		// Prepare the envelope
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.bodyOut = envelope;

		int sTries = 0;
		while (true)
		{
			try
			{
				// Perform SOAP request
				new HttpTransport(address + "?v=" + apiVersion() + "&method=mediaInventory").call("", soapEnvelope);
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
	/**
	 * Works only when protocolVersion is 0. Other versions throw before anything is sent, so
	 * neither the retry loop nor the failure counter is reached.
	 */
	public final boolean notifyStatus(String statusXml) throws Exception
	{
		SoapObject envelope = null;

		// Deal with different version envelopes
		switch (protocolVersion)
		{
			case 0:
			{
				// Get parameters
				envelope = new SoapObject("", "notifyStatus");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				envelope.addProperty("status", statusXml);
				break;
			}
			default:
				throw new Exception("Not available in v3");
		}
		// Prepare the envelope
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.bodyOut = envelope;

		int sTries = 0;
		while (true)
		{
			try
			{
				// Perform SOAP request
				new HttpTransport(address + "?v=" + apiVersion() + "&method=notifyStatus").call("", soapEnvelope);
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
	/**
	 * Registers this display and returns the response body as a String. The v4 body also carries
	 * the client type, device info, client version, client code as text and MAC address, while the
	 * v3 body sends only the keys, version and display name.
	 */
	public String registerDisplay(
			String clientVersion, int clientCode, String macAddress, String storedRfFile, String storedXmrChannel)
			throws Exception
	{
		SoapObject envelope = null;

		// Deal with different version envelopes
		switch (protocolVersion)
		{
			case 0: // API Version 4
			{
				// Param list
				envelope = new SoapObject("", "registerDisplay");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				envelope.addProperty("displayName", AppSettings.displayName);
				envelope.addProperty("clientType", "android");
				// The operating system field is filled from SoapClientBase.deviceInfo(), not from
				// a parameter.
				envelope.addProperty("operatingSystem", SoapClientBase.deviceInfo());
				envelope.addProperty("clientVersion", clientVersion);
				envelope.addProperty("clientCode", clientCode+ "");
				envelope.addProperty("macAddress", macAddress);
				break;
			}
			default:
				// Param list
				envelope = new SoapObject("", "registerDisplay");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				envelope.addProperty("version", 3);
				envelope.addProperty("displayName", AppSettings.displayName);
				break;
		}
		// Prepare the envelope
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.bodyOut = envelope;

		int sTries = 0;
		while (true)
		{
			try
			{
				// Perform SOAP request
				new HttpTransport(address + "?v=" + apiVersion() + "&method=registerDisplay").call("", soapEnvelope);
				InstallationState.consecutiveFailures = 0;

				return (String)soapEnvelope.getResponse();
			}
			catch (org.ksoap2.SoapFault ex)
			{
				throw ex;
			}
			catch (org.ksoap2.transport.HttpResponseException ex)
			{
				// HTTP 429 sets retryAfterTime and throws RateLimitException instead of the HTTP
				// error. 429 is never retried here.
				if (ex.getStatusCode() == 429)
				{
					// Sets a default back-off of five minutes from now, which stays in place when
					// no usable Retry-After header is found.
					retryAfterTime = new LocalDateTime().plusMinutes(5);

					try
					{
						// Retry-After is read as whole seconds, so "120" gives now plus 120
						// seconds. A value that is not an integer, or any other error while
						// reading the headers, ends the loop and keeps the time set last.
						for (HeaderProperty hp : (List<HeaderProperty>) ex.getResponseHeaders())
						{
							if (hp.getKey().equalsIgnoreCase("Retry-After"))
								retryAfterTime = new LocalDateTime().plusSeconds(Integer.parseInt(hp.getValue()));
						}
					}
					catch (Exception retryAfter)
					{
						// Ignore.
					}

					// A 429 is neither retried nor counted as a failure; callers get
					// RateLimitException and can read retryAfterTime.
					throw new RateLimitException();
				}
				else
				{
					// HTTP statuses other than 429 are rethrown unchanged.
					throw ex;
				}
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
	/**
	 * Throws for every protocolVersion and names the API version in the message, for example "Not
	 * available in v4" when protocolVersion is 0; nothing is sent.
	 */
	public boolean reportFaults(String faultXml) throws Exception
	{
		// Deal with different version envelopes
		switch (protocolVersion)
		{
			case 0:
			{
				throw new Exception("Not available in v" + apiVersion());
			}
			default:
				throw new Exception("Not available in v" + apiVersion());
		}
	}
	/**
	 * Fetches the schedule and returns the response body as a String. The v4 body carries only the
	 * two keys.
	 */
	public final String getSchedule() throws Exception
	{
		SoapObject envelope = null;

		// Deal with different version envelopes
		switch (protocolVersion)
		{
			case 0:
			{
				// Get parameters
				envelope = new SoapObject("", "schedule");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				break;
			}
			default:
				// Param list
				envelope = new SoapObject("", "schedule");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				envelope.addProperty("version", 3);
				break;
		}
		// Prepare the envelope
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.bodyOut = envelope;

		int sTries = 0;
		while (true)
		{
			try
			{
				// Perform SOAP request
				new HttpTransport(address + "?v=" + apiVersion() + "&method=schedule").call("", soapEnvelope);
				InstallationState.consecutiveFailures = 0;

				return (String)soapEnvelope.getResponse();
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
	/**
	 * Fetches the required-files list and returns the response body as a String, with the same
	 * parameter shapes as getSchedule.
	 */
	public final String getRequiredFiles() throws Exception
	{
		SoapObject envelope = null;

		// Deal with different version envelopes
		switch (protocolVersion)
		{
			case 0:
			{
				// Get parameters
				envelope = new SoapObject("", "requiredFiles");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				break;
			}
			default:
				// Param list
				envelope = new SoapObject("", "requiredFiles");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				envelope.addProperty("version", 3);
				break;
		}

		// Prepare the envelope
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.bodyOut = envelope;

		int sTries = 0;
		while (true)
		{
			try
			{
				// Perform SOAP request
				new HttpTransport(address + "?v=" + apiVersion() + "&method=requiredFiles").call("", soapEnvelope);
				InstallationState.consecutiveFailures = 0;

				return (String)soapEnvelope.getResponse();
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
	/**
	 * Submits log XML. A 429 response sets xmdsCheckTime, which is separate from the display and
	 * stats back-offs, so each call type is throttled on its own.
	 */
	public final boolean submitLog(String logXml) throws Exception
	{
		SoapObject envelope = null;

		// Deal with different version envelopes
		switch (protocolVersion)
		{
			case 0:
			{
				// Get parameters
				envelope = new SoapObject("", "submitLog");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				envelope.addProperty("logXml", logXml);
				break;
			}
			default:
				// Param list
				envelope = new SoapObject("", "submitLog");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				envelope.addProperty("version", 3);
				envelope.addProperty("logXml", logXml);
				break;
		}

		// Prepare the envelope
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.bodyOut = envelope;

		int sTries = 0;
		while (true)
		{
			try
			{
				// Perform SOAP request
				new HttpTransport(address + "?v=" + apiVersion() + "&method=submitLog").call("", soapEnvelope);
				InstallationState.consecutiveFailures = 0;

				// The reply must be exactly "true" for the log to count as accepted.
				return soapEnvelope.getResponse().toString().equals("true");
			}
			catch (org.ksoap2.SoapFault ex)
			{
				throw ex;
			}
			catch (org.ksoap2.transport.HttpResponseException ex)
			{
				if (ex.getStatusCode() == 429)
				{
					// Starts from now plus five minutes; the header loop below may replace it.
					xmdsCheckTime = new LocalDateTime().plusMinutes(5);

					try
					{
						// Header handling matches registerDisplay but writes xmdsCheckTime, so a
						// Retry-After of "60" gives now plus 60 seconds.
						for (HeaderProperty hp : (List<HeaderProperty>) ex.getResponseHeaders())
						{
							if (hp.getKey().equalsIgnoreCase("Retry-After"))
								xmdsCheckTime = new LocalDateTime().plusSeconds(Integer.parseInt(hp.getValue()));
						}
					}
					catch (Exception retryAfter)
					{
						// Ignore.
					}

					// Rate limiting here skips both the retry and the failure counter.
					throw new RateLimitException();
				}
				else
				{
					throw ex;
				}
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
	/**
	 * Submits statistics XML. A 429 response sets clockCheckTime in the same way as submitLog.
	 */
	public final boolean submitStats(String statXml) throws Exception
	{
		SoapObject envelope = null;

		// Deal with different version envelopes
		switch (protocolVersion)
		{
			case 0:
			{
				// Get parameters
				envelope = new SoapObject("", "submitStats");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				envelope.addProperty("statXml", statXml);
				break;
			}
			default:
				// Param list
				envelope = new SoapObject("", "submitStats");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);
				envelope.addProperty("version", 3);
				envelope.addProperty("statXml", statXml);
				break;
		}

		// Prepare the envelope
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.bodyOut = envelope;

		int sTries = 0;
		while (true)
		{
			try
			{
				// Perform SOAP request
				new HttpTransport(address + "?v=" + apiVersion() + "&method=submitStats").call("", soapEnvelope);
				InstallationState.consecutiveFailures = 0;

				// Returns true only when the reply text is exactly "true".
				return soapEnvelope.getResponse().toString().equals("true");
			}
			catch (org.ksoap2.SoapFault ex)
			{
				throw ex;
			}
			catch (org.ksoap2.transport.HttpResponseException ex)
			{
				if (ex.getStatusCode() == 429)
				{
					// clockCheckTime is the back-off field for this call, so a Retry-After of "30"
					// sets it to now plus 30 seconds.
					clockCheckTime = new LocalDateTime().plusMinutes(5);

					try
					{
						for (HeaderProperty hp : (List<HeaderProperty>) ex.getResponseHeaders())
						{
							if (hp.getKey().equalsIgnoreCase("Retry-After"))
								clockCheckTime = new LocalDateTime().plusSeconds(Integer.parseInt(hp.getValue()));
						}
					}
					catch (Exception retryAfter)
					{
						// Ignore.
					}

					// Thrown after the back-off time is set, so a caller catching it already sees
					// the updated clockCheckTime.
					throw new RateLimitException();
				}
				else
				{
					throw ex;
				}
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
	/**
	 * Sends the image bytes as base64 and reports whether the reply is exactly "true". Only
	 * protocolVersion 0 supports this call, and other versions throw before sending.
	 */
	public final boolean submitScreenshot(byte[] screenShot) throws Exception
	{
		SoapObject envelope = null;

		// Deal with different version envelopes
		switch (protocolVersion)
		{
			case 0:
			{
				// Get parameters
				envelope = new SoapObject("", "submitScreenshot");
				envelope.addProperty("serverKey", serverKey);
				envelope.addProperty("hardwareKey", AppSettings.hardwareKey);

				PropertyInfo screenShotPropertyInfo = new PropertyInfo();
				screenShotPropertyInfo.setName("screenShot");
				// Typing the property as the byte-array class makes the serializer use the
				// marshaller registered below.
				screenShotPropertyInfo.setType(MarshalBase64.BYTE_ARRAY_CLASS);
				screenShotPropertyInfo.setValue(screenShot);
				envelope.addProperty(screenShotPropertyInfo);

				break;
			}
			default:
				throw new Exception("Not available in v3");
		}

		// Prepare the envelope
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.bodyOut = envelope;
		// Registration happens before the call so the envelope can write the byte[] property as
		// base64 text.
		new MarshalBase64().register(soapEnvelope);

		int sTries = 0;
		while (true)
		{
			try
			{
				// Perform SOAP request
				new HttpTransport(address + "?v=" + apiVersion() + "&method=submitScreenshot").call("", soapEnvelope);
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
