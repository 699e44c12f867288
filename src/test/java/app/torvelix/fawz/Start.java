package app.torvelix.fawz;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start in its host (see README): launches MainActivity as the launcher does, hands it the
 * page's calls from the JSON file named by -Dcalls (an array of {pluginId, methodName, options}) one by
 * one, and prints every answer and event the bridge sends back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "example/calls.json");
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        Host.launch();
        int printed = Host.snapshot().size();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject c = calls.getJSONObject(i);
            String options = c.has("options") ? c.getJSONObject("options").toString() : "{}";
            System.out.println("> " + c.getString("pluginId") + "." + c.getString("methodName") + " " + options);
            try {
                Host.call(c.getString("pluginId"), c.getString("methodName"), options);
            } catch (AssertionError e) {
                System.out.println("! " + e.getMessage());
            }
            java.util.List<String> sent = Host.snapshot();
            for (String js : sent.subList(printed, sent.size())) System.out.println("< " + js);
            printed = sent.size();
        }
    }
}
