/*
 * Carries a remote call's outcome to its caller: onSuccess gets the parsed response, onFailure a
 * response code with the error. getParser turns raw text into the response type.
 */
package com.calrilor.safernet.tools;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public interface IResponseHandler<ResponseType> {

    void onStarted();

    /**
     * The default ignores the cancel handle, so only handlers that override this can cancel a
     * call.
     */
    default void onStarted(ICancellable cancellable) {
    }

    void onSuccess(ResponseType responseFromServer);

    void onFailure(int responseCode, Throwable error);

    default Parser<ResponseType> getParser() {
        return new Parser<ResponseType>() {
            @Override
            public ResponseType parse(String jsonData, Type classRaw) {
                // A new Gson instance parses each response, driven by the Type the caller
                // supplies.
                return new Gson().fromJson(jsonData, classRaw);
            }
        };
    }

    interface ICancellable {
        void cancel();
    }

    interface Parser<T> {
        T parse(String data, Type classRaw);
    }
}
