/*
 * A single class plays many unrelated roles, chosen by the constructor used. It forwards
 * media-load and DRM events to dispatchers retargeted at a child window and period, and it
 * requests audio focus and applies focus changes to registered players. It also parses bitmap
 * subtitle sections into cues, wraps action modes and menus, tracks active engine resources and
 * hands out an HTTP dispatcher executor, among other roles. Each constructor fixes mode and fills
 * the four untyped slots source, context, listener and extra with the objects its role needs.
 * Every method casts those slots back to the types it expects, so a method works only on an
 * instance built by the matching constructor; otherwise its casts fail.
 */
package app.dispatch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Pair
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.media.AudioAttributesCompat
import androidx.media.AudioAttributesImplApi26
import actionmode.ActionModeCallback
import actionmode.ActionModeWrapper
import actionmode.SupportActionMode
import audiocompat.AudioFocusRequestCompat
import audiocompat.AudioManagerCompat
import audiofocus.AudioFocusState
import audiofocus.FocusChangeListener
import audiofocus.FocusHandler
import audiofocus.NoFocusStrategy
import audiofocus.RequestFocusStrategy
import bytes.ByteUtil
import bytes.Consumer
import bytes.ParsableByteArray
import callbacks.DispatcherCallback
import calls.RealCall
import channels.ChannelFactory
import checks.Preconditions
import collection.ArrayMap
import collection.LongSparseArray
import collection.SimpleArrayMap
import compat.CompatUtils
import cue.Cue
import database.OperationResult
import datastore.ActorCompletionHandler
import datastore.Data
import datastore.DataStoreImpl
import datastore.InitDataBlock
import drm.DrmEventDispatcher
import drm.DrmSessionEventListener
import emoji.EmojiNode
import emoji.EmojiRasterizer
import engine.Engine
import engine.EngineResource
import engine.EngineThreadFactory
import engine.ResourceWeakReference
import flatbuffer.MetadataList
import functions.MessageConsumer
import handlers.MessageHandlerAdapter
import http.HeadersBuilder
import httputil.HttpUtil
import httputil.NamedThreadFactory
import immutable.ImmutableMapImpl
import immutable.ImmutableSeq
import immutable.RegularImmutableSeq
import inject.Factory
import inject.Provider
import jobs.CompletableDeferredImpl
import jobs.CoroutineScope
import jobs.Incomplete
import jobs.Job
import jobs.JobKey
import jobs.JobSupport
import keys.Key
import locks.Mutex
import mediasource.CompositeMediaSource
import mediasource.LoadEventInfo
import mediasource.MediaLoadData
import mediasource.MediaPeriodId
import mediasource.MediaSourceEventDispatcher
import mediasource.MediaSourceEventListener
import mediasource.TrackGroupArray
import mediautil.MediaUtil
import menu.MenuBuilder
import menu.MenuItemWrapper
import menu.MenuWrapper
import menusupport.SupportMenuItem
import messaging.BinaryMessenger
import messaging.MessageCodec
import messaging.MessageHandler
import messaging.Reply
import messaging.ReplyHandler
import persistence.EventStore
import pgs.CueBuilder
import players.PlayerOwner
import pools.SimplePool
import query.QueryParams
import results.Batch
import scheduling.WorkSchedulerFactory
import shared.SharedState
import sockets.SocketSink
import sockets.SocketSource
import stream.Sink
import stream.Source
import stream.StreamSocket
import strings.StringConcat
import subtitle.CuesWithTiming
import subtitle.OutputOptions
import subtitle.SubtitleParser
import synchronization.SynchronizationGuard
import taskqueue.TaskQueue
import tasks.DispatchRunnable
import timeline.PeriodInfo
import tracks.TrackGroups
import java.io.IOException
import java.lang.ref.ReferenceQueue
import java.net.Socket
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.Arrays
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.Inflater

/**
 * Implements several callback interfaces at once, and which of their methods can run depends on
 * the constructor used. The media and DRM callbacks need the mode-1 or composite-source (mode 4)
 * constructor, parse needs mode 20, the action-mode callbacks need mode 9, and source and sink
 * need the socket constructor.
 */
class MediaDispatcher : MediaSourceEventListener, DrmSessionEventListener, OperationResult, StreamSocket, ActionModeCallback, SubtitleParser, Factory {
    /**
     * Set once by each constructor and never reassigned. The media and DRM callbacks branch on 1
     * versus any other value, and toString checks for 7.
     */
    val mode: Int
    /**
     * The four slots hold different types per mode. For example, in mode 1 source is the
     * MediaSourceHolder, context the media event dispatcher, listener the DRM dispatcher and extra
     * the MediaSourceList; in mode 20 source and context are the raw and inflated buffers and
     * listener is the CueBuilder. Some methods overwrite slots later, notably error, success,
     * applyMediaPeriodChange and updateMediaPeriodIndex.
     */
    var source: Any? = null
    var context: Any? = null
    var listener: Any? = null
    var extra: Any? = null

    /**
     * Sets only mode; every slot stays null until a method such as error or success writes one.
     */
    constructor(mode: Int, flag: Boolean) {
        this.mode = mode
    }

    // Media times are passed through unchanged.
    fun withAdjustedTimes(mediaLoadData: MediaLoadData): MediaLoadData {
        val mediaStartTimeMs = mediaLoadData.mediaStartTimeMs
        val mediaEndTimeMs = mediaLoadData.mediaEndTimeMs
        if (mediaStartTimeMs == mediaStartTimeMs && mediaEndTimeMs == mediaEndTimeMs) {
            return mediaLoadData
        }
        return MediaLoadData(
            mediaLoadData.dataType,
            mediaLoadData.trackType,
            mediaLoadData.trackFormat as Format,
            mediaLoadData.trackSelectionReason,
            mediaLoadData.trackSelectionData,
            mediaStartTimeMs,
            mediaEndTimeMs,
            0,
        )
    }

    /**
     * Stores the method in context for the request-builder role, which mode 15 starts as "GET". An
     * empty string fails the require check. Methods in the listed set are refused with
     * IllegalArgumentException, so "DELETE" is stored while "PUT" throws with the message "method
     * PUT must have a request body.".
     */
    fun setRequestMethod(method: String) {
        require(method.isNotEmpty()) { "method.isEmpty() == true" }

        if (method == "POST" || method == "PUT" || method == "PATCH" || method == "PROPPATCH" || method == "QUERY" || method == "REPORT") {
            val message = StringConcat.concat("method ", method, " must have a request body.")
            throw IllegalArgumentException(message.toString())
        }
        context = method
    }

