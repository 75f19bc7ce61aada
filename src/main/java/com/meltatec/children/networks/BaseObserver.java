/*
 * Subclasses supply onBaseNext and onBaseError. onSubscribe can hand each subscription to a shared
 * CompositeDisposable, so a screen can dispose its pending requests together. onError sorts the
 * failure by exception type, either into the HTTP error body or into an ExceptionReason, and
 * onComplete does nothing.
 */
package com.meltatec.children.networks;

import com.google.gson.JsonParseException;

import org.json.JSONException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import retrofit2.HttpException;

/**
 * Observer of the app's requests. A response goes to onBaseNext; an HTTP error goes to
 * onBaseError with the error body (e.g. {"error":"invalid_grant"}); any other failure goes to
 * onException, which by default hands the reason to onBaseError.
 */
public abstract class BaseObserver<T> implements Observer<T> {

    public enum ExceptionReason {
        CONNECT_ERROR, CONNECT_TIMEOUT, BAD_NETWORK, PARSE_ERROR, UNKNOWN_ERROR
    }

    /**
     * Null with the no-argument constructor; subscriptions are then not tracked anywhere.
     */
    private CompositeDisposable compositeDisposable;

    public BaseObserver() {
    }

    public BaseObserver(CompositeDisposable compositeDisposable) {
        this.compositeDisposable = compositeDisposable;
    }

    public abstract void onBaseNext(T t);

    public abstract void onBaseError(String message);

    @Override
    public void onSubscribe(Disposable d) {
        if (compositeDisposable != null) {
            compositeDisposable.add(d);
        }
    }

    @Override
    public void onNext(T t) {
        onBaseNext(t);
    }

    @Override
    public void onError(Throwable e) {
        // The checks run from most to least specific. ConnectException, UnknownHostException and
        // InterruptedIOException (which includes a socket timeout) are all IOExceptions, so
        // testing IOException first would label them all BAD_NETWORK.
        if (e instanceof HttpException) {
            String message = null;
            try {
                // An IOException while reading the body leaves message null, and the fallback
                // below handles that.
                if (((HttpException) e).response().errorBody() != null) {
                    message = ((HttpException) e).response().errorBody().string();
                }
            } catch (IOException ignored) {
            }
            // For example, a 401 with an empty body gives "" here, so onBaseError receives
            // e.getMessage() instead of an empty string.
            onBaseError(message == null || message.isEmpty() ? e.getMessage() : message);
        } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
            onException(ExceptionReason.CONNECT_ERROR);
        } else if (e instanceof InterruptedIOException) {
            onException(ExceptionReason.CONNECT_TIMEOUT);
        } else if (e instanceof IOException) {
            onException(ExceptionReason.BAD_NETWORK);
        } else if (e instanceof JsonParseException || e instanceof JSONException) {
            onException(ExceptionReason.PARSE_ERROR);
        } else {
            onException(ExceptionReason.UNKNOWN_ERROR);
        }
    }

    /**
     * This hook can be overridden. By default it passes the enum's name, so a timeout reaches
     * onBaseError as "CONNECT_TIMEOUT".
     */
    public void onException(ExceptionReason reason) {
        onBaseError(String.valueOf(reason));
    }

    @Override
    public void onComplete() {
    }
}
