package com.braneto.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Contains various helper classes and functions.
 *
 */
public class BublUtil {

    private static final String LOG_TAG = "BUBLUtil";

    /**
     * Represents a method with no parameter or return value, via a closure or object reference.
     *
     */
    public interface Method {

        void invoke();
    }

    /**
     * Represents a function with one parameter with no return value, via a closure or object reference.
     *
     */
    public interface Method1<T> {

        void invoke(T arg);
    }

    /**
     * Represents a function with two parameters with no return value, via a closure or object reference.
     *
     */
    public interface Method2<T, U> {

        void invoke(T arg1, U arg2);
    }

    /**
     * Represents a function with no parameters and one return value, via a closure or object reference.
     *
     */
    public interface Function<R> {

        R invoke();
    }

    /**
     * Represents a function with one parameter and one return value, via a closure or object reference.
     *
     */
    public interface Function1<R, T> {

        R invoke(T arg);
    }

    /**
     * Represents a function with two parameters and one return value, via a closure or object reference.
     *
     */
    public interface Function2<R, T, U> {

        R invoke(T arg1, U arg2);
    }

    /**
     * Represents a function with one parameter and returns true or false, via a closure or object reference.
     *
     */
    public interface Predicate<T> {

        boolean invoke(T arg);
    }

    /**
     * Returns the first object that is not null, or null if they are all null.
     * @param args the arguments to coalesce
     * @return the first object that is not null, otherwise null
     */
    public static <T> T coalesce(T... args) {
        for (T arg: args) {
            if (arg != null) { return arg; }
        }
        return null;
    }

    /**
     * Limits a value to a range.
     * @param value the value
     * @param min the lower bound
     * @param max the upper bound
     * @return the value limited to the range
     */
    public static double clamp(double value, double min, double max) {
        // The upper bound is checked first; if min exceeds max, values above max give max and all
        // others give min. NaN fails both comparisons and comes back unchanged.
        if (value > max) { return max; }
        return value < min ? min : value;
    }

    /**
     * Limits a value to a range.
     * @param value the value
     * @param min the lower bound
     * @param max the upper bound
     * @return the value limited to the range
     */
    public static float clamp(float value, float min, float max) {
        // Same ordering and NaN behavior as the double version.
        if (value > max) { return max; }
        return value < min ? min : value;
    }

    /**
     * Returns the first object that is not null, or null if they are both null.
     * @param arg1 the first object
     * @param arg2 the second object
     * @return the first object that is not null, otherwise null
     */
    public static <T> T coalesce(T arg1, T arg2) {
        // With exactly two arguments Java picks this overload over the varargs one, so no array is
        // allocated.
        return arg1 != null ? arg1 : arg2;
    }