    /**
     * Applies one focus state to every player of every registered owner. Mode 12 keeps the owners
     * in source as a LinkedHashSet, so owners are visited in insertion order. Only players whose
     * focusStrategy is a RequestFocusStrategy are changed; the rest keep their state.
     */
    fun updateFocusState(focusState: AudioFocusState) {
        for (owner in source as LinkedHashSet<PlayerOwner>) {
            for (player in owner.registry.players.values) {
                val strategy = player.focusStrategy
                val requestStrategy: RequestFocusStrategy? = if (strategy is RequestFocusStrategy) strategy else null
                if (requestStrategy != null) {
                    // Ordinal 0 lifts both restrictions and undoes an earlier duck or pause, 1
                    // ducks and 2 pauses. The two saved fields carry state from the loss branches
                    // to the restore branch.
                    when (focusState.ordinal) {
                        0 -> {
                            player.playAllowed = true
                            player.volumeAllowed = true
                            // Play state is restored only when the strategy asks for resume and a
                            // pause branch recorded it. Null means nothing was recorded, so the
                            // player is left as it is.
                            if (requestStrategy.resumeAfterFocus) {
                                val wasPlaying = player.playingBeforeFocusLoss
                                if (wasPlaying != null) {
                                    if (wasPlaying) {
                                        player.play()
                                    } else {
                                        player.pause()
                                    }
                                }
                            }
                            // The volume saved by the duck branch is restored whether or not
                            // resumeAfterFocus is set.
                            val previousVolume = player.volumeBeforeDuck
                            if (previousVolume != null) {
                                player.setVolume(previousVolume.toDouble())
                            }
                            // Clearing both saved values makes a repeated restore a no-op for play
                            // and volume, and lets the next loss record fresh values.
                            player.playingBeforeFocusLoss = null
                            player.volumeBeforeDuck = null
                        }
                        1 -> {
                            // Saves the current volume before lowering it to 0.3. For example, a
                            // player at 0.8 drops to 0.3, and 0.8 is set again when ordinal 0
                            // arrives.
                            player.volumeBeforeDuck = player.volume
                            player.setVolume(0.3)
                            player.volumeAllowed = false
                        }
                        2 -> {
                            // Records whether the player was really playing, so a later restore
                            // either resumes it or keeps it paused.
                            player.playingBeforeFocusLoss = player.isActuallyPlaying()
                            player.pause()
                            player.playAllowed = false
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
            }
        }
    }

    /**
     * Like every media and DRM callback here, this first retargets the dispatchers at the child
     * window and period, through applyMediaPeriodChange in mode 1 and updateMediaPeriodIndex
     * otherwise. The event is dropped when that call returns false, which happens when the period
     * id cannot be mapped for this child.
     */
    override fun onDrmKeysRestored(windowIndex: Int, mediaPeriodId: MediaPeriodId?) {
        when (mode) {
            1 -> {
                if (applyMediaPeriodChange(windowIndex, mediaPeriodId)) {
                    (listener as DrmEventDispatcher).drmKeysRestored()
                }
            }
            else -> {
                if (updateMediaPeriodIndex(windowIndex, mediaPeriodId)) {
                    (listener as DrmEventDispatcher).drmKeysRestored()
                }
            }
        }
    }

    /**
     * Reads listener only after the retarget call, because that call may have replaced listener
     * with a new DrmEventDispatcher for this window and period.
     */
    override fun onDrmKeysRemoved(windowIndex: Int, mediaPeriodId: MediaPeriodId?) {
        when (mode) {
            1 -> {
                if (applyMediaPeriodChange(windowIndex, mediaPeriodId)) {
                    (listener as DrmEventDispatcher).drmKeysRemoved()
                }
            }
            else -> {
                if (updateMediaPeriodIndex(windowIndex, mediaPeriodId)) {
                    (listener as DrmEventDispatcher).drmKeysRemoved()
                }
            }
        }
    }

    /**
     * Abandons any earlier request kept in extra, then builds a new one with usage 1 (USAGE_MEDIA)
     * and content type 2 (CONTENT_TYPE_MUSIC) on a main-looper handler. It stores that request in
     * extra for the next call and maps the framework result to a focus state. A NoFocusStrategy
     * returns FORBIDDEN without touching the AudioManager.
     */
    fun requestAudioFocus(audioFocusStrategy: com.bumptech.glide.e_2): AudioFocusState {
        if (audioFocusStrategy is NoFocusStrategy) {
            return AudioFocusState.FORBIDDEN
        }
        // Any strategy type other than NoFocusStrategy or RequestFocusStrategy fails this cast
        // with ClassCastException.
        val strategy = audioFocusStrategy as RequestFocusStrategy
        val previousRequest = extra as AudioFocusRequestCompat?
        if (previousRequest != null) {
            CompatUtils.abandonAudioFocusRequest(context as AudioManager?, previousRequest)
        }
        val focusGain: Int
        // A transient strategy requests gain type 2, and any other strategy requests type 1. These
        // match AudioManager's AUDIOFOCUS_GAIN_TRANSIENT and AUDIOFOCUS_GAIN.
        if (strategy.transientFocus) {
            focusGain = 2
        } else {
            focusGain = 1
        }
        // The same callback receives both the later focus-change events, through
        // FocusChangeListener, and the immediate request result below.
        val onFocusChange = DispatcherCallback(5, this)
        val defaultAttributes = AudioFocusRequestCompat.DEFAULT_ATTRIBUTES
        if (focusGain != 1 && focusGain != 2) {
            val message = com.tencent.mm.opensdk.modelbiz.a_2.g(focusGain, "Illegal audio focus gain type ")
            throw IllegalArgumentException(message)
        }
        val attributesFlag = AudioAttributesCompat.b
        val builder = AudioAttributes.Builder()
        builder.setUsage(1)
        builder.setContentType(2)
        val attributes = builder.build()
        val attributesImpl = AudioAttributesImplApi26(attributes)
        val attributesCompat = AudioAttributesCompat(0)
        attributesCompat.a = attributesImpl
        val changeListener = FocusChangeListener(0, onFocusChange)
        // Focus changes for this request are delivered on the main thread's looper.
        val mainLooper = Looper.getMainLooper()
        val handler = Handler(mainLooper)
        val request = AudioFocusRequestCompat(focusGain, changeListener, handler, attributesCompat, false)
        // The request is stored before the AudioManager call, so the next call abandons it even if
        // this request is refused or throws.
        extra = request
        // In mode 12, context holds the AudioManager taken from the system service. A null value
        // is rejected here.
        val audioManager = context as AudioManager?
            ?: throw IllegalArgumentException("AudioManager must not be null")
        val result = AudioManagerCompat.requestAudioFocus(audioManager, request.frameworkRequest)
        // The immediate result goes to the change callback while the lock on listener is held. In
        // mode 12, listener is a plain Object; if it is null, the !! throws.
        synchronized(listener!!) {
            onFocusChange.invoke(result)
        }
        // The result is mapped as follows: -3 gives REDUCE_VOLUME, 1 or 2 gives
        // AUTHORIZED_TO_PLAY, and anything else, such as 0, gives FORBIDDEN.
        if (result != -3) {
            if (result != 1 && result != 2) {
                return AudioFocusState.FORBIDDEN
            }
            return AudioFocusState.AUTHORIZED_TO_PLAY
        }
        return AudioFocusState.REDUCE_VOLUME
    }

    /**
     * Outside mode 1, the load data passes through withAdjustedTimes before dispatch; mode 1 sends
     * it as received.
     */
    override fun onLoadError(
        windowIndex: Int,
        mediaPeriodId: MediaPeriodId?,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        when (mode) {
            1 -> {
                if (applyMediaPeriodChange(windowIndex, mediaPeriodId)) {
                    (context as MediaSourceEventDispatcher).loadError(loadEventInfo, mediaLoadData, error, wasCanceled)
                }
            }
            else -> {
                if (updateMediaPeriodIndex(windowIndex, mediaPeriodId)) {
                    (context as MediaSourceEventDispatcher).loadError(loadEventInfo, withAdjustedTimes(mediaLoadData), error, wasCanceled)
                }
            }
        }
    }

    /**
     * The event reaches context only after the retarget step, which may just have replaced context
     * with a dispatcher for this window and period.
     */
    override fun onLoadStarted(windowIndex: Int, mediaPeriodId: MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        when (mode) {
            1 -> {
                if (applyMediaPeriodChange(windowIndex, mediaPeriodId)) {
                    (context as MediaSourceEventDispatcher).loadStarted(loadEventInfo, mediaLoadData)
                }
            }
            else -> {
                if (updateMediaPeriodIndex(windowIndex, mediaPeriodId)) {
                    (context as MediaSourceEventDispatcher).loadStarted(loadEventInfo, withAdjustedTimes(mediaLoadData))
                }
            }
        }
    }

    /**
     * Runs doRun at most once per instance with a double check. The first check reads the
     * deferred's state without locking, and the second repeats it under the mutex, so concurrent
     * callers wait for the first caller and then return without rerunning. If doRun throws, the
     * deferred stays incomplete and finally still unlocks, so a later call tries again.
     */
    suspend fun runIfNeeded() {
        val deferred = context as CompletableDeferredImpl
        // Any state that is not Incomplete means the deferred already finished, so the mutex is
        // never taken.
        if (JobSupport.STATE.get(deferred) !is Incomplete) {
            return
        }
        val mutex = source as Mutex
        mutex.lock()
        try {
            val currentDeferred = context as CompletableDeferredImpl
            // Checked again under the lock, because another caller may have completed the deferred
            // while this one waited.
            if (JobSupport.STATE.get(currentDeferred) is Incomplete) {
                doRun()
                (context as CompletableDeferredImpl).complete(Unit)
            }
        } finally {
            mutex.unlock(null)
        }
    }

    /**
     * Outside mode 1, the discarded-range data is passed through withAdjustedTimes, as in the
     * other load callbacks.
     */
    override fun onUpstreamDiscarded(windowIndex: Int, mediaPeriodId: MediaPeriodId?, mediaLoadData: MediaLoadData) {
        when (mode) {
            1 -> {
                if (applyMediaPeriodChange(windowIndex, mediaPeriodId)) {
                    (context as MediaSourceEventDispatcher).upstreamDiscarded(mediaLoadData)
                }
            }
            else -> {
                if (updateMediaPeriodIndex(windowIndex, mediaPeriodId)) {
                    (context as MediaSourceEventDispatcher).upstreamDiscarded(withAdjustedTimes(mediaLoadData))
                }
            }
        }
    }

    /**
     * Encodes the message with the codec in listener and sends it on the channel named by context.
     * A null callback sends with no reply handler; otherwise the reply is routed through a
     * ReplyHandler that wraps this instance and the callback.
     */
    fun send(message: Any?, callback: Reply?) {
        (source as BinaryMessenger).send(
            context as String,
            (listener as MessageCodec).encodeMessage(message),
            if (callback == null) null else ReplyHandler(0, this, callback),
        )
    }

    /**
     * Registers the handler for the channel named by context, or clears it when handler is null.
     * When extra holds a TaskQueue, registration goes through setMessageHandlerOnQueue with that
     * queue; otherwise it uses the messenger's plain setMessageHandler.
     */
    fun setMessageHandler(handler: MessageHandler?) {
        val name = context as String
        val messenger = source as BinaryMessenger
        val taskQueue = extra as TaskQueue?
        if (taskQueue != null) {
            messenger.setMessageHandlerOnQueue(name, if (handler != null) MessageHandlerAdapter(this, handler, 19, false) else null, taskQueue)
            return
        }
        messenger.setMessageHandler(name, if (handler != null) MessageHandlerAdapter(this, handler, 19, false) else null)
    }

    /**
     * Adapts the support action mode and menu to framework types, then calls the framework
     * callback kept in source. Menu wrappers are cached in extra by original menu, so create and
     * prepare on the same menu reuse one wrapper. A menu that is not a MenuBuilder fails the cast
     * only when no wrapper is cached yet.
     */
    override fun onCreateActionMode(actionMode: SupportActionMode, menu: Menu): Boolean {
        val callback = source as ActionMode.Callback
        val wrapper = getWrapperFor(actionMode)
        val menus = extra as SimpleArrayMap<Menu, Menu>
        var wrappedMenu = menus.getOrDefault(menu, null) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(context as Context, menu as MenuBuilder)
            menus.put(menu, wrappedMenu)
        }
        return callback.onCreateActionMode(wrapper, wrappedMenu)
    }

    /**
     * Records a failure in three slots: context becomes the fixed code "sqlite_error", listener
     * holds the message and extra holds the data.
     */
    override fun error(data: Any?, message: String?) {
        context = "sqlite_error"
        listener = message
        extra = data
    }

    /**
     * Shares the menu-wrapper cache with onCreateActionMode, so the framework callback receives
     * the same wrapper object for a given menu in both calls.
     */
    override fun onPrepareActionMode(actionMode: SupportActionMode, menu: Menu): Boolean {
        val callback = source as ActionMode.Callback
        val wrapper = getWrapperFor(actionMode)
        val menus = extra as SimpleArrayMap<Menu, Menu>
        var wrappedMenu = menus.getOrDefault(menu, null) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(context as Context, menu as MenuBuilder)
            menus.put(menu, wrappedMenu)
        }
        return callback.onPrepareActionMode(wrapper, wrappedMenu)
    }

    /**
     * Turns one subtitle sample into bitmap cues and hands them to output as a single
     * CuesWithTiming. The sample is a series of sections, each made of a one-byte type, a two-byte
     * length and a body. Builder state (palette, plane and bitmap geometry, and bitmap bytes) is
     * cleared before the first section, filled by sections 20, 21 and 22, and consumed and cleared
     * again by each section 128.
     */
    override fun parse(data: ByteArray, offset: Int, length: Int, outputOptions: OutputOptions, output: Consumer) {
        val cueBuilder = listener as CueBuilder
        val buffer = source as ParsableByteArray
        // Sets the limit to offset + length and starts reading at offset. For example, offset 10
        // and length 50 read bytes 10 through 59.
        buffer.setData(offset + length, data)
        buffer.setPosition(offset)
        val inflatedBuffer = context as ParsableByteArray
        // When the first byte is 120, the sample is inflated into the second buffer, and on
        // success parsing continues on the inflated bytes. The Inflater is created on first need
        // and kept in extra for later samples.
        if (buffer.bytesLeft() > 0 && buffer.peekUnsignedByte() == 120) {
            if (extra as Inflater? == null) {
                extra = Inflater()
            }
            if (ByteUtil.inflate(buffer, inflatedBuffer, extra as Inflater)) {
                val inflatedData = inflatedBuffer.data
                buffer.setData(inflatedBuffer.limit, inflatedData)
            }
        }
        // Clearing the builder here makes each sample start from empty state, whatever the
        // previous sample left behind.
        cueBuilder.planeWidth = 0
        val palette = cueBuilder.palette
        val bitmapData = cueBuilder.bitmapData as ParsableByteArray
        cueBuilder.planeHeight = 0
        cueBuilder.bitmapX = 0
        cueBuilder.bitmapY = 0
        cueBuilder.bitmapWidth = 0
        cueBuilder.bitmapHeight = 0
        bitmapData.reset(0)
        cueBuilder.colorsSet = false
        val cues = ArrayList<Cue>()
        // A section header takes three bytes, so fewer remaining bytes end the loop.
        while (buffer.bytesLeft() >= 3) {
            val limit = buffer.limit
            val sectionType = buffer.readUnsignedByte()
            val sectionLength = buffer.readUnsignedShort()
            // A section whose declared end passes the limit is treated as truncated: reading jumps
            // to the limit, which ends the loop, and no cue is made. For example, a header read at
            // position 5 leaves position at 8, and a length of 50 gives 58, which is past a limit
            // of 40.
            val nextSectionPosition = buffer.position + sectionLength
            var cue: Cue?
            if (nextSectionPosition > limit) {
                buffer.setPosition(limit)
                cue = null
            } else {
                // Section types 20, 21 and 22 fill the cue builder; 128 emits a bitmap cue and resets it.
                if (sectionType != 128) {
                    when (sectionType) {
                        20 -> run palette@{
                            // A palette section holds 2 leading bytes plus 5 bytes per entry, so
                            // its length modulo 5 must be 2. A length of 12 gives 12 / 5 = 2
                            // entries; any other remainder skips the section.
                            if (sectionLength % 5 != 2) {
                                return@palette
                            }
                            buffer.skipBytes(2)
                            // Palette slots that this section does not set stay 0, which means
                            // alpha 0.
                            Arrays.fill(palette, 0)
                            val entryCount = sectionLength / 5
                            for (entry in 0 until entryCount) {
                                val id = buffer.readUnsignedByte()
                                val y = buffer.readUnsignedByte()
                                val cr = buffer.readUnsignedByte()
                                val cb = buffer.readUnsignedByte()
                                val alpha = buffer.readUnsignedByte()
                                // Palette entries are YCbCr and stored as ARGB.
                                val yValue = y.toDouble()
                                val crValue = (cr - 128).toDouble()
                                val cbValue = (cb - 128).toDouble()
                                // For example, y 100, cr 128 and cb 228 give crValue 0 and cbValue
                                // 100. Red is 100, green is 100 - 34.414 = 65 after truncation,
                                // and blue is 100 + 177.2 = 277, clamped to 255.
                                val colorBits = (alpha shl 24) or
                                    (ByteUtil.constrainValue((1.402 * crValue + yValue).toInt(), 0, 255) shl 16) or
                                    (ByteUtil.constrainValue((yValue - 0.34414 * cbValue - crValue * 0.71414).toInt(), 0, 255) shl 8)
                                palette[id] = ByteUtil.constrainValue((cbValue * 1.772 + yValue).toInt(), 0, 255) or colorBits
                            }
                            cueBuilder.colorsSet = true
                        }
                        21 -> run objectSection@{
                            if (sectionLength < 4) {
                                return@objectSection
                            }
                            buffer.skipBytes(3)
                            // The top bit of this flag byte marks the first fragment of an object.
                            // Only that fragment carries the total length and the bitmap width and
                            // height.
                            val isFirstFragment = (0x80 and buffer.readUnsignedByte()) != 0
                            var remaining = sectionLength - 4
                            if (isFirstFragment) {
                                if (remaining < 7) {
                                    return@objectSection
                                }
                                // The total length counts the 4 bytes of width and height, so
                                // subtracting 4 leaves the pixel-data size that bitmapData is
                                // reset to. For example, 1004 reserves 1000 bytes.
                                var totalLength = buffer.readUnsignedInt24()
                                if (totalLength < 4) {
                                    return@objectSection
                                }
                                cueBuilder.bitmapWidth = buffer.readUnsignedShort()
                                cueBuilder.bitmapHeight = buffer.readUnsignedShort()
                                totalLength -= 4
                                bitmapData.reset(totalLength)
                                // The 11 bytes subtracted are the 3 skipped bytes, the flag byte,
                                // the 3-byte total length and the 4 bytes of width and height.
                                remaining = sectionLength - 11
                            }
                            val position = bitmapData.position
                            val bitmapLimit = bitmapData.limit
                            // Every fragment appends at the current position, and copying stops at
                            // the limit set by the first fragment, so surplus bytes are dropped. A
                            // missing fragment leaves position short of the limit, and section 128
                            // then makes no cue.
                            if (position < bitmapLimit && remaining > 0) {
                                val bytesToRead = Math.min(remaining, bitmapLimit - position)
                                buffer.readBytes(bitmapData.data, position, bytesToRead)
                                bitmapData.setPosition(position + bytesToRead)
                            }
                        }
                        22 -> {
                            // Needs 19 bytes: plane width and height, 11 skipped bytes, then
                            // bitmap x and y. A shorter section keeps the earlier geometry.
                            if (sectionLength >= 19) {
                                cueBuilder.planeWidth = buffer.readUnsignedShort()
                                cueBuilder.planeHeight = buffer.readUnsignedShort()
                                buffer.skipBytes(11)
                                cueBuilder.bitmapX = buffer.readUnsignedShort()
                                cueBuilder.bitmapY = buffer.readUnsignedShort()
                            }
                        }
                        else -> {
                        }
                    }
                    // Sections other than 128 never make a cue, and unknown types are passed over
                    // by the jump to their end.
                    cue = null
                } else {
                    val bitmapLimit = bitmapData.limit
                    // A cue is made only when every size is nonzero, a palette was set and the
                    // whole bitmap has arrived, meaning position has reached the limit.
                    if (cueBuilder.planeWidth != 0 && cueBuilder.planeHeight != 0 && cueBuilder.bitmapWidth != 0 &&
                        cueBuilder.bitmapHeight != 0 && bitmapLimit != 0 && bitmapData.position == bitmapLimit && cueBuilder.colorsSet
                    ) {
                        bitmapData.setPosition(0)
                        // Pixels are run-length coded. A nonzero byte is one pixel of that palette
                        // index. A zero byte is followed by a switch byte: 0 adds no pixels, bit
                        // 0x40 selects a 14-bit run length over a 6-bit one, and bit 0x80 selects
                        // an explicit palette index over index 0.
                        val pixelCount = cueBuilder.bitmapWidth * cueBuilder.bitmapHeight
                        val argbBitmapData = IntArray(pixelCount)
                        var index = 0
                        while (index < pixelCount) {
                            val colorIndex = bitmapData.readUnsignedByte()
                            val nextIndex: Int
                            if (colorIndex != 0) {
                                nextIndex = index + 1
                                argbBitmapData[index] = palette[colorIndex]
                            } else {
                                val switchBits = bitmapData.readUnsignedByte()
                                if (switchBits == 0) {
                                    continue
                                }
                                // For example, switch 0xC5 followed by 0x10 and then 0x07 gives a
                                // run of (5 shl 8) or 16 = 1296 pixels of palette[7]. Switch 0x03
                                // gives 3 pixels of palette[0].
                                val runLength = if ((switchBits and 0x40) == 0) {
                                    switchBits and 0x3f
                                } else {
                                    ((switchBits and 0x3f) shl 8) or bitmapData.readUnsignedByte()
                                }
                                val color = if ((switchBits and 0x80) == 0) palette[0] else palette[bitmapData.readUnsignedByte()]
                                nextIndex = runLength + index
                                Arrays.fill(argbBitmapData, index, nextIndex, color)
                            }
                            index = nextIndex
                        }
                        val bitmap = Bitmap.createBitmap(argbBitmapData, cueBuilder.bitmapWidth, cueBuilder.bitmapHeight, Bitmap.Config.ARGB_8888)
                        val bitmapX = cueBuilder.bitmapX.toFloat()
                        val planeWidth = cueBuilder.planeWidth.toFloat()
                        val bitmapY = cueBuilder.bitmapY.toFloat()
                        val planeHeight = cueBuilder.planeHeight.toFloat()
                        // Position and size are fractions of the plane. For example, a bitmap 480
                        // wide at x 96 on a plane 1920 wide gives position 0.05 and size 0.25.
                        val size = cueBuilder.bitmapWidth / planeWidth
                        val bitmapHeightFraction = cueBuilder.bitmapHeight / planeHeight
                        cue = Cue(
                            null, null, null, bitmap, bitmapY / planeHeight, 0, 0, bitmapX / planeWidth, 0, Int.MIN_VALUE,
                            -3.4028235E38f, size, bitmapHeightFraction, false, -16777216, Int.MIN_VALUE, 0.0f,
                        )
                    } else {
                        cue = null
                    }
                    // The builder is cleared after every 128 section, whether or not a cue was
                    // made, so the next object starts from empty state.
                    cueBuilder.planeWidth = 0
                    cueBuilder.planeHeight = 0
                    cueBuilder.bitmapX = 0
                    cueBuilder.bitmapY = 0
                    cueBuilder.bitmapWidth = 0
                    cueBuilder.bitmapHeight = 0
                    bitmapData.reset(0)
                    cueBuilder.colorsSet = false
                }
                // Jumping to the declared end keeps parsing aligned with the next header, even
                // when a body was only partly read or was skipped.
                buffer.setPosition(nextSectionPosition)
            }
            if (cue != null) {
                cues.add(cue)
            }
        }
        output.accept(CuesWithTiming(cues, -9223372036854775807L, -9223372036854775807L))
    }

    override fun getCueReplacementBehavior(): Int {
        return 2
    }

    /**
     * Records an active resource under its key, as a weak reference registered with the queue held
     * in listener. A reference previously stored for the same key is cleared and has its resource
     * nulled, so cleanupActiveReference on it stops before notifying the engine.
     */
    @Synchronized
    fun activate(key: Key, resource: EngineResource) {
        val reference = ResourceWeakReference(key, resource, listener as ReferenceQueue<Any>)
        val previous = (context as HashMap<Key, ResourceWeakReference>).put(key, reference)
        if (previous != null) {
            previous.resource = null
            previous.clear()
        }
    }

    /**
     * Each call builds a new mode-21 instance from one value per slot's provider, fetched in the
     * order executor, event store, work scheduler and guard.
     */
    override fun get(): Any {
        val executor = (source as Provider).get() as Executor
        val eventStore = (context as Provider).get() as EventStore
        val workScheduler = (listener as WorkSchedulerFactory).get() as WorkSchedulerFactory
        val guard = (extra as Provider).get() as SynchronizationGuard
        return MediaDispatcher(executor, eventStore, workScheduler, guard, 21)
    }

    /**
     * Goes through getWrapperFor, so destroying an action mode never seen before still creates and
     * stores a wrapper for it.
     */
    override fun onDestroyActionMode(actionMode: SupportActionMode) {
        (source as ActionMode.Callback).onDestroyActionMode(getWrapperFor(actionMode))
    }

    /**
     * Under the instance lock, removes the key's entry, then returns without notifying the engine
     * when the reference is not cacheable or its resource is already null. Otherwise it wraps the
     * resource in a new EngineResource and reports the release to the engine in extra, after the
     * lock is released.
     */
    fun cleanupActiveReference(reference: ResourceWeakReference) {
        val resource = synchronized(this) {
            (context as HashMap<Key, ResourceWeakReference>).remove(reference.key)
            if (!reference.isCacheable) {
                return
            }
            reference.resource ?: return
        }
        val engineResource = EngineResource(resource, true, false, reference.key, extra as Engine)
        (extra as Engine).onResourceReleased(reference.key, engineResource)
    }

    // Depth-first visit that appends nodes after their dependencies.
    fun dfs(node: Any?, result: ArrayList<Any?>, visiting: HashSet<Any?>) {
        // A node already in result has been finished, so shared dependencies appear only once.
        if (result.contains(node)) {
            return
        }
        // A node still on the current path means the walk reached it again through its own edges.
        if (visiting.contains(node)) {
            throw RuntimeException("This graph contains cyclic dependencies")
        }
        visiting.add(node)
        // Edges come from the map in context that mode 2 creates, and a node with no entry is a
        // leaf. For example, with a -> [b] and b -> [c], dfs(a) appends c, then b, then a.
        val edges = (context as SimpleArrayMap<Any?, ArrayList<Any?>>).getOrDefault(node, null) as ArrayList<Any?>?
        if (edges != null) {
            val size = edges.size
            for (index in 0 until size) {
                dfs(edges[index], result, visiting)
            }
        }
        // Removed on the way out, so a node reached again along another path is not mistaken for a
        // cycle.
        visiting.remove(node)
        result.add(node)
    }

    /**
     * Loads the data store's first state. When init tasks exist, the coordinator's lock runs an
     * InitDataBlock built with this instance; otherwise the state is read directly. Either result
     * is then offered to the in-memory cache.
     */
    suspend fun doRun() {
        val dataStore = extra as DataStoreImpl
        val initTasks = listener as List<*>?
        val data: Data
        if (initTasks != null && !initTasks.isEmpty()) {
            val coordinator = dataStore.coordinator()
            data = coordinator.lock(InitDataBlock(dataStore, this, null))
        } else {
            data = DataStoreImpl.readState(dataStore, false)
        }
        (extra as DataStoreImpl).inMemoryCache.tryUpdate(data)
    }

    /**
     * Each click wraps the item in a new MenuItemWrapper; only the action-mode wrapper is looked
     * up and reused.
     */
    override fun onActionItemClicked(actionMode: SupportActionMode, item: MenuItem): Boolean {
        return (source as ActionMode.Callback).onActionItemClicked(
            getWrapperFor(actionMode),
            MenuItemWrapper(context as Context, item as SupportMenuItem),
        )
    }

    /**
     * In the socket role, source and sink return the SocketSource and SocketSink that the socket
     * constructor built around this instance.
     */
    override fun source(): Source {
        return listener as SocketSource
    }

    /**
     * Creates the executor lazily under the instance lock. It has no core threads, a maximum of
     * Int.MAX_VALUE, a 60-second keep-alive and a SynchronousQueue, so each task is handed
     * straight to an idle or new thread. Thread names are HttpUtil.clientName followed by "
     * Dispatcher".
     */
    @Synchronized
    fun getExecutorService(): ExecutorService {
        if (source as ThreadPoolExecutor? == null) {
            val unit = TimeUnit.SECONDS
            val queue = SynchronousQueue<Runnable>()
            val name = HttpUtil.clientName + " Dispatcher"
            val threadFactory = NamedThreadFactory(name, false)
            source = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, unit, queue, threadFactory)
        }
        return source as ThreadPoolExecutor
    }

