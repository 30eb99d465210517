// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here serves:
// an in-memory document database, one per process, with only the members the app calls.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)

@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND }
}

enum class Source { DEFAULT, SERVER, CACHE }

enum class MetadataChanges { EXCLUDE, INCLUDE }

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic fun merge(): SetOptions = SetOptions(true)
    }
}

class FieldPath private constructor() {
    companion object {
        private val documentId = FieldPath()
        @JvmStatic fun documentId(): FieldPath = documentId
    }
}

/** Sentinels resolved against the stored value when a write commits. */
sealed class FieldValue {
    internal object ServerTimestamp : FieldValue()
    internal object Delete : FieldValue()
    internal class ArrayUnion(val elements: List<Any?>) : FieldValue()
    internal class ArrayRemove(val elements: List<Any?>) : FieldValue()
    internal class Increment(val by: Long) : FieldValue()

    companion object {
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp
        @JvmStatic fun delete(): FieldValue = Delete
        @JvmStatic fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.map(Values::encode))
        @JvmStatic fun arrayRemove(vararg elements: Any?): FieldValue = ArrayRemove(elements.map(Values::encode))
        @JvmStatic fun increment(l: Long): FieldValue = Increment(l)
    }
}

class FirebaseFirestore private constructor() {
    private val lock = Any()
    private val documents = HashMap<String, Map<String, Any?>>()
    private val watches = CopyOnWriteArrayList<Watch<*>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, Values.path(collectionPath))

    fun batch(): WriteBatch = WriteBatch(this)

    fun runBatch(batchFunction: WriteBatch.Function): Task<Void> = batch().also(batchFunction::apply).commit()

    /** The function runs once under the database lock, so nothing commits in between and no retry is needed. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = synchronized(lock) {
        // The function runs once on the caller's thread, while the SDK runs it off the main
        // thread, retries it on contention and rejects a read made after a write; none of that
        // happens here.
        try {
            val transaction = Transaction()
            val result = updateFunction.apply(transaction)
            commitNow(transaction.writes)
            @Suppress("UNCHECKED_CAST")
            Tasks.forResult(result as TResult)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(lock) { documents[path] }

    internal fun children(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        documents.entries.filter { it.key.substringBeforeLast('/') == collectionPath }.map { it.key to it.value }
    }

    /**
     * The write is applied before this returns and the task is already complete, while the SDK
     * applies it locally and completes the task once the server confirms it.
     */
    internal fun commit(writes: List<Write>): Task<Void> = try {
        commitNow(writes)
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** Applies all writes or, when one fails, none; then tells the listeners whose result changed. */
    internal fun commitNow(writes: List<Write>) {
        synchronized(lock) {
            val staged = LinkedHashMap<String, Map<String, Any?>?>()
            writes.forEach { write ->
                val current = if (staged.containsKey(write.path)) staged[write.path] else documents[write.path]
                staged[write.path] = write.applyTo(current)
            }
            staged.forEach { (path, data) -> if (data == null) documents.remove(path) else documents[path] = data }
            watches.forEach { it.refresh() }
        }
    }

    internal fun <T> watch(compute: () -> T, listener: EventListener<T>): ListenerRegistration {
        val watch = Watch(compute, listener)
        synchronized(lock) {
            watches.add(watch)
            watch.refresh()
        }
        return ListenerRegistration {
            watch.active = false
            watches.remove(watch)
        }
    }

    /** A listener, called on the main thread as the SDK does, whenever its result differs from the last one. */
    private class Watch<T>(val compute: () -> T, val listener: EventListener<T>) {
        @Volatile var active = true
        private var last: Any? = Unit

        fun refresh() {
            val value = compute()
            val key = when (value) {
                is DocumentSnapshot -> value.data
                is QuerySnapshot -> value.documents.map { it.id to it.data }
                else -> value
            }
            if (key == last) return
            last = key
            Handler(Looper.getMainLooper()).post { if (active) listener.onEvent(value, null) }
        }
    }

    companion object {
        private val single by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance(): FirebaseFirestore = single
    }
}

