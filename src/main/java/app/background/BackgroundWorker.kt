/*
 * Runs one of eleven background jobs, chosen by kind, on four untyped arguments whose casts depend
 * on that kind. Kinds 0 to 9 are handled explicitly, and any other value falls to the named-query
 * branch. The jobs are: build and send a Firestore aggregation request, forward an error to a
 * reply, fetch file info, finish a BLE connection, write to or open a classic Bluetooth socket,
 * rasterize PDF pages, initialize a Firebase app, and answer aggregate, pipeline and named-query
 * requests. Callers learn the outcome only through a completion source, a reply or callback
 * object, or tasks posted to a handler or the UI thread. An argument that does not match its
 * kind's cast makes run() throw ClassCastException.
 */
package app.background

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import app.background2.FailureReporter
import app.messaging.MessageSink
import bluetooth.BleManager
import bluetooth.ClassicBluetoothManager
import bluetooth.SocketTask
import bluetooth.TimeoutTask
import channels.ResultReply
import checks.Checks
import continuations.TaskContinuation
import conversion.Converters
import core.AppInitResult
import core.AppOptionsMessage
import core.FirebaseCorePlugin
import errors.ErrorReporting
import firebase.AppInstance
import firebase.AppOptions
import firestore.AggregateField
import firestore.AggregateQuery
import firestore.AverageAggregate
import firestore.CountAggregate
import firestore.FieldPath
import firestore.FirestoreErrorCode
import firestore.FirestoreException
import firestore.SumAggregate
import lists.FieldList
import marshal.ProtoMarshaller
import messages.AggregateQueryField
import messages.AggregateResultMessage
import messages.AggregateSourceMessage
import messages.AggregateTypeMessage
import messages.AppMessage
import messages.FirestorePlugin
import messages.GetOptions
import messages.PipelineResultMessage
import messages.PipelineSnapshotMessage
import pigeon.InitializeAppTask
import pigeon.ResultCallback
import printer.ConnectionErrorTask
import printing.PageImageTask
import printing.PdfRasterizer
import printing.RasterFinishTask
import proto.Aggregation
import proto.AvgAggregation
import proto.CountAggregation
import proto.FieldReference
import proto.FirestoreSupport
import proto.RunAggregationQueryRequest
import proto.RunAggregationQueryResponse
import proto.StructuredAggregationQuery
import proto.SumAggregation
import remote.CallCompletionListener
import replies.ReplySuccessTask
import rpc.RpcMethod
import rpc.RpcMethodType

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.evlaren.app.MainActivity

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

import kotlin.jvm.internal.Ref

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.Objects

/**
 * The four fields are positional arguments whose types are fixed by kind. The same slot holds a
 * client in one branch and a byte array in another, so a caller must pass them in the order that
 * branch casts them.
 */