    /**
     * Removes the call from the in-flight deque in extra and throws IllegalStateException when it
     * is not there. When the executor is shut down, every call queued in context is taken out into
     * the batch and the deque is cleared.
     */
    fun enqueue(call: RealCall) {
        val utc = HttpUtil.UTC
        // The shutdown flag is read once, before the lock, and that value is used for the rest of
        // the method.
        val shutdown = (getExecutorService() as ThreadPoolExecutor).isShutdown
        val batch = synchronized(this) {
            if (!(extra as ArrayDeque<Any?>).remove(call)) {
                throw IllegalStateException("Call wasn't in-flight!")
            }
            if (shutdown || (listener as ArrayDeque<Any?>).isEmpty()) {
                (extra as ArrayDeque<Any?>).isEmpty()
            }
            if (shutdown) {
                val calls = (context as ArrayDeque<Any?>).toList()
                (context as ArrayDeque<Any?>).clear()
                Batch(1, calls)
            } else {
                val calls = ArrayList<Any?>()
                val iterator = (context as ArrayDeque<Any?>).iterator()
                if (iterator.hasNext()) {
                    if (iterator.next() != null) {
                        throw ClassCastException()
                    }
                    if ((listener as ArrayDeque<Any?>).size < 64) {
                        throw NullPointerException()
                    }
                }
                Batch(1, calls)
            }
        }
        if (batch.items.size > 0) {
            if (batch.items[0] != null) {
                throw ClassCastException()
            }
            if (shutdown) {
                throw NullPointerException()
            }
            getExecutorService()
            throw NullPointerException()
        }
    }

