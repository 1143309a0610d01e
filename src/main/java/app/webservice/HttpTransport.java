/*
 * Replaces the ksoap2 HTTP transport's connection with one backed by OkHttp, building a new client
 * on each getServiceConnection call.
 */
package app.webservice;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;

import xmds.InstallationState;

/**
 * Transport whose connections run over an OkHttp client.
 */
public final class HttpTransport extends HttpTransportSE
{
    public HttpTransport(String urlt)
    {
        super(urlt);
    }

    @Override
    public ServiceConnection getServiceConnection() throws IOException
    {

        // timeout is the inherited value in milliseconds, applied to both connecting and reading.
        return new OkHttpServiceConnection(
                InstallationState.createHttpClientBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build(),
                url,
                timeout);
    }
}
