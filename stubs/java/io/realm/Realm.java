/*
 * Stand-in for Realm (io.realm, whose native core loads only on Android devices): keeps the objects of each
 * RealmObject class, keyed by their @PrimaryKey field, and writes them with Gson to default.realm in the
 * app's files folder on every committed transaction, so that they outlive a restart of the app. As Realm does,
 * it counts the instances handed out and not yet closed, and a cancelled transaction leaves the data as last
 * committed.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands the same Realm object to every caller on any thread and never checks which thread uses it,
 * unlike Realm, whose instances belong to the thread that opened them and throw when used from
 * another. Stored objects are plain Java objects, so writing their fields outside a transaction
 * raises nothing here, unlike Realm.
 */
public class Realm {
    private static final Gson GSON = new Gson();
    private static final RealmConfiguration DEFAULT_CONFIGURATION = new RealmConfiguration();
    private static Realm defaultInstance;

    private final File file;
    /** class name -> primary key -> object */
    private final Map<String, Map<Object, RealmObject>> tables = new LinkedHashMap<>();
    private boolean inTransaction;
    private int openInstances;

    private Realm(File file) {
        this.file = file;
    }

    public static synchronized void init(Context context) {
        Realm realm = new Realm(new File(context.getFilesDir(), "default.realm"));
        realm.load();
        defaultInstance = realm;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        defaultInstance.openInstances++;
        return defaultInstance;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return DEFAULT_CONFIGURATION;
    }

    /** Instances of the configuration's Realm handed out by getDefaultInstance and not yet closed. */
    public static synchronized int getGlobalInstanceCount(RealmConfiguration configuration) {
        // The configuration argument is ignored in this stub, and the count is that of the one
        // default instance, whereas Realm counts the instances of the configuration it is given.
        return defaultInstance == null ? 0 : defaultInstance.openInstances;
    }

    /** Closing an instance that is already closed changes nothing, as in Realm. */
    public synchronized void close() {
        if (openInstances > 0) {
            openInstances--;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        Map<Object, RealmObject> table = tables.getOrDefault(clazz.getName(), new LinkedHashMap<>());
        ArrayList<E> objects = new ArrayList<>();
        for (RealmObject object : table.values()) {
            objects.add(clazz.cast(object));
        }
        return new RealmQuery<>(objects);
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        save();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Drops the transaction's changes: the objects are read again as last committed. */
    public void cancelTransaction() {
        checkInTransaction();
        inTransaction = false;
        tables.clear();
        load();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Map<Object, RealmObject> table = tables.computeIfAbsent(clazz.getName(), name -> new LinkedHashMap<>());
        if (table.containsKey(primaryKeyValue)) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            primaryKeyField(clazz).set(object, primaryKeyValue);
            table.put(primaryKeyValue, object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the very object passed in and stores that object itself in the table, unlike Realm,
     * which returns a managed copy that is separate from the argument.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        Object key = read(object, primaryKeyField(object.getClass()).getName());
        tables.computeIfAbsent(object.getClass().getName(), name -> new LinkedHashMap<>()).put(key, object);
        return object;
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    static Object read(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no primary key");
    }

    private void save() {
        try {
            Files.write(file.toPath(), GSON.toJson(tables).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Map<String, Map<String, JsonObject>> stored =
                    GSON.fromJson(json, new TypeToken<Map<String, Map<String, JsonObject>>>() {}.getType());
            for (Map.Entry<String, Map<String, JsonObject>> table : stored.entrySet()) {
                Class<? extends RealmObject> clazz = Class.forName(table.getKey()).asSubclass(RealmObject.class);
                Map<Object, RealmObject> objects = new LinkedHashMap<>();
                for (JsonElement element : table.getValue().values()) {
                    RealmObject object = GSON.fromJson(element, clazz);
                    objects.put(read(object, primaryKeyField(clazz).getName()), object);
                }
                tables.put(table.getKey(), objects);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }
}
