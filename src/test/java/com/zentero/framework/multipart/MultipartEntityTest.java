/*
 * Builds one multipart body with a file part, a text parameter and a stream part, writes it to
 * memory, and checks the bytes against the entity's declared length, the boundary taken from its
 * Content-Type header, the order of parts and the progress callbacks. The file is added first, yet
 * the body must open with the text parameter and put the stream part before the file, so part
 * order is settled at write time rather than by call order. Writing twice and reading getContent
 * must give identical bytes, so the entity can be read more than once.
 */
package com.zentero.framework.multipart;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The multipart/form-data body, as the package's uploader builds and sends it. */
public class MultipartEntityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bodyHoldsEveryPartFilesLastAndMatchesItsLengthProgressAndContent() throws Exception {
        File voice = folder.newFile("v.amr");
        Files.write(voice.toPath(), "AMR voice bytes".getBytes());
        List<int[]> progress = new ArrayList<>();
        MultipartEntity entity = new MultipartEntity((sent, total) -> progress.add(new int[] {sent, total}));
        entity.addFile("voice", voice, "v.amr", "audio/amr");
        entity.addParam("user", "玩家7");
        entity.addStream("avatar", "a.jpg", new ByteArrayInputStream(new byte[] {1, 2, 3}), "image/jpeg");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        byte[] body = out.toByteArray();
        String text = new String(body, "UTF-8");
        // The boundary is everything after "boundary=" in the header value, so any parameter
        // placed after it would end up inside the string compared below.
        String boundary = entity.getContentType().getValue().split("boundary=")[1];

        assertEquals(body.length, entity.getContentLength());
        assertTrue(text.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"user\"\r\n"));
        assertTrue(text.indexOf("filename=\"a.jpg\"") < text.indexOf("filename=\"v.amr\""));
        assertTrue(text.contains("\r\n\r\n玩家7\r\n"));
        assertTrue(text.contains("Content-Type: audio/amr\r\nContent-Transfer-Encoding: 8bit\r\n\r\nAMR voice bytes\r\n"));
        assertTrue(text.endsWith("\r\n--" + boundary + "--\r\n"));
        // Progress arrives as (sent, total) pairs: the last sent count equals the whole body,
        // every total equals it, and sent strictly grows, so a callback with no new bytes fails
        // the check.
        assertEquals(body.length, progress.get(progress.size() - 1)[0]);
        for (int i = 0; i < progress.size(); i++) {
            assertEquals(body.length, progress.get(i)[1]);
            assertTrue(i == 0 || progress.get(i)[0] > progress.get(i - 1)[0]);
        }

        ByteArrayOutputStream again = new ByteArrayOutputStream();
        entity.writeTo(again);
        assertArrayEquals(body, again.toByteArray());
        assertArrayEquals(body, entity.getContent().readAllBytes());
    }
}
