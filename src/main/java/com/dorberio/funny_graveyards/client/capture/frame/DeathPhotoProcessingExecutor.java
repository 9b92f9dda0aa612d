/*
 * Runs death-photo image work and file writes on a single daemon background thread and hands
 * results back to the client thread through Minecraft.execute. All four submit methods share one
 * bounded queue: each checks the number of waiting tasks against the configured limit, clamped to
 * 1..8, and returns false instead of queuing when it is reached. process turns bottom-up RGBA
 * readback into an image, applies auto exposure, makes a preview of at most 1024 pixels per edge,
 * then encodes, hashes and writes the PNG through a temporary file and a rename. Preview images
 * given to callbacks are not closed here, so the receiver owns them.
 */
package com.dorberio.funny_graveyards.client.capture.frame;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.client.image.PhotoAutoExposureProcessor;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

public final class DeathPhotoProcessingExecutor {
    /**
     * Caps waiting tasks, not the running one; it sizes the ArrayBlockingQueue and bounds the
     * configured limit.
     */
    private static final int ABSOLUTE_QUEUE_LIMIT = 8;
    private static final int MAX_PREVIEW_EDGE = 1024;
    /**
     * One core and one maximum thread, so tasks run one at a time in submission order. Because
     * every submit checks the size under the class lock and the limit never exceeds the queue
     * capacity, execute is never handed a full queue by these methods.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(ABSOLUTE_QUEUE_LIMIT),
            runnable -> {
                final var thread = new Thread(runnable, "FunnyGraveyards-DeathPhotoWorker");
                // Daemon, so a pending photo does not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler((failedThread, error) ->
                        Funny_graveyards.LOGGER.error("Death photo worker crashed", error));
                return thread;
            }
    );

    private DeathPhotoProcessingExecutor() {
    }

    public static synchronized boolean submit(
            final CapturePixelData data,
            final Consumer<PhotoProcessingResult> completion
    ) {
        // Examples: a configured 20 gives 8, 0 or a negative value gives 1, 3 stays 3. Only
        // waiting tasks are counted, so one more may already be running.
        final int limit = Math.max(1, Math.min(ABSOLUTE_QUEUE_LIMIT, ClientConfig.photoProcessingQueueLimit));
        if (EXECUTOR.getQueue().size() >= limit) {
            return false;
        }

        // process turns its exceptions into a failed result, so completion is still called, on the
        // client thread, when saving fails.
        EXECUTOR.execute(() -> {
            final PhotoProcessingResult result = process(data);
            Minecraft.getInstance().execute(() -> completion.accept(result));
        });
        return true;
    }

    public static synchronized boolean submitPreviewLoad(
            final Path path,
            final BiConsumer<NativeImage, Throwable> completion
    ) {
        final int limit = Math.max(1, Math.min(ABSOLUTE_QUEUE_LIMIT, ClientConfig.photoProcessingQueueLimit));
        if (EXECUTOR.getQueue().size() >= limit) {
            return false;
        }

        EXECUTOR.execute(() -> {
            NativeImage preview = null;
            Throwable failure = null;
            // The decoded source image is closed by try-with-resources after copying; only the
            // preview copy outlives the block.
            try (InputStream input = Files.newInputStream(path);
                 NativeImage source = NativeImage.read(input)) {
                preview = previewCopy(source);
            } catch (IOException | RuntimeException exception) {
                failure = exception;
            }
            // Exactly one of preview and failure ends up non-null; they are copied into final
            // locals for the client-thread lambda.
            final NativeImage completedPreview = preview;
            final Throwable completedFailure = failure;
            Minecraft.getInstance().execute(() -> completion.accept(completedPreview, completedFailure));
        });
        return true;
    }

    public static synchronized boolean submitDownloadedPreview(
            final Path path,
            final byte[] encodedPng,
            final byte[] expectedSha256,
            final int expectedWidth,
            final int expectedHeight,
            final BiConsumer<NativeImage, Throwable> completion
    ) {
        final int limit = Math.max(1, Math.min(ABSOLUTE_QUEUE_LIMIT, ClientConfig.photoProcessingQueueLimit));
        if (EXECUTOR.getQueue().size() >= limit) {
            return false;
        }

        EXECUTOR.execute(() -> {
            NativeImage preview = null;
            Throwable failure = null;
            try {
                // The hash is compared before decoding so mismatched bytes are never parsed; a
                // null expected hash also fails this check.
                if (!Arrays.equals(sha256(encodedPng), expectedSha256)) {
                    throw new IOException("downloaded photo SHA-256 mismatch");
                }
                try (InputStream input = new ByteArrayInputStream(encodedPng);
                     NativeImage source = NativeImage.read(input)) {
                    // Width and height must match the metadata exactly, otherwise the image is
                    // rejected before any preview is made.
                    if (source.getWidth() != expectedWidth || source.getHeight() != expectedHeight) {
                        throw new IOException("downloaded photo dimensions do not match metadata");
                    }
                    preview = previewCopy(source);
                }
                // A null path skips the disk copy, and the preview is still delivered.
                if (path != null) {
                    Files.createDirectories(path.getParent());
                    writeAtomic(path, encodedPng);
                }
            } catch (IOException | RuntimeException exception) {
                failure = exception;
                // If the disk write fails after the preview was built, the preview is freed so the
                // callback never gets an image together with an error.
                if (preview != null) {
                    preview.close();
                    preview = null;
                }
            }
            final NativeImage completedPreview = preview;
            final Throwable completedFailure = failure;
            Minecraft.getInstance().execute(() -> completion.accept(completedPreview, completedFailure));
        });
        return true;
    }

    public static synchronized boolean submitReport(final Path path, final String report) {
        final int limit = Math.max(1, Math.min(ABSOLUTE_QUEUE_LIMIT, ClientConfig.photoProcessingQueueLimit));
        // Unlike the image tasks, a null path is refused before queuing. Write errors are only
        // logged, since there is no completion callback.
        if (path == null || EXECUTOR.getQueue().size() >= limit) {
            return false;
        }

        EXECUTOR.execute(() -> {
            try {
                Files.createDirectories(path.getParent());
                Files.writeString(path, report, StandardCharsets.UTF_8);
            } catch (IOException exception) {
                Funny_graveyards.LOGGER.warn("Could not write full-frame capture report {}", path, exception);
            }
        });
        return true;
    }

    /**
     * Drops waiting tasks without running them, so their completion callbacks are never called; a
     * task that is already running finishes and still posts its result.
     */
    public static synchronized void clearQueued() {
        EXECUTOR.getQueue().clear();
    }

