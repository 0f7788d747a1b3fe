/*
 * Stand-in for the railway's NTES enquiry site (http://enquiry.indianrail.gov.in/ntes/), which
 * can't be reached here. A small HTTP server on a loopback port that answers the three requests
 * common/LiveStatus makes, from the app's own timetable (src/main/assets/india). Once started it
 * sets the JVM's http.proxyHost and http.proxyPort to itself, so the app's unchanged URLs reach it.
 * Every run is on time unless a test's own call sets a train's delay.
 */
package ntes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class NtesServer {
    private static final String SESSION = "JSESSIONID";
    private static final int KEY_PAIRS = 3;
    private static final long MINUTE = 60_000L;
    // Calendar day of each indi_running_days id, as BaseFragment.changeDay maps them; "1" is daily.
    private static final int[] DAY_OF_ID = {0, 0, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.FRIDAY,
            Calendar.SUNDAY, Calendar.THURSDAY, Calendar.SATURDAY, Calendar.MONDAY};

    private static class Stop {
        String code;
        int arrival, departure, distance, day;
    }

    private static class Train {
        String no, name, runningDays;
        final List<Stop> stops = new ArrayList<>();
    }

    private final ServerSocket mSocket;
    private final Map<String, Train> mTrains = new HashMap<>();
    private final Map<String, List<String[]>> mKeys = new ConcurrentHashMap<>();
    private final Map<String, Integer> mDelays = new ConcurrentHashMap<>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom mRandom = new SecureRandom();

    private NtesServer(File timetable) throws IOException, SQLException {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + timetable.getAbsolutePath());
             Statement st = db.createStatement()) {
            Map<Integer, Train> byId = new HashMap<>();
            ResultSet rs = st.executeQuery("SELECT _id, name, trainNo, runningDays FROM indi_train_table");
            while (rs.next()) {
                Train train = new Train();
                train.name = rs.getString(2);
                train.no = rs.getString(3);
                train.runningDays = rs.getString(4);
                byId.put(rs.getInt(1), train);
                mTrains.put(train.no, train);
            }
            rs = st.executeQuery("SELECT t.trainId, s.code, t.arrival, t.departure, t.distance, t.runDays"
                    + " FROM indi_train_time_table t JOIN indi_station_table s ON s._id = t.stations"
                    + " ORDER BY t.trainId, t.distance");
            while (rs.next()) {
                Stop stop = new Stop();
                stop.code = rs.getString(2);
                stop.arrival = rs.getInt(3);
                stop.departure = rs.getInt(4);
                stop.distance = rs.getInt(5);
                stop.day = rs.getInt(6);
                byId.get(rs.getInt(1)).stops.add(stop);
            }
        }
        mSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts the server on a free loopback port and points the JVM's HTTP proxy setting at it. */
    public static NtesServer start(File timetable) throws IOException, SQLException {
        final NtesServer server = new NtesServer(timetable);
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "ntes-accept");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("http.proxyHost", server.mSocket.getInetAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.mSocket.getLocalPort()));
        return server;
    }

    /** Stops answering; the proxy setting stays, so the site is down for the app. */
    public void stop() throws IOException {
        mSocket.close();
    }

    /** Every run of the train arrives and departs this many minutes late from now on. */
    public void setDelay(String trainNo, int minutes) {
        mDelays.put(trainNo, minutes);
    }

    /** Rejects every key pair issued so far; a fresh page issues new ones. */
    public void expireKeys() {
        mKeys.clear();
    }

    /** The URLs asked for so far, oldest first. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    private void acceptLoop() {
        while (!mSocket.isClosed()) {
            try {
                final Socket socket = mSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "ntes-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String session = null;
            String header;
            while ((header = in.readLine()) != null && !header.isEmpty()) {
                if (header.regionMatches(true, 0, "Cookie:", 0, 7)) {
                    for (String part : header.substring(7).split(";")) {
                        if (part.trim().startsWith(SESSION + "=")) session = part.trim().substring(SESSION.length() + 1);
                    }
                }
            }
            if (requestLine == null) return;
            // Through the proxy setting the request line holds the absolute URL.
            URI uri = URI.create(requestLine.split(" ")[1]);
            mRequests.add(uri.toString());
            Map<String, String> params = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String path = uri.getPath();
            if (path.equals("/ntes/") || path.equals("/ntes")) {
                String newSession = random(16);
                respond(s, 200, "text/html", SESSION + "=" + newSession + "; Path=/ntes", page(newSession));
            } else if (path.equals("/ntes/NTES")) {
                respond(s, 200, "text/javascript", null, data(session, params));
            } else {
                respond(s, 404, "text/plain", null, "Not Found");
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent something unreadable; nothing to answer
        }
    }

    private void respond(Socket s, int code, String type, String cookie, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n");
        head.append("Content-Type: ").append(type).append("; charset=UTF-8\r\n");
        head.append("Content-Length: ").append(bytes.length).append("\r\n");
        // Written by hand: the app looks this header up as "Set-Cookie", case and all.
        if (cookie != null) head.append("Set-Cookie: ").append(cookie).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        OutputStream out = s.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private String random(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(mRandom.nextInt(chars.length())));
        return sb.toString();
    }

    // The enquiry form; its 10-character hidden name/value pairs are the keys of this session.
    private String page(String session) {
        List<String[]> pairs = new ArrayList<>();
        StringBuilder html = new StringBuilder("<html><head><title>NTES</title></head><body>\n"
                + "<form name=\"trainEnquiry\" action=\"NTES\" method=\"post\">\n"
                + "<input type=\"text\" name=\"viaStn\" value=\"\">\n");
        for (int i = 0; i < KEY_PAIRS; i++) {
            String[] pair = {random(10), random(10)};
            pairs.add(pair);
            html.append("<input type=\"hidden\" name=\"").append(pair[0]).append("\" value=\"").append(pair[1]).append("\">\n");
        }
        mKeys.put(session, pairs);
        return html.append("</form></body></html>\n").toString();
    }

    private String data(String session, Map<String, String> params) {
        boolean keyed = false;
        List<String[]> pairs = session == null ? null : mKeys.get(session);
        if (pairs != null) {
            for (String[] pair : pairs) keyed |= pair[1].equals(params.get(pair[0]));
        }
        String rejected = "<html><body>Your session has expired. Please reload the page.</body></html>";
        if (!keyed) return rejected;
        try {
            if ("getTrainsViaStn".equals(params.get("action"))) {
                return trainsViaStn(params.get("viaStn"), Integer.parseInt(params.get("withinHrs")));
            }
            if ("getFullRakeData".equals(params.get("action"))) {
                Train train = mTrains.get(params.get("trainNo"));
                Calendar start = Calendar.getInstance();
                start.setTime(new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(params.get("trainStartDate")));
                if (train != null && runsOn(train, start)) return fullRakeData(train, start);
            }
        } catch (ParseException | RuntimeException e) {
            // a malformed query gets the same answer as an unknown one
        }
        return rejected;
    }

    private boolean runsOn(Train train, Calendar date) {
        for (String id : train.runningDays.split(",")) {
            int day = Integer.parseInt(id.trim());
            if (day == 1 || DAY_OF_ID[day] == date.get(Calendar.DAY_OF_WEEK)) return true;
        }
        return false;
    }

    // Midnight of each date from three days back to tomorrow on which the train starts a run.
    private List<Calendar> runStarts(Train train) {
        List<Calendar> starts = new ArrayList<>();
        for (int offset = -3; offset <= 1; offset++) {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(dayStart(System.currentTimeMillis()));
            date.add(Calendar.DAY_OF_MONTH, offset);
            if (runsOn(train, date)) starts.add(date);
        }
        return starts;
    }

    private static long at(Calendar start, int day, int minutes) {
        Calendar time = (Calendar) start.clone();
        time.add(Calendar.DAY_OF_MONTH, day - 1);
        time.add(Calendar.MINUTE, minutes);
        return time.getTimeInMillis();
    }

    private int delay(Train train) {
        Integer minutes = mDelays.get(train.no);
        return minutes == null ? 0 : minutes;
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(time);
    }

    private String trainsViaStn(String stnCode, int withinHrs) {
        long now = System.currentTimeMillis();
        TreeMap<Long, List<String>> runs = new TreeMap<>();
        for (Train train : mTrains.values()) {
            int delay = delay(train);
            String delayText = delay == 0 ? "RT" : delay + "min";
            for (Stop stop : train.stops) {
                if (!stop.code.equals(stnCode)) continue;
                for (Calendar start : runStarts(train)) {
                    long arrival = at(start, stop.day, stop.arrival);
                    if (Math.abs(arrival - now) > withinHrs * 60 * MINUTE) continue;
                    long departure = at(start, stop.day, stop.departure);
                    // trnName comes unquoted, as LiveStatus rebuilds it before parsing.
                    String run = "{trainNo:\"" + train.no + "\",startDate:\"" + format("dd MMM yyyy", start.getTimeInMillis())
                            + "\",trainName:\"" + train.name + "\",trnName:" + train.name
                            + ",trainSrc:\"" + train.stops.get(0).code + "\",trainDstn:\"" + train.stops.get(train.stops.size() - 1).code
                            + "\",actArr:\"" + format("HH:mm, dd MMM", arrival + delay * MINUTE)
                            + "\",actDep:\"" + format("HH:mm, dd MMM", departure + delay * MINUTE)
                            + "\",delayArr:\"" + delayText + "\",delayDep:\"" + delayText + "\"}";
                    runs.computeIfAbsent(arrival, k -> new ArrayList<>()).add(run);
                }
            }
        }
        List<String> all = new ArrayList<>();
        for (List<String> list : runs.values()) all.addAll(list);
        return "var _trainsViaStn = {allTrains:[" + String.join(",", all) + "]}";
    }

    private String fullRakeData(Train train, Calendar start) {
        long now = System.currentTimeMillis();
        int delay = delay(train);
        String journeyDate = format("dd MMM yyyy", start.getTimeInMillis());
        String curStn = train.stops.get(0).code;
        List<String> stations = new ArrayList<>();
        for (int i = 0; i < train.stops.size(); i++) {
            Stop stop = train.stops.get(i);
            long schArr = at(start, stop.day, stop.arrival);
            long schDep = at(start, stop.day, stop.departure);
            long actArr = schArr + delay * MINUTE;
            long actDep = schDep + delay * MINUTE;
            boolean arrived = actArr <= now;
            boolean departed = actDep <= now;
            if (arrived) curStn = stop.code;
            int dayCnt = (int) Math.round((dayStart(actArr) - start.getTimeInMillis()) / (24 * 60.0 * MINUTE)) + 1;
            stations.add("{stnCode:\"" + stop.code + "\",idTrnSch:\"" + train.no + "-" + (i + 1)
                    + "\",actArr:\"" + format("HH:mm", actArr) + "\",actDep:\"" + format("HH:mm", actDep)
                    + "\",dayCnt:" + dayCnt + ",schArrTime:\"" + format("HH:mm", schArr) + "\",schDepTime:\"" + format("HH:mm", schDep)
                    + "\",schDayCnt:" + stop.day + ",delayArr:" + delay + ",delayDep:" + delay
                    + ",arr:" + arrived + ",dep:" + departed + ",distance:" + stop.distance
                    + ",journeyDate:\"" + journeyDate + "\",actArrDate:\"" + format("dd MMM yyyy", actArr)
                    + "\",actDepDate:\"" + format("dd MMM yyyy", actDep) + "\",dayDiff:\"" + (dayCnt - stop.day)
                    + "\",stoppingStn:true,dvrtdStn:false,travelled:" + departed
                    + ",updWaitngArr:false,updWaitngDep:false,pfNo:0}");
        }
        // LiveStatus cuts the header out between the first "[" and "trnName", dropping the 4
        // characters before it, and the route object out after "rakes:[ ", dropping the last 2.
        return "var _trainRunning = [{trainNo:\"" + train.no + "\",trainName:\"" + train.name + "\",\n\t\ttrnName:" + train.name
                + ",startDate:\"" + journeyDate + "\",rakes:[ {curStn:\"" + curStn + "\",stations:["
                + String.join(",", stations) + "]}]}";
    }

    private static long dayStart(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}
