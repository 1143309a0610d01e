/*
 * Registers the display over XMDS v5 by posting a SOAP 1.1 registerDisplay request and returning
 * the server's reply text. SOAP faults and HTTP errors other than 429 go straight back to the
 * caller. A 429 records in SoapClientBase.retryAfterTime when calls may resume and throws
 * RateLimitException. Any other error is retried once after half a second.
 */
package app.webservice;

import errors.RateLimitException;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;

import xmds.AppSettings;
import xmds.InstallationState;

/**
 * Client for XMDS protocol v5. It reports apiVersion 5 and registers the display with its XMR
 * channel and public key.
 */
public class SoapClientV5 extends SoapClient
{
    public SoapClientV5(String address, String serverKey)
    {
        super(0, address, serverKey);
    }

    @Override
    public int apiVersion()
    {
        return 5;
    }

    @Override
    public final String registerDisplay(String clientVersion, int clientCode, String mac, String xmrChannel, String xmrPublicKey) throws Exception
    {
        SoapObject request = new SoapObject("", "registerDisplay");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", AppSettings.hardwareKey);
        request.addProperty("displayName", AppSettings.displayName);
        request.addProperty("clientType", "android");
        request.addProperty("operatingSystem", SoapClientBase.deviceInfo());
        request.addProperty("clientVersion", clientVersion);
        // Sent as a string property rather than as an integer.
        request.addProperty("clientCode", "" + clientCode);
        request.addProperty("macAddress", mac);
        request.addProperty("xmrChannel", xmrChannel);
        request.addProperty("xmrPubKey", xmrPublicKey);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;

        for (int i = 0 ;; i++)
        {
            try
            {
                // A new transport, and with it a new OkHttp client, is made for each attempt; the
                // URL ends with ?v=5&method=registerDisplay.
                HttpTransport httpTransport = new HttpTransport(address + "?v=" + apiVersion() +  "&method=registerDisplay");
                httpTransport.call("", envelope);
                // Success clears the shared failure counter before the reply is returned.
                InstallationState.consecutiveFailures = 0;
                return (String) envelope.getResponse();
            }
            catch (SoapFault e)
            {
                throw e;
            }
            catch (HttpResponseException e)
            {
                if (e.getStatusCode() != 429) throw e;

                // This five-minute default from now stays when no Retry-After header is present or
                // its value is not a whole number of seconds; a value of 120 moves it to now plus
                // 120 seconds.
                SoapClientBase.retryAfterTime = new LocalDateTime().plusMinutes(5);
                try
                {
                    for (HeaderProperty p : (List<HeaderProperty>)e.getResponseHeaders())
                    {
                        if (p.getKey().equalsIgnoreCase("Retry-After"))
                        {
                            SoapClientBase.retryAfterTime = new LocalDateTime().plusSeconds(Integer.parseInt(p.getValue()));
                        }
                    }
                }
                catch (Exception e2)
                {
                }
                throw new RateLimitException();
            }
            catch (Exception e)
            {
                 // i is 0 on the first failure, which sleeps 500 ms and loops; the second failure
                 // is counted and rethrown, so there are at most two attempts.
                 if (i >= 1)
                {
                     InstallationState.incrementFailureCount();
                     throw e;
                }
                Thread.sleep(500);
            }
        }
    }
}