    /**
     * Scans listener for the wrapper whose wrappedMode is this exact instance, compared by
     * identity and not equals. If none matches, it creates a wrapper and appends it, so repeated
     * calls with the same mode return the same wrapper.
     */
    fun getWrapperFor(wrapped: SupportActionMode): ActionModeWrapper {
        val actionModes = listener as ArrayList<ActionModeWrapper?>
        var i = 0
        val actionModeCount = actionModes.size
        while (i < actionModeCount) {
            val wrapper = actionModes[i]
            if (wrapper != null && wrapper.wrappedMode === wrapped) {
                return wrapper
            }
            i++
        }
        val mode = ActionModeWrapper(context as Context, wrapped)
        actionModes.add(mode)
        return mode
    }

    /**
     * The session state value is passed to the DRM dispatcher unchanged.
     */
    override fun onDrmSessionAcquired(windowIndex: Int, mediaPeriodId: MediaPeriodId?, state: Int) {
        when (mode) {
            1 -> {
                if (applyMediaPeriodChange(windowIndex, mediaPeriodId)) {
                    (listener as DrmEventDispatcher).drmSessionAcquired(state)
                }
            }
            else -> {
                if (updateMediaPeriodIndex(windowIndex, mediaPeriodId)) {
                    (listener as DrmEventDispatcher).drmSessionAcquired(state)
                }
            }
        }
    }

