/*
 * Writes log output to files under a caller-given directory: writeLine appends one text line and
 * writeBytes stores raw bytes. Both first call ensureDirectory, so nothing is written unless the
 * directory exists or can be made. IO errors are printed or dropped, never thrown.
 */
package app.log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogWriter {
    /**
     * The second argument names the file inside dir, and the third is bracketed before the
     * message; writeLine("/d", "a.txt", "T", "hi") appends "[T] : hi" plus CRLF to /d/a.txt.
     */
    public static void writeLine(String dir, String fileName, String tag, String message) {
        File root = new File(dir);
        if (ensureDirectory(root)) {
            File file = new File(root.getPath() + File.separator + fileName);
            try {
                file.createNewFile();
                try (FileWriter fw = new FileWriter(file, true)) {
                    fw.write("[" + tag + "] : " + message + "\r\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void writeBytes(String dir, String fileName, byte[] data, boolean debugging) {
        File root = new File(dir);
        if (ensureDirectory(root)) {
            File file = new File(root.getPath() + File.separator + fileName);
            try {
                if (!file.exists() || !file.isFile()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // debugging picks append mode (true) or overwrite mode (false).
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
                        file, debugging)))) {
                out.write(data);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true only when path ends up a directory; null gives false, and a failed mkdirs also
     * shows up as false.
     */
    public static boolean ensureDirectory(File path){
        if(null != path){
            if(!path.exists() || !path.isDirectory()){
                path.mkdirs();
            }

            return path.isDirectory();
        }

        return false;
    }
}
