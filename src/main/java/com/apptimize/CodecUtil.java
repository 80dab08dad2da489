/*
 * Provides static byte and text helpers: draining a stream, a gzip round trip, hex output, block
 * encryption returned as Base64, a digest over merged string lists, and order-independent Adler-32
 * checksums over nested collections and maps. Charset names, algorithm names, format patterns and
 * log messages all come from a table that the static initializer fills once before any method
 * runs. Checked exceptions in readAll and compress escape unchecked through sneakyThrow, while
 * encrypt and digestLists log their failures and return an empty string. checksum and mapChecksum
 * call each other to descend into nested maps and collections.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Common utility methods. Contains static methods.
 */
public class CodecUtil {
    /**
     * Tag passed with every log message written by this class.
     */
    private static final String logTag = CodecUtil.class.getSimpleName();
    /**
     * Public shared zero-length array, so callers can use it without allocating a new empty one.
     */
    public static final byte[] emptyBytes = new byte[]{};

    /**
     * Returns every byte up to the end of the stream and closes the input in all cases; an
     * IOException is rethrown unchecked through sneakyThrow, so callers see no declared exception.
     */
    public static byte[] readAll(InputStream input) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                // 1<<12 is 4096 bytes per read call.
                byte[] buffer = new byte[1<<12];
                int n = 0;
                // Each partial count n is copied exactly, so short reads lose no data; only -1
                // ends the loop.
                while ((n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                }
                input.close();
                return output.toByteArray();
            }
            finally {
                input.close();
                output.close();
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Encodes the text with the charset named by strings[8] and gzips it; any failure, including a
     * null string, is rethrown unchecked.
     */
    public static byte[] compress(String string)  {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] data = string.getBytes(strings[8]);
            GZIPOutputStream gos = new GZIPOutputStream(os);
            try {
                gos.write(data);
            }
            finally {
                // Closing the gzip stream writes its trailer, so toByteArray below must come after
                // this step or the output would be cut short; closing a ByteArrayOutputStream does
                // not clear its contents.
                gos.close();
                os.close();
            }
            return os.toByteArray();
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Inverse of compress: gunzips the bytes and decodes them with the charset named by
     * strings[6]; input that is not gzip data makes the GZIPInputStream constructor throw
     * IOException.
     */
    public static String decompress(byte[] byteString) throws IOException {
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(byteString));
        byte[] bytes = readAll(gis);
        return new String(bytes, strings[6]);
    }

