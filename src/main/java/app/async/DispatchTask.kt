/*
 * Runs one deferred job chosen by the integer kind, with the four untyped slots holding that job's
 * inputs. Kinds 1 to 4 pack a WebView client event into a four-element argument list and send it
 * over a message channel built from the proxy's registrar. Kind 5 reports an error through a
 * SafeResult, and kind 6 builds and initializes a named FirebaseApp, then completes a task with
 * the result. Kind 0 hands a request to a dispatcher, and every other kind releases an AudioTrack
 * and updates the shared audio pool count. The caller must put values of the types each kind casts
 * to in the matching slots.
 */
package app.async

import android.media.AudioTrack
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import audio.AudioSession
import bridge.MessageChannel
import callbacks.EmptyCallback
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import firebase.FirebaseConfig
import firebase.FirebaseInitializer
import firebase.InitResult
import firebase.InitTask
import functions.Action
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import media.PlaybackCallback
import messaging.Messenger
import player.AudioPool
import results.ErrorAction
import results.SafeResult
import tasks.DispatchRunnable
import util.ArrayHelper
import webview.IndexedReplyHandler
import webview.ReplyHandler
import webview.WebViewClientProxy

/**
 * The four slots take different types per kind; a value of the wrong type for the chosen kind
 * fails its cast with ClassCastException when run executes, not at construction.
 */
