// Stand-in for the network layer's HTTP response: a status code and an optional text body.
package com.gluonhq.snl;

public class Response {

    private final int statusCode;
    private final ResponseBody body;

    public Response(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body == null ? null : new ResponseBody(body);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ResponseBody body() {
        return body;
    }
}