    /**
     * Any exception after the image is built, including from directory creation or exposure, ends
     * up as a failed result rather than propagating.
     */
    private static PhotoProcessingResult process(final CapturePixelData data) {
        NativeImage full = null;
        NativeImage preview = null;
        try {
            full = toNativeImage(data.rgbaBottomUp(), data.width(), data.height());
            Files.createDirectories(data.outputDirectory());

            // The raw file is written before auto exposure runs, so it holds the pixels as they
            // were read back.
            if (data.request().debugCapture() && ClientConfig.saveRawUncorrectedCapture) {
                final byte[] rawPng = full.asByteArray();
                final Path rawPath = data.outputDirectory().resolve("raw_" + data.request().captureId() + ".png");
                writeAtomic(rawPath, rawPng);
            }

            final PhotoAutoExposureProcessor.Result exposure = PhotoAutoExposureProcessor.process(full);

            final long cropStart = System.nanoTime();
            // Taken after exposure, so the preview shows the same pixels as the saved PNG.
            preview = previewCopy(full);
            data.timings().imageCrop(System.nanoTime() - cropStart);

            final long encodeStart = System.nanoTime();
            final byte[] pngBytes = full.asByteArray();
            // The hash is computed from the same byte array that is written and returned.
            final byte[] pngSha256 = sha256(pngBytes);
            data.timings().pngEncode(System.nanoTime() - encodeStart);

            final Path finalPath = data.outputDirectory().resolve(data.pngFileName()).toAbsolutePath().normalize();
            final long writeStart = System.nanoTime();
            writeAtomic(finalPath, pngBytes);
            data.timings().diskWrite(System.nanoTime() - writeStart);

            Path reportPath = null;
            // Only the report path is derived here, beside the PNG with its extension swapped; for
            // example capture_7.png gives capture_7.txt.
            if (data.writeReport()) {
                reportPath = finalPath.resolveSibling(stripExtension(finalPath.getFileName().toString()) + ".txt");
            }

            return new PhotoProcessingResult(data.request().captureId(),
                    true,
                    data.width(),
                    data.height(),
                    preview.getWidth(),
                    preview.getHeight(),
                    preview,
                    data.pngFileName(),
                    finalPath,
                    reportPath,
                    pngBytes,
                    pngSha256,
                    data.subjectScreenX(),
                    data.subjectScreenY(),
                    data.pboReadback(),
                    exposure.reportLines(),
                    FullFrameCaptureFailure.NONE,
                    "",
                    data.timings());
        } catch (IOException | RuntimeException exception) {
            // Every failure is reported as PNG_SAVE_FAILED, with zero preview size and null image,
            // paths, bytes and hash.
            if (preview != null) {
                preview.close();
            }
            return new PhotoProcessingResult(data.request().captureId(),
                    false,
                    data.width(),
                    data.height(),
                    0,
                    0,
                    null,
                    data.pngFileName(),
                    null,
                    null,
                    null,
                    null,
                    data.subjectScreenX(),
                    data.subjectScreenY(),
                    data.pboReadback(),
                    "autoExposureApplied=false",
                    FullFrameCaptureFailure.PNG_SAVE_FAILED,
                    conciseMessage(exception),
                    data.timings());
        } finally {
            // The full image is always freed; only the preview survives, and only inside a
            // successful result.
            if (full != null) {
                full.close();
            }
        }
    }

