package com.zenretec.amazingfastbrowsing;

import com.zenretec.amazingfastbrowsing.upload.UploadEngine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Local-only upload diagnostics, kept in the job's own directory so they live and end with the
 * job. Nothing is uploaded, and no message text or URL is stored, since links may carry tokens.
 */
final class UploadDiagnostics {
    private static final String FILE = "diagnostics.log";
    /** Up to 99 stored lines are kept, and the new one is added after them. */
    private static final int MAX_EVENTS = 99;

    private UploadDiagnostics() {
    }

    /** Never throws: a failure here must not hide the upload's own result. */
    static synchronized void record(File jobDirectory, long id, Throwable failure) {
        try {
            StringBuilder line = new StringBuilder()
                    .append(Instant.now()).append(" · ").append(id)
                    .append(" · ").append(failure.getClass().getSimpleName());
            if (failure instanceof UploadEngine.HttpException http) {
                line.append(" · HTTP ").append(http.status);
                String code = http.protocolErrorCode == null ? ""
                        : http.protocolErrorCode.replaceAll("[^A-Za-z0-9_-]", "");
                if (!code.isEmpty()) line.append(" ").append(code);
            }
            for (Throwable cause = failure.getCause(); cause != null && cause != failure;
                    cause = cause.getCause()) {
                line.append(" < ").append(cause.getClass().getSimpleName());
            }
            if (!jobDirectory.isDirectory() && !jobDirectory.mkdirs()) return;
            File log = new File(jobDirectory, FILE);
            List<String> events = new ArrayList<>();
            if (log.isFile()) {
                List<String> existing = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
                events.addAll(existing.subList(Math.max(0, existing.size() - MAX_EVENTS),
                        existing.size()));
            }
            events.add(line.toString());
            Files.write(log.toPath(), events, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) {
            // Diagnostics are best effort.
        }
    }
}