class BackgroundWorker(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?, @JvmField val fourth: Any?, @JvmField val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            // first is the Firestore client, second the query, third the requested aggregate
            // fields and fourth the caller's completion source. When the remote store's network is
            // disabled, no request is built and the result is an already-failed task with code
            // UNAVAILABLE.
            0 -> {
                val client = first as FirestoreClient
                val query = second as CoreQuery
                val aggregateFields = third as FieldList
                val taskCompletionSource = fourth as TaskCompletionSource<Any?>
                val remoteStore = client.components.remoteStore
                // Either branch yields a task, and the listeners at the end of this case copy its
                // success or failure into the caller's completion source.
                val result: Task<Any?> =
                    if (remoteStore.networkEnabled) {
                        val datastore = remoteStore.datastore
                        val serializer = datastore.serializer
                        // The aggregate target is computed once and cached on the query.
                        val target = synchronized(query) {
                            // Locking on the query stops two workers that both see null from each
                            // building a target. The target is built from the query's current
                            // orderings the first time only.
                            if (query.aggregateTarget == null) {
                                query.aggregateTarget = query.toTarget(query.orderings)
                            }
                            query.aggregateTarget
                        }
                        val queryTarget = serializer.encodeQueryTarget(target)
                        // Maps each server-side alias (aggregate_1, aggregate_2, ...) back to the
                        // caller's alias. The map is handed with the datastore to the continuation
                        // that handles the response.
                        val aliases = HashMap<String, String>()
                        val aggregationQueryBuilder = StructuredAggregationQuery.newBuilder()
                        val structuredQuery = queryTarget.structuredQuery()
                        aggregationQueryBuilder.copyOnWrite()
                        StructuredAggregationQuery.setStructuredQuery(aggregationQueryBuilder.instance, structuredQuery)
                        val aggregations = ArrayList<Aggregation>()
                        // Only the first field with a given alias is sent. For aliases [count,
                        // count, total], count becomes aggregate_1, the second count is skipped,
                        // and total becomes aggregate_2.
                        val seenAliases = HashSet<String>()
                        val size = aggregateFields.size
                        // aliasIndex starts at 1 and grows only for fields that pass the duplicate
                        // check, so skipped fields leave no gaps in the server aliases.
                        var aliasIndex = 1
                        var index = 0
                        while (index < size) {
                            // index is advanced before the duplicate check, so the continue below
                            // still moves on to the next field.
                            val aggregateField = aggregateFields[index] as AggregateField
                            index++
                            val alias = aggregateField.alias
                            if (seenAliases.contains(alias)) {
                                continue
                            }
                            seenAliases.add(alias)
                            val serverAlias = "aggregate_$aliasIndex"
                            aliases[serverAlias] = alias
                            val aggregationBuilder = Aggregation.newBuilder()
                            val fieldReferenceBuilder = FieldReference.newBuilder()
                            // A field reference is built for every field, but only sum and average
                            // use it; count takes the default CountAggregation with no field.
                            val fieldPath = aggregateField.fieldPath()
                            fieldReferenceBuilder.copyOnWrite()
                            aliasIndex++
                            FieldReference.setFieldPath(fieldReferenceBuilder.instance, fieldPath)
                            val fieldReference = fieldReferenceBuilder.build()
                            if (aggregateField is CountAggregate) {
                                val count = CountAggregation.getDefaultInstance()
                                aggregationBuilder.copyOnWrite()
                                Aggregation.setCount(aggregationBuilder.instance, count)
                            } else if (aggregateField is SumAggregate) {
                                val sumBuilder = SumAggregation.newBuilder()
                                sumBuilder.copyOnWrite()
                                SumAggregation.setField(sumBuilder.instance, fieldReference)
                                val sum = sumBuilder.build()
                                aggregationBuilder.copyOnWrite()
                                Aggregation.setSum(aggregationBuilder.instance, sum)
                            } else {
                                // A field that is none of count, sum or average throws here,
                                // ending run() before any request is sent.
                                if (aggregateField !is AverageAggregate) {
                                    throw RuntimeException("Unsupported aggregation")
                                }
                                val avgBuilder = AvgAggregation.newBuilder()
                                avgBuilder.copyOnWrite()
                                AvgAggregation.setField(avgBuilder.instance, fieldReference)
                                val avg = avgBuilder.build()
                                aggregationBuilder.copyOnWrite()
                                Aggregation.setAvg(aggregationBuilder.instance, avg)
                            }
                            // The alias is set after the count/sum/avg choice, on the same
                            // builder, so every aggregation carries its aggregate_N name.
                            aggregationBuilder.copyOnWrite()
                            Aggregation.setAlias(aggregationBuilder.instance, serverAlias)
                            aggregations.add(aggregationBuilder.build())
                        }
                        aggregationQueryBuilder.copyOnWrite()
                        StructuredAggregationQuery.addAllAggregations(aggregationQueryBuilder.instance, aggregations)
                        val aggregationQuery = aggregationQueryBuilder.build()
                        val requestBuilder = RunAggregationQueryRequest.newBuilder()
                        val parent = queryTarget.parent()
                        requestBuilder.copyOnWrite()
                        RunAggregationQueryRequest.setParent(requestBuilder.instance, parent)
                        requestBuilder.copyOnWrite()
                        RunAggregationQueryRequest.setStructuredAggregationQuery(requestBuilder.instance, aggregationQuery)
                        val channel = datastore.channel
                        // The method description is built once and shared.
                        var method = FirestoreSupport.runAggregationQueryMethod
                        // The unlocked read skips the lock once the method exists. The second read
                        // inside the lock stops two threads that both saw null from each building
                        // and storing one. The method is server streaming and uses proto
                        // marshallers built from the default request and response instances.
                        if (method == null) {
                            synchronized(FirestoreSupport::class.java) {
                                method = FirestoreSupport.runAggregationQueryMethod
                                if (method == null) {
                                    val methodBuilder = RpcMethod.newBuilder()
                                    methodBuilder.type = RpcMethodType.SERVER_STREAMING
                                    methodBuilder.fullMethodName = RpcMethod.fullMethodName("google.firestore.v1.Firestore", "RunAggregationQuery")
                                    methodBuilder.sampled = true
                                    val requestPrototype = RunAggregationQueryRequest.getDefaultInstance()
                                    methodBuilder.requestMarshaller = ProtoMarshaller(requestPrototype)
                                    val responsePrototype = RunAggregationQueryResponse.getDefaultInstance()
                                    methodBuilder.responseMarshaller = ProtoMarshaller(responsePrototype)
                                    method = methodBuilder.build()
                                    FirestoreSupport.runAggregationQueryMethod = method
                                }
                            }
                        }
                        val request = requestBuilder.build()

                        // The call chain waits for the provider's channel task, then runs
                        // TaskContinuation kind 7 with the method on the async queue's executor.
                        // Its completion is passed on the channel's worker queue to
                        // CallCompletionListener together with this source and the request.
                        val source = TaskCompletionSource<Any?>()
                        val callProvider = channel.callProvider
                        (callProvider.channelTask as Task<Any?>)
                            .continueWithTask(callProvider.asyncQueue.executor, TaskContinuation(7, callProvider, method))
                            .addOnCompleteListener(
                                channel.workerQueue.executor,
                                CallCompletionListener(channel, source, request, 3)
                            )
                        // Continues source's task on the datastore's worker queue with
                        // TaskContinuation kind 6, the datastore and the alias map; the resulting
                        // task becomes result.
                        source.task.continueWith(datastore.workerQueue.executor, TaskContinuation(6, datastore, aliases))
                    } else
                        Tasks.forException(FirestoreException("Failed to get result from server.", FirestoreErrorCode.UNAVAILABLE))

                // Success and failure of result are both forwarded to the caller's completion
                // source by listener kind 0.
                result.addOnSuccessListener(TaskSuccessListener(taskCompletionSource, 0))
                    .addOnFailureListener(TaskFailureListener(taskCompletionSource, 0))
            }

            // Passes an error code, message and details to the reply's delegate; details is
            // forwarded as given and may be null.
            1 -> {
                val reply = first as ResultReply
                val code = second as String
                val message = third as String
                val details = fourth
                reply.delegate.error(code, message, details)
            }

            // Calls getFileInfo on this thread and answers the sink on the UI thread in both
            // outcomes: UiTask kind 20 carries the result, and FailureReporter carries the
            // exception.
            2 -> {
                val activity = first as MainActivity
                val folder = second as String
                val fileName = third as String
                val reply = fourth as MessageSink
                fun sendError(e: Exception) {
                    activity.runOnUiThread(FailureReporter(reply, e, 0))
                }
                try {
                    // The success post sits inside the try, so an Exception from either
                    // getFileInfo or the post itself is reported through sendError.
                    val args = activity.getFileInfo(folder, fileName)
                    activity.runOnUiThread(UiTask(20, reply, args))
                } catch (e: Exception) { sendError(e) }
            }

            // Completes a BLE connection. found.element holds the writable characteristic located
            // earlier, or null when none was found.
            3 -> {
                val manager = first as BleManager
                val timeoutRunnable = second as TimeoutTask
                val found = third as Ref.ObjectRef<*>
                val gatt: BluetoothGatt = fourth as BluetoothGatt

                // Cancel the pending connection timeout.
                manager.handler.removeCallbacks(timeoutRunnable)

                val writeChar = found.element
                // With no characteristic, the pending reply gets NO_CHARACTERISTIC and is cleared
                // so it cannot be answered twice, and the GATT connection is torn down.
                if (writeChar == null) {
                    manager.pendingReply?.error("NO_CHARACTERISTIC", "No writable characteristic found", null)
                    manager.pendingReply = null
                    // A SecurityException from disconnect or close is swallowed, so manager.gatt
                    // is still cleared afterwards.
                    try {
                        gatt.disconnect()
                        gatt.close()
                    } catch (e: SecurityException) {
                        // Ignore if Bluetooth permission is missing.
                    }
                    manager.gatt = null
                } else {
                    manager.characteristic = writeChar as BluetoothGattCharacteristic
                    // True only when the characteristic lacks PROPERTY_WRITE and has
                    // PROPERTY_WRITE_NO_RESPONSE. With only the no-response flag (0x04) the result
                    // is true; with both flags (0x0C) it is false, so acknowledged writes are
                    // preferred.
                    manager.writeWithoutResponse =
                        ((writeChar.properties and
                            BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) &&
                            (writeChar.properties and
                                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                    // The reply is answered and cleared before the listener hears connected.
                    manager.pendingReply?.success(null)
                    manager.pendingReply = null
                    manager.stateListener?.invoke("connected")
                }
            }

            // Writes and flushes the bytes on this thread, then posts the outcome to the manager's
            // handler, so the sink is answered there. Only IOException is caught.
            4 -> {
                val output: OutputStream = first as OutputStream
                val bytes: ByteArray = second as ByteArray
                val connManager = third as ClassicBluetoothManager
                val result = fourth as MessageSink
                try {
                    output.write(bytes)
                    output.flush()
                    connManager.handler.post(ReplySuccessTask(result, 1))
                } catch (e: IOException) {
                    connManager.handler.post(ConnectionErrorTask(result, e, 0))
                }
            }

            // Opens an RFCOMM connection to the device, stores the socket and its output stream on
            // the manager, starts a reader thread and posts success.
            5 -> {
                val adapter: BluetoothAdapter = first as BluetoothAdapter
                val device: BluetoothDevice = second as BluetoothDevice
                val connManager = third as ClassicBluetoothManager
                val result = fourth as MessageSink

                var socket: BluetoothSocket? = null
                try {
                    // Discovery is cancelled before connecting, and a missing permission there is
                    // ignored so the connect attempts still run.
                    try { adapter.cancelDiscovery() } catch (ignored: SecurityException) {}

                    // Try a secure socket first, then an insecure one, then the hidden channel-1 socket.
                    try {
                        socket = device.createRfcommSocketToServiceRecord(ClassicBluetoothManager.SERIAL_PORT_UUID)
                        socket.connect()
                    } catch (e: IOException) {
                        // A failed socket is closed before the next one is tried.
                        try { socket?.close() } catch (ignored: IOException) {}
                        try {
                            socket = device.createInsecureRfcommSocketToServiceRecord(ClassicBluetoothManager.SERIAL_PORT_UUID)
                            socket.connect()
                        } catch (e2: IOException) {
                            try { socket?.close() } catch (ignored: IOException) {}
                            // The third attempt calls createRfcommSocket(int) by reflection with
                            // channel 1. If its connect fails, the IOException reaches the outer
                            // catch and the sink gets ConnectionErrorTask kind 1.
                            val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                            socket = method.invoke(device, 1) as BluetoothSocket
                            socket.connect()
                        }
                    }

                    // Socket and stream are stored before the reader thread starts and before
                    // success is posted.
                    connManager.socket = socket
                    connManager.outputStream = socket.outputStream

                    val readerThread = Thread(SocketTask(1, socket, connManager))
                    // A daemon thread does not keep the process's JVM alive on its own.
                    readerThread.isDaemon = true
                    connManager.readThread = readerThread
                    connManager.readThread?.start()

                    // Success is posted only after the reader thread has been started.
                    connManager.handler.post(SocketTask(2, connManager, result))
                } catch (e: SecurityException) {
                    // A permission failure anywhere in the attempt is reported with SocketTask
                    // kind 3, separately from I/O failures.
                    connManager.handler.post(SocketTask(3, result, e))
                } catch (e: IOException) {
                    connManager.handler.post(ConnectionErrorTask(result, e, 1))
                }
            }

            // Writes the PDF bytes to a temporary file in the cache directory and opens it with
            // PdfRenderer. Each requested page is rendered to an ARGB_8888 bitmap scaled by dpi,
            // and its pixels are posted to the main thread; a finish notice is posted after the
            // pages.
            6 -> {
                val self = first as PdfRasterizer
                val document: ByteArray = second as ByteArray
                val pages = third as ArrayList<Int>?
                val dpi = fourth as Double
                var error: String? = null
                var tempFile: File? = null
                var fis: FileInputStream? = null
                var parcelFileDescriptor: ParcelFileDescriptor? = null
                var pdfRenderer: PdfRenderer? = null
                try {
                    tempFile = File.createTempFile("printing", null, self.context.cacheDir)
                    val fos = FileOutputStream(tempFile)
                    fos.write(document)
                    fos.close()
                    fis = FileInputStream(tempFile)
                    parcelFileDescriptor =
                        ParcelFileDescriptor.dup(fis.fd)
                    pdfRenderer =
                        PdfRenderer(parcelFileDescriptor)
                    // The renderer works on its own descriptor, so the temporary file is no longer needed.
                    if (!tempFile.delete()) {
                        Log.e("PDF", "Unable to delete temporary file")
                    }
                    // When pages is null, every page is rendered in order. Otherwise the listed
                    // indices are rendered in list order, and a repeated index is rendered again.
                    val pageCount = if (pages != null) pages.size else pdfRenderer.pageCount
                    for (i in 0 until pageCount) {
                        val index = if (pages != null) pages[i] else i
                        val page = pdfRenderer.openPage(index)
                        // Page size is scaled by dpi and truncated: a 612 x 792 page with dpi 2.0
                        // gives a 1224 x 1584 bitmap.
                        val width = (page.width * dpi).toInt()
                        val height = (page.height * dpi).toInt()
                        val matrix: Matrix =
                            Matrix()
                        matrix.setScale(dpi.toFloat(), dpi.toFloat())
                        val bitmap =
                            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        page.render(
                            bitmap,
                            null,
                            matrix,
                            PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                        )
                        page.close()
                        // Four bytes per ARGB_8888 pixel: 1224 x 1584 needs 7,755,264 bytes.
                        val buffer = ByteBuffer.allocate(width * 4 * height)
                        bitmap.copyPixelsToBuffer(buffer)
                        // Only the buffer is posted, so the bitmap can be recycled at once. Posts
                        // from this thread reach the main looper in order, so page images arrive
                        // before the finish notice.
                        bitmap.recycle()
                        Handler(Looper.getMainLooper()).post(PageImageTask(self, buffer, width, height))
                    }
                    pdfRenderer.close()
                    fis.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    error = e.message
                    // What was opened before the failure is released, and the temporary file goes.
                    if (pdfRenderer != null) pdfRenderer.close() else parcelFileDescriptor?.close()
                    fis?.close()
                    tempFile?.delete()
                }
                // The finish notice is always posted. error stays null on success and holds the
                // exception's message on failure, e.g. for a page index beyond the document.
                Handler(Looper.getMainLooper()).post(RasterFinishTask(self, error, 0))
            }

            // Builds FirebaseOptions-style options from the message, initializes an app under
            // name, and settles the caller's completion source with the result of
            // InitializeAppTask.
            7 -> {
                val self = first as FirebaseCorePlugin
                val appOptions = second as AppOptionsMessage
                val name = third as String
                val taskCompletionSource = fourth as TaskCompletionSource<Any?>
                try {
                    val apiKey = appOptions.apiKey
                    // Empty or missing API key or app id fails the check, and the exception
                    // reaches setException below.
                    Checks.checkNotEmpty(apiKey, "ApiKey must be set.")
                    val appId = appOptions.appId
                    Checks.checkNotEmpty(appId, "ApplicationId must be set.")
                    val databaseUrl = appOptions.databaseUrl
                    val messagingSenderId = appOptions.messagingSenderId
                    val projectId = appOptions.projectId
                    val storageBucket = appOptions.storageBucket
                    val trackingId = appOptions.trackingId
                    val clientId = appOptions.clientId
                    val options =
                        AppOptions(appId, apiKey, databaseUrl, trackingId, messagingSenderId, storageBucket, clientId, projectId)
                    try {
                        Looper.prepare()
                    } catch (e: java.lang.Exception) {
                        // The thread may already have a looper.
                    }
                    val tenantId = appOptions.tenantId
                    // A tenant id is stored under the app name only when present; without one, any
                    // earlier entry for that name stays.
                    if (tenantId != null) {
                        FirebaseCorePlugin.tenantIds.put(name, tenantId)
                    }
                    val firebaseApp =
                        AppInstance.initialize(self.applicationContext, options, name)
                    val task = TaskCompletionSource<Any?>()
                    FlutterFirebasePlugin.cachedThreadPool.execute(InitializeAppTask(self, firebaseApp, task))
                    // Tasks.await blocks this thread until the init task settles, and a failed
                    // task throws into the catch below. Tasks.await also throws when called on the
                    // main thread, so this branch must run off it.
                    taskCompletionSource.setResult(Tasks.await(task.task) as AppInitResult)
                } catch (e: java.lang.Exception) {
                    taskCompletionSource.setException(e)
                }
            }

            // Fetches an aggregate query and maps each requested field to a result message,
            // reporting any failure to the callback.
            8 -> {
                val aggregateQuery = first as AggregateQuery
                val source = second as AggregateSourceMessage
                val aggregateFieldsModel = third as List<AggregateQueryField>
                val callback = fourth as ResultCallback

                try {
                    // Only the first source value (ordinal 0) is accepted; any other throws and is
                    // reported through ErrorReporting.
                    if (source.ordinal != 0) {
                        throw IllegalArgumentException("Unknown AggregateSource value: $source")
                    }
                    val snapshot =
                        Tasks.await(aggregateQuery.fetch())
                    val aggregateFields = ArrayList<AggregateResultMessage>()
                    for (aggregateFieldModel in aggregateFieldsModel) {
                        // Ordinal 0 is count, 1 sum and 2 average; other types add nothing to the
                        // result list.
                        when (aggregateFieldModel.type.ordinal) {
                            0 -> {
                                val value = snapshot.count().toDouble()
                                val type = AggregateTypeMessage.COUNT
                                val aggregateField = AggregateResultMessage()
                                aggregateField.type = type
                                aggregateField.field = null
                                aggregateField.value = value
                                aggregateFields.add(aggregateField)
                            }

                            1 -> {
                                // The sum is read back by rebuilding a SumAggregate for the field
                                // with alias sum. A missing value makes requireNonNull throw, and
                                // the callback gets the error.
                                val sum = snapshot.get(SumAggregate(FieldPath.fromString(aggregateFieldModel.field), "sum"))
                                Objects.requireNonNull(sum)
                                val value = (sum as Number).toDouble()
                                val fieldIdentifier = aggregateFieldModel.field
                                val type = AggregateTypeMessage.SUM
                                val aggregateField = AggregateResultMessage()
                                aggregateField.type = type
                                aggregateField.field = fieldIdentifier
                                aggregateField.value = value
                                aggregateFields.add(aggregateField)
                            }

                            2 -> {
                                // Unlike sum, a null average is kept and stored as a null value.
                                val value = snapshot.getNumber(AverageAggregate(FieldPath.fromString(aggregateFieldModel.field), "average"))

                                val fieldIdentifier = aggregateFieldModel.field
                                val type = AggregateTypeMessage.AVERAGE
                                val aggregateField = AggregateResultMessage()
                                aggregateField.type = type
                                aggregateField.field = fieldIdentifier
                                aggregateField.value = value?.toDouble()
                                aggregateFields.add(aggregateField)
                            }

                            else -> {}
                        }
                    }
                    callback.success(aggregateFields)
                } catch (e: Exception) {
                    ErrorReporting.report(callback, e)
                }
            }

            // Runs a pipeline on the app's Firestore and converts each result to a message with
            // its path, create and update times as epoch milliseconds, and data converted to a
            // map.
            9 -> {
                val app = first as AppMessage
                val stages = second as List<*>
                val options = third as Map<*, *>
                val callback = fourth as ResultCallback

                try {
                    val firestore = FirestorePlugin.getFirestore(app)
                    val snapshot = FirestoreSupport.executePipeline(firestore, stages, options)
                    val results = ArrayList<PipelineResultMessage>()
                    for (pipelineResult in snapshot.results) {
                        val reference = pipelineResult.reference
                        // Reference, create time and update time may each be null, and the
                        // matching message field is then left null.
                        val path = if (reference != null) reference.path() else null

                        val createTimestamp = pipelineResult.createTime
                        val createTime = if (createTimestamp != null) createTimestamp.toDate().time else null
                        val updateTimestamp = pipelineResult.updateTime
                        val updateTime = if (updateTimestamp != null) updateTimestamp.toDate().time else null
                        val data =
                            pipelineResult.converter.toMap(pipelineResult.data)
                        val resultMessage = PipelineResultMessage()
                        resultMessage.path = path
                        resultMessage.createTime = createTime
                        resultMessage.updateTime = updateTime
                        resultMessage.data = data
                        results.add(resultMessage)
                    }

                    var executionTime: Long? = null
                    val executionTimestamp = snapshot.executionTime
                    if (executionTimestamp != null) {
                        executionTime = executionTimestamp.toDate().time
                    }

                    val snapshotMessage = PipelineSnapshotMessage()
                    snapshotMessage.results = results
                    // A snapshot without an execution time fails with IllegalStateException,
                    // reported to the callback even though the results were already built.
                    if (executionTime == null) {
                        throw IllegalStateException("Nonnull field \"executionTime\" is null.")
                    }
                    snapshotMessage.executionTime = executionTime
                    callback.success(snapshotMessage)
                } catch (e: Exception) {
                    ErrorReporting.report(callback, e)
                }
            }

            else -> {
                // Any other kind looks up a loaded named query and runs it with the requested
                // source, mapping the snapshot with the requested server-timestamp behavior. Both
                // awaits block this thread.
                val app = first as AppMessage
                val name = second as String
                val callback = third as ResultCallback
                val options = fourth as GetOptions
                try {
                    val query = Tasks.await(FirestorePlugin.getFirestore(app).getNamedQuery(name))
                    // A missing named query is sent to callback.error directly as a
                    // NullPointerException rather than through ErrorReporting.
                    if (query == null) {
                        callback.error(NullPointerException("Named query has not been found. Please check it has been loaded properly via loadBundle()."))
                    } else {
                        val documentSet = Tasks.await(query.get(Converters.toSource(options.source)))
                        callback.success(Converters.toQuerySnapshotMessage(documentSet, Converters.toServerTimestampBehavior(options.serverTimestampBehavior)))
                    }
                } catch (e: Exception) {
                    ErrorReporting.report(callback, e)
                }
            }
        }
    }

}
