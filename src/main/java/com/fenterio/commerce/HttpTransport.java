/*
 * Sends one TransportRequest as an HTTP POST with OkHttp and reports the outcome through an
 * ECCTransportReceiver. sendRequest builds a fresh OkHttpClient for each request, hostname-checked
 * unless the server info is external, and layers an optional proxy on top. It adds cache, accept
 * and optional Basic auth headers, then enqueues the call. Setup failures and call failures are
 * recorded with request.failed and followed by receiver.requestDone. The inner LoggingInterceptor
 * logs sanitized request and response text and saves both through BlobSaver.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;

import nornelin.util.Base64;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.tls.OkHostnameVerifier;

import okio.Buffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpTransport {

    /**
     * This text is compared case-insensitively with the IOException message in onFailure, to tell
     * a rejected proxy login apart from other transport failures.
     */
    private static final String PROXY_AUTH_FAILURE_MESSAGE = "Failed to authenticate with proxy";
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpTransport.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(LOGGER);

    private ECCTransportServerInfo serverInfo;
    private Base64 base64;


    public HttpTransport(ECCTransportServerInfo serverInfo, Base64 base64) {
        this.serverInfo = serverInfo;
        this.base64 = base64;

    }

    /**
     * Returns true once the call is queued, which says nothing about its outcome; the result
     * arrives later through receiver.requestDone from OkHttp's callback. If the proxy lookup or
     * client creation fails, the request is marked failed and requestDone is called before false
     * is returned.
     */
    public boolean sendRequest(final TransportRequest request,
                               final ECCTransportReceiver receiver) {
        try {
            commerceLogger.debug("Transport.IssueRequest enters");
            // The charset is appended to whatever content type the request reports, so "text/xml"
            // becomes "text/xml; charset=utf-8".
            MediaType mediaType = MediaType.parse(request.getContentType()+"; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, request.getContent());
            commerceLogger.debug("Transport.IssueRequest created request body");
            ECLProxyInfo proxyInfo;
            try {
                proxyInfo = serverInfo.getProxyInfo();
            } catch (ECLCommerceException e) {
                request.failed(new ECLCommerceError(e.getCode()));
                receiver.requestDone(request);
                return false;
            }
            OkHttpClient client = null;
            // Exceptions here are only logged and leave client null, so the check below reports
            // them with the same transport-failure code.
            try {
                if (serverInfo.isExternal()) {
                    client = createHttpClient(request);
                } else {
                    client = createHostnameCheckedHttpClient(request);
                }
            } catch (Exception e) {
                commerceLogger.error("Unable to create an http client: {}" , e);
            }
            if (client == null) {
                commerceLogger.error("Unable to create an http client");
                request.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransportCommunicationFailure));
                receiver.requestDone(request);
                return false;
            }

            // The proxy is applied afterwards through newBuilder, which keeps the timeouts, TLS
            // setup and interceptor of the client just built.
            if (proxyInfo != null) {
                client = withProxy(client, proxyInfo);
            }
            Request.Builder builder = new Request.Builder();
            builder.url(serverInfo.getUrl())
                .addHeader("Cache-Control", "no-cache, no-store")
                .addHeader("Accept", "*/*")
                .post(body);

            // Basic auth is added only when both username and password are set; for example, user
            // "a" and password "b" are joined as "a:b" before encoding.
            if ((this.serverInfo.getUsername() != null) && (this.serverInfo.getPassword() != null)) {
                String userInfo = this.serverInfo.getUsername().getData() + ":" + this.serverInfo.getPassword().getData();
                builder.addHeader("Authorization", "Basic " + this.base64.encodeToString(userInfo.getBytes(), 0));
            }
            Request httpRequest = builder.build();
            commerceLogger.debug("Transport.IssueRequest built request");
            // enqueue returns at once, and each path in the two callbacks below ends with
            // receiver.requestDone.
            client.newCall(httpRequest)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            commerceLogger.error("http client failure: {}", e.getMessage());
                            // The message text is the only signal that maps a proxy login failure
                            // to ECLInvalidProxyCredentials; any other failure becomes
                            // ECLTransportCommunicationFailure.
                            if(PROXY_AUTH_FAILURE_MESSAGE.equalsIgnoreCase(e.getMessage())) {
                                request.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLInvalidProxyCredentials));
                            } else {
                                request.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransportCommunicationFailure));
                            }
                            receiver.requestDone(request);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            commerceLogger.debug("Transport.IssueRequest OKHttpClient.Callback.onResponse enter");
                            // Status and Content-Type are stored before the body is read, so they
                            // stay on the request even when body processing fails below.
                            request.setResponseStatus(response.code());
                            request.setResponseContentType(response.header("Content-Type"));
                            try {
                                // A missing body and an IOException while reading it are both
                                // reported as ECLTransactionResponseBad.
                                if(response.body() != null) {
                                    request.processResponse(response.body().byteStream());
                                } else {
                                    commerceLogger.debug("processResponse NULL body");
                                    request.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionResponseBad));
                                }
                            } catch (IOException ioe) {
                            	commerceLogger.debug("processResponse threw exception:"+ioe.getMessage());
                                request.failed(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionResponseBad));
                            }
                            receiver.requestDone(request);
                        }
                    });
        } catch (IOException ioException) {
            return false;
        }

        return true;
    }

    protected void configureRequest(Request.Builder builder, TransportRequest request) {
    }

    public void cancelRequests(Class classToCancel) {
    }

    public void onReset() {
    }

    /**
     * Returning null makes OkHttp stop retrying. A request that already carries
     * Proxy-Authorization means the credentials were tried and rejected, so this check keeps the
     * client from repeating the same login. Otherwise the request is rebuilt with Basic proxy
     * credentials, which expects both proxy user and password to be set.
     */
    private Authenticator proxyAuthenticator2(final ECLProxyInfo proxyInfo) {
        return (route, response) -> {
            if (response.request().header("Proxy-Authorization") != null) {
                commerceLogger.debug("proxy auth failed, ending http request processing");
                return null; // Give up, we've already failed to authenticate.
            }

            commerceLogger.debug("adding proxy auth header to request");
            String credentials = Credentials.basic(proxyInfo.getUser().getData(), proxyInfo.getPassword().getData());
            return response.request().newBuilder()
                    .header("Proxy-Authorization", credentials)
                    .build();
        };
    }

    /**
     * Both branches route through an HTTP proxy at the configured address, and the port text must
     * parse as a decimal integer such as "8080". The authenticator is attached only when a proxy
     * user is present.
     */
    private OkHttpClient withProxy(OkHttpClient client, ECLProxyInfo proxyInfo) {
        if (proxyInfo.getUser() != null) {
            commerceLogger.debug("proxy support enabled with authentication");
            return client.newBuilder()
                .proxy(new Proxy(
                    Proxy.Type.HTTP,
                    new InetSocketAddress(proxyInfo.getAddress().getData(), Integer.parseInt(proxyInfo.getPort().getData()))))
                .proxyAuthenticator(proxyAuthenticator2(proxyInfo))
                .build();
        } else {
            commerceLogger.debug("proxy support enabled without authentication");
            return client.newBuilder()
                .proxy(new Proxy(
                    Proxy.Type.HTTP,
                    new InetSocketAddress(proxyInfo.getAddress().getData(), Integer.parseInt(proxyInfo.getPort().getData()))))
                .build();
        }
    }

    /**
     * One instance is added to each client built for a request, so it masks logged XML using that
     * request's own sensitive-field list.
     */
    private class LoggingInterceptor implements Interceptor {

        private TransportRequest transportRequest;

        public LoggingInterceptor(TransportRequest transportRequest) {
            this.transportRequest = transportRequest;
        }

        /**
         * Writes the body into an okio Buffer and decodes it as UTF-8, returning null when the
         * request has no body.
         */
        private String readRequestBody(final Request request) throws IOException {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            if (copy.body() != null) {
                copy.body().writeTo(buffer);
                return buffer.readUtf8();
            }

            return null;
        }

        @Override public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();

            List<String> sensitiveFields = transportRequest.getSensitiveFields();

            commerceLogger.debugSanitizedXml(String.format("Sending request %s on %s%n%s%n%s",
                    request.url(), chain.connection(), request.toString(), readRequestBody(request)), sensitiveFields);

            BlobSaver.saveBlob("Request%03d.txt", request.toString()+"\n"+readRequestBody(request));

            Response response = chain.proceed(request);

            // A ResponseBody can be read only once, and string() drains it. The method therefore
            // returns a new response that carries the saved bytes and the same content type, so
            // the caller gets a readable body.
            if(response.body() != null) {
                String responseBodyString = response.body().string();
                Response newResponse = response.newBuilder()
                        .body(ResponseBody.create(response.body().contentType(), responseBodyString.getBytes())).build();

                // Elapsed time spans chain.proceed and reading the body; nanoseconds divided by
                // 1e6 give milliseconds, so 2,500,000 ns logs as 2.5ms.
                long t2 = System.nanoTime();
                commerceLogger.debugSanitizedXml(String.format("Received response for %s in %.1fms%n%s%n%s",
                        response.request().url(), (t2 - t1) / 1e6d, response.toString(), responseBodyString.replaceAll("\n","")), sensitiveFields);

                BlobSaver.saveBlob("Response%03d.txt", response.toString()+"\n"+responseBodyString);

                return newResponse;
            }

            return response;
        }
    }

    /**
     * The request's timeout applies separately to connecting and to reading; for example, 30000
     * allows up to 30 s for each.
     */
    private OkHttpClient createHttpClient(TransportRequest transportRequest) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        final TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(false);
        return new OkHttpClient.Builder()
            .sslSocketFactory(tlsSocketFactory, tlsSocketFactory.trustManager())
            .connectTimeout(transportRequest.getTimeoutInMilliseconds(), TimeUnit.MILLISECONDS)
            .readTimeout(transportRequest.getTimeoutInMilliseconds(), TimeUnit.MILLISECONDS)
            .addInterceptor(new LoggingInterceptor(transportRequest))
            .build();
    }

    /**
     * Differs from createHttpClient in two ways: the TlsSocketFactory is built with true, and a
     * hostname verifier is added. That verifier rejects any host name containing the listed text
     * and sends every other name through OkHttp's standard verification.
     */
    private OkHttpClient createHostnameCheckedHttpClient(TransportRequest transportRequest) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        final TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(true);
        return new OkHttpClient.Builder()
            .sslSocketFactory(tlsSocketFactory, tlsSocketFactory.trustManager())
            .connectTimeout(transportRequest.getTimeoutInMilliseconds(), TimeUnit.MILLISECONDS)
            .readTimeout(transportRequest.getTimeoutInMilliseconds(), TimeUnit.MILLISECONDS)
            .addInterceptor(new LoggingInterceptor(transportRequest))
            .hostnameVerifier((hostname, session) -> !hostname.contains("www.blocked-host.example") && OkHostnameVerifier.INSTANCE.verify(hostname, session))
            .build();
    }
}