/** One write of a commit: the document's new data from its current data (null: missing or deleted). */
internal class Write(val path: String, val applyTo: (Map<String, Any?>?) -> Map<String, Any?>?) {
    companion object {
        fun set(ref: DocumentReference, data: Any, options: SetOptions? = null): Write {
            val fields = Values.encodeDocument(data)
            val merge = options?.merge == true
            return Write(ref.path) { current ->
                val target = if (merge) current.orEmpty().toMutableMap() else mutableMapOf()
                fields.forEach { (key, value) -> Values.put(target, listOf(key), value, merge) }
                target
            }
        }

        fun update(ref: DocumentReference, data: Map<String, Any?>): Write {
            val fields = data.map { (key, value) -> key.split('.') to Values.encode(value) }
            return Write(ref.path) { current ->
                if (current == null) throw FirebaseFirestoreException("No document to update: ${ref.path}", FirebaseFirestoreException.Code.NOT_FOUND)
                val target = current.toMutableMap()
                fields.forEach { (path, value) -> Values.put(target, path, value, false) }
                target
            }
        }

        fun update(ref: DocumentReference, field: String, value: Any?, more: Array<out Any?>): Write {
            require(more.size % 2 == 0) { "Field and value arguments must come in pairs" }
            val data = LinkedHashMap<String, Any?>()
            data[field] = value
            more.toList().chunked(2).forEach { (key, next) -> data[key as String] = next }
            return update(ref, data)
        }

        fun delete(ref: DocumentReference): Write = Write(ref.path) { null }
    }
}

class Transaction internal constructor() {
    internal val writes = mutableListOf<Write>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult?
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.snapshot()

