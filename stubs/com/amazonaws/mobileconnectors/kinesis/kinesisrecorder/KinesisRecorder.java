/*
 * Small working replacement for the AWS Android SDK's KinesisRecorder (not served by any registry
 * here). saveRecord keeps each record as a file under <directory>/<stream>/; submitAllRecords
 * POSTs the kept records, oldest first, to <endpoint>/<stream>, where the endpoint is the system
 * property kinesis.recorder.endpoint (the local Kinesis stand-in in localserver.LocalServer),
 * and deletes each record once delivered. When delivery fails it throws AmazonClientException
 * and the records not yet delivered stay on disk for the next submit.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class KinesisRecorder {
    public static final String ENDPOINT_PROPERTY = "kinesis.recorder.endpoint";

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final File directory;

    public KinesisRecorder(File directory, Regions region, CognitoCachingCredentialsProvider credentials) {
        this.directory = directory;
    }

    public void saveRecord(byte[] data, String streamName) {
        File streamDir = new File(directory, streamName);
        streamDir.mkdirs();
        String name = String.format("%020d.rec", SEQUENCE.incrementAndGet());
        try {
            Files.write(new File(streamDir, name).toPath(), data);
        } catch (IOException e) {
            throw new AmazonClientException("Failed to save record", e);
        }
    }

    public void submitAllRecords() {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint == null) {
            throw new AmazonClientException(ENDPOINT_PROPERTY + " is not set");
        }
        File[] streams = directory.listFiles(File::isDirectory);
        for (File stream : streams != null ? streams : new File[0]) {
            File[] records = stream.listFiles();
            Arrays.sort(records);
            for (File record : records) {
                deliver(endpoint + "/" + stream.getName(), record);
                record.delete();
            }
        }
    }

    private static void deliver(String address, File record) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(Files.readAllBytes(record.toPath()));
                }
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new AmazonClientException("Delivery to " + address + " failed: HTTP " + code);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new AmazonClientException("Delivery to " + address + " failed", e);
        }
    }
}
