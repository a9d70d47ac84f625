/*
 * Adapts an HttpRequestSpec to the generic NetworkRequest base. Method, URL, headers, body,
 * priority, caching and retry settings are read from the spec. The spec also parses raw responses
 * and receives the delivered results. Failures become VastError values for the spec's error
 * listener: server errors for 5xx statuses and network errors otherwise.
 */
package com.tappx.ads;

import java.util.Map;

import unnamed.VastRequestError;

public final class VastNetworkRequest extends NetworkRequest {

    public final HttpRequestSpec request;
    public String url;

    public VastNetworkRequest(final HttpRequestSpec request) {
        super(
                toMethodCode(request.getMethod()),
                request.getUrl(),
                new RequestResult.ErrorListener() {
                    @Override
                    public void onErrorResponse(RequestError volleyError) {
                        ParsedResponse.ErrorListener listener = request.getErrorListener();
                        if (listener == null) {
                            return;
                        }

                        VastError vastError;

                        // Errors produced by parseNetworkResponse already carry a VastError, which
                        // is passed through unchanged.
                        if (volleyError instanceof VastRequestError) {
                            vastError = ((VastRequestError) volleyError).getVastError();
                        } else {
                            HttpResponse response = volleyError.networkResponse;

                            Map headers = null;
                            // Without a network response, the headers stay null and the status
                            // code stays -1.
                            int statusCode = -1;

                            if (response != null) {
                                headers = response.headers;
                                statusCode = response.statusCode;
                            }

                            if (isServerError(volleyError)) {
                                vastError = new VastError(VastError.Type.SERVER_ERROR, headers, statusCode);
                            } else {
                                vastError = new VastError(VastError.Type.NETWORK_ERROR, headers, statusCode);
                            }
                        }

                        listener.onError(vastError);
                    }
                }
        );

        this.request = request;

        // This runs after the base constructor, so retry and cache settings come from the spec.
        applyRetryPolicy(request);

        setShouldCache(request.shouldCache());
    }

    public static boolean isServerError(RequestError error) {
        return hasServerErrorCode(error);
    }

    public static boolean hasServerErrorCode(RequestError error) {
        HttpResponse networkResponse = error.networkResponse;
        if (networkResponse == null) {
            return false;
        }
        // Both bounds are inclusive: 500 and 599 count as server errors, but 600 does not.
        return networkResponse.statusCode >= 500 && networkResponse.statusCode <= 599;
    }

    public static int toMethodCode(HttpRequestSpec.Method method) {
        // GET and any method not listed fall through to code 0.
        switch (method) {
            case POST: return 1;
            case PUT: return 2;
            case DELETE: return 3;
            case HEAD: return 4;
            case OPTIONS: return 5;
            case PATCH: return 7;

            default:
                return 0;
        }
    }

    public final NetworkRequest.Priority toPriority(HttpRequestSpec.Priority priority) {
        switch (priority) {
            case LOW: return NetworkRequest.Priority.LOW;
            case HIGH: return NetworkRequest.Priority.HIGH;
            case IMMEDIATE: return NetworkRequest.Priority.IMMEDIATE;

            default:
                return NetworkRequest.Priority.NORMAL;
        }
    }

    public void applyRetryPolicy(HttpRequestSpec request) {
        RetrySettings retrySettings = request.getRetrySettings();
        // With no retry settings, neither retry call is made.
        if (retrySettings != null) {
            setRetryOnServerErrors(retrySettings.shouldRetryServerErrors());
            setRetryPolicy(new RequestRetryPolicy(retrySettings.getTimeoutMs(), retrySettings.getMaxRetries(), retrySettings.getBackoffMultiplier()));
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public RequestResult parseNetworkResponse(HttpResponse response) {
        ParsedResponse vastResponse = request.parse(new RawResponse(
                response.statusCode,
                response.headers,
                response.data,
                response.networkTimeMs
        ));

        // A failed parse becomes an error result wrapping the VastError, which the error listener
        // above unwraps. A successful result carries cache headers parsed from the response.
        return vastResponse.isSuccess() ?
                RequestResult.success(vastResponse.result, CacheHeaderParser.parseCacheHeaders(response)) :
                RequestResult.error(new VastRequestError(vastResponse.error));
    }

    @Override
    public byte[] getBody() {
        return request.getBody();
    }

    @Override
    public Map getHeaders() {
        return request.getHeaders();
    }

    @Override
    public byte[] getPostBody() {
        // The POST body is the same bytes as getBody, both taken from the spec.
        return getBody();
    }

    @Override
    public NetworkRequest.Priority getPriority() {
        return toPriority(request.getPriority());
    }

    @Override
    public void deliverResponse(Object vastResponse) {
        request.deliver(vastResponse);
    }

    @Override
    public String getUrl() {
        // A URL set through setUrl takes precedence; otherwise the spec's URL given at
        // construction is used.
        if (url != null) {
            return url;
        }
        return super.getUrl();
    }

}
