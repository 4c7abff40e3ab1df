/*
 * Gathers many unrelated roles into one class. Each constructor fixes a kind and fills primary and
 * secondary with the state that role needs. Every method casts those fields to the types of the
 * role it serves, so a method called on an instance of another kind fails at its first cast.
 * Channel roles decode calls, run handlers and push replies or stream events through sinks. Sentry
 * roles filter log output, load properties and snapshot threads, and other roles manage sound
 * pools, primitive registries, AES key settings, image tinting and font callbacks. The companion
 * turns SystemChrome arguments into Android constants and lazily creates one shared instance.
 */
package io.sentry

import actions.StepAction
import actions.SuspendAction
import adapters.CallbackAdapter
import aead.AesKeyParameters
import aead.KeyVariant
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.hardware.biometrics.BiometricPrompt
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.util.LongSparseArray
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import app.main.R
import audio.AudioContext
import audio.AudioLogger
import chrome.SystemBarsConfig
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import dispatch.DispatchTask
import engine.BinaryReply
import engine.EngineMessenger
import executors.HandlerExecutor
import fontcallbacks.FailedCallback
import fontrequest.TypefaceResult
import geometry.InsetsValue
import hostapi.HostApi
import hostapi.HostReply
import io.sentry.internal.debugmeta.CodecProvider
import io.sentry.internal.debugmeta.IDebugMetaLoader
import io.sentry.protocol.SdkVersion
import io.sentry.protocol.SentryId
import io.sentry.protocol.SentryPackage
import io.sentry.protocol.SentryStackTrace
import io.sentry.protocol.SentryThread
import io.sentry.transport.FontRequestCallback
import keyboard.KeyResponder
import keyboard.PressedKeysResponder
import messaging.BinaryHandler
import messaging.CallChannel
import messaging.CallCodec
import messaging.CallHandler
import messaging.CallResult
import messaging.ChannelCall
import messaging.DefaultCallCodec
import messaging.EventStreamHandler
import messaging.EventStreamSink
import messaging.MessageSender
import messaging.ReplySink
import operators.AbortingCollector
import ordinals.EnumTable
import plugins.AuthCallback
import plugins.MultiHolder
import plugins.SecureStorage
import plugins.ShareHandler
import registry.ConstructorEntry
import registry.ConstructorKey
import registry.RegistrySnapshot
import registry.WrapperEntry
import resources.DrawableLoader
import results.ReplyError
import results.ResultCallback
import share.ShareResultManager
import soundpool.LoadCompleteListener
import soundpool.SoundPoolWrapper
import streaminternal.AbortSignal
import streaminternal.CheckedCollector
import streams.Collector
import streams.Source
import styleable.AttrSets
import styles.BrightnessParser
import systemchannels.ChannelResult
import systemchannels.ConfigGeneration
import systemchannels.InputChannel
import systemchannels.UiOverlay
import text.Strings
import util.Helpers
import viewcompat.ViewApi33
import widgets.DrawableUtils
import widgets.TintInfo
import widgets.TintManager

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.MalformedURLException
import java.net.URI
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.Collections
import java.util.PriorityQueue
import java.util.Properties
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.coroutineContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each interface method works only for the kinds whose constructor stored matching types. For
 * example, onMethodCall expects kind 5 or an adapter in secondary, and log expects options in
 * primary.
 */
