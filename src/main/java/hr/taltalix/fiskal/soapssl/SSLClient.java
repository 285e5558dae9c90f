/*
 * Sends a SOAP message over HTTPS and keeps the parsed reply for the caller. The target URL is
 * fixed by the constructor or setURL; post takes a pooled HttpClient from AppContext, runs the
 * request on a one-thread executor under the SSL timeout from AppContext, and turns the reply body
 * into a Response through ResponseFactory. getResponse returns whatever the last post that
 * received a body stored, so it should be read after post returns normally.
 */
package hr.taltalix.fiskal.soapssl;

import hr.taltalix.fiskal.AppContext;
import hr.taltalix.fiskal.AppKeyStoreException;
import hr.taltalix.fiskal.xml.Response;
import hr.taltalix.fiskal.xml.ResponseFactory;
import hr.taltalix.fiskal.xml.XmlRecordException;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.apache.http.util.EntityUtils;

/**
 * SSL klijent za slanje/primanje XML soap poruka
 *
 */
public class SSLClient {
    /**
     * A malformed string in setURL leaves this unchanged, which at construction means null.
     */
    private URL url = null;
    /**
     * Kept between calls; a post whose reply has no entity leaves the earlier response in place.
     */
    private Response response = null;

    public static final int HTTP_IO_ERROR   = -1;
    public static final int HTTP_OK         = 200;
    public static final int HTTP_SOAP_ERROR = 500;

    /**
     * Konstruktor objekta
     * @param strUrl URL servisa
     */
    public SSLClient(String strUrl) {
        setURL(strUrl);
    }

    /**
     * Postavlja URL servisa
     * @param strUrl URL servisa
     */
    public void setURL(String strUrl) {
        try {
            url = new URL(strUrl);
        }
        catch (MalformedURLException e) {
        }
    }

    /**
     * Sends one SOAP message and stores the parsed reply for getResponse. A reply that is faulty,
     * unknown or wrongly signed surfaces as XmlRecordException with its code; every other failure,
     * including a timeout, as SSLSoapException.
     */
    public void post(SoapMessage message) throws AppKeyStoreException, MalformedURLException, SSLSoapException, XmlRecordException {

        Logger logger = Logger.getLogger("hr.taltalix.fiskal.proxy");
        long elapsed, start = System.currentTimeMillis();

        HttpClient httpclient = AppContext.getContext().getHttpsClient(url);
        // Requires the client to be backed by a PoolingClientConnectionManager; otherwise the cast
        // throws before the try block.
        PoolingClientConnectionManager cm = (PoolingClientConnectionManager) httpclient.getConnectionManager();

        // Statistika spremnika konekcija za ispis
        PoolStats stats = cm.getTotalStats();

        HttpPost httppost = new HttpPost(this.url.toString());

        try {
            logger.fine("SSL Send: "+ message.getSoapMessage().length() +" bytes (stats "+
                            stats.getAvailable() +", "+ stats.getLeased() +", "+ stats.getPending()+")");
            httppost.setEntity(new StringEntity(message.getSoapMessage(), "UTF-8"));
            httppost.setHeader("Content-type", "text/xml; charset=UTF-8");

            // Slanje u zasebnoj dretvi s vremenskim ogranicenjem
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // invokeAll waits at most the timeout and cancels the task if it has not finished,
            // which isCancelled reports below.
            List<Future<HttpResponse>> futures = executor.invokeAll(Arrays.asList(new KillableHttpClient(httpclient, httppost)),
                                                                   AppContext.getContext().getSSLTimeout(), TimeUnit.MILLISECONDS);
            // Lets the worker thread end once the request completes; a new executor is made per
            // call.
            executor.shutdown();

            if(futures.get(0).isCancelled()) {
                // Aborting the request releases the connection the cancelled worker may still be
                // blocked on.
                httppost.abort();
                // Thrown inside the try, so the generic catch below aborts again, logs the elapsed
                // time and rethrows a new SSLSoapException with this message.
                throw new SSLSoapException("SSL Client timed out");
            }

            // Odgovor u formi HttpResponse objekta
            HttpResponse httpResponse = futures.get(0).get();

            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                byte data[] = EntityUtils.toByteArray(entity);

                ResponseFactory responseFactory = new ResponseFactory();
                response = responseFactory.createResponse(new ByteArrayInputStream(data));
                logger.fine("SSL Receive: "+ response.toString());

                // Consuming the entity completes the body read so the connection can return to the
                // pool.
                EntityUtils.consume(entity);
            }
        }
        catch (XmlRecordException e) {
            // Reply-level errors are rethrown unchanged so the caller keeps the original exception
            // type.
            httppost.abort();
            throw e;
        }
        catch (Exception e) {
            httppost.abort();
            elapsed = System.currentTimeMillis() - start;
            logger.fine("SSL Send : "+ message.getSoapMessage().length() +" bytes, Gre\u0139\u02c7ka: "+
                          e.getMessage() +"("+ elapsed +" ms)");
            throw new SSLSoapException(e.getMessage(), e.getCause());
        }

        // Reached only when the request and parsing succeeded.
        elapsed = System.currentTimeMillis() - start;
        logger.fine("SSL Done in "+ elapsed +" ms");
    }

    /**
     * Dohvat odgovora sa servisa
     * @return odgovor sa servisa
     */
    public Response getResponse() {
        return response;
    }

    /**
     * Wraps execute in a Callable so the blocking request can run under invokeAll's deadline.
     */
    private static class KillableHttpClient implements Callable<HttpResponse> {

        HttpClient httpClient = null;
        HttpPost httpPost = null;

        private KillableHttpClient(HttpClient client, HttpPost post) {
            this.httpClient = client;
            this.httpPost = post;
        }

        @Override
        public HttpResponse call() throws Exception {
            return httpClient.execute(httpPost);
        }
    }
}
