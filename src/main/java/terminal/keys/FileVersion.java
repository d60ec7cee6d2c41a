package terminal.keys;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file version as a terminal lists it, "name:version" (for example "BOOT:V1.02"); a listing
 * without a name holds only the version.
 */
public final class FileVersion implements Serializable {
    public String fileName;
    public String version;

    /**
     * Splits at the first ':' and trims both parts; null gives null.
     */
    public static FileVersion parse(String raw) {
        if (raw == null) {
            return null;
        }
        FileVersion fv = new FileVersion();
        int colon = raw.indexOf(':');
        if (colon < 0) {
            fv.version = raw.trim();
        } else {
            fv.fileName = raw.substring(0, colon).trim();
            fv.version = raw.substring(colon + 1).trim();
        }
        return fv;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileVersion)) {
            return false;
        }
        FileVersion other = (FileVersion) o;
        return java.util.Objects.equals(fileName, other.fileName) && java.util.Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(fileName, version);
    }

    /**
     * JSON object text, the form TerminalVersions.toString nests.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            if (fileName != null) {
                json.put("file_name", fileName);
            }
            if (version != null) {
                json.put("version", version);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