    /**
     * Text table read by every method here, indexed by position; the static block below fills all
     * 14 entries when the class is initialised.
     */
    private static final String[] strings = new String[14];
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR masking of the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five values by position, i % 5; because XOR undoes itself,
            // applying decode twice returns the input.
            switch (i % 5) {
                case 0: key = 0x0077; break;
                case 1: key = 0x007e; break;
                case 2: key = 0x002a; break;
                case 3: key = 0x003f; break;
                default: key = 0x0072; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    /**
     * Appends each byte formatted with the pattern in strings[9]; an empty array gives an empty
     * string.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b: bytes) {
            sb.append(String.format(strings[9], b));
        }
        return sb.toString();
    }

    /**
     * Builds a public key from X.509-encoded bytes, encrypts the text's bytes block by block
     * through rsaBlocks and returns the result in Base64; security or encoding errors are logged
     * remotely and an empty string is returned.
     */
    public static String encrypt(String d) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(strings[5]);
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(emptyBytes));
            Cipher cipher = Cipher.getInstance(strings[2]);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] secret = rsaBlocks(d.getBytes(strings[3]), Cipher.ENCRYPT_MODE, cipher);
            return Base64Util.encode(secret);
        }
        catch (GeneralSecurityException e) {
            ApptimizeLogger.errorRemoteThrowable(logTag, strings[4], e);
        }
        catch (UnsupportedEncodingException e) {
            ApptimizeLogger.errorRemoteThrowable(logTag, strings[1], e);
        }
        return "";
    }

    private static byte[] rsaBlocks(byte[] input, int mode, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        byte[] result = new byte[0];
        byte[] output = new byte[0];
        // Input is cut into 100-byte blocks when encrypting and 128-byte blocks otherwise, and
        // each block goes through its own doFinal call.
        int blockSize = mode == Cipher.ENCRYPT_MODE ? 100 : 128;
        byte[] buffer = new byte[blockSize];
        for (int i = 0; i < input.length; i++) {
            // At each multiple of blockSize the filled buffer is encrypted and a new buffer sized
            // to what remains, so the last block is not padded with zeros. Example: 250 bytes
            // while encrypting gives blocks of 100, 100 and 50. An empty input skips the loop and
            // encrypts one zero-filled buffer of blockSize bytes.
            if (i > 0 && (i % blockSize == 0)) {
                output = concat(output, cipher.doFinal(buffer));
                int outputSize = blockSize;
                if (i + blockSize > input.length) {
                    outputSize = input.length - i;
                }
                buffer = new byte[outputSize];
            }
            buffer[i % blockSize] = input[i];
        }
        return concat(output, cipher.doFinal(buffer));
    }

    /**
     * Returns a new array holding i followed by j; neither input is modified.
     */
    private static byte[] concat(byte[] i, byte[] j) {
        byte[] result = new byte[i.length + j.length];
        System.arraycopy(i, 0, result, 0, i.length);
        System.arraycopy(j, 0, result, i.length, j.length);
        return result;
    }

    /**
     * Digests the sorted union of the given lists.
     *
     * @return Hex string representation of the digest, empty on failure.
     */
    public static String digestLists(List<String> toDoList, List<String> doList, List<String> codeToDoList,
            List<String> codeDoList) {
        try {
            // The TreeSet sorts the strings and drops duplicates, so the digest depends only on
            // the distinct strings, not on which list held them or in what order; null lists are
            // skipped.
            SortedSet<String> sortedEvents = new TreeSet<String>();
            if (toDoList != null) {
                sortedEvents.addAll(toDoList);
            }
            if (doList != null) {
                sortedEvents.addAll(doList);
            }
            if (codeToDoList != null) {
                sortedEvents.addAll(codeToDoList);
            }
            if (codeDoList != null) {
                sortedEvents.addAll(codeDoList);
            }
            MessageDigest digest = MessageDigest.getInstance(strings[13]);
            for (String event : sortedEvents) {
                // Two zero bytes go before every string to mark entry boundaries, so ["ab"] hashes
                // 00 00 a b while ["a","b"] hashes 00 00 a 00 00 b and the digests differ.
                digest.update((byte)0);
                digest.update((byte)0);
                digest.update(event.getBytes(strings[11]));
            }
            return toHex(digest.digest());
        }
        catch (NoSuchAlgorithmException e) {
            ApptimizeLogger.errorThrowable(logTag, strings[10], e);
        }
        catch (UnsupportedEncodingException e) {
            ApptimizeLogger.errorThrowable(logTag, strings[12], e);
        }
        return "";
    }

    private static Object normalizeNumber(Object obj) {
        // whole-valued doubles and floats become longs, so their string form carries no decimal part
        if (obj instanceof Double) {
            double d = (Double)obj;
            // Example: 3.0 becomes 3L, so the checksum hashes "3", while 3.5 fails the test and
            // stays a Double; NaN also fails because it equals nothing.
            if (d == (long)d) {
                return (long)d;
            }
        }
        if (obj instanceof Float) {
            float f = (Float)obj;
            if (f == (long)f) {
                return (long)f;
            }
        }
        return obj;
    }

    /**
     * Compute a checksum for the object.
     *
     * @param obj The object which the checksum will be computed for.
     * @return The checksum as a long.
     */
    public static long checksum(Object obj) {
        // For a collection, the element checksums are XORed, so element order has no effect, and
        // the XOR is then fed as 8 bytes into a fresh Adler32. A value that appears twice cancels
        // itself, so [x, x] gets the same result as an empty collection.
        Adler32 checksum = new Adler32();

        if (obj instanceof Collection<?>) {
            long result = 0;
            for (Object j : ((Collection<?>)obj)) {
                result = result ^ checksum(j);
            }
            updateChecksum(checksum, result);
            return checksum.getValue();
        }

        if (obj instanceof Map<?, ?>) {
            // A map's order-independent value from mapChecksum is wrapped the same way as a
            // collection's XOR.
            updateChecksum(checksum, mapChecksum((Map<?, ?>)obj));
            return checksum.getValue();
        }

        // store the `null` if it appears explicitly
        if (obj == null) {
            // A null value hashes the bytes of strings[7] in the platform default charset.
            checksum.update(strings[7].getBytes());

            if (ApptimizeInternal.debug) {
                Object normalized = normalizeNumber(obj);
                checksum.update(normalized.toString().getBytes());
            }
        }
        else {
            // Any other value hashes its toString bytes after normalizeNumber, so Double 2.0 and
            // Integer 2 both hash "2" and get equal checksums.
            Object normalized = normalizeNumber(obj);
            checksum.update(normalized.toString().getBytes());
        }

        return checksum.getValue();
    }

    /**
     * Compute a checksum for a map object, order independant.
     *
     * @param map The {@link Map} object which the checksum will be computed for.
     * @return The checksum as a long.
     */
    public static long mapChecksum(Map<?, ?> map) {
        // For each entry, the key checksum and then the value checksum are fed into one Adler32,
        // whose value is XORed into result before the reset for the next entry. This keeps each
        // key tied to its value while entry order stays irrelevant; an empty map returns 0.
        long result = 0;
        Adler32 checksum = new Adler32();
        for (Map.Entry<?, ?> j : map.entrySet()) {
            updateChecksum(checksum, checksum(j.getKey()));
            updateChecksum(checksum, checksum(j.getValue()));
            result = result ^ checksum.getValue();
            checksum.reset();
        }
        return result;
    }

    public static void updateChecksum(Checksum checksum, long l) {
        // Long.SIZE / 8 gives 8 bytes, written big-endian because that is ByteBuffer's default
        // order.
        byte[] buffer = ByteBuffer.allocate(Long.SIZE / 8).putLong(l).array();
        checksum.update(buffer, 0, buffer.length);
    }

    /**
     * Only in debug mode, serialises obj into a discarded buffer so that a failure, such as
     * NotSerializableException (an IOException), is logged rather than thrown; otherwise this
     * method does nothing.
     */
    public static void checkSerializable(Object obj) {
        if (SdkConstants.debugMode) {
            try {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(obj);
            }
            catch (IOException e) {
                ApptimizeLogger.errorThrowable(logTag, strings[0], e);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through without
        // wrapping; the RuntimeException return type lets callers write throw sneakyThrow(t) so
        // the compiler sees the method end there.
        throw (T) thrown;
    }
}