    override fun sink(): Sink {
        return extra as SocketSink
    }

    /**
     * Validates name and value, then replaces every existing value of that name with this one. For
     * example, two earlier Accept entries become a single entry.
     */
    fun header(name: String, value: String) {
        val headers = listener as HeadersBuilder
        CompatUtils.checkName(name)
        CompatUtils.checkValue(value, name)
        headers.removeAll(name)
        CompatUtils.addLenient(headers, name, value)
    }

    /**
     * Writes only source, so values an earlier error left in context, listener and extra stay in
     * place.
     */
    override fun success(result: Any?) {
        source = result
    }

    /**
     * Maps a period id from this child into the playlist's id space and retargets both
     * dispatchers. The id is accepted only if an active period of the holder has the same window
     * sequence number; its uid then becomes a pair of the holder's uid and the original period
     * uid. A null id is passed on as null and always accepted.
     */
    fun applyMediaPeriodChange(windowIndex: Int, mediaPeriodId: MediaPeriodId?): Boolean {
        val mediaSourceList = extra as MediaSourceList
        val holder = source as MediaSourceHolder
        var childPeriodId: MediaPeriodId? = null
        if (mediaPeriodId != null) {
            for (index in 0 until holder.activeMediaPeriodIds.size) {
                if ((holder.activeMediaPeriodIds[index] as MediaPeriodId).windowSequenceNumber == mediaPeriodId.windowSequenceNumber) {
                    val periodUid = mediaPeriodId.periodUid
                    childPeriodId = mediaPeriodId.copyWithPeriodUid(Pair.create(holder.uid, periodUid))
                    break
                }
            }
            if (childPeriodId == null) {
                return false
            }
        }
        // Window indices are offset by the child's first window, so window 2 in a child that
        // starts at 5 is reported as 7.
        val childWindowIndex = windowIndex + holder.firstWindowIndexInChild
        val eventDispatcher = context as MediaSourceEventDispatcher
        // A new dispatcher is built only when the window or period differs from the current one,
        // so repeated events for one period reuse it. The new dispatcher takes its listeners from
        // the list-level dispatcher.
        if (eventDispatcher.windowIndex != childWindowIndex || !MediaUtil.areEqual(eventDispatcher.mediaPeriodId, childPeriodId)) {
            val baseDispatcher = mediaSourceList.eventDispatcher as MediaSourceEventDispatcher
            context = MediaSourceEventDispatcher(baseDispatcher.listeners, childWindowIndex, childPeriodId, 0L)
        }
        val drmDispatcher = listener as DrmEventDispatcher
        // The same check is applied to the DRM dispatcher. Once the id has been accepted, the
        // method returns true whether or not anything was rebuilt.
        if (drmDispatcher.windowIndex == childWindowIndex && MediaUtil.areEqual(drmDispatcher.mediaPeriodId, childPeriodId)) {
            return true
        }
        val baseDrmDispatcher = mediaSourceList.drmEventDispatcher as DrmEventDispatcher
        listener = DrmEventDispatcher(baseDrmDispatcher.listeners, childWindowIndex, childPeriodId)
        return true
    }

