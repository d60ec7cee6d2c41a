// Stand-in for the app's check-in server: the diagnostic log upload (EventMenuActivity send_logs,
// LogUploadRequest).
package server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class LogRoutes {

    private LogRoutes() {
    }

    static void register(CheckInServer server) {
        server.post("/runner/multipart_log_submission", LogRoutes::upload);
    }

    /** multipart/form-data -> keeps each file part; {"status":"ok","files":N}; not multipart -> 400. */
    static void upload(Exchange ex) throws Exception {
        List<Multipart.Part> parts = Multipart.parse(ex.header("Content-Type"), ex.bytes());
        if (parts == null) {
            throw new Exchange.HttpError(400);
        }
        List<Store.ReceivedFile> files = new ArrayList<>();
        for (Multipart.Part part : parts) {
            if (part.filename() != null) {
                files.add(new Store.ReceivedFile(part.filename(), part.data()));
            }
        }
        ex.store().addUpload(files);
        ex.json(200, new JSONObject().put("status", "ok").put("files", files.size()));
    }
}
