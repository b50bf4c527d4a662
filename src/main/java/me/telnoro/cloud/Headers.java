/*
 * A string-to-string map of request headers that the static serialize and deserialize methods turn
 * into Java-serialized bytes and back, so it can travel as a byte array inside WorkManager input
 * data.
 */
package me.telnoro.cloud;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class Headers extends HashMap<String, String> {

    public static byte[] serialize(Headers hdrs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream objOut = new ObjectOutputStream(bytes)) {
            objOut.writeObject(hdrs);
        }
        return bytes.toByteArray();
    }

    public static Headers deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        try (ObjectInputStream objIn = new ObjectInputStream(stream)) {
            // readObject rebuilds whatever type the bytes hold; a different type makes this cast
            // throw ClassCastException.
            return (Headers)objIn.readObject();
        }
    }

    void putString(String k, String v) {
        put(k, v);
    };

};
