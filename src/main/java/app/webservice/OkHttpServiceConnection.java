/*
 * Adapts an OkHttp client to ksoap2's ServiceConnection. The request method and headers accumulate
 * in the Request.Builder, the SOAP body is written into an in-memory buffer, and nothing goes over
 * the network until execute runs. The first of getResponseCode or openInputStream sends the
 * request and caches the Response, so all setup must happen before either is called.
 */
package app.webservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.ksoap2.HeaderProperty;
import org.ksoap2.transport.ServiceConnection;

/**
 * Implementation of the ServiceConnection using okhttp3 as transport
 */
public final class OkHttpServiceConnection implements ServiceConnection
{
    // The request body is buffered and sent through the client's Call when the reply is first read;
    // the client carries the timeouts.
    public final OkHttpClient client;
    public final URL url;
    public final Request.Builder request;
    public final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * With GET no body is attached, even if bytes were written to body.
     */
    public String method = "GET";
    public Response response;

    public OkHttpServiceConnection(final OkHttpClient client, final String url, final int timeout) throws IOException
    {
        this.client = client;
        this.url = new URL(url);
        this.request = new Request.Builder().url(this.url);
    }

    public Response execute() throws IOException
    {
        if (response == null)
        {
            String type = String.valueOf(request.build().header("Content-Type"));
            // Content-Type is read back from headers already set through setRequestProperty;
            // String.valueOf turns an absent header into the text "null".
            response = client.newCall(request.method(method, method.equals("GET") ? null : RequestBody.create(MediaType.parse(type), body.toByteArray())).build()).execute();
        }
        return response;
    }

    /**
     * Does nothing, because the call is made lazily in execute.
     */
    @Override
    public void connect() throws IOException
    {
    }

    @Override
    public void disconnect()
    {
        if (response != null)
            response.close();
    }

    @Override
    public InputStream getErrorStream() {

        // Null before the request has run; afterwards it is the same body stream that
        // openInputStream returns.
        return response == null ? null : response.body().byteStream();
    }

    @Override
    public String getHost()
    {
        return url.getHost();
    }

    @Override
    public String getPath()
    {
        return url.getPath();
    }

    @Override
    public int getPort()
    {
        // Follows java.net.URL, so the result is -1 when the address names no port.
        return url.getPort();
    }

    @Override
    public int getResponseCode() throws IOException
    {
        return execute().code();
    }

    @Override
    public List getResponseProperties()
    {
        List properties = new LinkedList();
        // Reads response directly, so getResponseCode or openInputStream must have run first.
        Map<String, List<String>> map = response.headers().toMultimap();
        if (map != null)
        {
            for (String key : map.keySet())
            {
                List<String> list = map.get(key);
                for (int i = 0; i < list.size(); i++)
                {
                    // One HeaderProperty per value: a header sent twice yields two entries with
                    // the same key.
                    properties.add(new HeaderProperty(key, list.get(i)));
                }
            }
        }
        return properties;
    }

    @Override
    public InputStream openInputStream() throws IOException
    {
        return execute().body().byteStream();
    }

    @Override
    public OutputStream openOutputStream() throws IOException
    {
        // Hands out the buffer itself; what is written here is sent when execute runs.
        return body;
    }

    /**
     * Both streaming modes are ignored because the whole body is buffered before sending.
     */
    @Override
    public void setChunkedStreamingMode()
    {
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength)
    {
    }

    @Override
    public void setRequestMethod(String requestMethod) throws IOException
    {
        method = requestMethod;
    }

    @Override
    public void setRequestProperty(String string, String soapAction)
    {
        request.header(string, soapAction);
    }
}
