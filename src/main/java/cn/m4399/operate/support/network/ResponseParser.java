/*
 * Contract for reply models. isSuccess judges the HTTP status together with the JSON body, and
 * parse returns nothing, so the implementing object holds the parsed result in its own fields.
 */
package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * Turns a server reply into a typed model. HttpClient builds the implementation through its
 * no-arg constructor, asks {@link #isSuccess} with the whole reply, then hands {@link #parse} the
 * reply's "result" object (the whole reply when "result" is not an object).
 */
public interface ResponseParser {

    /**
     * @param httpStatus the HTTP status of the reply
     * @param json       the whole JSON reply
     */
    boolean isSuccess(int httpStatus, JSONObject json);

    void parse(JSONObject json);
}