class DispatchTask(
    val first:Any?, val second:Any?,val third:Any?,val fourth:Any?,val kind :Int):Runnable{

    override fun run(){
        // Apart from the exceptions caught inside kinds 5 and 6, an exception from a case
        // propagates out of run to whatever thread or executor runs the task.
        when(kind){

            // cases 1 to 4 forward a WebViewClient callback over its pigeon channel
            1-> {
                // The argument list order is proxy, view, then the two event values; the channel
                // sends them in that order, so reordering changes which value the receiver reads
                // at each position.
                val os = arrayOfNulls<Any>(4)
                val proxy = first as WebViewClientProxy
                val view = second as WebView
                val dontResend = third as Message
                val resend = fourth as Message
                val api = proxy.api
                os[0] = proxy
                os[1] = view
                os[2] = dontResend
                os[3] = resend
                val callback = EmptyCallback(4)
                // The registrar supplies both the binary messenger and the codec, so the channel
                // encodes with the same codec the registrar exposes.
                val registrar = api.registrar
                val messenger = registrar.binaryMessenger as Messenger
                val codec = registrar.getCodec()
                // A new channel is created for each event, and the reply handler wraps an
                // EmptyCallback with a tag that differs per event (12 here, 13, 6 and 2 in the
                // other cases).
                MessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", codec,
                    null, 19).send(ArrayHelper.asList(os), ReplyHandler(callback, 12))
            }

            2->{
                val os = arrayOfNulls<Any>(4)
                val proxy = first as WebViewClientProxy
                val view = second as WebView
                val handler = third as SslErrorHandler
                val error = fourth as SslError
                val api = proxy.api
                os[0] = proxy
                os[1] = view
                os[2] = handler
                os[3] = error
                val callback = EmptyCallback(4)
                val registrar = api.registrar
                val messenger = registrar.binaryMessenger as Messenger
                val codec = registrar.getCodec()
                MessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError", codec,
                    null, 19).send(ArrayHelper.asList(os), ReplyHandler(callback, 13))
            }

            3->{
                val os = arrayOfNulls<Any>(4)
                val proxy = first as WebViewClientProxy
                val webView = second as WebView
                val request = third as WebResourceRequest
                val error = fourth as WebResourceError
                val api = proxy.api
                os[0] = proxy
                os[1] = webView
                os[2] = request
                os[3] = error
                val callback = EmptyCallback(4)
                val registrar = api.registrar
                val messenger = registrar.binaryMessenger as Messenger
                val codec = registrar.getCodec()
                MessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                    codec, null, 19).send(ArrayHelper.asList(os), IndexedReplyHandler(6, callback))
            }
            4->{
                val os = arrayOfNulls<Any>(4)
                val proxy = first as WebViewClientProxy
                val webView = second as WebView
                val request = third as WebResourceRequest
                val response = fourth as WebResourceResponse
                val api = proxy.api
                os[0] = proxy
                os[1] = webView
                os[2] = request
                os[3] = response
                val callback = EmptyCallback(4)
                val registrar = api.registrar
                val messenger = registrar.binaryMessenger as Messenger
                val codec = registrar.getCodec()
                MessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", codec,
                    null, 19).send(ArrayHelper.asList(os), ReplyHandler(callback, 2))
            }

            5-> {
                val wrapper = first as SafeResult
                val code = second as String?
                val message = third as String?
                val details = fourth
                // The action is built before the check; once an earlier failure has set ignoreAll,
                // the error is dropped without being delivered.
                val action: Action = ErrorAction(wrapper, code, message, details)
                // Only IllegalStateException is caught, so any other exception from the action
                // still leaves run.
                try {
                    if (!wrapper.ignoreAll) {
                        action.invoke()
                    }
                } catch (e: IllegalStateException) {
                    // after the first failure every later use of the result is ignored
                    wrapper.ignoreAll = true
                    Log.w(
                        "hc.m",
                        "Exception occurred when using MethodChannel.Result: $e"
                    )
                    Log.w("hc.m","Will ignore all following usage of object: ${wrapper.delegate}")
                }
            }


            6->{
                val initializer = first as FirebaseInitializer
                val config = second as FirebaseConfig
                val appName = third as String?
                val completion = fourth as TaskCompletionSource<InitResult>
                try {
                    // Each config field is passed to the builder as is; build can throw for
                    // required values that are missing, and the outer catch reports that through
                    // completion.
                    val options =
                        FirebaseOptions.Builder()
                            .setApiKey(config.apiKey)
                            .setApplicationId(config.appId)
                            .setDatabaseUrl(config.databaseUrl)
                            .setGcmSenderId(config.gcmSenderId)
                            .setProjectId(config.projectId)
                            .setStorageBucket(config.storageBucket)
                            .setGaTrackingId(config.trackingId)
                            .build()

                    try {
                        // Looper.prepare throws when the thread already has a Looper, and
                        // swallowing that lets the same worker thread run this case more than
                        // once.
                        Looper.prepare()
                    }catch (e:Exception){ }
                    val customUrl = config.customUrl
                    if (customUrl != null) {
                        // The custom URL is stored in the static map under the app name before the
                        // app is initialized.
                        FirebaseInitializer.databaseURLs.put(
                            appName,
                            customUrl
                        )
                    }

                // A null appName throws NullPointerException here, which the catch turns into a
                // failed completion.
                val app = FirebaseApp.initializeApp(initializer.context, options, appName!!)
                val task  =  TaskCompletionSource<InitResult>()
                // An inner TaskCompletionSource is handed to InitTask on the plugin's cached pool,
                // and this thread blocks on it; Tasks.await throws when called on the main thread,
                // so this case must run on a background thread.
                FlutterFirebasePlugin.cachedThreadPool.execute( InitTask(initializer,
                    app,task))
                val s =  Tasks.await(task.task)
                // The outer completion gets the inner result only after the wait returns; a failed
                // inner task surfaces from await as an ExecutionException and is forwarded by the
                // catch.
                completion.setResult(s)
            } catch (e: Exception) {
                completion.setException(e)
            }
            }

            0->{
                // The bare casts act as smart casts, so the dispatch line can use first, second,
                // third and fourth as their types directly; a wrong type throws
                // ClassCastException.
                first as Request
                second as Dispatcher
                third as Listener
                fourth as Result
                second.dispatch(first.data, third, fourth)
            }

            else->{
                // Reached for every kind not listed above, including negative values and values
                // above 6.
                val track = first as AudioTrack?
                val listener = second as AudioSession?
                val context = third as Handler?
                val audioId = fourth as PlaybackCallback?
                try {
                    // A null track throws here, but the finally block still runs, so the listener
                    // post and the pool count update happen even when flush or release fails.
                    track!!.flush()
                    track.release()
                } finally {
                    // The DispatchRunnable is posted only when there is a listener and the
                    // handler's looper thread is still alive, so no post goes to a thread that has
                    // ended.
                    if (listener != null && context!!.getLooper().getThread().isAlive()) {
                        context.post(DispatchRunnable(4,listener, audioId));
                    }
                    // the last released track shuts the shared executor down
                    synchronized (AudioPool.lock) {
                        // The decrement happens under AudioPool.lock so concurrent releases see
                        // consistent counts; with activeCount 2, the first release leaves 1 and
                        // keeps the executor, and the second reaches 0, shuts it down and clears
                        // it.
                        if (--AudioPool.activeCount == 0) {
                            AudioPool.executor!!.shutdown();
                            // Clearing the reference means a new executor has to be set before the
                            // next use, since the shutdown line dereferences it with !!.
                            AudioPool.executor = null;
                        }
                    }
                }
            }
        }

    }
}