    fun set(documentRef: DocumentReference, data: Any): Transaction = also { writes += Write.set(documentRef, data) }

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): Transaction =
        also { writes += Write.set(documentRef, data, options) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction = also { writes += Write.update(documentRef, data) }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): Transaction =
        also { writes += Write.update(documentRef, field, value, moreFieldsAndValues) }

    fun delete(documentRef: DocumentReference): Transaction = also { writes += Write.delete(documentRef) }
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    fun interface Function {
        fun apply(batch: WriteBatch)
    }

    fun set(documentRef: DocumentReference, data: Any): WriteBatch = also { writes += Write.set(documentRef, data) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = also { writes += Write.update(documentRef, data) }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): WriteBatch =
        also { writes += Write.update(documentRef, field, value, moreFieldsAndValues) }

    fun delete(documentRef: DocumentReference): WriteBatch = also { writes += Write.delete(documentRef) }

    fun commit(): Task<Void> = firestore.commit(writes.toList())
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/${Values.path(collectionPath)}")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    /**
     * The source is ignored: CACHE also reads the live data, while the SDK reads only its local
     * cache and fails for a document it lacks.
     */
    fun get(source: Source): Task<DocumentSnapshot> = get()

    fun set(data: Any): Task<Void> = firestore.commit(listOf(Write.set(this, data)))

    fun set(data: Any, options: SetOptions): Task<Void> = firestore.commit(listOf(Write.set(this, data, options)))

    fun update(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(Write.update(this, data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        firestore.commit(listOf(Write.update(this, field, value, moreFieldsAndValues)))

    fun delete(): Task<Void> = firestore.commit(listOf(Write.delete(this)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration = firestore.watch(::snapshot, listener)

    internal fun snapshot() = DocumentSnapshot(this, firestore.read(path))

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "DocumentReference($path)"
}

class SnapshotMetadata internal constructor() {
    /**
     * Always false, as writes apply at once, while the SDK reports true until the server confirms
     * a local write.
     */
    fun hasPendingWrites(): Boolean = false
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, internal val fields: Map<String, Any?>?) {
    val id: String get() = reference.id
    val metadata: SnapshotMetadata = SnapshotMetadata()
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields?.let { Values.copy(it) as Map<String, Any> }

    fun exists(): Boolean = fields != null

    fun contains(field: String): Boolean = Values.at(fields, field) !== Values.Missing

    fun get(field: String): Any? = Values.at(fields, field).takeIf { it !== Values.Missing }?.let(Values::copy)

    fun getString(field: String): String? = typed(field)
    fun getBoolean(field: String): Boolean? = typed(field)
    fun getTimestamp(field: String): Timestamp? = typed(field)
    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun <T> toObject(valueType: Class<T>): T? = fields?.let { Mapper.toObject(it, valueType, reference) }

    private inline fun <reified T> typed(field: String): T? = when (val value = get(field)) {
        null -> null
        is T -> value
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(DocumentSnapshot) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
    private val after: DocumentSnapshot? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filters: List<(DocumentSnapshot) -> Boolean> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limit: Long? = this.limit,
        after: DocumentSnapshot? = this.after,
    ) = Query(firestore, collectionPath, filters, orders, limit, after)

    private fun where(field: String, test: (Any?) -> Boolean) =
        copy(filters = filters + { doc: DocumentSnapshot -> Values.at(doc.fields, field).let { it !== Values.Missing && test(it) } })

    fun whereEqualTo(field: String, value: Any?): Query = Values.encode(value).let { wanted -> where(field) { Values.compare(it, wanted) == 0 } }

    fun whereArrayContains(field: String, value: Any): Query =
        Values.encode(value).let { wanted -> where(field) { it is List<*> && it.any { element -> Values.compare(element, wanted) == 0 } } }

    /** Like the SDK, an inequality orders by its field unless an order is given. */
    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query = Values.encode(value).let { bound ->
        where(field) { Values.typeOrder(it) == Values.typeOrder(bound) && Values.compare(it, bound) >= 0 }
            .let { if (orders.isEmpty()) it.copy(orders = listOf(field to Direction.ASCENDING)) else it }
    }

    /**
     * The field path is ignored and the ids are always matched against the document id, while the
     * SDK filters on the given path.
     */
    fun whereIn(fieldPath: FieldPath, values: List<Any>): Query {
        val ids = values.map { if (it is DocumentReference) it.id else it.toString() }.toSet()
        return copy(filters = filters + { doc: DocumentSnapshot -> doc.id in ids })
    }

    fun orderBy(field: String, direction: Direction): Query = copy(orders = orders + (field to direction))

    fun limit(limit: Long): Query = copy(limit = limit)

    fun startAfter(snapshot: DocumentSnapshot): Query = copy(after = snapshot)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    /**
     * The source is ignored here, as in DocumentReference.get(source).
     */
    fun get(source: Source): Task<QuerySnapshot> = get()

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = firestore.watch(::snapshot, listener)

    /**
     * The metadata option is ignored, so no event fires for a metadata-only change, as one can in
     * the SDK with INCLUDE.
     */
    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<QuerySnapshot>): ListenerRegistration =
        addSnapshotListener(listener)

    /** Documents missing an ordered field are left out; ties fall back to the document id, in the last order's direction. */
    private val order = Comparator<DocumentSnapshot> { a, b ->
        orders.forEach { (field, direction) ->
            val c = Values.compare(Values.at(a.fields, field), Values.at(b.fields, field))
            if (c != 0) return@Comparator if (direction == Direction.ASCENDING) c else -c
        }
        val c = a.id.compareTo(b.id)
        if (orders.lastOrNull()?.second == Direction.DESCENDING) -c else c
    }

    internal fun snapshot(): QuerySnapshot {
        var docs = firestore.children(collectionPath)
            .map { (path, data) -> DocumentSnapshot(DocumentReference(firestore, path), data) }
            .filter { doc -> filters.all { it(doc) } && orders.all { Values.at(doc.fields, it.first) !== Values.Missing } }
            .sortedWith(order)
        after?.let { cursor -> docs = docs.filter { order.compare(it, cursor) > 0 } }
        limit?.let { docs = docs.take(it.toInt()) }
        return QuerySnapshot(docs)
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(): DocumentReference = document(Values.newId())

    /**
     * The segment count is not checked, while the SDK throws when the joined path does not name a
     * document, that is, when it has an odd number of segments.
     */
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/${Values.path(documentPath)}")

    fun add(data: Any): Task<DocumentReference> = document().let { ref ->
        try {
            firestore.commitNow(listOf(Write.set(ref, data)))
            Tasks.forResult(ref)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}

/** Stored values: Long, Double, Boolean, String, Timestamp, DocumentReference, List and Map, as the real database keeps them. */
internal object Values {
    val Missing = Any()

    fun path(path: String) = path.split('/').filter(String::isNotEmpty).joinToString("/")

    private val random = java.security.SecureRandom()

    fun newId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..20).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    fun at(fields: Map<String, Any?>?, field: String): Any? {
        var value: Any? = fields ?: return Missing
        field.split('.').forEach { key ->
            val map = value as? Map<*, *> ?: return Missing
            if (!map.containsKey(key)) return Missing
            value = map[key]
        }
        return value
    }

    fun copy(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { it.key as String to copy(it.value) }
        is List<*> -> value.mapTo(ArrayList(), ::copy)
        else -> value
    }

    fun encodeDocument(data: Any): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return encode(data) as? Map<String, Any?> ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a custom object")
    }

    fun encode(value: Any?): Any? = when (value) {
        // Short, Byte and arrays are accepted here, while the SDK's mapper rejects them and asks
        // for int, long, float, double or a List.
        null, is String, is Boolean, is Long, is Double, is Timestamp, is DocumentReference, is FieldValue -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Date -> Timestamp(value)
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { it.key.toString() to encode(it.value) }
        is Iterable<*> -> value.map(::encode)
        is Array<*> -> value.map(::encode)
        else -> Mapper.toMap(value)
    }

    /** Writes [value] at the field path [path] inside [target]; a merge keeps the fields of nested maps it does not name. */
    fun put(target: MutableMap<String, Any?>, path: List<String>, value: Any?, merge: Boolean) {
        val key = path.first()
        if (path.size > 1) {
            @Suppress("UNCHECKED_CAST")
            val child = (target[key] as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
            put(child, path.drop(1), value, merge)
            target[key] = child
            return
        }
        when (value) {
            FieldValue.Delete -> target.remove(key)
            // The device clock's time is stored at once, while in the SDK snapshots show null
            // until the server sets its own time.
            FieldValue.ServerTimestamp -> target[key] = Timestamp.now()
            is FieldValue.ArrayUnion -> {
                val list = (target[key] as? List<*>).orEmpty().toMutableList()
                value.elements.forEach { element -> if (list.none { compare(it, element) == 0 }) list += element }
                target[key] = list
            }
            is FieldValue.ArrayRemove -> target[key] = (target[key] as? List<*>).orEmpty().filter { element -> value.elements.none { compare(it, element) == 0 } }
            is FieldValue.Increment -> target[key] = when (val old = target[key]) {
                is Long -> old + value.by
                is Double -> old + value.by
                else -> value.by
            }
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val child = if (merge) (target[key] as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf() else mutableMapOf()
                value.forEach { (k, v) -> put(child, listOf(k as String), v, merge) }
                target[key] = child
            }
            else -> target[key] = value
        }
    }

    fun typeOrder(value: Any?): Int = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is DocumentReference -> 6
        is List<*> -> 8
        is Map<*, *> -> 9
        else -> 10
    }

    /** The database's order across types: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
    fun compare(a: Any?, b: Any?): Int {
        val byType = typeOrder(a).compareTo(typeOrder(b))
        if (byType != 0) return byType
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
            is List<*> -> {
                val other = b as List<*>
                a.zip(other).map { (x, y) -> compare(x, y) }.firstOrNull { it != 0 } ?: a.size.compareTo(other.size)
            }
            is Map<*, *> -> {
                val left = a.entries.sortedBy { it.key as String }
                val right = (b as Map<*, *>).entries.sortedBy { it.key as String }
                left.zip(right).map { (x, y) -> (x.key as String).compareTo(y.key as String).takeIf { it != 0 } ?: compare(x.value, y.value) }
                    .firstOrNull { it != 0 } ?: left.size.compareTo(right.size)
            }
            else -> 0
        }
    }
}

/**
 * Maps the app's model classes to and from documents as the SDK does: bean getters name the
 * properties (@PropertyName renames, @Exclude drops them), the no-argument constructor and the
 * backing fields fill an object, and @DocumentId receives the document's id.
 */
internal object Mapper {
    private class Property(val name: String, val getter: Method?, val field: Field?, val documentId: Boolean)

    private val cache = HashMap<Class<*>, List<Property>>()

    private fun properties(type: Class<*>): List<Property> = synchronized(cache) {
        cache.getOrPut(type) {
            val fields = generateSequence(type) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }.toList()
            val getters = type.methods.filter {
                it.parameterCount == 0 && !Modifier.isStatic(it.modifiers) && it.name != "getClass" && it.returnType != Void.TYPE &&
                    ((it.name.startsWith("get") && it.name.length > 3) ||
                        (it.name.startsWith("is") && it.name.length > 2 && (it.returnType == java.lang.Boolean.TYPE || it.returnType == java.lang.Boolean::class.java)))
            }
            val byGetter = getters.map { getter ->
                val bare = getter.name.removePrefix(if (getter.name.startsWith("get")) "get" else "is")
                val field = fields.firstOrNull { it.name == getter.name || it.name == bare.replaceFirstChar(Char::lowercaseChar) }
                val excluded = getter.isAnnotationPresent(Exclude::class.java) || field?.isAnnotationPresent(Exclude::class.java) == true
                val name = getter.getAnnotation(PropertyName::class.java)?.value ?: field?.getAnnotation(PropertyName::class.java)?.value
                    ?: bare.replaceFirstChar(Char::lowercaseChar)
                Property(name, getter, field, getter.isAnnotationPresent(DocumentId::class.java) || field?.isAnnotationPresent(DocumentId::class.java) == true)
                    .takeUnless { excluded }
            }.filterNotNull()
            byGetter.onEach { it.field?.isAccessible = true }
        }
    }

    /**
     * Only getters are read, so a public field without a getter is not stored, while the SDK's
     * mapper also stores public fields.
     */
    fun toMap(value: Any): Map<String, Any?> =
        properties(value.javaClass).filter { !it.documentId && it.getter != null }
            .associateTo(LinkedHashMap()) { it.name to Values.encode(it.getter!!.invoke(value)) }

    fun <T> toObject(data: Map<String, Any?>, type: Class<T>, reference: DocumentReference?): T {
        val constructor = try {
            type.getDeclaredConstructor().apply { isAccessible = true }
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Class ${type.name} does not define a no-argument constructor.", e)
        }
        val instance = constructor.newInstance()
        properties(type).forEach { property ->
            val field = property.field ?: return@forEach
            if (property.documentId) {
                if (reference != null) field.set(instance, if (field.type == DocumentReference::class.java) reference else reference.id)
            } else if (data.containsKey(property.name)) {
                val value = convert(data[property.name], field.genericType, property.name)
                if (value != null || !field.type.isPrimitive) field.set(instance, value)
            }
        }
        return instance
    }

    private fun raw(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> raw(type.rawType)
        is WildcardType -> raw(type.upperBounds.first())
        else -> Any::class.java
    }

    private fun argument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.get(index)?.let { if (it is WildcardType) it.upperBounds.first() else it }
            ?: Any::class.java

    private fun convert(value: Any?, type: Type, name: String): Any? {
        if (value == null) return null
        val target = raw(type)
        fun fail(): Nothing = throw RuntimeException("Could not deserialize object. Failed to convert value of type ${value.javaClass.name} to ${target.simpleName} (found in field '$name')")
        return when {
            target == Any::class.java -> Values.copy(value)
            target == String::class.java -> value as? String ?: fail()
            // Out-of-range numbers wrap here, while the SDK throws when a long does not fit in an
            // int.
            target == Int::class.javaPrimitiveType || target == Int::class.javaObjectType -> (value as? Number ?: fail()).toInt()
            target == Long::class.javaPrimitiveType || target == Long::class.javaObjectType -> (value as? Number ?: fail()).toLong()
            target == Double::class.javaPrimitiveType || target == Double::class.javaObjectType -> (value as? Number ?: fail()).toDouble()
            target == Float::class.javaPrimitiveType || target == Float::class.javaObjectType -> (value as? Number ?: fail()).toFloat()
            target == Short::class.javaPrimitiveType || target == Short::class.javaObjectType -> (value as? Number ?: fail()).toShort()
            target == Boolean::class.javaPrimitiveType || target == Boolean::class.javaObjectType -> value as? Boolean ?: fail()
            target == Timestamp::class.java -> value as? Timestamp ?: fail()
            target == Date::class.java -> (value as? Timestamp ?: fail()).toDate()
            target == DocumentReference::class.java -> value as? DocumentReference ?: fail()
            target.isEnum -> target.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail()
            Set::class.java.isAssignableFrom(target) -> (value as? List<*> ?: fail()).mapTo(LinkedHashSet()) { convert(it, argument(type, 0), name) }
            Collection::class.java.isAssignableFrom(target) -> (value as? List<*> ?: fail()).mapTo(ArrayList()) { convert(it, argument(type, 0), name) }
            Map::class.java.isAssignableFrom(target) -> (value as? Map<*, *> ?: fail()).entries
                .associateTo(LinkedHashMap()) { it.key as String to convert(it.value, argument(type, 1), name) }
            else -> @Suppress("UNCHECKED_CAST") toObject(value as? Map<String, Any?> ?: fail(), target, null)
        }
    }
}
