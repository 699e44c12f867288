/*
 * Exercises the FawzCtc and FawzAsr plugins through the bridge, plus FawzAsrNative's ABI and CPU
 * probe called directly. CTC results are compared with FawzCtcTest's frames, expected words and
 * model. One test bundles a broken model as an asset to show that its load failure is kept. The
 * ASR tests change the reported ABIs with ShadowBuild and clear the cached probe between cases.
 */
package app.torvelix.fawz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * FawzCtc and FawzAsr through the bridge. The CTC model is the stand-in the app ships as its
 * asset (stubs/fawzctc); the speech engine is the stand-in the build compiles into target/native,
 * which surefire puts on java.library.path, so FawzAsrNative's own System.loadLibrary finds it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecitationTest {

    /**
     * Runs both before and after every test, and is also called mid-test. Setting loaded back to
     * null and reason to empty leaves the probe unrun, so the next load() checks again.
     */
    @Before
    @After
    public void forgetTheProbe() {
        // FawzAsrNative caches its probe for the life of the process.
        ReflectionHelpers.setStaticField(FawzAsrNative.class, "loaded", null);
        ReflectionHelpers.setStaticField(FawzAsrNative.class, "reason", "");
    }

    @Test
    public void ctcTracksRecitationWithTheBundledModel() throws Exception {
        Host.launch();
        assertTrue(Host.data("FawzCtc", "isAvailable", null).getBoolean("available"));
        // The frames travel base64-encoded inside a JSON string option.
        String frames = "{\"frames\":\"" + Base64.getEncoder().encodeToString(FawzCtcTest.frames(FawzCtcTest.BISMILLAH)) + "\"}";
        JSONObject step = Host.data("FawzCtc", "step", frames);
        // The words array is wrapped back into an object so it can be compared as text with
        // FawzCtcTest.WORDS.
        assertEquals(FawzCtcTest.WORDS, "{\"words\":" + step.getJSONArray("words"));
        assertEquals(12, step.getInt("lpLen"));
        assertEquals(31, step.getInt("lpV"));
        // lp holds lpLen × lpV two-byte values: 12 × 31 × 2 = 744 bytes.
        assertEquals(12 * 31 * 2, Base64.getDecoder().decode(step.getString("lp")).length);
        // reset and unload both drop the buffered frames; the model loads again after unload.
        Host.data("FawzCtc", "reset", null);
        // A step with no frames after reset returns no words, which shows the buffer was emptied.
        assertEquals(0, Host.data("FawzCtc", "step", null).getJSONArray("words").length());
        Host.data("FawzCtc", "step", frames);
        Host.data("FawzCtc", "unload", null);
        assertEquals(0, Host.data("FawzCtc", "step", null).getJSONArray("words").length());
        // After unload, the next step loads the model again and gives the same words as the first
        // run.
        assertEquals(FawzCtcTest.WORDS, "{\"words\":" + Host.data("FawzCtc", "step", frames).getJSONArray("words"));
    }

    @Test
    public void ctcModelThatFailsToLoadIsReportedAndNotRetried() throws Exception {
        Activity page = Host.launch().get();
        // The bad asset is added before the first step, so the first load reads it.
        bundle(page, "not a model".getBytes(StandardCharsets.UTF_8));
        JSONObject first = Host.call("FawzCtc", "step", null).getJSONObject("error");
        assertEquals("CTC_FAILED", first.getString("code"));
        JSONObject status = Host.data("FawzCtc", "isAvailable", null);
        assertFalse(status.getBoolean("available"));
        // The availability reason repeats the load error's message.
        assertEquals(first.getString("message"), status.getString("reason"));
        // A good model bundled over it afterwards is not read: the failure stands.
        bundle(page, FawzCtcTest.model());
        // The error is identical to the first one, so the model is not read again.
        assertEquals(first.toString(), Host.call("FawzCtc", "step", null).getJSONObject("error").toString());
    }

    @Test
    public void asrRunsThroughTheNativeEngineOnA64BitDevice() throws Exception {
        Activity page = Host.launch().get();
        JSONObject host = Host.data("FawzAsr", "isAvailable", null);
        // With the ABIs Robolectric reports by default, the engine is refused with reason "abi".
        assertFalse(host.getBoolean("available"));
        assertEquals("abi", host.getString("reason"));

        forgetTheProbe();
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        assertTrue(Host.data("FawzAsr", "isAvailable", null).getBoolean("available"));
        File model = new File(page.getFilesDir(), "asr.bin");
        // The model file holds 64 zero bytes; open is given only its path.
        Files.write(model.toPath(), new byte[64]);
        Host.data("FawzAsr", "open", "{\"emb\":\"" + model + "\",\"w8\":true,\"contextMs\":0}");
        // 16000 samples at 16000 Hz make 1000 ms. A peak of 16384 is half of 32768, which is
        // reported as 50%.
        String wav = "{\"wav\":\"" + Base64.getEncoder().encodeToString(wav(16000, 16000, 16384)) + "\",\"arabicVerbs\":\"\",\"prompt\":1}";
        assertEquals("16000 Hz, 1 ch, 1000 ms of 1000 ms, peak 50%", Host.data("FawzAsr", "transcribeWav", wav).getString("text"));
        Host.data("FawzAsr", "setFitCtx", "{\"ms\":250}");
        // Setting the fit context to 250 ms reduces the audio used from 1000 ms to 250 ms.
        assertEquals("16000 Hz, 1 ch, 250 ms of 1000 ms, peak 50%", Host.data("FawzAsr", "transcribeWav", wav).getString("text"));
        Host.data("FawzAsr", "cancel", null);
        Host.data("FawzAsr", "close", null);
        // After close, transcription fails until a model is opened again, and opening a missing
        // file fails.
        assertEquals("No model is open", Host.call("FawzAsr", "transcribeWav", wav).getJSONObject("error").getString("message"));
        assertEquals("Model could not be opened",
            Host.call("FawzAsr", "open", "{\"emb\":\"" + model + ".missing\"}").getJSONObject("error").getString("message"));
    }

    @Test
    public void engineLoadsOnlyOnX86_64OrOnArm64WithDotProductAndHalfPrecision() throws Exception {
        // x86_64 listed second is still refused, and in the success case it is listed first, so
        // only the first ABI decides. An empty list is refused too.
        for (String[] abis : new String[][] {{"armeabi-v7a", "x86_64"}, {"x86"}, {}}) {
            ShadowBuild.setSupportedAbis(abis);
            assertFalse(FawzAsrNative.load());
            assertEquals("abi", FawzAsrNative.unsupportedReason());
            forgetTheProbe();
        }
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "arm64-v8a"});
        assertTrue(FawzAsrNative.load());
        forgetTheProbe();
        // arm64 reads this machine's /proc/cpuinfo: its "Features" line (x86 has "flags" instead) must
        // name asimddp and fphp or asimdhp as whole words.
        Set<String> features = new HashSet<>();
        // Only the first Features line is read. On x86 there is none, so the set stays empty.
        for (String line : Files.readAllLines(new File("/proc/cpuinfo").toPath()))
            if (line.toLowerCase().startsWith("features")) { features.addAll(Arrays.asList(line.split(":", 2)[1].trim().split("\\s+"))); break; }
        boolean able = features.contains("asimddp") && (features.contains("fphp") || features.contains("asimdhp"));
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        assertEquals(able, FawzAsrNative.load());
        // On arm64 a missing feature gives the reason "cpu" instead of "abi".
        assertEquals(able ? "" : "cpu", FawzAsrNative.unsupportedReason());
    }

    /** The model as an asset: a small apk holding only assets/fawz-ctc.onnx, added to the page's assets. */
    private static void bundle(Activity page, byte[] model) throws Exception {
        // The temporary apk lives in the page's cache directory.
        File apk = File.createTempFile("ctc", ".apk", page.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/fawz-ctc.onnx"));
            zip.write(model);
        }
        // addAssetPath is not public, so it is called by reflection. It makes the page's
        // AssetManager see the zip's assets.
        ReflectionHelpers.callInstanceMethod(page.getAssets(), "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
    }

    /** A mono 16-bit PCM WAV of the given length whose first sample is the peak. */
    private static byte[] wav(int rate, int samples, int peak) {
        // A 44-byte header plus 2 bytes per sample. Every sample after the first stays zero.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size. The fmt chunk is 16 bytes: PCM format 1, one
        // channel, the rate, a byte rate of rate × 2, block align 2 and 16 bits. The data chunk
        // follows, starting with the peak sample.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples).putShort((short) peak);
        return b.array();
    }
}