    private static NativeImage toNativeImage(final byte[] rgbaBottomUp, final int width, final int height) {
        final NativeImage image = new NativeImage(width, height, false);
        // Rows arrive bottom-up from the framebuffer; flip them and force full alpha.
        for (int y = 0; y < height; y++) {
            // Example: with height 4, output row 0 reads source row 3 and output row 3 reads
            // source row 0.
            final int sourceY = height - 1 - y;
            // Each pixel takes 4 bytes, so a source row starts at sourceY * width * 4.
            final int rowOffset = sourceY * width * 4;
            for (int x = 0; x < width; x++) {
                final int offset = rowOffset + x * 4;
                // The mask turns signed bytes into 0..255; the alpha byte at offset + 3 is never
                // read.
                final int red = rgbaBottomUp[offset] & 0xFF;
                final int green = rgbaBottomUp[offset + 1] & 0xFF;
                final int blue = rgbaBottomUp[offset + 2] & 0xFF;
                // Packs the pixel with alpha in the high byte, then blue, green and red in the low
                // byte.
                image.setPixelRGBA(x, y, 0xFF000000 | (blue << 16) | (green << 8) | red);
            }
        }
        return image;
    }

    private static NativeImage previewCopy(final NativeImage source) {
        final int width = source.getWidth();
        final int height = source.getHeight();
        // Example: 1920x1080 has longest edge 1920, scale 1024/1920 ≈ 0.533, giving a 1024x576
        // preview; 800x600 is copied at full size.
        final int longest = Math.max(width, height);
        if (longest <= MAX_PREVIEW_EDGE) {
            final NativeImage copy = new NativeImage(width, height, false);
            copy.copyFrom(source);
            return copy;
        }

        final double scale = (double) MAX_PREVIEW_EDGE / (double) longest;
        // Math.max(1, ...) keeps very thin images from getting a zero edge; for example 3000x1
        // would round its height to 0 without it.
        final NativeImage resized = new NativeImage(Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale)),
                false);
        source.resizeSubRectTo(0, 0, width, height, resized);
        return resized;
    }

    private static void atomicReplace(final Path temporaryPath, final Path finalPath) throws IOException {
        try {
            // ATOMIC_MOVE is tried first; if the file system cannot do it, the fallback still
            // replaces an existing file, but without the atomic guarantee.
            Files.move(temporaryPath,
                    finalPath,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporaryPath, finalPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void writeAtomic(final Path finalPath, final byte[] bytes) throws IOException {
        // The temporary file sits beside the target, for example photo.png.tmp, so the move stays
        // within one directory.
        final Path temporaryPath = finalPath.resolveSibling(finalPath.getFileName() + ".tmp");
        Files.write(temporaryPath, bytes);
        atomicReplace(temporaryPath, finalPath);
    }

    private static String stripExtension(final String name) {
        final int dot = name.lastIndexOf('.');
        // dot <= 0 leaves names without a dot, or with only a leading dot, unchanged: ".hidden"
        // stays as it is and "a.b.png" becomes "a.b".
        return dot <= 0 ? name : name.substring(0, dot);
    }

    private static String conciseMessage(final Exception exception) {
        final String message = exception.getMessage();
        // A null or blank message falls back to the simple class name, such as
        // NullPointerException.
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    private static byte[] sha256(final byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is a required algorithm on every Java platform, so this branch is not
            // expected to run.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
