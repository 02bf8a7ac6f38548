// Stand-in for android_serialport_api.SerialPortFinder (not served by any registry): lists the serial device nodes.
package android_serialport_api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reads the serial tty drivers from /proc/tty/drivers and lists their nodes under /dev. */
public class SerialPortFinder {
    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        File[] nodes = new File("/dev").listFiles();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // name, device prefix, major, minor range, type
                String[] words = line.trim().split(" +");
                if (words.length < 5 || !"serial".equals(words[words.length - 1]) || nodes == null) {
                    continue;
                }
                String prefix = words[words.length - 4];
                for (File node : nodes) {
                    if (node.getAbsolutePath().startsWith(prefix)) {
                        paths.add(node.getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            return new String[0];
        }
        Collections.sort(paths);
        return paths.toArray(new String[0]);
    }
}
