/*
 * Stand-in for the feed, logo and advert servers the app names (scores.example, sports-feed.example,
 * scores.sportsnews.example, ads.example), which nothing answers. It listens on this machine and is
 * reached as the JVM's HTTP proxy, so the app's own URLs stay as they are. Every answer is computed
 * from its data file (stubs/feeds.json): the feeds filter by the query, page the schedule, build game
 * details and records; logos are drawn in each team's colour; the advert is a small script.
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class FeedServer {

    public static final String DATA_FILE = "stubs/feeds.json";

    private final HttpServer server;
    private volatile JSONObject data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public FeedServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static JSONObject readData(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Points this JVM's HTTP at the server.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * The paths (with queries) asked for so far, oldest first.
     */
    public List<String> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        Map<String, String> params = parse(query);
        byte[] body;
        String type = "application/json";
        int status = 200;
        try {
            JSONObject errors = data.optJSONObject("errors");
            if (errors != null && errors.has(path)) {
                status = errors.getInt(path);
                body = ("{\"error\": " + status + "}").getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/logos/")) {
                type = "image/png";
                body = logo(Long.parseLong(path.substring(7).replace(".png", "")));
            } else if (path.startsWith("/RealMedia/")) {
                JSONObject advert = data.getJSONObject("advert");
                status = advert.optInt("status", 200);
                type = "application/javascript";
                body = ("document.write('<a href=\"" + advert.getString("url") + "\">" + advert.getString("text")
                        + "</a>');").getBytes(StandardCharsets.UTF_8);
            } else {
                JSONObject answer = answer(path, params);
                if (answer == null) {
                    status = 404;
                    body = "{}".getBytes(StandardCharsets.UTF_8);
                } else {
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 400;
            body = ("{\"error\": \"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    JSONObject answer(String path, Map<String, String> params) throws JSONException {
        switch (path) {
            case "/mapp/sports/":
                return new JSONObject().put("sports", pairs(data.getJSONArray("sports"), "name", "id"));
            case "/mapp/allschools/":
                return new JSONObject().put("schools", pairs(data.getJSONArray("schools"), "name", "id"));
            case "/mapp/promo/": {
                JSONObject promo = data.optJSONObject("promo");
                return promo != null ? new JSONObject(promo.toString()).put("has_promo", true)
                        : new JSONObject().put("has_promo", false);
            }
            case "/mapp/schoolsports/": {
                JSONArray teams = new JSONArray();
                for (JSONObject team : teams("school", Long.parseLong(params.get("sid")))) {
                    JSONObject sport = byId("sports", team.getLong("sport"));
                    teams.put(new JSONArray().put(sport.getString("name")).put(team.getLong("id")).put(sport.getLong("id")));
                }
                return new JSONObject().put("teams", teams);
            }
            case "/mapp/sportteams/": {
                JSONArray teams = new JSONArray();
                for (JSONObject team : teams("sport", Long.parseLong(params.get("afs")))) {
                    teams.put(new JSONArray().put(team.getString("name")).put(team.getLong("id")));
                }
                return new JSONObject().put("teams", teams);
            }
            case "/mapp/myteams/": {
                JSONArray teams = new JSONArray();
                for (String id : params.get("teams").split(",")) {
                    JSONObject team = id.matches("\\d+") ? byId("teams", Long.parseLong(id)) : null;
                    if (team != null) {
                        teams.put(myTeam(team));
                    }
                }
                return new JSONObject().put("teams", teams);
            }
            case "/mapp/schedule/": {
                // the team's other games, newest first, a page at a time
                JSONObject team = byId("teams", Long.parseLong(params.get("team_id")));
                int page = Integer.parseInt(params.get("page"));
                int perPage = Integer.parseInt(params.get("per_page"));
                List<JSONObject> games = gamesOf(team.getLong("id"));
                // the games before the given (latest) one
                games.removeIf(game -> String.valueOf(game.optLong("id")).equals(params.get("game_id")));
                JSONArray scores = new JSONArray();
                for (int i = (page - 1) * perPage; i < Math.min(games.size(), page * perPage); i++) {
                    scores.put(boxScore(games.get(i)));
                }
                return new JSONObject().put("title", team.getString("name") + " Scores & Schedule").put("scores", scores);
            }
            case "/mapp/gamedetail/": {
                JSONObject game = byId("games", Long.parseLong(params.get("game_id")));
                if (game == null) {
                    return null;
                }
                return new JSONObject().put("boxscore", boxScore(game))
                        .put("record", record(Long.parseLong(params.get("team_id"))))
                        .put("game_status", game.getString("status"))
                        .put("refresh_rate", game.optString("refresh_rate", ""));
            }
            default:
                return null;
        }
    }

    private static JSONArray pairs(JSONArray items, String name, String id) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            result.put(new JSONArray().put(items.getJSONObject(i).getString(name)).put(items.getJSONObject(i).getLong(id)));
        }
        return result;
    }

    private JSONObject byId(String kind, long id) throws JSONException {
        JSONArray items = data.getJSONArray(kind);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong("id") == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private List<JSONObject> teams(String key, long id) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray teams = data.getJSONArray("teams");
        for (int i = 0; i < teams.length(); i++) {
            if (teams.getJSONObject(i).getLong(key) == id) {
                result.add(teams.getJSONObject(i));
            }
        }
        return result;
    }

    /**
     * The team's games, newest first.
     */
    private List<JSONObject> gamesOf(long teamId) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray games = data.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            JSONArray entries = games.getJSONObject(i).getJSONArray("teams");
            for (int j = 0; j < entries.length(); j++) {
                if (entries.getJSONObject(j).getLong("team") == teamId) {
                    result.add(games.getJSONObject(i));
                    break;
                }
            }
        }
        result.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return result;
    }

    private JSONObject myTeam(JSONObject team) throws JSONException {
        List<JSONObject> games = gamesOf(team.getLong("id"));
        JSONObject sport = byId("sports", team.getLong("sport"));
        JSONObject result = new JSONObject()
                .put("team_id", team.getLong("id"))
                .put("name", team.getString("name"))
                .put("logo", "http://scores.example/logos/" + team.getLong("id") + ".png")
                .put("is_live_reporting", team.optBoolean("live"))
                .put("school_slug", team.getString("school_slug"))
                .put("sport_slug", team.getString("sport_slug"))
                .put("sport", sport.getString("name"))
                .put("record", record(team.getLong("id")));
        if (!games.isEmpty()) {
            result.put("latest_game_id", String.valueOf(games.get(0).getLong("id")));
        }
        return result;
    }

    private static int total(JSONObject entry) throws JSONException {
        JSONArray scores = entry.getJSONArray("scores");
        return scores.length() == 0 ? 0 : Integer.parseInt(scores.getString(scores.length() - 1));
    }

    /**
     * Wins, losses and ties of the team's final two-team games.
     */
    private JSONObject record(long teamId) throws JSONException {
        int wins = 0, losses = 0, ties = 0;
        for (JSONObject game : gamesOf(teamId)) {
            JSONArray entries = game.getJSONArray("teams");
            if (!"final".equals(game.getString("status")) || entries.length() != 2) {
                continue;
            }
            int us = entries.getJSONObject(0).getLong("team") == teamId ? 0 : 1;
            int diff = total(entries.getJSONObject(us)) - total(entries.getJSONObject(1 - us));
            if (diff > 0) {
                wins++;
            } else if (diff < 0) {
                losses++;
            } else {
                ties++;
            }
        }
        return new JSONObject().put("wins", wins).put("losses", losses).put("ties", ties);
    }

    private JSONObject boxScore(JSONObject game) throws JSONException {
        boolean periodBased = "pbs".equals(game.getString("type"));
        boolean isFinal = "final".equals(game.getString("status"));
        JSONArray entries = game.getJSONArray("teams");
        int best = Integer.MIN_VALUE, bestCount = 0;
        for (int i = 0; i < entries.length(); i++) {
            int total = total(entries.getJSONObject(i));
            if (total > best) {
                best = total;
                bestCount = 1;
            } else if (total == best) {
                bestCount++;
            }
        }
        List<JSONObject> ranked = new ArrayList<JSONObject>();
        for (int i = 0; i < entries.length(); i++) {
            ranked.add(entries.getJSONObject(i));
        }
        ranked.sort((a, b) -> {
            try {
                return Integer.compare(total(b), total(a));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        JSONArray teamScores = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject team = byId("teams", entry.getLong("team"));
            JSONArray scores = entry.getJSONArray("scores");
            JSONObject teamScore = new JSONObject()
                    .put("team_id", team.getLong("id"))
                    .put("team", team.getString("name"))
                    .put("is_winner", isFinal && bestCount == 1 && total(entry) == best)
                    .put("home_team", entry.optBoolean("home"))
                    .put("scores", scores);
            if (!periodBased) {
                // an event's total; a period box score's total is its last period
                teamScore.put("score", scores.length() == 0 ? "" : scores.getString(scores.length() - 1));
            }
            if (entries.length() > 2) {
                teamScore.put("ranking", ranked.indexOf(entry) + 1);
            }
            teamScores.put(teamScore);
        }
        JSONObject result = new JSONObject()
                .put("game_id", game.getLong("id"))
                .put("boxscore_type", game.getString("type"))
                .put("display_name", game.getString("name"))
                .put("is_closed", isFinal)
                .put("scheduled_game_time", game.getLong("time"))
                .put("updated_at", game.optLong("updated", game.getLong("time")))
                .put("is_live_reporting", "inprogress".equals(game.getString("status")))
                .put("team_scores", teamScores);
        if (periodBased) {
            result.put("periods", game.getJSONArray("periods"));
        }
        return result;
    }

    private byte[] logo(long teamId) throws Exception {
        JSONObject team = byId("teams", teamId);
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(team.getString("color")));
        g.fillRect(0, 0, 60, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
