/*
 * Appends raw bytes to a caller-named file inside the logFolderName folder at the root of external
 * storage, creating that folder on first use.
 */
package app.log;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExternalLogWriter {


    public static String logFolderName = new String("LogOfSwipJar");

    public static void writeBytes(String fileName, byte[] data){
        File root = Environment.getExternalStorageDirectory();
        File file_folder = new File(root.getPath() + File.separator + logFolderName);
        File file_name = new File(root.getPath() + File.separator + logFolderName + File.separator + fileName);

        if (!file_folder.exists())
        {
            file_folder.mkdirs();

            try {
                file_name.createNewFile();
            } catch (IOException e) {
            }

        }

        try
        {
            // The true flag opens the file in append mode, which also creates it when absent; any
            // exception here or on close is caught and dropped, so the caller gets no signal.
            DataOutputStream e = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file_name, true)));
            try {
                e.write(data);
            } finally {
                e.close();
            }
        } catch (Exception ex)
        {
        }
   }

}
