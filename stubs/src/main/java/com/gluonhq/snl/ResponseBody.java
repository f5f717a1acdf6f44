// Stand-in for the network layer's response body.
package com.gluonhq.snl;

public class ResponseBody {

    private final String text;

    ResponseBody(String text) {
        this.text = text;
    }

    public String string() {
        return text;
    }
}