class MultiRole : AuthCallback, Source, CallHandler, EventStreamHandler, BinaryHandler, HostReply, ReplySink,
        ResultCallback, ILogger, IDebugMetaLoader {

    // Selects which role this instance plays; primary and secondary hold that role's state.
    @JvmField val kind: Int
    /**
     * Both fields are public and mutable. setListener, onCancel, setKeySize and the keyboard-state
     * cache replace them after construction, and outside code can assign them too, as MainActivity
     * does with secondary.
     */
    @JvmField var primary: Any? = null
    @JvmField var secondary: Any? = null

    /**
     * Argument order here is secondary first, then primary. The four-argument constructor takes
     * them the other way round.
     */
    constructor(secondaryValue: Any?, primaryValue: Any?, kind: Int) {
        this.kind = kind
        this.secondary = secondaryValue
        this.primary = primaryValue
    }

    constructor(primaryValue: Any?, secondaryValue: Any?, kind: Int, swapped: Boolean) {
        this.kind = kind
        this.primary = primaryValue
        this.secondary = secondaryValue
    }

    /**
     * Kind 5 share role: onMethodCall shares through primary and keeps the single pending reply in
     * the manager held by secondary.
     */
    constructor(share: ShareHandler, manager: ShareResultManager) {
        this.kind = 5
        this.primary = share
        this.secondary = manager
    }

    /**
     * primary starts as an empty map, so a keyboard-state reply with no target returns an empty
     * map.
     */
    constructor(adapter: CallbackAdapter) {
        this.kind = 7
        this.secondary = adapter
        this.primary = HashMap<Any?, Any?>()
    }

    /**
     * Kind 6 gets a sparse array and a priority queue, kind 24 gets nothing, and kind 26 gets two
     * empty maps. Every other kind, including the 0 used by getInstance, gets two empty
     * CopyOnWriteArraySets, which addPackage relies on.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            6 -> {
                this.primary = LongSparseArray<Any?>()
                this.secondary = PriorityQueue<Any?>()
            }
            24 -> {
                // Both fields stay unset for this kind.
            }
            26 -> {
                this.primary = HashMap<Any?, Any?>()
                this.secondary = HashMap<Any?, Any?>()
            }
            else -> {
                this.primary = CopyOnWriteArraySet<Any?>()
                this.secondary = CopyOnWriteArraySet<Any?>()
            }
        }
    }

    /**
     * Each instance creates its own codec provider, and the non-9 branch of replyWithResult later
     * reads the codec holder from it.
     */
    constructor(api: HostApi) {
        this.kind = 12
        // primary receives every encoded reply of this kind as a BinaryReply.
        this.primary = api
        this.secondary = CodecProvider()
    }

    /**
     * This instance becomes the holder's handler as soon as it is constructed, and detach clears
     * that registration.
     */
    constructor(holder: MultiHolder) {
        this.kind = 13
        this.primary = holder
        holder.setHandler(this)
    }

    /**
     * Kind 14 sound-pool registry: primary logs each pool creation, and secondary maps
     * AudioAttributes to the SoundPoolWrapper built for them.
     */
    constructor(logger: AudioLogger) {
        this.kind = 14
        this.primary = logger
        this.secondary = HashMap<Any?, Any?>()
    }

    /**
     * Kind 13 only. A second call finds no sink and just unregisters the handler again.
     */
    fun detach() {
        // Holds the sink from setListener. It is null when nobody listens, or after onCancel or an
        // earlier detach.
        val sink = this.secondary as EventStreamSink?
        if (sink != null) {
            val owner = sink.owner
            // getAndSet makes sure the closing message goes out at most once per sink. The message
            // is sent only if the sink is still the owner's current one, so a sink replaced by a
            // newer listener cannot close the newer stream.
            if (!sink.done.getAndSet(true) && (owner.second as AtomicReference<*>).get() === sink) {
                // The holder's first slot is cast to the messenger and its second to the channel
                // name, the same layout sendMessage uses with the codec in the third slot.
                val target = owner.third as MultiHolder
                (target.first as MessageSender).send(target.second as String, null)
            }
            // The sink is dropped before the handler is unregistered, so a later sendEvent or
            // sendMessage on this instance does nothing.
            this.secondary = null
        }
        (this.primary as MultiHolder).setHandler(null)
    }

    /**
     * Forwards the error unchanged to the callback in primary; the success path sends cipher
     * failures straight to that same callback.
     */
    override fun onError(error: Exception) {
        (this.primary as AuthCallback).onError(error)
    }

    /**
     * If building the cipher fails, the error goes to onError and the success callback does not run.
     */
    override fun onAuthenticationSucceeded(value: Any?) {
        // The result must carry a crypto object, and its cipher is passed to the cipher factory.
        val authResult = value as BiometricPrompt.AuthenticationResult
        val callback = this.primary as AuthCallback
        try {
            val storage = this.secondary as SecureStorage
            // The storage cipher is replaced before the success callback runs, so the callback
            // already sees the new cipher.
            storage.storageCipher =
                    storage.cipherFactory.createCipher(storage.applicationContext, authResult.cryptoObject.cipher)
            Log.d("FlutterSecureStorage", "Biometric authentication succeeded")
        } catch (e: Exception) {
            Log.e("FlutterSecureStorage", "Failed to initialize storage cipher after authentication", e)
            callback.onError(e)
            return
        }
        // The callback receives null rather than the authentication result.
        callback.onAuthenticationSucceeded(null)
    }

    /**
     * Kind 21 debug-meta loader: primary is the context whose assets are read, and secondary is
     * the logger for failures.
     */
    override fun loadDebugMeta(): List<Properties>? {
        val logger = this.secondary as ILogger
        val assets = (this.primary as Context).assets
        try {
            // Only one bundled asset is read. The result is a one-element list, or null when the
            // asset is missing, unreadable or malformed.
            BufferedInputStream(assets.open("sentry-debug-meta.properties")).use { stream ->
                val properties = Properties()
                properties.load(stream)
                return Collections.singletonList(properties)
            }
        } catch (e: FileNotFoundException) {
            // FileNotFoundException is an IOException, so it is caught first to log a missing file
            // at INFO instead of ERROR.
            logger.log(SentryLevel.INFO, e, "%s file was not found.", "sentry-debug-meta.properties")
        } catch (e: IOException) {
            logger.log(SentryLevel.ERROR, "Error getting Proguard UUIDs.", e)
        } catch (e: RuntimeException) {
            // Properties.load throws IllegalArgumentException, a RuntimeException, for a malformed
            // Unicode escape.
            logger.log(SentryLevel.ERROR, e, "%s file is malformed.", "sentry-debug-meta.properties")
        }
        return null
    }

    /**
     * Kind 5 answers share calls, and any other kind is treated as the kind-7 keyboard-state
     * handler.
     */
    override fun onMethodCall(call: ChannelCall, result: CallResult) {
        when (kind) {
            5 -> {
                val share = this.primary as ShareHandler
                val manager = this.secondary as ShareResultManager
                // A non-map argument is rejected before the pending slot is touched, so the
                // existing pending result stays intact.
                if (call.arguments !is Map<*, *>) {
                    throw IllegalArgumentException("Map arguments expected")
                }
                // true means no share is pending. The flag stays false until it is set back to
                // true, as the error path below does.
                val available: AtomicBoolean = manager.available
                // Only one share may be pending at a time. Winning compareAndSet claims the free
                // slot. Otherwise, the earlier caller's pending result is answered with the
                // unavailable string before this call's result replaces it.
                if (available.compareAndSet(true, false)) {
                    // Clears the component that the chooser receiver recorded for an earlier share
                    // before the new one begins.
                    SharePlusPendingIntent.result = ""
                    available.set(false)
                    manager.pendingResult = result as ChannelResult
                } else {
                    val pending = manager.pendingResult
                    pending?.success("dev.fluttercommunity.plus/share/unavailable")
                    SharePlusPendingIntent.result = ""
                    available.set(false)
                    manager.pendingResult = result as ChannelResult
                }
                try {
                    // A successful branch returns without replying and leaves the reply to the
                    // pending result saved above.
                    when (call.method) {
                        "share" -> {
                            share.share(call.argument("text") as String, call.argument("subject") as String?)
                            return
                        }
                        "shareUri" -> {
                            share.share(call.argument("uri") as String, null)
                            return
                        }
                        "shareFiles" -> {
                            // paths must be present because of the !!, while mimeTypes, text and
                            // subject may be missing.
                            share.shareFiles(
                                    call.argument("paths")!! as List<*>,
                                    call.argument("mimeTypes") as List<*>?,
                                    call.argument("text") as String?,
                                    call.argument("subject") as String?)
                            return
                        }
                    }
                    result.notImplemented()
                } catch (e: Throwable) {
                    // Any failure, including a missing text or uri that fails its cast, frees the
                    // slot and clears the pending result so the next share call can go ahead.
                    manager.available.set(true)
                    manager.pendingResult = null
                    result.error("Share failed", e.message, e)
                }
            }
            else -> {
                // Every kind other than 5 lands here, so secondary must be the CallbackAdapter
                // stored by the kind-7 constructor.
                val adapter = this.secondary as CallbackAdapter
                // With no target, the reply is the last cached map. Before the first successful
                // read, that is the empty HashMap from the constructor.
                if (adapter.target == null) {
                    result.success(this.primary)
                } else {
                    if (call.method != "getKeyboardState") {
                        result.notImplemented()
                    } else {
                        try {
                            // This caches a read-only view of the first responder's pressed keys,
                            // and later replies reuse it while no target is set.
                            this.primary = Collections.unmodifiableMap(
                                    (((adapter.target as MultiHolder).first as Array<KeyResponder>)[0]
                                            as PressedKeysResponder).pressedKeys)
                        } catch (e: IllegalStateException) {
                            // The failed assignment leaves the cached map as it was, and the call
                            // gets an error reply instead of that map.
                            result.error("error", e.message, null)
                            return
                        }
                        result.success(this.primary)
                    }
                }
            }
        }
    }

    /**
     * Cancelling only drops the sink and sends no closing message, unlike detach. sendEvent and
     * sendMessage then do nothing until setListener runs again.
     */
    override fun onCancel() {
        this.secondary = null
    }

    /**
     * A newer sink replaces the old one without any closing message for the old stream.
     */
    override fun setListener(sink: EventStreamSink) {
        this.secondary = sink
    }

    /**
     * Logging role: primary holds the SentryOptions that isEnabled reads, and secondary holds the
     * delegate. The same filter gates all three overloads.
     */
    override fun log(level: SentryLevel?, message: String?, vararg args: Any?) {
        // Without a delegate logger, every message is dropped, whatever the level.
        val logger = this.secondary as ILogger?
        if (logger != null && isEnabled(level)) {
            logger.log(level, message, *args)
        }
    }

    /**
     * A null level is never enabled. A non-null level passes only in debug mode and when its
     * ordinal is at or above the diagnostic level's ordinal.
     */
    override fun isEnabled(level: SentryLevel?): Boolean {
        val options = this.primary as SentryOptions
        val diagnosticLevel = options.getDiagnosticLevel()
        if (level == null) {
            return false
        }
        // For example, with debug on and a diagnostic level of ordinal 1, a level of ordinal 0 is
        // dropped and ordinals 1 and up pass. With debug off, every level is dropped.
        return options.isDebug() && level.ordinal >= diagnosticLevel.ordinal
    }

    /**
     * Same filter as the vararg overload; this one also passes the throwable to the delegate.
     */
    override fun log(level: SentryLevel?, throwable: Throwable?, message: String?, vararg args: Any?) {
        val logger = this.secondary as ILogger?
        if (logger != null && isEnabled(level)) {
            logger.log(level, throwable, message, *args)
        }
    }

    override fun log(level: SentryLevel?, message: String?, throwable: Throwable?) {
        val logger = this.secondary as ILogger?
        if (logger != null && isEnabled(level)) {
            logger.log(level, message, throwable)
        }
    }

    /**
     * primary must be the stack-trace factory and secondary the options. threadIds may be null, in
     * which case only the calling thread can be flagged as current.
     */
    fun collectThreads(
            threads: MutableMap<Thread, Array<StackTraceElement>>,
            threadIds: ArrayList<Long>?,
            ignoreCurrentThread: Boolean): ArrayList<SentryThread>? {
        // An empty input returns null rather than an empty list. Otherwise, the calling thread is
        // added to the caller's map if absent, so that map is modified.
        val currentThread = Thread.currentThread()
        if (!threads.isEmpty()) {
            val result = ArrayList<SentryThread>()
            if (!threads.containsKey(currentThread)) {
                threads[currentThread] = currentThread.stackTrace
            }
            for (entry in threads.entries) {
                val thread = entry.key
                // A thread is flagged when it is the calling thread and ignoreCurrentThread is
                // false, or when its id appears in threadIds.
                val current = thread === currentThread && !ignoreCurrentThread ||
                        threadIds != null && threadIds.contains(thread.id)
                val sentryThread = SentryThread()
                sentryThread.name = thread.name
                sentryThread.priority = thread.priority
                sentryThread.id = thread.id
                sentryThread.isDaemon = thread.isDaemon
                // The state is stored by its enum name, such as RUNNABLE or WAITING.
                sentryThread.state = thread.state.name
                sentryThread.isCurrent = current
                val frameList = (this.primary as SentryStackTraceFactory).getStackFrames(entry.value, false)
                // Frames are attached only when the options allow stack traces and the converted
                // list is non-empty. Otherwise, the thread entry has no stack trace.
                if ((this.secondary as SentryOptions).isAttachStacktrace() && frameList != null && !frameList.isEmpty()) {
                    val stackTrace = SentryStackTrace(frameList)
                    // Every attached trace is marked as a snapshot.
                    stackTrace.snapshot = true
                    sentryThread.stacktrace = stackTrace
                }
                result.add(sentryThread)
            }
            // Entries follow the iteration order of the caller's map, and the added calling thread
            // appears wherever that map places it.
            return result
        }
        return null
    }

    /**
     * There is one pool per distinct AudioAttributes value, using the attributes' equality as the
     * key, and each pool allows at most 32 simultaneous streams.
     */
    fun getOrCreateSoundPool(audioContext: AudioContext) {
        // Building attributes anew on each call works because the lookup goes by equality; for
        // example, two contexts with the same usage and content type share one pool.
        val attributes: AudioAttributes = audioContext.buildAttributes()
        val pools = this.secondary as HashMap<Any?, Any?>
        // An existing pool is kept as it is, with no log line. The wrapper is never returned, and
        // is reachable through the map in secondary.
        if (!pools.containsKey(attributes)) {
            val pool = SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(32).build()
            (this.primary as AudioLogger).log("Create SoundPool with $attributes")
            val wrapper = SoundPoolWrapper(pool)
            pool.setOnLoadCompleteListener(LoadCompleteListener(this, wrapper))
            pools[attributes] = wrapper
        }
    }

    /**
     * The handler is registered on the "flutter/platform" channel with the default codec.
     */
    constructor(messenger: EngineMessenger) {
        this.kind = 8
        // The adapter's owner is this instance, so the adapter reads the activity from this
        // instance's secondary, which stays unset until a caller assigns it.
        val adapter = CallbackAdapter(this, 28)
        val channel = CallChannel(messenger, "flutter/platform", DefaultCallCodec.instance, null)
        // primary keeps the channel; the adapter, not this instance, handles its calls.
        this.primary = channel
        channel.setHandler(adapter)
    }

    fun sendEvent(event: String?, values: HashMap<Any?, Any?>) {
        // Events sent before setListener, or after onCancel or detach, are dropped.
        val sink = this.secondary as EventStreamSink?
        if (sink != null) {
            // An empty map becomes an immutable single-entry map. Otherwise, the values are copied
            // so the caller's map is not changed, and the "event" key overwrites any value the
            // caller put under that key.
            val payload: Map<*, *> =
                    if (values.isEmpty()) Collections.singletonMap("event", event)
                    else {
                        // LinkedHashMap keeps the copied entries first and appends "event" when it
                        // is absent. For example, {"value": "hi"} with event "audio.onLog" sends
                        // {"value": "hi", "event": "audio.onLog"}.
                        val copy = LinkedHashMap<Any?, Any?>(values)
                        copy["event"] = event
                        copy
                    }
            sink.success(payload)
        }
    }

    /**
     * Decoding errors are outside the try and reach the caller. Only a RuntimeException thrown by
     * the handler is turned into a failure reply that carries the stack trace.
     */
    @Throws(InterruptedException::class)
    override fun handleMessage(buffer: ByteBuffer?, reply: BinaryReply) {
        // Channel-dispatch role: secondary is the CallChannel that supplies the codec and name,
        // and primary is the handler that receives each decoded call.
        val channel = this.secondary as CallChannel
        val codec = channel.codec
        val call = codec.decodeCall(buffer)
        // The handler answers through a ChannelResult built on this instance and the reply. It can
        // also answer later, as the share branch does by storing the result.
        try {
            (this.primary as CallHandler).onMethodCall(call, ChannelResult(this, reply, 1))
        } catch (e: RuntimeException) {
            Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e)
            reply.reply(codec.encodeFailure(e.message, Log.getStackTraceString(e)))
        }
    }

    /**
     * Kind 9 acknowledges a settings generation and sends nothing. Every other kind encodes the
     * value and replies through primary.
     */
    override fun replyWithResult(value: Any?) {
        when (kind) {
            9 -> {
                val holder = this.secondary as MultiHolder
                val queue = holder.first as ConcurrentLinkedQueue<*>
                val generation = this.primary as ConfigGeneration
                // Removes the acknowledged generation from the shared queue.
                queue.remove(generation)
                if (!queue.isEmpty()) {
                    Log.e(
                            "SettingsChannel",
                            "The queue becomes empty after removing config generation " +
                                    generation.generation.toString())
                }
            }
            else -> {
                val codecHolder = (this.secondary as CodecProvider).codecHolder
                (this.primary as BinaryReply).reply(codecHolder.codec.encode(value))
            }
        }
    }

    /**
     * Accumulating role: primary is the growing list of replies, and secondary is the MultiRole
     * that encodes and sends them.
     */
    override fun replyWithList(list: ArrayList<*>?) {
        // The new list is inserted at index 0 of the accumulated replies, and the whole
        // accumulated list is then sent. Each call therefore grows primary.
        val replies = this.primary as ArrayList<Any?>
        // For example, starting from an empty primary, a call with [a] sends [[a]], and a later
        // call with [b] sends [[b], [a]].
        replies.add(0, list)
        (this.secondary as MultiRole).replyWithResult(replies)
    }

    /**
     * Helpers.wrapError turns the error into a list, which is sent on the same encoded path as a
     * normal result.
     */
    override fun replyWithEncoded(error: ReplyError) {
        val list = Helpers.wrapError(error)
        (this.secondary as MultiRole).replyWithResult(list)
    }

    /**
     * Kind 23 image helper: secondary, the tint read by applyDrawableTint, starts null, so no tint
     * is applied until it is assigned.
     */
    constructor(imageView: ImageView) {
        this.kind = 23
        this.primary = imageView
    }

    /**
     * Kind 26 registry: both maps are copied, so later registrations leave the snapshot's maps
     * unchanged.
     */
    constructor(snapshot: RegistrySnapshot) {
        this.kind = 26
        this.primary = HashMap<Any?, Any?>(snapshot.constructors)
        this.secondary = HashMap<Any?, Any?>(snapshot.wrappers)
    }

    /**
     * Registering again is allowed only with an equal entry, and then nothing changes. A non-equal
     * entry under the same key throws, and a null entry throws NullPointerException.
     */
    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveConstructor(entry: ConstructorEntry?) {
        val constructors = this.primary as HashMap<Any?, Any?>
        if (entry == null) {
            throw NullPointerException("primitive constructor must be non-null")
        }
        // Keys pair the key type with the primitive type, so one key type may hold constructors
        // for several primitives.
        val key = ConstructorKey(entry.keyType, entry.primitiveType)
        if (constructors.containsKey(key)) {
            val existing = constructors[key] as ConstructorEntry
            // Equality is tested in both directions, so an entry counts as equal only when both
            // equals calls agree.
            if (existing != entry || entry != existing) {
                throw GeneralSecurityException(
                        "Attempt to register non-equal PrimitiveConstructor object for already existing object of type: " +
                                key)
            }
            return
        }
        constructors[key] = entry
    }

    /**
     * Entries are keyed by input class, with the same duplicate rule as the constructors: equal
     * entries are ignored and non-equal ones throw.
     */
    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveWrapper(wrapper: WrapperEntry) {
        val wrappers = this.secondary as HashMap<Any?, Any?>
        val inputClass = wrapper.inputClass()
        if (wrappers.containsKey(inputClass)) {
            val existing = wrappers[inputClass] as WrapperEntry
            // Same two-way equality test as registerPrimitiveConstructor.
            if (existing != wrapper || wrapper != existing) {
                throw GeneralSecurityException(
                        "Attempt to register non-equal PrimitiveWrapper object or input class object for already existing object of type" +
                                inputClass)
            }
            return
        }
        wrappers[inputClass] = wrapper
    }

    /**
     * Only 16 or 32 are accepted, so a value such as 24 throws and leaves any earlier size in
     * place.
     */
    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(size: Int) {
        if (size != 16 && size != 32) {
            throw InvalidAlgorithmParameterException(
                    String.format(
                            "Invalid key size %d; only 16-byte and 32-byte AES keys are supported",
                            size))
        }
        // Stored boxed in primary, where buildKeySpec reads it back.
        this.primary = size
    }

    /**
     * Both the size and the variant have to be set first. The size is checked first, so when
     * neither is set, the error names the size.
     */
    @Throws(GeneralSecurityException::class)
    fun buildKeySpec(): AesKeyParameters {
        // For example, setKeySize(32) plus a NO_PREFIX variant assigned to secondary gives
        // AesKeyParameters(32, NO_PREFIX).
        val keySize = this.primary as Int?
        if (keySize == null) {
            throw GeneralSecurityException("Key size is not set")
        }
        if (this.secondary == null) {
            throw GeneralSecurityException("Variant is not set")
        }
        return AesKeyParameters(keySize, this.secondary as KeyVariant)
    }

    /**
     * Font-request role: primary is the callback and secondary the executor. With a
     * HandlerExecutor, both outcomes are queued on its handler rather than run in place, even when
     * this is called from that handler's thread.
     */
    fun onTypefaceLoaded(request: TypefaceResult) {
        val executor = this.secondary as HandlerExecutor
        val callback = this.primary as FontRequestCallback
        val resultCode = request.result
        // A result code of 0 delivers the typeface. Any other code goes to the failure callback
        // unchanged, and both paths are posted to the executor.
        if (resultCode == 0) {
            // Kind 4 selects DispatchTask's typeface-delivery branch.
            executor.execute(DispatchTask(callback, request.typeface, 4, false))
            return
        }
        executor.execute(FailedCallback(callback, resultCode))
    }

    /**
     * Kind 3 runs a start action and then the upstream source. Any other kind feeds the upstream
     * into a collector that a step action can stop early.
     */
    override suspend fun invokeSuspend(collector: Collector) {
        when (kind) {
            3 -> {
                // Runs the start action on a checked collector before collecting the upstream source.
                val checked = CheckedCollector(collector, coroutineContext)
                try {
                    (this.primary as SuspendAction).run(checked)
                } finally {
                    // This runs even when the start action throws, and it runs before the upstream
                    // source is collected with the original collector.
                    checked.releaseIntercepted()
                }
                (this.secondary as Source).invokeSuspend(collector)
            }
            else -> {
                // Collection stops early by an abort signal that only this collector may swallow.
                val aborting = AbortingCollector(this.secondary as StepAction, collector)
                // primary is another MultiRole whose invokeSuspend produces the values, so these
                // stages can be chained.
                try {
                    (this.primary as MultiRole).invokeSuspend(aborting)
                } catch (e: AbortSignal) {
                    // An abort raised by another collector is rethrown, so a nested abort reaches
                    // its own owner instead of ending this collection.
                    if (e.owner !== aborting) {
                        throw e
                    }
                }
            }
        }
    }

    /**
     * Only MalformedURLException is rewrapped. A syntax error surfaces as the
     * IllegalArgumentException thrown by URI.create, and a null url fails the check first.
     */
    constructor(url: String?, headers: HashMap<*, *>?) {
        this.kind = 18
        Helpers.requireNonNull(url, "url is required")
        try {
            this.primary = URI.create(url).toURL()
        } catch (e: MalformedURLException) {
            throw IllegalArgumentException("Failed to compose the Sentry's server URL.", e)
        }
        // headers may be null and are stored as the same reference.
        this.secondary = headers
    }

    /**
     * A null keysetName is rejected before any preferences are opened. Without a file name, the
     * default shared preferences are used, and primary holds an editor, not the preferences
     * themselves.
     */
    constructor(context: Context, keysetName: String?, prefFileName: String?) {
        this.kind = 25
        if (keysetName == null) {
            throw IllegalArgumentException("keysetName cannot be null")
        }
        this.secondary = keysetName
        val applicationContext = context.applicationContext
        if (prefFileName == null) {
            // Both branches keep an editor, so nothing written through primary is saved until the
            // editor is committed or applied.
            this.primary = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
        } else {
            this.primary = applicationContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).edit()
        }
    }

    constructor(
            view: View,
            inputMethodManager: InputMethodManager,
            channel: InputChannel,
    ) {
        this.kind = 16
        // The extra view setup runs only on API 33 and above. On every level, this instance
        // becomes the channel's delegate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ViewApi33.setup(
                    view,
            )
        }
        this.secondary = view
        this.primary = inputMethodManager
        // The delegate is set after both fields, so the instance is complete when the channel
        // first sees it.
        channel.delegate = this
    }

    constructor(
            context: Context,
            logger: ILogger?,
    ) {
        this.kind = 21
        val applicationContext = context.applicationContext
        // The given context is kept when it has no application context.
        this.primary = applicationContext ?: context
        this.secondary = logger
    }

    constructor(header: SentryEnvelopeHeader?, items: Collection<*>?) {
        // Kind 19 envelope: the header is checked first, so a null header is reported even when
        // items is also null.
        this.kind = 19
        Helpers.requireNonNull(header, "SentryEnvelopeHeader is required.")
        this.primary = header
        Helpers.requireNonNull(items, "SentryEnvelope items are required.")
        this.secondary = items
    }

    /**
     * Returns null without logging when the path is not a readable regular file, and returns null
     * after logging when reading fails.
     */
    fun loadPropertiesFile(): Properties? {
        // primary must hold the path as a String, and secondary the logger used on failure.
        val path = this.primary as String
        try {
            val file = File(path)
            if (file.isFile && file.canRead()) {
                // use closes the stream even when load throws, and the resulting IOException
                // reaches the catch below.
                return BufferedInputStream(FileInputStream(file)).use { stream ->
                    val loaded = Properties()
                    loaded.load(stream)
                    loaded
                }
            }
            return null
        } catch (e: IOException) {
            (this.secondary as ILogger).log(SentryLevel.ERROR, e, "Failed to load Sentry configuration from file: %s", path)
            return null
        }
    }

    /**
     * Kind 23: does nothing when the view has no drawable or no tint is stored in secondary.
     */
    fun applyDrawableTint() {
        val imageView = this.primary as ImageView
        val drawable: Drawable? = imageView.drawable
        if (drawable != null) {
            val tint = this.secondary as TintInfo?
            if (tint != null) {
                // The view's current drawable state is passed so that state-dependent tints
                // resolve to the matching colour.
                TintManager.tintDrawable(drawable, tint, imageView.drawableState)
            }
        }
    }

    /**
     * secondary must be the CopyOnWriteArraySet made by the Int constructor. A package equal to a
     * stored one, by SentryPackage's equals, is not added again.
     */
    fun addPackage(name: String?, version: String?) {
        (this.secondary as CopyOnWriteArraySet<Any?>).add(SentryPackage(name, version))
    }

    /**
     * Kind 23: reads srcCompat, tint and tintMode through the given default style attribute and
     * applies them to the view.
     */
    fun setImageResourceWithTint(defStyleAttr: Int) {
        val imageView = this.primary as ImageView
        val holder = MultiHolder.obtain(imageView.context, null, AttrSets.appCompatImageView, defStyleAttr)
        val typedArray = holder.second as TypedArray
        try {
            var drawable: Drawable? = imageView.drawable
            if (drawable == null) {
                // -1 marks an absent resource attribute. A resource is loaded only when the view
                // has no drawable yet.
                val resourceId = typedArray.getResourceId(R.styleable.AppCompatImageView_srcCompat, -1)
                if (resourceId != -1) {
                    drawable = DrawableLoader.load(imageView.context, resourceId)
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable)
                    }
                }
            }
            // Tint list and mode are applied only when the style defines them. The typed array is
            // recycled even if loading or parsing throws.
            if (typedArray.hasValue(R.styleable.AppCompatImageView_tint)) {
                imageView.imageTintList = holder.getColorStateList(R.styleable.AppCompatImageView_tint)
            }
            if (typedArray.hasValue(R.styleable.AppCompatImageView_tintMode)) {
                imageView.imageTintMode =
                        DrawableUtils.parseTintMode(typedArray.getInt(R.styleable.AppCompatImageView_tintMode, -1), null)
            }
        } finally {
            holder.recycle()
        }
    }

    /**
     * Wraps the single item in a one-element list and builds the header from the id and info.
     */
    constructor(id: SentryId?, info: SdkVersion?, item: SentryEnvelopeItem?) {
        // Also kind 19, but unlike the header-and-items constructor, this one checks nothing for
        // null and builds the header itself.
        this.kind = 19
        this.primary = SentryEnvelopeHeader(id, info, null)
        // A null item is still added, which gives a one-element list.
        val list = ArrayList<Any?>(1)
        list.add(item)
        this.secondary = list
    }

    /**
     * Only kind 2 has its own form, for example Bounds{lower=InsetsValue(left=0, top=24, right=0,
     * bottom=0) upper=InsetsValue(left=0, top=48, right=0, bottom=0)}. Other kinds use the
     * default.
     */
    override fun toString(): String {
        return when (kind) {
            2 -> "Bounds{lower=" + (primary as InsetsValue) + " upper=" + (secondary as InsetsValue) + "}"
            else -> super.toString()
        }
    }

    /**
     * Sends an error envelope on the stream's channel, encoded with the codec in the holder's
     * third slot; without a sink it does nothing.
     */
    fun sendMessage(code: String?, message: String?, details: Any?) {
        val sink = this.secondary as EventStreamSink?
        if (sink != null) {
            val owner = sink.owner
            // Unlike detach, this reads the done flag without setting it, so the stream stays open
            // after an error is sent.
            if (!sink.done.get() && (owner.second as AtomicReference<*>).get() === sink) {
                val target = owner.third as MultiHolder
                (target.first as MessageSender).send(
                        target.second as String,
                        (target.third as CallCodec).encodeErrorEnvelope(code, message, details))
            }
        }
    }

    companion object {

        /**
         * Volatile makes the double-checked lock in getInstance publish a fully constructed
         * instance.
         */
        @Volatile @JvmField var instance: MultiRole? = null

        @JvmField var fallbackInstance: MultiRole? = null

        // Each listed orientation adds one bit; the first non-empty mask decides mixed cases.
        @JvmStatic
        fun parseDeviceOrientation(handler: MultiRole?, array: JSONArray): Int {
            // Each listed name sets one bit by its matched ordinal: ordinal 0 sets 1, ordinal 1
            // sets 4, ordinal 2 sets 2 and ordinal 3 sets 8. Repeating a name changes nothing,
            // because OR is idempotent.
            var index = 0
            var mask = 0
            var firstMask = 0
            // A match jumps straight to the next array element, and finishing the inner loop
            // without a match means the name is unknown.
            outer@ while (index < array.length()) {
                val value = array.getString(index)
                for (orientation in EnumTable.values(4)) {
                    val name =
                            when (orientation) {
                                1 -> "DeviceOrientation.portraitUp"
                                2 -> "DeviceOrientation.portraitDown"
                                3 -> "DeviceOrientation.landscapeLeft"
                                4 -> "DeviceOrientation.landscapeRight"
                                else -> throw NullPointerException()
                            }
                    if (name == value) {
                        when (EnumTable.ordinal(orientation)) {
                            // The bit order differs from the name order. The name at ordinal 1
                            // maps to bit 4 and the name at ordinal 2 maps to bit 2, and the
                            // switch below depends on that layout.
                            0 -> mask = mask or 1
                            1 -> mask = mask or 4
                            2 -> mask = mask or 2
                            3 -> mask = mask or 8
                        }
                        // firstMask keeps the bit of the first listed name only, because after the
                        // first match it is no longer zero.
                        if (firstMask == 0) {
                            // mask held no other bit at the first match, so firstMask gets exactly
                            // that name's bit.
                            firstMask = mask
                        }
                        index++
                        continue@outer
                    }
                }
                // One unknown name aborts the whole parse, so a list with one valid and one
                // invalid name changes no orientation.
                throw NoSuchFieldException(Strings.concat("No such DeviceOrientation: ", value))
            }
            // An empty array leaves the mask at 0 and returns unspecified. Any name that matches
            // nothing throws NoSuchFieldException before this point.
            if (mask != 0) {
                // A single name gives a one-bit mask: 4 becomes reverse portrait, 2 landscape and
                // 8 reverse landscape.
                when (mask) {
                    2 -> return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    // Mixed masks resolve by the first listed name. For example,
                    // ["DeviceOrientation.landscapeLeft", "DeviceOrientation.portraitUp"] gives
                    // mask 2|1 = 3 and firstMask 2, so the result is landscape. The same two names
                    // in reverse order give firstMask 1, which falls through to portrait.
                    3, 6, 7, 9, 12, 13, 14 -> {
                        if (firstMask == 2) {
                            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        }
                        if (firstMask == 4) {
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        }
                        if (firstMask == 8) {
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        }
                    }
                    4 -> return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    // For example, names at ordinals 0 and 1 give 1|4 = 5, user portrait. Ordinals
                    // 2 and 3 give 2|8 = 10, user landscape, and all four give 15, full user.
                    5 -> return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                    8 -> return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    10 -> return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                    11 -> return ActivityInfo.SCREEN_ORIENTATION_USER
                    15 -> return ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                }
                // Masks not listed in the switch end here, including mask 1 on its own and a mixed
                // mask whose first name set bit 1.
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        @JvmStatic
        fun parseSystemUiMode(handler: MultiRole?, name: String?): Int {
            for (mode in EnumTable.values(4)) {
                val encoded =
                        when (mode) {
                            1 -> "SystemUiMode.leanBack"
                            2 -> "SystemUiMode.immersive"
                            3 -> "SystemUiMode.immersiveSticky"
                            4 -> "SystemUiMode.edgeToEdge"
                            else -> throw NullPointerException()
                        }
                // A null name matches no candidate and reaches the throw below, which
                // CallbackAdapter turns into an error reply.
                if (encoded == name) {
                    // CallbackAdapter decrements this 1-based result to index UI_MODES.
                    return when (EnumTable.ordinal(mode)) {
                        0 -> 1
                        1 -> 2
                        2 -> 3
                        else -> 4
                    }
                }
            }
            throw NoSuchFieldException(Strings.concat("No such SystemUiMode: ", name))
        }

        @JvmStatic
        @Throws(NoSuchFieldException::class, JSONException::class)
        fun parseSystemUiOverlays(handler: MultiRole?, array: JSONArray): ArrayList<UiOverlay> {
            val list = ArrayList<UiOverlay>()
            var index = 0
            outer@ while (index < array.length()) {
                val value = array.getString(index)
                // Duplicates are kept, so the list can name one overlay twice, and CallbackAdapter
                // then clears the same flag twice, which changes nothing.
                for (overlay in UiOverlay.values()) {
                    if (overlay.encodedName == value) {
                        // Only ordinals 0 and 1 add an entry; a matched name of another ordinal is
                        // accepted without adding one.
                        when (overlay.ordinal) {
                            0 -> list.add(UiOverlay.TOP_OVERLAYS)
                            1 -> list.add(UiOverlay.BOTTOM_OVERLAYS)
                        }
                        index++
                        continue@outer
                    }
                }
                throw NoSuchFieldException(Strings.concat("No such SystemUiOverlay: ", value))
            }
            // An empty array gives an empty list, which CallbackAdapter turns into both bars
            // hidden.
            return list
        }

        /**
         * org.json treats an absent key as null. An absent or null brightness falls back to 0, the
         * other fields stay null, and a value of the wrong type throws JSONException.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parseSystemBarStyle(handler: MultiRole?, json: JSONObject): SystemBarsConfig {
            // Key names are mixed: the status-bar colour and brightness keys have no system prefix
            // while the rest do, so a key spelled any other way is read as absent.
            val statusBarColor: Int? =
                    if (!json.isNull("statusBarColor")) json.getInt("statusBarColor") else null
            val statusBarIconBrightness =
                    if (!json.isNull("statusBarIconBrightness"))
                        // withBrightness later tests the parsed value against 1 and 2, and an
                        // absent key gives 0, which leaves the icon flags alone.
                        BrightnessParser.parse(json.getString("statusBarIconBrightness"))
                    else 0
            val statusBarContrastEnforced: Boolean? =
                    if (!json.isNull("systemStatusBarContrastEnforced"))
                        json.getBoolean("systemStatusBarContrastEnforced")
                    else null
            val navigationBarColor: Int? =
                    if (!json.isNull("systemNavigationBarColor")) json.getInt("systemNavigationBarColor") else null
            val navigationBarIconBrightness =
                    if (!json.isNull("systemNavigationBarIconBrightness"))
                        BrightnessParser.parse(json.getString("systemNavigationBarIconBrightness"))
                    else 0
            val navigationBarDividerColor: Int? =
                    if (!json.isNull("systemNavigationBarDividerColor"))
                        json.getInt("systemNavigationBarDividerColor")
                    else null
            val navigationBarContrastEnforced: Boolean? =
                    if (!json.isNull("systemNavigationBarContrastEnforced"))
                        json.getBoolean("systemNavigationBarContrastEnforced")
                    else null
            return SystemBarsConfig(
                    statusBarColor,
                    statusBarIconBrightness,
                    statusBarContrastEnforced,
                    navigationBarColor,
                    navigationBarIconBrightness,
                    navigationBarDividerColor,
                    navigationBarContrastEnforced)
        }

        @JvmStatic
        fun getInstance(): MultiRole {
            if (instance == null) {
                synchronized(MultiRole::class.java) {
                    // Checked again under the lock, so threads that raced past the first check
                    // still create only one instance.
                    if (instance == null) {
                        instance = MultiRole(0)
                    }
                }
            }
            return instance!!
        }
    }
}