    /**
     * In the socket role, the socket's own description is returned.
     */
    override fun toString(): String {
        if (mode == 7) {
            return (source as Socket).toString()
        }

        return super.toString()
    }

    /**
     * Which DRM dispatcher receives the keys-loaded event depends on the retarget step that runs
     * just before it.
     */
    override fun onDrmKeysLoaded(windowIndex: Int, mediaPeriodId: MediaPeriodId?) {
        when (mode) {
            1 -> {
                if (applyMediaPeriodChange(windowIndex, mediaPeriodId)) {
                    (listener as DrmEventDispatcher).drmKeysLoaded()
                }
            }
            else -> {
                if (updateMediaPeriodIndex(windowIndex, mediaPeriodId)) {
                    (listener as DrmEventDispatcher).drmKeysLoaded()
                }
            }
        }
    }

    /**
     * Outside mode 1, the completed-load data is passed through withAdjustedTimes before it
     * reaches the media dispatcher.
     */
    override fun onLoadCompleted(windowIndex: Int, mediaPeriodId: MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        when (mode) {
            1 -> {
                if (applyMediaPeriodChange(windowIndex, mediaPeriodId)) {
                    (context as MediaSourceEventDispatcher).loadCompleted(loadEventInfo, mediaLoadData)
                }
            }
            else -> {
                if (updateMediaPeriodIndex(windowIndex, mediaPeriodId)) {
                    (context as MediaSourceEventDispatcher).loadCompleted(loadEventInfo, withAdjustedTimes(mediaLoadData))
                }
            }
        }
    }

