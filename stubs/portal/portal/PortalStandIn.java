// Stand-in for the course portal that the app talks to (user-service.php, get-posts.php, the
// thumbnails, the certificates, the lecture audio and the country lookup), which can't be had
// here. A small working replacement on the JDK's HTTP server, listening on 127.0.0.1 only: it
// answers from stubs/portal/portal-data.json and keeps what the app adds while it runs.
// See stubs/ in README.md.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class PortalStandIn {
    public static final String DATA_FILE = "stubs/portal/portal-data.json";

    private final JSONObject data;
    private final JSONArray registrations;
    private final int currentSession;
    private HttpServer server;

    public PortalStandIn() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        registrations = data.getJSONArray("registrations");
        JSONArray sessions = data.getJSONArray("sessions");
        currentSession = sessions.getJSONObject(sessions.length() - 1).getInt("id");
    }

    /** Listens on 127.0.0.1 at port (0 for any free port); a stopped stand-in starts again with what it kept. */
    public PortalStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                form.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.endsWith("/user-service.php")) {
                send(exchange, "application/json", service(form).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/get-posts.php")) {
                send(exchange, "application/json", posts().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("/thumbnail/")) {
                JSONObject post = find(data.getJSONArray("posts"), "Id", path.replaceAll(".*/(\\d+)\\.jpg$", "$1"));
                send(exchange, "image/jpeg", post == null ? null : jpeg(480, 270, new Color(post.getInt("Id") * 0x3A7F21 & 0x7F7F7F),
                        post.getString("Title").split(":")));
            } else if (path.startsWith("/fn-cft")) {
                send(exchange, "image/jpeg", certificate(find(registrations, "id", form.get("appid"))));
            } else if (path.startsWith("/audio/")) {
                boolean known = data.getJSONArray("posts").toString().contains(JSONObject.quote(path.substring(1)));
                send(exchange, "audio/wav", known ? tone() : null);
            } else if (path.equals("/json")) {
                send(exchange, "application/json", new JSONObject().put("country", data.getString("country"))
                        .toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, "text/plain", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private String service(Map<String, String> form) throws JSONException {
        String type = String.valueOf(form.get("type"));
        JSONObject registration = find(registrations, "id", form.get("id"));
        JSONObject quiz = registration == null ? null : find(data.getJSONArray("quizzes"), "session", registration.getString("session"));
        switch (type) {
            case "login":
                registration = newest(digits(form.get("phn")));
                if (registration == null) return message("This number is not registered. Do you want to register?;REGISTER");
                return new JSONObject().put("Id", registration.getInt("id")).put("PhoneNumber", registration.getString("phone"))
                        .put("Name", "Student " + registration.getString("name")).put("SessionId", registration.getInt("session"))
                        .put("Education", registration.getString("education")).put("Address", registration.getString("address")).toString();
            case "register":
                String phone = digits(form.get("phn")), name = String.valueOf(form.get("name")).trim();
                JSONObject last = newest(phone);
                if (name.isEmpty() || phone.isEmpty()) return message("Please enter your name and phone number.");
                if (last != null && last.getInt("session") == currentSession) return message("This number is already registered in the current session.");
                int id = 0;
                for (int i = 0; i < registrations.length(); i++) id = Math.max(id, registrations.getJSONObject(i).getInt("id"));
                registrations.put(new JSONObject().put("id", id + 1).put("phone", phone).put("name", name).put("session", currentSession)
                        .put("education", String.valueOf(form.get("education"))).put("address", String.valueOf(form.get("address"))));
                return new JSONObject().put("registered", phone).toString();
            case "quizInfo":
                if (quiz == null) return message("There is no quiz in your session.");
                return new JSONObject().put("id", quiz.getInt("id")).put("minutes", quiz.getInt("minutes"))
                        .put("session", quiz.getInt("session")).put("title", quiz.getString("title"))
                        .put("started", registration.optBoolean("started") || registration.has("answers"))
                        .put("questions", quiz.getJSONArray("questions").length()).toString();
            case "quiz":
                if (quiz == null) return message("There is no quiz in your session.");
                if (registration.optBoolean("started") || registration.has("answers")) return message("You have already started this quiz.");
                registration.put("started", true);
                return new JSONObject().put("questions", questions(quiz, false)).toString();
            case "quizSubmit":
                JSONObject submitted = new JSONObject(String.valueOf(form.get("json")));
                registration = find(registrations, "id", submitted.getString("id"));
                quiz = find(data.getJSONArray("quizzes"), "session", registration.getString("session"));
                JSONObject answers = new JSONObject();
                JSONArray questions = quiz.getJSONArray("questions");
                for (int i = 0; i < questions.length(); i++) {
                    String question = questions.getJSONObject(i).getString("id");
                    answers.put(question, submitted.optInt("q" + question, -1));
                }
                registration.put("answers", answers);
                return new JSONObject().put("qsub", "FNSUB").toString();
            case "results":
                JSONArray results = new JSONArray();
                if (registration != null && registration.has("answers")) {
                    int marks = marks(registration);
                    results.put(new JSONObject().put("Id", quiz.getInt("id")).put("Title", quiz.getString("title"))
                            .put("Description", String.valueOf(marks)).put("Type", 11));
                    results.put(new JSONObject().put("Id", registration.getInt("session")).put("Title", sessionTitle(registration))
                            .put("Description", marks + ";" + passed(registration)).put("Type", 12));
                }
                return results.toString();
            case "answers":
                quiz = find(data.getJSONArray("quizzes"), "id", form.get("id"));
                return quiz == null ? message("There is no such quiz.") : questions(quiz, true).toString();
            case "course":
                JSONArray courses = new JSONArray();
                for (int i = 0; i < registrations.length(); i++) {
                    registration = registrations.getJSONObject(i);
                    if (registration.getString("phone").equals(digits(form.get("phn"))) && registration.has("answers")) {
                        courses.put(new JSONObject().put("TID", registration.getInt("id")).put("Id", registration.getInt("session"))
                                .put("Title", sessionTitle(registration)).put("Marks", marks(registration))
                                .put("Certificate", passed(registration)));
                    }
                }
                return courses.toString();
            default:
                return message("Unknown request.");
        }
    }

    private JSONArray posts() throws JSONException {
        JSONArray posts = new JSONArray(data.getJSONArray("posts").toString());
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            if (post.getInt("Type") == 2) post.put("Description", post.getString("Description") + ";" + currentSession);
            JSONObject extra = post.optJSONObject("Data");
            if (extra != null) {
                if (extra.has("audio")) extra.put("audio", url() + "/" + extra.getString("audio"));
                post.put("Data", extra.toString());
            }
        }
        return posts;
    }

    private JSONArray questions(JSONObject quiz, boolean withAnswers) throws JSONException {
        JSONArray questions = quiz.getJSONArray("questions"), out = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            JSONArray choices = question.getJSONArray("choices");
            JSONObject row = new JSONObject().put("Id", question.getInt("id")).put("Question", question.getString("question"));
            for (int c = 0; c < 4; c++) row.put("Choice" + (c + 1), choices.getString(c));
            if (withAnswers) row.put("Answer", question.getInt("answer"));
            out.put(row);
        }
        return out;
    }

    /** Per cent of the registration's quiz answered right. */
    private int marks(JSONObject registration) throws JSONException {
        JSONObject answers = registration.getJSONObject("answers");
        JSONArray questions = find(data.getJSONArray("quizzes"), "session", registration.getString("session")).getJSONArray("questions");
        int right = 0;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            if (answers.optInt(question.getString("id"), -1) == question.getInt("answer")) right++;
        }
        return Math.round(right * 100f / questions.length());
    }

    private boolean passed(JSONObject registration) throws JSONException {
        return registration.has("answers") && marks(registration) >= data.getInt("passMarks");
    }

    private String sessionTitle(JSONObject registration) throws JSONException {
        return find(data.getJSONArray("sessions"), "id", registration.getString("session")).getString("title");
    }

    private JSONObject newest(String phone) throws JSONException {
        JSONObject newest = null;
        for (int i = 0; i < registrations.length(); i++) {
            JSONObject registration = registrations.getJSONObject(i);
            if (registration.getString("phone").equals(phone)) newest = registration;
        }
        return newest;
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) return array.getJSONObject(i);
        }
        return null;
    }

    private static String digits(String phone) {
        return String.valueOf(phone).replaceAll("\\D", "");
    }

    private static String message(String text) throws JSONException {
        return new JSONObject().put("msg", text).toString();
    }

    private byte[] certificate(JSONObject registration) throws JSONException, IOException {
        if (registration == null || !passed(registration)) return null;
        return jpeg(800, 560, new Color(0xF5E6B8), "Certificate", registration.getString("name"),
                sessionTitle(registration), "Marks: " + marks(registration) + "%");
    }

    /** A plain picture: a filled background with the lines centred on it. */
    private static byte[] jpeg(int width, int height, Color background, String... lines) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(background);
        graphics.fillRect(0, 0, width, height);
        boolean dark = background.getRed() + background.getGreen() + background.getBlue() < 384;
        graphics.setColor(dark ? Color.WHITE : Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 12));
        for (int i = 0; i < lines.length; i++) {
            int y = height / 2 + (2 * i - lines.length + 1) * height / 10;
            graphics.drawString(lines[i], (width - graphics.getFontMetrics().stringWidth(lines[i])) / 2, y);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Two seconds of a 440 Hz tone as an 8 kHz, 8-bit mono WAV file. */
    private static byte[] tone() {
        int rate = 8000, samples = rate * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return wav.array();
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return fields;
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
