package app.webservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.internal.huc.OkHttpURLConnection;

import org.ksoap2.HeaderProperty;
import org.ksoap2.transport.ServiceConnection;

/**
 * Implementation of the ServiceConnection using okhttp3 as transport
 */
public final class OkHttpServiceConnection implements ServiceConnection
{
    public OkHttpURLConnection connection;

    public OkHttpServiceConnection(final OkHttpClient client, final String url, final int timeout) throws IOException
    {
        connection = new OkHttpURLConnection(new URL(url), client);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
    }

    @Override
    public void connect() throws IOException
    {
        connection.connect();
    }

    @Override
    public void disconnect()
    {
        connection.disconnect();
    }

    @Override
    public InputStream getErrorStream() {

        return connection.getErrorStream();
    }

    @Override
    public String getHost()
    {
        return connection.getURL().getHost();
    }

    @Override
    public String getPath()
    {
        return connection.getURL().getPath();
    }

    @Override
    public int getPort()
    {
        return connection.getURL().getPort();
    }

    @Override
    public int getResponseCode() throws IOException
    {
        return  connection.getResponseCode();
    }

    @Override
    public List getResponseProperties()
    {
        List properties = new LinkedList();
        Map<String, List<String>> map = connection.getHeaderFields();
        if (map != null)
        {
            for (String key : map.keySet())
            {
                List<String> list = map.get(key);
                for (int i = 0; i < list.size(); i++)
                {
                    properties.add(new HeaderProperty(key, (String) list.get(i)));
                }
            }
        }
        return properties;
    }

    @Override
    public InputStream openInputStream() throws IOException
    {
        return connection.getInputStream();
    }

    @Override
    public OutputStream openOutputStream() throws IOException
    {
        return connection.getOutputStream();
    }

    @Override
    public void setChunkedStreamingMode()
    {
        connection.setChunkedStreamingMode(0);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength)
    {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setRequestMethod(String requestMethod) throws IOException
    {
        connection.setRequestMethod(requestMethod);
    }

    @Override
    public void setRequestProperty(String string, String soapAction)
    {
        connection.setRequestProperty(string, soapAction);
    }
}
