package com.sydatra.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The app's start on its host, Robolectric: the device's part (Device), then MainActivity as the
 * launcher starts it. Prints the loaded URL and the registered plugins; then posts each line of the
 * messages file (a JSON message as the portal page posts it to androidBridge) and prints what the
 * bridge sent back to the page.
 */
public final class Launch {

    public static void main(String[] args) {
        System.setProperty("launch.messages", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox; not a test of its own. */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {

        @Test
        public void start() throws Exception {
            MainActivity activity = Device.launch().get();
            System.out.println("loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
            for (String plugin : new String[] {"ChipokTheme", "ChipokUpdate"}) {
                if (activity.getBridge().getPlugin(plugin) != null) System.out.println("plugin: " + plugin);
            }
            String file = System.getProperty("launch.messages");
            if (file.isEmpty()) return;
            List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.isBlank()) continue;
                int before = ShadowRecordingWebView.SCRIPTS.size();
                System.out.println("page> " + line);
                Device.post(activity, line);
                Device.settle();
                List<String> scripts = ShadowRecordingWebView.SCRIPTS;
                for (String script : scripts.subList(before, scripts.size())) {
                    System.out.println("app> " + script);
                }
            }
        }
    }
}