    /**
     * Returns whether a <b>String</b> is empty.
     * @param str the <b>String</b> to check
     * @return true if the <b>String</b> is empty, false if not
     */
    public static boolean stringEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Generates a unique path in the cache directory.
     * @param context the Android application context
     * @return the unique path, or null if an exception occurred
     */
    public static String generateTemporaryPath(Context context) {

        String path = null;

        try {
            File dir = context.getCacheDir();
            // Only a name is built; no file is created, and a clash with an existing name is not
            // checked.
            path = new File(dir, UUID.randomUUID().toString()).getAbsolutePath();
        }
        catch (Exception e) {
            // Failures, such as a null context, are logged and reported as a null result rather
            // than thrown.
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return path;
    }

    /**
     * Adds an extension to a path.
     * @param path the path
     * @param extension the extension (not including period)
     * @return the new path
     */
    public static String pathAddExtension(String path, String extension) {
        // A null or empty extension leaves the path unchanged rather than adding a bare period.
        return !stringEmpty(extension) ? path + "." + extension : path;
    }

    /**
     * Removes the extension from a path.
     * @param path the path
     * @return the new path
     */
    public static String pathRemoveExtension(String path) {

        String extension = pathExtension(path);

        // Example: "dir/photo.jpg" has extension "jpg", so 13 - 3 - 1 = 9 characters remain,
        // giving "dir/photo". A trailing period, as in "photo.", yields an empty extension and the
        // path is kept as is.
        return !stringEmpty(extension) ? path.substring(0, path.length() - extension.length() - 1) : path;
    }

    /**
     * Gets the leaf (aka last) component of a path.
     * @param path the path
     * @return the leaf component
     */
    public static String pathLeaf(String path) {
        return new File(path).getName();
    }

    /**
     * Concatenates a path with a leaf component.
     * @param path the path
     * @param leaf the leaf component
     * @return the new concatenated path
     */
    public static String pathCombine(String path, String leaf) {
        // A null or empty leaf returns the path unchanged.
        return !stringEmpty(leaf) ? new File(path, leaf).getPath() : path;
    }

    /**
     * Gets a path without the part from its last period on.
     * @param path the path
     * @return the path without the extension, or the path itself if it has no period
     */
    public static String pathName(String path) {

        // Unlike pathExtension, this searches the whole path, so a period in a directory name
        // counts: "a.b/c" gives "a".
        int pos = path.lastIndexOf('.');

        return pos < 0 ? path : path.substring(0, pos);
    }

    /**
     * Gets the extension from a path.
     * @param path the path
     * @return the extension
     */
    public static String pathExtension(String path) {

        String leaf = pathLeaf(path);
        // Only the leaf is searched, so periods in directory names are ignored: "dir.v2/file"
        // gives null, while "file." gives an empty string.
        int pos = leaf.lastIndexOf('.');

        return pos < 0 ? null : leaf.substring(pos + 1);
    }

    /**
     * Gets the leaf (aka last) component of a URL.
     * @param url the URL
     * @return the leaf component, or the URL unchanged if it has none
     */
    public static String urlLeaf(String url) {
        // The greedy prefix keeps only the text after the last slash, stopping at a query string:
        // "host/dir/photo.jpg?size=2" gives "photo.jpg". Input with no slash comes back unchanged.
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    /**
     * Copies one file to another.
     * @param dst the path of the destination file
     * @param src the path of the source file
     * @return a <b>BublError</b> if an error occurred, otherwise null
     */
    public static BublError fileCopy(String dst, String src) {

        // The source is opened before the destination, so a missing source leaves the
        // destination file untouched. Both streams are closed when the copy ends.
        try (InputStream fromStream = new FileInputStream(src);
             OutputStream toStream = new FileOutputStream(dst)) {
            // streamCopy reports copy failures itself; only failures to open or close reach the
            // catch below.
            return streamCopy(toStream, fromStream);
        }
        catch (Exception ex) {
            return new BublError(ex);
        }
    }

    /**
     * Writes data from a byte array to a file.
     * @param dst the path of the destination file
     * @param data the data array
     * @return a <b>BublError</b> if an error occurred, otherwise null
     */
    public static BublError fileWrite(String dst, byte[] data) {

        try {
            // An existing file at dst is overwritten, not appended to.
            FileOutputStream stream = new FileOutputStream(dst);
            stream.write(data);
            stream.close();
            return null;
        }
        catch (Exception ex) {
            return new BublError(ex);
        }
    }

    /**
     * Copies one stream to another.
     * @param dst the destination stream
     * @param src the source stream
     * @return a <b>BublError</b> if an error occurred, otherwise null
     */
    public static BublError streamCopy(OutputStream dst, InputStream src) {

        try {

            // A 256 KB buffer is allocated on every call.
            byte[] buffer = new byte[256 * 1024];
            int len;

            // read returns -1 at end of stream; a zero count only comes from an empty buffer, so
            // the loop ends at end of stream.
            while ((len = src.read(buffer)) > 0) {
                dst.write(buffer, 0, len);
            }

            // Neither stream is closed here; that is left to the caller.
            return null;
        }
        catch (Exception ex) {
            return new BublError(ex);
        }
    }

    /**
     * Converts a sequence of bytes to a <b>UUID</b>.
     * @param bytes the byte sequence
     * @return the equivalent UUID
     */
    public static UUID uuidFromBytes(byte[] bytes) {

        // The array must hold at least 16 bytes or getLong throws BufferUnderflowException; bytes
        // past 16 are ignored. ByteBuffer is big-endian by default, so bytes 0 to 7 form the high
        // half.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        long msb = buffer.getLong();
        long lsb = buffer.getLong();

        return new UUID(msb, lsb);
    }

    /**
     * Converts a UUID to a sequence of bytes.
     * @param uuid the UUID
     * @return the equivalent byte sequence
     */
    public static byte[] uuidBytes(UUID uuid) {
        // Output is 16 bytes in big-endian order, the inverse of uuidFromBytes.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return buffer.array();
    }

    /**
     * Returns the first object in a collection, or null if the collection is empty.
     * @param collection the collection to search
     * @return the first object in the collection, otherwise null if the collection is empty
     */
    public static <T> T collectionFirst(Collection<T> collection) {

        // Returns the first element in iteration order, which for unordered sets is not fixed. A
        // null first element also yields null, the same as an empty collection.
        for (T obj: collection) {
            return obj;
        }

        return null;
    }

    /**
     * Returns the first object in a collection that matches a predicate, or null if none match.
     * @param collection the collection to search
     * @param predicate the closure to invoke for each object in the collection that returns true or false
     * @return the first matching object in the collection, otherwise null if none match the predicate
     */
    public static <T> T collectionSearch(Collection<T> collection, Predicate<T> predicate) {

        for (T obj: collection) {
            // Elements are tested in iteration order, and the predicate is not called after the
            // first match.
            if (predicate.invoke(obj)) { return obj; }
        }

        return null;
    }

    /**
     * Returns another collection with the objects that match a predicate.
     * @param collection the collection to filter
     * @param predicate the closure to invoke for each object in the collection that returns true or false
     * @return a new collection with the objects that match the predicate
     */
    public static <T> Collection<T> collectionFilter(Collection<T> collection, Predicate<T> predicate) {

        // The input is never modified; the result is always a new list, empty when nothing
        // matches.
        ArrayList<T> toCollection = new ArrayList<>();

        for (T obj: collection) {
            if (predicate.invoke(obj)) { toCollection.add(obj); }
        }

        return toCollection;
    }

    /**
     * Returns another collection with the objects in a collection mapped to other objects.
     * @param collection the collection to map
     * @param method the closure to invoke for each object in the first class that returns a different class
     * @return a new collection with the mapped objects
     */
    public static <T, U> Collection<U> collectionMap(Collection<T> collection, Function1<U, T> method) {

        ArrayList<U> toCollection = new ArrayList<>();

        for (T obj: collection) {
            // The result keeps input order and size, including null results from the function.
            toCollection.add(method.invoke(obj));
        }

        return toCollection;
    }

    /**
     * Returns another collection with the objects from a collection, with more objects appended.
     * @param collection the collection
     * @param objs the objects to append
     * @return the new collection
     */
    @SafeVarargs
    public static <T> Collection<T> collectionAppend(Collection<T> collection, T... objs) {

        // The original collection is copied, never changed.
        ArrayList<T> fromObjs = new ArrayList<>(collection);

        for (T obj: objs) {
            fromObjs.add(obj);
        }

        return fromObjs;
    }

    /**
     * Returns list with the objects in an array.
     * @param objs the array
     * @return the new collection
     */
    public static <T> List<T> collectionArray(T[] objs) {

        // The array must not be null; null elements are kept.
        ArrayList<T> arrayList = new ArrayList<>();

        for (T obj : objs) {
            arrayList.add(obj);
        }

        return arrayList;
    }

    /**
     * Returns a copy of an object.
     * @param from the object to serialize. The object's class must support serialization through Gson.
     * @return the copy of the object, or null if the original was null
     */
    public static <T>  T serializeObject(Object from) {

        if (from == null) { return null; }

        Gson gson = new Gson();
        String json = gson.toJson(from);

        return (T) gson.fromJson(json, from.getClass());
    }

    /**
     * Returns a copy of an object but with a different class.
     * @param from the object to serialize. The object's class must support serialization through Gson.
     * @param type the type of the result. The type must support serialization through Gson.
     * @return the copy of the object, or null if the original was null
     */
    public static <T>  T serialize(Object from, Type type) {

        // The copy is a JSON round trip, so only fields Gson writes survive, and the target type
        // needs matching field names rather than the same class as from.
        if (from == null) { return null; }

        Gson gson = new Gson();
        String json = gson.toJson(from);

        return gson.fromJson(json, type);
    }

    /**
     * Returns whether the network is available.
     * @param context the application context
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // No active network means no connection of any kind.
        if (netInfo == null)
            return false;

        String extraInfo = netInfo.getExtraInfo();

        // We don't want to use Braneto network as internet source
        if (extraInfo != null && extraInfo.contains("Braneto_"))
            return false;
        else
            return true;
    }

    /**
     * Reads the content of an <b>InputStream</b> into a string with a UTF-8 encoding.
     * @param stream the stream to read
     * @return the string
     * @throws IOException if an I/O exception occurred
     */
    public static String streamString(InputStream stream) throws IOException {
        // A negative limit means the whole stream is read.
        return streamString(stream, -1);
    }

    /**
     * Reads the content of an <b>InputStream</b> into a string with a UTF-8 encoding.
     * @param stream the stream to read
     * @param maxChars not used; the whole stream is read
     * @return the string
     * @throws IOException if an I/O exception occurred
     */
    public static String streamString(InputStream stream, int maxChars) throws IOException {

        // The whole stream is read regardless of maxChars
        int limit = -1;
        StringBuilder builder = new StringBuilder();
        Reader r;
        int total = 0;

        try {
            // UTF-8 is a charset every Java platform must support, so the catch below does not run
            // in practice.
            r = new InputStreamReader(stream, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        while (true) {

            char[] buffer = new char[256];
            int sz = Math.min(limit, buffer.length);

            // With a negative limit each read asks for the full 256 characters; the reader and
            // stream are not closed here.
            if (limit < 0) { sz = buffer.length; }

            int cnt = r.read(buffer, 0, sz);

            total += cnt;

            // read returns -1 only at end of stream, which ends the loop before anything is
            // appended.
            if (cnt < 0 || (limit >= 0 && total >= limit)) { break; }

            builder.append(buffer, 0, cnt);
        }

        return builder.toString();
    }

    /**
     * Only the UUID is an instance field, so serializing this object carries just the key;
     * instance() finds the object after deserialization only while this process's static map still
     * holds the entry, and returns null otherwise.
     */
    public static class SerializableInstance implements Serializable {

        public static Map<UUID, Object> instanceMap = new HashMap<>();

        protected UUID uuid;

        public SerializableInstance(Object instance) {

            // Drawing again on a clash keeps one map entry per UUID.
            do {
                uuid = UUID.randomUUID();
            }
            while (instanceMap.containsKey(uuid));

            // The map keeps a strong reference until remove or removeInstance is called, so
            // registered objects stay reachable until then.
            instanceMap.put(uuid, instance);
        }

        public Object instance() { return instanceMap.get(uuid); }

        public void remove() {
            instanceMap.remove(uuid);
        }

        public static void removeInstance(Object instance) {

            for (Map.Entry<UUID, Object> entry: instanceMap.entrySet()) {

                // Matches by identity, not equals, and removes only the first entry found.
                if (entry.getValue() == instance) {
                    instanceMap.remove(entry.getKey());
                    // Breaking right after the removal is needed; iterating on after changing a
                    // HashMap throws ConcurrentModificationException.
                    break;
                }
            }
        }
     }
}
