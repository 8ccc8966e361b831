// Stand-in for the app's REST server, which cannot be had: an in-memory server on 127.0.0.1 answering every request of service.Service and service.Feed.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** POST /api/&lt;action&gt; (form or multipart) answers {"data":...} or {"message":...}; GET /media/&lt;name&gt; serves uploads. */
public class ChatServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final List<String> OPEN = Arrays.asList("login", "register", "facebook_register");
    private static final List<String> TEXT_PROPERTIES = Arrays.asList("ethnicity", "region", "name", "greeting",
            "aboutme", "email", "password", "interest", "endroidGcmId");
    private static final String[] USER_FIELDS = {"username", "email", "name", "greeting", "aboutme", "region",
            "gender", "ethnicity", "interest", "profPhoto", "coverPhoto"};
    private static ChatServer instance;

    private final HttpServer http;
    private int ids;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Integer, Chat> chats = new LinkedHashMap<>();
    private final Map<Integer, Club> clubs = new LinkedHashMap<>();
    private final Map<Integer, Moment> moments = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private static class Account {
        final String username;
        final int seq;
        final Map<String, Object> props = new LinkedHashMap<>();
        final Set<String> contacts = new TreeSet<>(), blocked = new TreeSet<>(), reported = new TreeSet<>();
        final Set<Integer> hiddenMoments = new TreeSet<>();

        Account(String username, int seq) {
            this.username = username;
            this.seq = seq;
        }
    }

    public static class Message {
        public final int id, chatId;
        public final String fromUsername, message, dateCreated;
        public final List<String> files;

        Message(int id, int chatId, String fromUsername, String message, List<String> files) {
            this.id = id;
            this.chatId = chatId;
            this.fromUsername = fromUsername;
            this.message = message;
            this.files = files;
            this.dateCreated = now();
        }
    }

    /** participants: of a direct chat (a club discussion's are the club's members). */
    public static class Chat {
        public final int chatId;
        public final String subject;
        public final Integer clubId;
        public final Set<String> participants = new LinkedHashSet<>();
        public final Map<String, Integer> unread = new HashMap<>();
        public final Set<String> typing = new LinkedHashSet<>();
        public final List<Message> messages = new ArrayList<>();

        Chat(int chatId, String subject, Integer clubId) {
            this.chatId = chatId;
            this.subject = subject;
            this.clubId = clubId;
        }
    }

    public static class Club {
        public final int id;
        public final String owner;
        public String name, description, photo, background;
        public Double latitude, longitude;
        public final Set<String> members = new LinkedHashSet<>(), applicants = new LinkedHashSet<>();

        Club(int id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    /** comments: {dateCreated, username, comment}, oldest first. */
    public static class Moment {
        public final int momentId;
        public final String username, name, dateCreated = now();
        public final Double latitude, longitude;
        public final List<String> images;
        public final Set<String> likes = new LinkedHashSet<>();
        public final List<String[]> comments = new ArrayList<>();

        Moment(int momentId, String username, String name, Double latitude, Double longitude, List<String> images) {
            this.momentId = momentId;
            this.username = username;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.images = images;
        }
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Req {
        final Map<String, String> p = new HashMap<>();
        String fileName;
        byte[] fileData;
        Account me;

        String s(String key) {
            return p.get(key);
        }

        int i(String key) {
            if (s(key) == null) throw new Fail(400, "Missing " + key);
            return Integer.parseInt(s(key).trim());
        }

        Double d(String key) {
            return s(key) == null || s(key).isEmpty() ? null : Double.valueOf(s(key));
        }

        String text(String key) {
            return s(key) == null ? "" : s(key).toLowerCase(Locale.ROOT);
        }
    }

    // ---- public API for tests

    /** The one server of this class loader, started on first use. */
    public static synchronized ChatServer start() {
        if (instance == null) instance = new ChatServer();
        return instance;
    }

    private ChatServer() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/api/", this::api);
        http.createContext("/media/", this::media);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized void reset() {
        accounts.clear();
        tokens.clear();
        chats.clear();
        clubs.clear();
        moments.clear();
        files.clear();
    }

    /** A new account; fields are property/value pairs as set_property takes them (plus "gender"). Returns a token. */
    public synchronized String createUser(String username, String password, String... fields) {
        Account a = newAccount(username, password, null);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if ("gender".equals(fields[i])) a.props.put("gender", fields[i + 1]);
            else setProperty(a, fields[i], fields[i + 1]);
        }
        return session(a).get("token").toString();
    }

    /** Runs an action as the token's user (params are name/value pairs); returns the "data" JSON, throws on failure. */
    public String call(String token, String action, String... params) {
        Req r = new Req();
        for (int i = 0; i + 1 < params.length; i += 2) r.p.put(params[i], params[i + 1]);
        try {
            return GSON.toJson(handle(action, token, r));
        } catch (Fail f) {
            throw new IllegalStateException(f.code + " " + f.getMessage());
        }
    }

    /** The stored properties, plus the lists "contacts", "blocked", "reported" and "hiddenMoments"; null when unknown. */
    public synchronized Map<String, Object> user(String username) {
        Account a = accounts.get(username);
        if (a == null) return null;
        Map<String, Object> m = new LinkedHashMap<>(a.props);
        m.put("contacts", new ArrayList<>(a.contacts));
        m.put("blocked", new ArrayList<>(a.blocked));
        m.put("reported", new ArrayList<>(a.reported));
        m.put("hiddenMoments", new ArrayList<>(a.hiddenMoments));
        return m;
    }

    public synchronized List<Chat> chats() {
        return new ArrayList<>(chats.values());
    }

    public synchronized List<Club> clubs() {
        return new ArrayList<>(clubs.values());
    }

    public synchronized List<Moment> moments() {
        return new ArrayList<>(moments.values());
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** Stores a file as the upload action does; returns its stored name. */
    public synchronized String upload(String fileName, byte[] data) {
        String name = ++ids + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, data);
        return name;
    }

    // ---- HTTP

    private void api(HttpExchange ex) throws IOException {
        int code = 200;
        Object body;
        try {
            Req r = new Req();
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) multipart(raw, type, r);
            else form(new String(raw, UTF_8), r.p);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            body = one("data", handle(ex.getRequestURI().getPath().substring("/api/".length()), token, r));
        } catch (Fail f) {
            code = f.code;
            body = one("message", f.getMessage());
        } catch (IllegalArgumentException e) {
            code = 400;
            body = one("message", "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = one("message", "Server error: " + e);
        }
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    private void media(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/media/".length());
        byte[] data = file(name);
        if (data == null) {
            send(ex, 404, "application/json; charset=utf-8", GSON.toJson(one("message", "File not found")).getBytes(UTF_8));
        } else {
            String type = URLConnection.guessContentTypeFromName(name);
            send(ex, 200, type != null ? type : "application/octet-stream", data);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void form(String body, Map<String, String> p) {
        if (body.isEmpty()) return;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            p.put(URLDecoder.decode(key, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private static void multipart(byte[] raw, String type, Req r) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        int pos = indexOf(raw, ("--" + boundary).getBytes(ISO_8859_1), 0);
        while (pos >= 0) {
            int start = pos + next.length - 2;
            int headEnd = indexOf(raw, "\r\n\r\n".getBytes(ISO_8859_1), start);
            int end = headEnd < 0 ? -1 : indexOf(raw, next, headEnd + 4);
            if (end < 0) return;
            String head = new String(raw, start, headEnd - start, UTF_8);
            String name = attribute(head, "name"), fileName = attribute(head, "filename");
            byte[] data = Arrays.copyOfRange(raw, headEnd + 4, end);
            if ("file".equals(name) && fileName != null) {
                r.fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                r.fileData = data;
            } else if (name != null) {
                r.p.put(name, new String(data, UTF_8));
            }
            pos = end + 2;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- actions

    private synchronized Object handle(String action, String token, Req r) {
        if (!OPEN.contains(action)) {
            r.me = token == null ? null : accounts.get(tokens.get(token));
            if (r.me == null) throw new Fail(401, "Not logged in");
        }
        Account me = r.me;
        Map<String, Object> none = new HashMap<>();
        switch (action) {
            case "login": {
                Account a = accounts.get(r.s("username"));
                if (a == null || !Objects.equals(a.props.get("password"), r.s("password"))) {
                    throw new Fail(401, "Invalid username or password");
                }
                return session(a);
            }
            case "register": {
                Account a = newAccount(r.s("username"), r.s("password"), r.s("email"));
                for (String k : new String[]{"name", "gender", "ethnicity", "region"}) a.props.put(k, r.s(k));
                if (r.s("birthday[year]") != null) {
                    a.props.put("birthday", String.format(Locale.ROOT, "%d-%02d-%02d", r.i("birthday[year]"), r.i("birthday[month]"), r.i("birthday[day]")));
                }
                return session(a);
            }
            case "facebook_register": {
                Account a = newAccount(r.s("username"), r.s("password"), null);
                a.props.put("facebookUid", r.s("uid"));
                return session(a);
            }
            case "set_property":
                setProperty(me, r.s("property"), r.s("value"));
                return none;
            case "get_property":
                return one("property", property(me, r.s("property")));
            case "profile":
                return one("users", Collections.singletonList(userJson(find(r.s("username")), me, from(r))));
            case "delete_account":
                mustBeMe(r);
                deleteAccount(me);
                return none;
            case "reset_user_photo":
                mustBeMe(r);
                me.props.put(Boolean.parseBoolean(r.s("cover")) ? "coverPhoto" : "profPhoto", null);
                return none;

            case "contacts":
                return users(page(accounts(me.contacts).collect(Collectors.toList()), r), r);
            case "search_contacts": {
                String key = r.text("key");
                Collection<String> pool = "friends".equals(r.s("type")) ? me.contacts : accounts.keySet();
                return users(accounts(pool).filter(a -> a != me && !me.blocked.contains(a.username))
                        .filter(a -> matches(key, a.username, a.props.get("name"))).collect(Collectors.toList()), r);
            }
            case "add_contact": {
                String key = r.s("username");
                Account a = accounts.containsKey(key) ? accounts.get(key) : accounts.values().stream()
                        .filter(x -> key != null && key.equalsIgnoreCase((String) x.props.get("email"))).findFirst()
                        .orElseThrow(() -> new Fail(404, "User not found"));
                if (a == me) throw new Fail(400, "You cannot add yourself");
                me.contacts.add(a.username);
                return none;
            }
            case "delete_contact":
                me.contacts.remove(find(r.s("username")).username);
                return none;
            case "block_contact": {
                Account a = find(r.s("username"));
                if (a == me) throw new Fail(400, "You cannot block yourself");
                me.blocked.add(a.username);
                me.contacts.remove(a.username);
                return none;
            }
            case "unblock_contact":
                me.blocked.remove(r.s("username"));
                return none;
            case "blocked_users":
                return users(accounts(me.blocked).collect(Collectors.toList()), r);
            case "report_profile":
                me.reported.add(find(r.s("username")).username);
                return none;
            case "radar": {
                double[] from = from(r);
                Double max = maxDistance(r);
                String gender = r.s("gender"), key = r.text("keyword"), interest = r.text("interest");
                boolean photoOnly = "true".equals(r.s("with_photo_only"));
                Comparator<Account> order = "recent".equals(r.s("search_type"))
                        ? Comparator.comparingInt((Account a) -> -a.seq) : nearest(a -> miles(from, at(a)));
                return users(page(accounts.values().stream()
                        .filter(a -> a != me && !me.blocked.contains(a.username) && !a.blocked.contains(me.username))
                        .filter(a -> gender == null || "all".equals(gender) || gender.equals(a.props.get("gender")))
                        .filter(a -> matches(key, a.username, a.props.get("name")) && matches(interest, a.props.get("interest")))
                        .filter(a -> !photoOnly || a.props.get("profPhoto") != null)
                        .filter(a -> within(max, miles(from, at(a))))
                        .sorted(order).collect(Collectors.toList()), r), r);
            }

            case "upload": {
                if (r.fileData == null) throw new Fail(400, "No file");
                return one("file", upload(r.fileName, r.fileData));
            }

            case "new_chat": {
                Chat c;
                if (r.s("clubId") != null) {
                    Club club = club(r);
                    if (!club.members.contains(me.username)) throw new Fail(403, "Only members can start a discussion");
                    c = new Chat(++ids, r.s("subject"), club.id);
                } else {
                    c = new Chat(++ids, null, null);
                    c.participants.add(me.username);
                    for (String u : String.valueOf(r.s("participants")).split(",")) {
                        if (!u.trim().isEmpty() && !u.trim().equals("null")) c.participants.add(find(u.trim()).username);
                    }
                    if (c.participants.size() < 2) throw new Fail(400, "Choose someone to chat with");
                }
                Message m = post(c, r);
                chats.put(c.chatId, c);
                return one("message", messageJson(m));
            }
            case "send_message":
                return one("message", messageJson(post(chat(r), r)));
            case "get_chat":
                return one("chat", chatJson(chat(r), r));
            case "read_chat":
                chat(r).unread.put(me.username, 0);
                return none;
            case "delete_chat": {
                Chat c = chat(r);
                c.participants.remove(me.username);
                c.unread.remove(me.username);
                if (c.clubId != null || c.participants.isEmpty()) chats.remove(c.chatId);
                return none;
            }
            case "start_typing":
                chat(r).typing.add(me.username);
                return none;
            case "stop_typing":
                chat(r).typing.remove(me.username);
                return none;
            case "invite_chat_participant":
                directChat(r).participants.add(find(r.s("username")).username);
                return none;
            case "remove_chat_participant": {
                Chat c = directChat(r);
                c.participants.remove(r.s("username"));
                c.unread.remove(r.s("username"));
                if (c.participants.isEmpty()) chats.remove(c.chatId);
                return none;
            }
            case "messages": {
                List<Message> newestFirst = new ArrayList<>(chat(r).messages);
                Collections.reverse(newestFirst);
                return result("messages", map(page(newestFirst, r), this::messageJson));
            }
            case "chats":
                return result("chats", map(page(latestFirst(chats.values().stream()
                        .filter(c -> c.clubId == null && c.participants.contains(me.username))), r), c -> chatJson(c, r)));
            case "club_chats": {
                Club club = club(r);
                if (!club.members.contains(me.username)) throw new Fail(403, "Only members can read the discussions");
                return result("chats", map(page(latestFirst(chats.values().stream()
                        .filter(c -> Objects.equals(c.clubId, club.id))), r), c -> chatJson(c, r)));
            }

            case "clubs": {
                int type = r.s("clubSearchType") == null ? 0 : r.i("clubSearchType");
                double[] from = from(r);
                Double max = maxDistance(r);
                String key = r.text("keyword");
                Comparator<Club> order = "recent".equals(r.s("sort_by"))
                        ? Comparator.comparingInt((Club c) -> -c.id) : nearest(c -> miles(from, at(c.latitude, c.longitude)));
                return result("clubs", map(page(clubs.values().stream()
                        .filter(c -> type != 1 || c.members.contains(me.username))
                        .filter(c -> type != 2 || c.owner.equals(me.username))
                        .filter(c -> matches(key, c.name, c.description))
                        .filter(c -> within(max, miles(from, at(c.latitude, c.longitude))))
                        .sorted(order).collect(Collectors.toList()), r), c -> clubJson(c, from)));
            }
            case "get_club":
                return one("club", clubJson(club(r), from(r)));
            case "add_club": {
                Club c = new Club(++ids, me.username);
                c.members.add(me.username);
                fill(c, r);
                clubs.put(c.id, c);
                return none;
            }
            case "update_club":
                fill(ownClub(r), r);
                return none;
            case "delete_club": {
                Club c = ownClub(r);
                clubs.remove(c.id);
                chats.values().removeIf(ch -> Objects.equals(ch.clubId, c.id));
                return none;
            }
            case "club_invitation": {
                Club c = club(r);
                String u = find(r.s("username")).username;
                if (r.s("approve") == null) {
                    if (!u.equals(me.username) && !c.owner.equals(me.username)) throw new Fail(403, "Not allowed");
                    if (c.members.contains(u)) throw new Fail(400, "Already a member");
                    c.applicants.add(u);
                } else {
                    ownClub(r);
                    if (!c.applicants.remove(u)) throw new Fail(404, "No such application");
                    if (Boolean.parseBoolean(r.s("approve"))) c.members.add(u);
                }
                return none;
            }
            case "remove_club_member": {
                Club c = club(r);
                String u = r.s("username");
                if (!me.username.equals(c.owner) && !me.username.equals(u)) throw new Fail(403, "Only the owner can remove members");
                if (c.owner.equals(u)) throw new Fail(400, "The owner cannot be removed");
                if (!c.members.remove(u)) throw new Fail(404, "Not a member");
                return none;
            }

            case "moments": {
                double[] from = from(r);
                Double max = maxDistance(r);
                boolean friends = "friends".equals(r.s("search_type"));
                String gender = r.s("gender");
                Comparator<Moment> order = "distance".equals(r.s("sort_by"))
                        ? nearest(m -> miles(from, at(m.latitude, m.longitude))) : Comparator.comparingInt((Moment m) -> -m.momentId);
                return result("moments", map(page(visibleMoments(me)
                        .filter(m -> !friends || m.username.equals(me.username) || me.contacts.contains(m.username))
                        .filter(m -> gender == null || "all".equals(gender) || gender.equals(accounts.get(m.username).props.get("gender")))
                        .filter(m -> within(max, miles(from, at(m.latitude, m.longitude))))
                        .sorted(order).collect(Collectors.toList()), r), m -> momentJson(m, from)));
            }
            case "user_moments": {
                String u = find(r.s("username")).username;
                double[] from = from(r);
                return result("moments", map(page(visibleMoments(me).filter(m -> m.username.equals(u))
                        .sorted(Comparator.comparingInt((Moment m) -> -m.momentId)).collect(Collectors.toList()), r), m -> momentJson(m, from)));
            }
            case "get_moment":
                return one("moment", momentJson(moment(r), from(r)));
            case "post_moment": {
                List<String> images = r.s("file") == null ? new ArrayList<>() : Collections.singletonList(r.s("file"));
                Moment m = new Moment(++ids, me.username, r.s("description"), r.d("latitude"), r.d("longitude"), images);
                moments.put(m.momentId, m);
                return none;
            }
            case "like_moment":
                moment(r).likes.add(me.username);
                return none;
            case "unlike_moment":
                moment(r).likes.remove(me.username);
                return none;
            case "comment_moment": {
                Moment m = moment(r);
                if (r.s("comment") == null || r.s("comment").trim().isEmpty()) throw new Fail(400, "Comment cannot be empty");
                m.comments.add(new String[]{now(), me.username, r.s("comment")});
                return none;
            }
            case "delete_moment": {
                Moment m = moment(r);
                if (!m.username.equals(me.username)) throw new Fail(403, "Only the poster can delete a moment");
                moments.remove(m.momentId);
                return none;
            }
            case "block_moment":
                me.hiddenMoments.add(moment(r).momentId);
                return none;
            default:
                throw new Fail(404, "Unknown action " + action);
        }
    }

    // ---- accounts

    private Account newAccount(String username, String password, String email) {
        if (username == null || username.trim().isEmpty()) throw new Fail(400, "Username cannot be empty");
        if (password == null || password.isEmpty()) throw new Fail(400, "Password cannot be empty");
        if (accounts.containsKey(username)) throw new Fail(409, "Username is already taken");
        checkEmail(email);
        Account a = new Account(username, ++ids);
        a.props.put("username", username);
        a.props.put("password", password);
        a.props.put("email", email);
        accounts.put(username, a);
        return a;
    }

    private void checkEmail(String email) {
        for (Account a : accounts.values()) {
            if (email != null && email.equalsIgnoreCase((String) a.props.get("email"))) {
                throw new Fail(409, "E-mail address is already registered");
            }
        }
    }

    private Map<String, Object> session(Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a.username);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", token);
        m.put("user", userJson(a, a, null));
        return m;
    }

    private Account find(String username) {
        Account a = username == null ? null : accounts.get(username);
        if (a == null) throw new Fail(404, "User not found");
        return a;
    }

    private static void mustBeMe(Req r) {
        if (!r.me.username.equals(r.s("username"))) throw new Fail(403, "Not allowed");
    }

    private Stream<Account> accounts(Collection<String> usernames) {
        return usernames.stream().map(accounts::get).filter(Objects::nonNull);
    }

    private void setProperty(Account a, String property, String value) {
        if ("latitude".equals(property) || "longitude".equals(property)) {
            a.props.put(property, value == null ? null : Double.valueOf(value));
        } else if ("birthday".equals(property)) {
            date(value);
            a.props.put(property, value);
        } else if ("photo".equals(property) || "background".equals(property)) {
            a.props.put("photo".equals(property) ? "profPhoto" : "coverPhoto", value);
        } else if (TEXT_PROPERTIES.contains(property)) {
            if ("email".equals(property) && !Objects.equals(value, a.props.get("email"))) checkEmail(value);
            if ("password".equals(property) && (value == null || value.isEmpty())) throw new Fail(400, "Password cannot be empty");
            a.props.put(property, value);
        } else {
            throw new Fail(400, "Unknown property " + property);
        }
    }

    private Object property(Account a, String property) {
        if ("birthday".equals(property)) return date((String) a.props.get("birthday"));
        if ("photo".equals(property)) return a.props.get("profPhoto");
        if ("background".equals(property)) return a.props.get("coverPhoto");
        if ("latitude".equals(property) || "longitude".equals(property)) return a.props.getOrDefault(property, 0.0);
        if (TEXT_PROPERTIES.contains(property)) {
            return a.props.get(property);
        }
        throw new Fail(400, "Unknown property " + property);
    }

    private void deleteAccount(Account me) {
        String u = me.username;
        accounts.remove(u);
        tokens.values().removeIf(u::equals);
        for (Account a : accounts.values()) {
            a.contacts.remove(u);
            a.blocked.remove(u);
        }
        for (Club c : new ArrayList<>(clubs.values())) {
            if (c.owner.equals(u)) {
                clubs.remove(c.id);
                chats.values().removeIf(ch -> Objects.equals(ch.clubId, c.id));
            }
            c.members.remove(u);
            c.applicants.remove(u);
        }
        for (Chat c : chats.values()) {
            c.participants.remove(u);
            c.unread.remove(u);
        }
        chats.values().removeIf(c -> c.clubId == null && c.participants.isEmpty());
        moments.values().removeIf(m -> m.username.equals(u));
        for (Moment m : moments.values()) {
            m.likes.remove(u);
            m.comments.removeIf(c -> c[1].equals(u));
        }
    }

    // ---- chats, clubs, moments

    private Chat chat(Req r) {
        Chat c = chats.get(r.i("chatId"));
        if (c == null) throw new Fail(404, "Chat not found");
        if (!members(c).contains(r.me.username)) throw new Fail(403, "You are not in this chat");
        return c;
    }

    private Chat directChat(Req r) {
        Chat c = chat(r);
        if (c.clubId != null) throw new Fail(400, "A club discussion has the club's members");
        return c;
    }

    private Set<String> members(Chat c) {
        return c.clubId == null ? c.participants : clubs.get(c.clubId).members;
    }

    private Message post(Chat c, Req r) {
        String text = r.s("message"), file = r.s("file");
        if ((text == null || text.isEmpty()) && (file == null || file.isEmpty())) throw new Fail(400, "Message cannot be empty");
        List<String> attached = file == null || file.isEmpty() ? new ArrayList<>() : Collections.singletonList(file);
        Message m = new Message(++ids, c.chatId, r.me.username, text, attached);
        c.messages.add(m);
        for (String u : members(c)) c.unread.put(u, u.equals(r.me.username) ? 0 : c.unread.getOrDefault(u, 0) + 1);
        return m;
    }

    private static List<Chat> latestFirst(Stream<Chat> chats) {
        return chats.sorted(Comparator.comparingInt((Chat c) -> -c.messages.get(c.messages.size() - 1).id))
                .collect(Collectors.toList());
    }

    private Club club(Req r) {
        Club c = clubs.get(r.i("clubId"));
        if (c == null) throw new Fail(404, "Club not found");
        return c;
    }

    private Club ownClub(Req r) {
        Club c = club(r);
        if (!c.owner.equals(r.me.username)) throw new Fail(403, "Only the club's owner can do this");
        return c;
    }

    private static void fill(Club c, Req r) {
        if (r.s("name") == null || r.s("name").trim().isEmpty()) throw new Fail(400, "Club name cannot be empty");
        c.name = r.s("name");
        c.description = r.s("description");
        c.photo = r.s("photo") == null ? "" : r.s("photo");
        c.background = r.s("background") == null ? "" : r.s("background");
        c.latitude = r.d("latitude");
        c.longitude = r.d("longitude");
    }

    private Moment moment(Req r) {
        Moment m = moments.get(r.i("momentId"));
        if (m == null) throw new Fail(404, "Moment not found");
        return m;
    }

    private Stream<Moment> visibleMoments(Account me) {
        return moments.values().stream().filter(m -> !me.hiddenMoments.contains(m.momentId) && !me.blocked.contains(m.username));
    }

    // ---- distances, filters, paging

    private static double[] at(Object latitude, Object longitude) {
        return latitude instanceof Double && longitude instanceof Double ? new double[]{(Double) latitude, (Double) longitude} : null;
    }

    private static double[] at(Account a) {
        return at(a.props.get("latitude"), a.props.get("longitude"));
    }

    /** The request's latitude/longitude, else the requester's stored ones. */
    private static double[] from(Req r) {
        if (r.d("latitude") != null && r.d("longitude") != null) return new double[]{r.d("latitude"), r.d("longitude")};
        return at(r.me);
    }

    /** Great-circle miles (haversine), null when either side is unknown. */
    private static Double miles(double[] a, double[] b) {
        if (a == null || b == null) return null;
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    private static Double maxDistance(Req r) {
        String max = r.s("max_distance");
        return max == null || "all".equals(max) ? null : Double.valueOf(max);
    }

    private static boolean within(Double max, Double miles) {
        return max == null || miles != null && miles <= max;
    }

    private static <T> Comparator<T> nearest(Function<T, Double> miles) {
        return Comparator.comparing(miles, Comparator.nullsLast(Comparator.naturalOrder()));
    }

    /** key "" matches all; else a case-insensitive substring of one of the values. */
    private static boolean matches(String key, Object... values) {
        if (key.isEmpty()) return true;
        for (Object v : values) {
            if (v != null && v.toString().toLowerCase(Locale.ROOT).contains(key)) return true;
        }
        return false;
    }

    private static <T> List<T> page(List<T> all, Req r) {
        int page = r.s("page") == null ? 1 : r.i("page"), size = r.s("pageSize") == null ? 20 : r.i("pageSize");
        int from = Math.max(0, (page - 1) * size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    // ---- JSON

    private static Map<String, Object> one(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static Object result(String key, List<?> items) {
        return one(key, one("result", items));
    }

    private static <T> List<Object> map(List<T> items, Function<T, Object> json) {
        return items.stream().map(json).collect(Collectors.toList());
    }

    private Object users(List<Account> list, Req r) {
        double[] from = from(r);
        return result("contacts", map(list, a -> userJson(a, r.me, from)));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis()));
    }

    /** "yyyy-MM-dd" (month 1-12) as a ChatAppDate. */
    private static Map<String, Object> date(String value) {
        if (value == null) return null;
        String[] ymd = value.split("-");
        Map<String, Object> m = one("year", Integer.parseInt(ymd[0].trim()));
        m.put("month", Integer.parseInt(ymd[1].trim()));
        m.put("day", Integer.parseInt(ymd[2].trim()));
        return m;
    }

    private Map<String, Object> userJson(Account a, Account me, double[] from) {
        Map<String, Object> j = new LinkedHashMap<>();
        for (String k : USER_FIELDS) j.put(k, a.props.get(k));
        j.put("birthday", date((String) a.props.get("birthday")));
        Double d = a == me ? null : miles(from, at(a));
        j.put("distance", d == null ? 0 : d);
        j.put("unread", 0);
        return j;
    }

    private Object photo(String username) {
        Account a = accounts.get(username);
        return a == null ? null : a.props.get("profPhoto");
    }

    private Object messageJson(Message m) {
        Map<String, Object> j = one("message", m.message);
        j.put("files", m.files);
        j.put("chatId", m.chatId);
        j.put("fromUsername", m.fromUsername);
        j.put("fromPhoto", photo(m.fromUsername));
        j.put("dateCreated", m.dateCreated);
        return j;
    }

    private Object chatJson(Chat c, Req r) {
        double[] from = from(r);
        Map<String, Object> j = one("chatId", c.chatId);
        j.put("subject", c.subject);
        j.put("participants", map(accounts(members(c)).collect(Collectors.toList()), a -> {
            Map<String, Object> u = userJson(a, r.me, from);
            u.put("unread", c.unread.getOrDefault(a.username, 0));
            return u;
        }));
        j.put("lastMessage", messageJson(c.messages.get(c.messages.size() - 1)));
        return j;
    }

    private Object participant(String username) {
        Account a = accounts.get(username);
        Map<String, Object> j = one("user", username);
        j.put("name", a == null ? null : a.props.get("name"));
        j.put("photo", photo(username));
        return j;
    }

    private Object clubJson(Club c, double[] from) {
        Double d = miles(from, at(c.latitude, c.longitude));
        Map<String, Object> j = one("id", c.id);
        j.put("name", c.name);
        j.put("description", c.description);
        j.put("photo", c.photo);
        j.put("background", c.background);
        j.put("latitude", c.latitude);
        j.put("longitude", c.longitude);
        j.put("distance", d == null ? 0 : d);
        j.put("owner", participant(c.owner));
        j.put("members", map(new ArrayList<>(c.members), this::participant));
        j.put("applicants", map(new ArrayList<>(c.applicants), this::participant));
        return j;
    }

    private Object momentJson(Moment m, double[] from) {
        Account poster = accounts.get(m.username);
        Double d = miles(from, at(m.latitude, m.longitude));
        Map<String, Object> j = one("momentId", m.momentId);
        j.put("username", m.username);
        j.put("name", m.name);
        j.put("gender", poster.props.get("gender") == null ? "" : poster.props.get("gender"));
        j.put("dateCreated", m.dateCreated);
        j.put("distance", d == null ? 0 : d);
        j.put("location", poster.props.get("region"));
        j.put("images", m.images);
        j.put("photo", poster.props.get("profPhoto"));
        j.put("likes", map(new ArrayList<>(m.likes), u -> {
            Map<String, Object> like = one("username", u);
            like.put("photo", photo(u));
            return like;
        }));
        j.put("comments", map(m.comments, c -> {
            Map<String, Object> comment = one("dateCreated", c[0]);
            comment.put("username", c[1]);
            comment.put("comment", c[2]);
            comment.put("photo", photo(c[1]));
            return comment;
        }));
        return j;
    }
}
