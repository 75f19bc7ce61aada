/*
 * Requests new OAuth tokens through the app's API service, using either the saved local username
 * and password or the saved refresh token, and stores the returned tokens in shared preferences.
 * The request map is filled inside concatMap, sent with oauthLogin, and composed with
 * RxHelper.observableIO2Main. BaseObserver ties the subscription to the caller's
 * CompositeDisposable before the listener hears the outcome.
 */
package com.meltatec.children.utils

import android.content.Context

import com.meltatec.children.model.LoginModel
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HashMapNull
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

object RequestWorksUtils {
    /**
     * @param compositeDisposable 管理请求
     * @param isLoginType         true 时按登录方式重新登录，false 时刷新token
     * @param requestWorksListener 监听
     */
    fun refreshToken(context: Context, compositeDisposable: CompositeDisposable,
                     isLoginType:Boolean, requestWorksListener: RequestWorksListener<LoginModel>?) {
        // Starts from a single empty map, so the fields are filled only when the chain is
        // subscribed.
        Observable.just(object : HashMapNull() {}
        ).concatMap { stringObjectHashMap ->
                if (isLoginType) {
                    // If the stored login type is anything other than "local", no fields are added
                    // and oauthLogin receives an empty map.
                    if (SPStaticUtils.getString(CommonVar.LOGIN_TYPE) == "local") {
                        stringObjectHashMap["grant_type"] = "password"
                        stringObjectHashMap["password"] = SPStaticUtils.getString(CommonVar.USER_PASSWORD)
                        // The username is sent with a "local:" prefix ahead of the stored name.
                        stringObjectHashMap["username"] = "local:" + SPStaticUtils.getString(CommonVar.USER_NAME)}
                } else {
                    stringObjectHashMap["grant_type"] = "refresh_token"
                    stringObjectHashMap["refresh_token"] = SPStaticUtils.getString(CommonVar.REFRESH_TOKEN)
                }
            HttpsManager.getInstance().apiService.oauthLogin(stringObjectHashMap)
        }.compose(RxHelper.observableIO2Main(context)).subscribe(object : BaseObserver<LoginModel>(compositeDisposable) {
            override fun onBaseNext(data: LoginModel) {
                // Both tokens are saved before the listener runs, so it can read them from
                // preferences.
                SPStaticUtils.put(CommonVar.REFRESH_TOKEN, data.refresh_token)
                SPStaticUtils.put(CommonVar.ACCESS_TOKEN, data.access_token)

                // The listener is dereferenced with !!, so a null listener throws here and in
                // onBaseError.
                requestWorksListener!!.onSuccess(data)
            }

            override fun onBaseError(message: String?) {
                requestWorksListener!!.onError(message)
            }
        })
    }

    /**
     * Callback for the result of refreshToken; onError receives the message from BaseObserver,
     * which may be null.
     */
    interface RequestWorksListener<T> {
        fun onSuccess(data: T)
        fun onError(message: String?)
    }
}