    /**
     * The error object is forwarded as it is; nothing here wraps or translates it.
     */
    override fun onDrmSessionManagerError(windowIndex: Int, mediaPeriodId: MediaPeriodId?, error: Exception) {
        when (mode) {
            1 -> {
                if (applyMediaPeriodChange(windowIndex, mediaPeriodId)) {
                    (listener as DrmEventDispatcher).drmSessionManagerError(error)
                }
            }
            else -> {
                if (updateMediaPeriodIndex(windowIndex, mediaPeriodId)) {
                    (listener as DrmEventDispatcher).drmSessionManagerError(error)
                }
            }
        }
    }

    /**
     * The format-change data takes the same path as the load events: unchanged in mode 1 and
     * through withAdjustedTimes otherwise.
     */
    override fun onDownstreamFormatChanged(windowIndex: Int, mediaPeriodId: MediaPeriodId?, mediaLoadData: MediaLoadData) {
        when (mode) {
            1 -> {
                if (applyMediaPeriodChange(windowIndex, mediaPeriodId)) {
                    (context as MediaSourceEventDispatcher).downstreamFormatChanged(mediaLoadData)
                }
            }
            else -> {
                if (updateMediaPeriodIndex(windowIndex, mediaPeriodId)) {
                    (context as MediaSourceEventDispatcher).downstreamFormatChanged(withAdjustedTimes(mediaLoadData))
                }
            }
        }
    }

    /**
     * Composite-source form of applyMediaPeriodChange. It asks the composite source to translate
     * the id, with source as the child key, and drops the event when the result is null. It keeps
     * windowIndex without any offset, and any rebuilt dispatchers take their listeners from the
     * composite source's own dispatchers.
     */
    fun updateMediaPeriodIndex(windowIndex: Int, mediaPeriodId: MediaPeriodId?): Boolean {
        val compositeSource = extra as CompositeMediaSource
        val childPeriodId: MediaPeriodId?
        if (mediaPeriodId != null) {
            childPeriodId = compositeSource.getMediaPeriodIdForChildMediaPeriodId(source, mediaPeriodId)
            if (childPeriodId == null) {
                return false
            }
        } else {
            childPeriodId = null
        }
        val eventDispatcher = context as MediaSourceEventDispatcher
        if (eventDispatcher.windowIndex != windowIndex || !MediaUtil.areEqual(eventDispatcher.mediaPeriodId, childPeriodId)) {
            val baseDispatcher = compositeSource.eventDispatcher
            context = MediaSourceEventDispatcher(baseDispatcher.listeners, windowIndex, childPeriodId, 0L)
        }
        val drmDispatcher = listener as DrmEventDispatcher
        if (drmDispatcher.windowIndex != windowIndex || !MediaUtil.areEqual(drmDispatcher.mediaPeriodId, childPeriodId)) {
            val baseDrmDispatcher = compositeSource.drmEventDispatcher
            listener = DrmEventDispatcher(baseDrmDispatcher.listeners, windowIndex, childPeriodId)
        }
        return true
    }

    /**
     * In both modes, a false result from the retarget step means the canceled load is not reported
     * at all.
     */
    override fun onLoadCanceled(windowIndex: Int, mediaPeriodId: MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        when (mode) {
            1 -> {
                if (applyMediaPeriodChange(windowIndex, mediaPeriodId)) {
                    (context as MediaSourceEventDispatcher).loadCanceled(loadEventInfo, mediaLoadData)
                }
            }
            else -> {
                if (updateMediaPeriodIndex(windowIndex, mediaPeriodId)) {
                    (context as MediaSourceEventDispatcher).loadCanceled(loadEventInfo, withAdjustedTimes(mediaLoadData))
                }
            }
        }
    }

    /**
     * Stores all four slots as given; get uses this constructor to build mode-21 instances.
     */
    constructor(source: Any?, context: Any?, listener: Any?, extra: Any?, mode: Int) {
        this.mode = mode
        this.source = source
        this.context = context
        this.listener = listener
        this.extra = extra
    }

    /**
     * Sets only mode, as the (mode, flag) constructor does, and every slot stays null.
     */
    constructor(flag: Boolean, mode: Int) {
        this.mode = mode
    }

    /**
     * Mode 24 keeps the scope, the message consumer, a channel created with capacity argument
     * Int.MAX_VALUE, and a SharedState. If the scope's context has a Job, an
     * ActorCompletionHandler holding onComplete and this instance is registered to run when that
     * job completes.
     */
    constructor(scope: CoroutineScope, onComplete: androidx.activity.q, consumeMessage: MessageConsumer) {
        mode = 24
        source = scope
        this.context = consumeMessage
        listener = ChannelFactory.create(Int.MAX_VALUE, null, 6)
        extra = SharedState(26)
        val job = scope.coroutineContext.get(JobKey.KEY) as Job?
        if (job != null) {
            job.invokeOnCompletion(ActorCompletionHandler(onComplete, this))
        }
    }

    /**
     * Mode 7 wraps the socket. The source and sink each hold a reference back to this instance,
     * and context starts as a new AtomicInteger.
     */
    @Throws(IOException::class)
    constructor(socket: Socket) {
        mode = 7
        source = socket
        context = AtomicInteger()
        listener = SocketSource(this)
        extra = SocketSink(this)
    }

    /**
     * Mode 12 sets up the focus role with an empty owner set, the AudioManager from the "audio"
     * system service, and a plain Object that requestAudioFocus locks on. Any other mode keeps the
     * Context in source, a CallbackHolder whose callback points back to this instance, and a
     * FocusHandler.
     */
    constructor(context: Context, mode: Int) {
        this.mode = mode
        when (mode) {
            12 -> {
                source = LinkedHashSet<PlayerOwner>()
                val systemService = context.getSystemService("audio")
                this.context = systemService as AudioManager
                listener = Any()
            }
            else -> {
                source = context
                val holder = CallbackHolder()
                holder.callback = DispatcherCallback(4, this)
                listener = holder
                extra = FocusHandler(this)
            }
        }
    }

