// Stand-in for Realm's class of the same name (in-memory, for running on the JVM).
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

/**
 * A view on the one in-memory store of this process. Instances are cheap and close() does
 * nothing; every instance sees the same objects. Writes happen inside transactions, which run one
 * at a time under a single lock.
 */
public class Realm implements Closeable {

    /** A write transaction: a block of code run with the store locked, committed at its end. */
    public interface Transaction {
        void execute(Realm realm);

        /** Told on the calling thread that an async transaction was committed. */
        interface OnSuccess {
            void onSuccess();
        }

        /** Told on the calling thread that an async transaction failed and was rolled back. */
        interface OnError {
            void onError(Throwable error);
        }
    }

    static final Store STORE = new Store();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "realm-async-transaction");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile boolean initialized;

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Only a flag is set here; Realm's own init also loads its native library and sets up the
     * default configuration, and this stub never touches the context's files.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        initialized = true;
    }

    /**
     * Each call makes a new view on the shared STORE, whereas Realm hands back a cached,
     * reference-counted instance per thread.
     */
    public static Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(STORE);
    }

    /**
     * Nothing is released and the instance stays usable after close(), unlike Realm, which frees
     * an instance once it has been closed as often as it was got and throws on later use.
     */
    @Override
    public void close() {
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz, Collections.emptyList());
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        store.begin();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            store.cancel();
            throw e;
        }
        store.commit();
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    /**
     * Runs the transaction on a background thread. The callbacks run on this thread's Looper when
     * it has one, else on the background thread.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
            Transaction.OnError onError) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        // Realm refuses callbacks on a thread without a Looper with IllegalStateException, where
        // this stub runs them on the worker; this method also returns no RealmAsyncTask to cancel
        // the transaction with.
        Looper looper = Looper.myLooper();
        WORKER.execute(() -> {
            Throwable failure = null;
            try {
                new Realm(store).executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            }
            Throwable error = failure;
            if (error == null && onSuccess != null) {
                deliver(looper, onSuccess::onSuccess);
            } else if (error != null && onError != null) {
                deliver(looper, () -> onError.onError(error));
            } else if (error != null) {
                error.printStackTrace();
            }
        });
    }

    /** Stores a deep copy of the object and returns the stored copy. */
    public <E extends RealmModel> E copyToRealm(E object) {
        // The stored copy is a plain instance of the model class, not a Realm proxy, so its fields
        // can be set outside a write transaction without the IllegalStateException Realm throws,
        // and such writes reach the store at once.
        return store.copyIn(object, false);
    }

    /** Like copyToRealm, but an object with the same primary key is overwritten. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (object != null && Model.of(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass());
        }
        return store.copyIn(object, true);
    }

    /** Stores a deep copy; an object with the same primary key (if the class has one) is overwritten. */
    public void insertOrUpdate(RealmModel object) {
        store.copyIn(object, true);
    }

    public void deleteAll() {
        store.checkWrite();
        // Objects handed out before stay readable Java objects, while in Realm they become invalid
        // and throw on access.
        store.tables.clear();
        store.managed.clear();
        store.version++;
    }

    static void deliver(Looper looper, Runnable action) {
        if (looper != null) {
            new Handler(looper).post(action);
        } else {
            action.run();
        }
    }

    /** The stored fields of one model class, found by reflection. */
    static final class Model {
        private static final Map<Class<?>, Model> MODELS = new ConcurrentHashMap<>();

        final Class<?> type;
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> names = new HashMap<>();
        Field primaryKey;

        static Model of(Class<?> type) {
            return MODELS.computeIfAbsent(type, Model::new);
        }

        private Model(Class<?> type) {
            this.type = type;
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.add(f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        primaryKey = f;
                    }
                }
            }
            // The stored name (from @RealmField, else the Java name) wins over another field's Java name.
            for (Field f : fields) {
                if (names.put(storedName(f), f) != null) {
                    throw new IllegalStateException("Two fields of " + type.getName() + " are stored as '"
                            + storedName(f) + "'");
                }
            }
            for (Field f : fields) {
                names.putIfAbsent(f.getName(), f);
            }
        }

        private static String storedName(Field f) {
            RealmField annotation = f.getAnnotation(RealmField.class);
            if (annotation == null) {
                return f.getName();
            }
            return annotation.value().isEmpty() ? annotation.name() : annotation.value();
        }

        Field field(String name) {
            Field f = names.get(name);
            if (f == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + type.getSimpleName() + "'.");
            }
            return f;
        }

        Object get(Field f, Object target) {
            try {
                return f.get(target);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Field f, Object target, Object value) {
            try {
                f.set(target, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        Object newInstance() {
            try {
                Constructor<?> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                return ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type.getName() + " needs a constructor without arguments", e);
            }
        }

        /** The field values, with lists and maps copied: compares equal while nothing changed. */
        Object[] values(Object target) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                Object value = get(fields.get(i), target);
                if (value instanceof List) {
                    value = new ArrayList<>((List<?>) value);
                } else if (value instanceof Map) {
                    value = new LinkedHashMap<>((Map<?, ?>) value);
                }
                values[i] = value;
            }
            return values;
        }

        Object[] references(Object target) {
            Object[] references = new Object[fields.size()];
            for (int i = 0; i < references.length; i++) {
                references[i] = get(fields.get(i), target);
            }
            return references;
        }

        @SuppressWarnings("unchecked")
        void restore(Object target, Object[] references, Object[] values) {
            for (int i = 0; i < references.length; i++) {
                set(fields.get(i), target, references[i]);
                if (references[i] instanceof List) {
                    ((List<Object>) references[i]).clear();
                    ((List<Object>) references[i]).addAll((List<Object>) values[i]);
                } else if (references[i] instanceof Map) {
                    ((Map<Object, Object>) references[i]).clear();
                    ((Map<Object, Object>) references[i]).putAll((Map<Object, Object>) values[i]);
                }
            }
        }
    }

    /** A change listener with the Looper it was added on and what it last saw. */
    static final class Watch {
        final Object target;
        final RealmChangeListener<Object> listener;
        final Looper looper;
        Object seen;

        Watch(Object target, RealmChangeListener<Object> listener, Looper looper) {
            this.target = target;
            this.listener = listener;
            this.looper = looper;
        }
    }

    /** The stored objects, in insertion order per class. */
    static final class Store {
        private static final Object DELETED = new Object();

        final ReentrantLock lock = new ReentrantLock();
        final Map<Class<?>, List<Object>> tables = new HashMap<>();
        final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<>());
        final List<Watch> watches = new ArrayList<>();
        long version;
        private Map<Class<?>, List<Object>> savedTables;
        private IdentityHashMap<Object, Object[][]> savedObjects;

        void begin() {
            if (lock.isHeldByCurrentThread()) {
                throw new IllegalStateException("The Realm is already in a write transaction");
            }
            lock.lock();
            savedTables = new HashMap<>();
            savedObjects = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
                savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
                Model model = Model.of(table.getKey());
                for (Object o : table.getValue()) {
                    savedObjects.put(o, new Object[][] {model.references(o), model.values(o)});
                }
            }
        }

        void cancel() {
            try {
                tables.clear();
                tables.putAll(savedTables);
                managed.clear();
                for (Map.Entry<Object, Object[][]> saved : savedObjects.entrySet()) {
                    Object o = saved.getKey();
                    Model.of(o.getClass()).restore(o, saved.getValue()[0], saved.getValue()[1]);
                    managed.add(o);
                }
                version++;
            } finally {
                savedTables = null;
                savedObjects = null;
                lock.unlock();
            }
        }

        void commit() {
            List<Watch> changed = new ArrayList<>();
            try {
                savedTables = null;
                savedObjects = null;
                version++;
                for (Watch watch : new ArrayList<>(watches)) {
                    Object now = fingerprint(watch.target);
                    if (!Objects.equals(now, watch.seen)) {
                        watch.seen = now;
                        changed.add(watch);
                        if (now == DELETED) {
                            watches.remove(watch);
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
            for (Watch watch : changed) {
                deliver(watch.looper, () -> watch.listener.onChange(watch.target));
            }
        }

        void checkWrite() {
            if (!lock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }

        boolean isManaged(Object o) {
            lock.lock();
            try {
                return managed.contains(o);
            } finally {
                lock.unlock();
            }
        }

        @SuppressWarnings("unchecked")
        <E> List<E> select(Class<E> type, List<Predicate<Object>> filters) {
            lock.lock();
            try {
                List<E> rows = new ArrayList<>();
                for (Object o : tables.getOrDefault(type, Collections.emptyList())) {
                    if (filters.stream().allMatch(filter -> filter.test(o))) {
                        rows.add((E) o);
                    }
                }
                return rows;
            } finally {
                lock.unlock();
            }
        }

        @SuppressWarnings("unchecked")
        void watch(Object target, RealmChangeListener<?> listener) {
            if (listener == null) {
                throw new IllegalArgumentException("Listener should not be null");
            }
            lock.lock();
            try {
                // Looper.myLooper() may be null here, and the listener is still accepted and later
                // runs on the committing thread, whereas Realm throws IllegalStateException for a
                // listener added on a thread without a Looper.
                Watch watch = new Watch(target, (RealmChangeListener<Object>) listener, Looper.myLooper());
                watch.seen = fingerprint(target);
                watches.add(watch);
            } finally {
                lock.unlock();
            }
        }

        void unwatch(Object target, RealmChangeListener<?> listener) {
            lock.lock();
            try {
                watches.removeIf(watch -> watch.target == target && (listener == null || watch.listener == listener));
            } finally {
                lock.unlock();
            }
        }

        private Object fingerprint(Object target) {
            if (target instanceof RealmResults) {
                List<Object> seen = new ArrayList<>();
                for (Object row : ((RealmResults<?>) target).query()) {
                    seen.add(row);
                    seen.add(Arrays.asList(Model.of(row.getClass()).values(row)));
                }
                return seen;
            }
            return managed.contains(target) ? Arrays.asList(Model.of(target.getClass()).values(target)) : DELETED;
        }

        @SuppressWarnings("unchecked")
        <E> E copyIn(E object, boolean update) {
            if (object == null) {
                throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
            }
            checkWrite();
            return (E) copyModel(object, update, new IdentityHashMap<>());
        }

        private Object copyModel(Object source, boolean update, IdentityHashMap<Object, Object> done) {
            if (managed.contains(source)) {
                return source;
            }
            Object target = done.get(source);
            if (target != null) {
                return target;
            }
            Model model = Model.of(source.getClass());
            List<Object> table = tables.computeIfAbsent(source.getClass(), type -> new ArrayList<>());
            if (model.primaryKey != null) {
                Object key = model.get(model.primaryKey, source);
                for (Object stored : table) {
                    if (Objects.equals(key, model.get(model.primaryKey, stored))) {
                        target = stored;
                        break;
                    }
                }
                if (target != null && !update) {
                    throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key
                            + " (" + source.getClass().getSimpleName() + ")");
                }
            }
            boolean fresh = target == null;
            if (fresh) {
                target = model.newInstance();
            }
            done.put(source, target);
            for (Field f : model.fields) {
                model.set(f, target, copyValue(model.get(f, source), update, done));
            }
            if (fresh) {
                table.add(target);
                managed.add(target);
            }
            version++;
            return target;
        }

        private Object copyValue(Object value, boolean update, IdentityHashMap<Object, Object> done) {
            if (value instanceof RealmModel) {
                return copyModel(value, update, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> copy = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    copy.add(copyValue(element, update, done));
                }
                return copy;
            } else if (value instanceof RealmDictionary) {
                RealmDictionary<Object> copy = new RealmDictionary<>();
                for (Map.Entry<String, ?> entry : ((RealmDictionary<?>) value).entrySet()) {
                    copy.put(entry.getKey(), copyValue(entry.getValue(), update, done));
                }
                return copy;
            } else if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            } else if (value instanceof byte[]) {
                return ((byte[]) value).clone();
            }
            return value;
        }
    }
}
