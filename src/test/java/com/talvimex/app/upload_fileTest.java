/*
 * Tests upload_file with storage rooted in a temporary folder named by the firebase.storage.root
 * system property, where a bucket is a subfolder named after its host. init_bucket stores handle
 * 11 for image answers, while voice uploads and downloads take their own handle. Each test reads
 * the answers in delivery order, together with their handles, and checks the bytes on disk.
 */
package com.talvimex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.cocos2dx.lua.Start;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class upload_fileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File bucket;

    @Before
    public void setUp() throws Exception {
        System.setProperty("firebase.storage.root", tmp.newFolder("storage").getPath());
        // Uploads can be read back from this folder to compare bytes.
        bucket = new File(tmp.getRoot(), "storage/game-test.appspot.com");
        Start.launch();
        Lua.reset();
        // Image answers go to the handle given here, 11.
        upload_file.init_bucket("gs://game-test.appspot.com", 11);
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static JSONObject answer(int index, int handle) throws Exception {
        // Waits until the answer at index has arrived, then checks that it went to handle.
        List<Map.Entry<Integer, String>> delivered = Lua.await(index + 1);
        assertEquals(handle, (int) delivered.get(index).getKey());
        return new JSONObject(delivered.get(index).getValue());
    }

    @Test
    public void imageUploadLandsInTheBucketAndAnswersTheBucketHandle() throws Exception {
        // The PNG signature followed by three data bytes; the upload must keep every byte.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };
        File image = file("a.png", png);
        upload_file.upload_img("img/", image.getPath(), "avatar", "p1");
        JSONObject res = answer(0, 11);
        assertEquals("0", res.getString("code"));
        // url is the folder prefix plus the local file name, and the object lands under that path
        // in the bucket.
        assertEquals("img/a.png", res.getString("url"));
        assertEquals("img", res.getString("kind"));
        assertEquals(image.getPath(), res.getString("path"));
        assertEquals("avatar", res.getString("usefor"));
        assertEquals("p1", res.getString("params"));
        assertArrayEquals(png, Files.readAllBytes(new File(bucket, "img/a.png").toPath()));
    }

    @Test
    public void voiceUploadIsNamedByUidAndTimeAndAnswersItsOwnHandle() throws Exception {
        File voice = file("v.amr", new byte[] { 4, 5, 6 });
        // The two ids after the path end up as "7_100_" ahead of the file name.
        upload_file.upload_voice("voice/", voice.getPath(), "100", "7", 12);
        JSONObject res = answer(0, 12);
        assertEquals("0", res.getString("code"));
        assertEquals("voice/7_100_v.amr", res.getString("url"));
        assertEquals("voice", res.getString("kind"));
        assertEquals(voice.getPath(), res.getString("path"));
        assertArrayEquals(new byte[] { 4, 5, 6 }, Files.readAllBytes(new File(bucket, "voice/7_100_v.amr").toPath()));
    }

    @Test
    public void downloadCopiesTheRemoteFileOut() throws Exception {
        File image = file("b.png", new byte[] { 7, 8, 9 });
        upload_file.upload_img("img/", image.getPath(), "avatar", "p1");
        // Waits for the upload's answer so the object is in the bucket before it is downloaded.
        Lua.await(1);
        File local = new File(tmp.getRoot(), "local.png");
        upload_file.download_target_file("gs://game-test.appspot.com/img/b.png", local.getPath(), 13);
        assertEquals("{\"code\":\"0\"}", answer(1, 13).toString());
        assertArrayEquals(new byte[] { 7, 8, 9 }, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void missingFilesAnswerCodeOne() throws Exception {
        String missing = new File(tmp.getRoot(), "missing.png").getPath();
        upload_file.upload_img("img/", missing, "avatar", "p1");
        JSONObject img = answer(0, 11);
        // A missing file is still answered, with code 1 and no url or path, but with kind, usefor
        // and params.
        assertEquals("{\"code\":\"1\",\"kind\":\"img\",\"usefor\":\"avatar\",\"params\":\"p1\"}", img.toString());

        upload_file.upload_voice("voice/", missing, "100", "7", 12);
        // Voice failures carry only code and kind.
        assertEquals("{\"code\":\"1\",\"kind\":\"voice\"}", answer(1, 12).toString());

        upload_file.download_target_file("gs://game-test.appspot.com/img/none.png", new File(tmp.getRoot(), "x").getPath(), 13);
        // A missing remote object is answered with code 1 on the download's handle.
        assertEquals("{\"code\":\"1\"}", answer(2, 13).toString());
    }
}