    /**
     * Mode 3 reads the metadata list. It sizes a char array at two chars per item, writes each
     * item's id into that item's two-char slot, and adds each item to the EmojiNode held in
     * listener. The Typeface and the list are kept in extra and source.
     */
    constructor(typeface: Typeface, metadataList: MetadataList) {
        mode = 3
        extra = typeface
        source = metadataList
        listener = EmojiNode(1024)
        // Follows the stored offset to the vector and reads its first int as the element count;
        // offset(6) returns 0 when the field is absent, which gives a count of 0.
        val listOffset = metadataList.offset(6)
        val charCount: Int
        if (listOffset != 0) {
            val vectorPosition = listOffset + metadataList.position
            val vectorStart = (metadataList.buffer as ByteBuffer).getInt(vectorPosition) + vectorPosition
            charCount = (metadataList.buffer as ByteBuffer).getInt(vectorStart)
        } else {
            charCount = 0
        }
        // Character.toChars writes one char for a code point up to 65535 and a surrogate pair
        // above it, so two chars per item fit any id, and the second char of a small id stays 0.
        context = CharArray(charCount * 2)
        val itemsOffset = metadataList.offset(6)
        val itemCount: Int
        if (itemsOffset != 0) {
            val vectorPosition = itemsOffset + metadataList.position
            val vectorStart = (metadataList.buffer as ByteBuffer).getInt(vectorPosition) + vectorPosition
            itemCount = (metadataList.buffer as ByteBuffer).getInt(vectorStart)
        } else {
            itemCount = 0
        }
        for (index in 0 until itemCount) {
            val rasterizer = EmojiRasterizer(this, index)
            val idItem = rasterizer.getMetadataItem()
            val idOffset = idItem.offset(4)
            Character.toChars(
                if (idOffset != 0) (idItem.buffer as ByteBuffer).getInt(idOffset + idItem.position) else 0,
                context as CharArray,
                index * 2,
            )
            val codepointsItem = rasterizer.getMetadataItem()
            val codepointsOffset = codepointsItem.offset(16)
            val codepointsLength: Int
            if (codepointsOffset != 0) {
                val vectorPosition = codepointsOffset + codepointsItem.position
                val vectorStart = (codepointsItem.buffer as ByteBuffer).getInt(vectorPosition) + vectorPosition
                codepointsLength = (codepointsItem.buffer as ByteBuffer).getInt(vectorStart)
            } else {
                codepointsLength = 0
            }
            // Each item must list at least one codepoint; the check runs before the item is added
            // to the node.
            Preconditions.checkArgument(codepointsLength > 0, "invalid metadata codepoint length")
            val root = listener as EmojiNode
            val lengthItem = rasterizer.getMetadataItem()
            val lengthOffset = lengthItem.offset(16)
            val length: Int
            if (lengthOffset != 0) {
                val vectorPosition = lengthOffset + lengthItem.position
                val vectorStart = (lengthItem.buffer as ByteBuffer).getInt(vectorPosition) + vectorPosition
                length = (lengthItem.buffer as ByteBuffer).getInt(vectorStart)
            } else {
                length = 0
            }
            // Adds the item over indices 0 to length - 1, where length is read from the same
            // field, offset 16, as the codepoint count checked above.
            root.put(rasterizer, 0, length - 1)
        }
    }

    /**
     * Mode 9: source is the framework callback being adapted, listener caches action-mode wrappers
     * for getWrapperFor, and extra caches menu wrappers.
     */
    constructor(context: Context, callback: ActionMode.Callback) {
        mode = 9
        this.context = context
        source = callback
        listener = ArrayList<ActionModeWrapper?>()
        extra = SimpleArrayMap<Menu, Menu>()
    }

    /**
     * Mode 4 starts with a media dispatcher created for no period and a DRM dispatcher for window
     * 0 with no period. updateMediaPeriodIndex retargets them as events arrive, using id as the
     * child key.
     */
    constructor(compositeSource: CompositeMediaSource, id: Any?) {
        mode = 4
        extra = compositeSource
        context = compositeSource.createEventDispatcher(null)
        val baseDrmDispatcher = compositeSource.drmEventDispatcher
        listener = DrmEventDispatcher(baseDrmDispatcher.listeners, 0, null)
        source = id
    }

    /**
     * Mode 18 copies the items into an immutable sequence, or uses the empty sequence when items
     * is null, and keeps the three period infos in source, context and extra.
     */
    constructor(items: RegularImmutableSeq?, first: PeriodInfo?, second: PeriodInfo?, third: PeriodInfo?) {
        mode = 18
        val list: ImmutableSeq
        if (items != null) {
            list = ImmutableSeq.copyOf(items)
        } else {
            val emptyIterator = ImmutableSeq.EMPTY_ITERATOR
            list = RegularImmutableSeq.EMPTY
        }
        listener = list
        source = first
        this.context = second
        extra = third
    }

    /**
     * Mode 23 creates a new mutex and an incomplete deferred that runIfNeeded checks and
     * completes. The init tasks are copied with toList, so later changes to the caller's list are
     * not seen.
     */
    constructor(dataStore: DataStoreImpl, initTasks: List<*>) {
        mode = 23
        extra = dataStore
        source = Mutex()
        val deferred: JobSupport = CompletableDeferredImpl(true)
        deferred.initParentJob(null)
        context = deferred
        listener = initTasks.toList()
    }

    /**
     * Mode 1 starts with the list-level dispatchers; applyMediaPeriodChange swaps in per-child
     * dispatchers when a window or period differs.
     */
    constructor(mediaSourceList: MediaSourceList, holder: MediaSourceHolder) {
        mode = 1
        extra = mediaSourceList
        context = mediaSourceList.eventDispatcher as MediaSourceEventDispatcher
        listener = mediaSourceList.drmEventDispatcher as DrmEventDispatcher
        source = holder
    }

    /**
     * Mode 2 sets up the graph helper whose edge map in context is read by dfs. Mode 8 is the
     * active-resource tracker, 10 uses empty keyed collections, 14 the three call deques used by
     * enqueue, 15 a GET request builder, and 20 the parse buffers and cue builder. Any other mode
     * gets the empty immutable map and sequence.
     */
    constructor(mode: Int) {
        this.mode = mode
        when (mode) {
            2 -> {
                source = SimplePool(10)
                context = SimpleArrayMap<Any?, ArrayList<Any?>>()
                listener = ArrayList<Any?>()
                extra = HashSet<Any?>()
            }
            8 -> {
                val executor: Executor = Executors.newSingleThreadExecutor(EngineThreadFactory(0))
                context = HashMap<Key, ResourceWeakReference>()
                listener = ReferenceQueue<Any>()
                source = executor
                // The DispatchRunnable starts on the engine thread only after context and listener
                // are assigned, so the task finds the map and the reference queue in place.
                executor.execute(DispatchRunnable(6, this))
            }
            10 -> {
                source = ArrayMap<Any?, Any?>()
                context = SparseArray<Any?>()
                listener = LongSparseArray<Any?>()
                extra = ArrayMap<Any?, Any?>()
            }
            14 -> {
                context = ArrayDeque<Any?>()
                listener = ArrayDeque<Any?>()
                extra = ArrayDeque<Any?>()
            }
            15 -> {
                extra = emptyMap<Any?, Any?>()
                context = "GET"
                listener = HeadersBuilder(1)
            }
            20 -> {
                source = ParsableByteArray()
                context = ParsableByteArray()
                listener = CueBuilder(1)
            }
            else -> {
                context = ImmutableMapImpl.EMPTY
                val emptyIterator = ImmutableSeq.EMPTY_ITERATOR
                listener = RegularImmutableSeq.EMPTY
            }
        }
    }

    /**
     * Mode 17 holds a name, arguments, description and query params exactly as given; note that
     * query goes to listener and description to extra.
     */
    constructor(name: String?, arguments: Array<String>?, description: String?, query: QueryParams?) {
        mode = 17
        source = name
        this.context = arguments
        extra = description
        listener = query
    }

    /**
     * Mode 5 keeps the caller's flag array in context, which may be null, and creates two new
     * false-filled arrays sized to the number of track groups.
     */
    constructor(trackGroups: TrackGroupArray, flags: BooleanArray?) {
        mode = 5
        source = trackGroups
        this.context = flags
        val length = trackGroups.length
        listener = BooleanArray(length)
        extra = BooleanArray(length)
    }

    /**
     * Same layout as mode 5, for TrackGroups instead of TrackGroupArray, under mode 13.
     */
    constructor(trackGroups: TrackGroups, flags: BooleanArray?) {
        mode = 13
        source = trackGroups
        this.context = flags
        val length = trackGroups.length
        listener = BooleanArray(length)
        extra = BooleanArray(length)
    }
}
