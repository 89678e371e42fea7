package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the host platform's attachment preview service: an HTTP service on 127.0.0.1 (a
 * free port) that answers /ierp/attachment/preview.do?path=... from the attachment file store with
 * {"status":"success","url":...} or {"status":"error","description":...}. Starting it points the
 * setting attachment.baseurl at it.
 */
public class PreviewService {
    private final HttpServer server;
    private final String baseUrl;

    private PreviewService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ierp";
        server.createContext("/ierp/attachment/preview.do", this::preview);
    }

    /** Host side: starts the service and sets attachment.baseurl to it. */
    public static PreviewService start() throws IOException {
        PreviewService service = new PreviewService();
        service.server.start();
        System.setProperty("attachment.baseurl", service.baseUrl);
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    private void preview(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String path = query.get("path");
        Map<String, Object> answer = new HashMap<>();
        if (path != null && FileServiceFactory.getAttachmentFileService().exists(path)) {
            answer.put("status", "success");
            answer.put("url", baseUrl + "/attachment/view.do?path=" + URLEncoder.encode(path, "UTF-8"));
        } else {
            answer.put("status", "error");
            answer.put("description", "No file to preview: " + path);
        }
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
