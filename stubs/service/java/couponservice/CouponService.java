/*
 * Stand-in for the coupon web service: the app's ASP.NET SOAP service (namespace
 * http://tempuri.org/, path /LantaLin.asmx) can't be had here, so this small HTTP server does its
 * work from the plain data file coupons.json beside it. Each method answers one string of JSON
 * text, as the real service does; it also serves the store logos under /logos/. Tests and the start
 * command run it in-process on a loopback port, and start() points the app's fixed URLs at it
 * through the http.proxyHost / http.proxyPort settings. See README.md, "Stand-ins".
 */
package couponservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CouponService {
    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static CouponService running;

    private final HttpServer server;
    private final Map<Integer, JSONObject> cities = new HashMap<>();
    private final Map<Integer, JSONObject> stores = new TreeMap<>();
    private final List<JSONObject> outlets = new ArrayList<>();
    /** The coupons, newest first; a test may add its own. */
    public final List<JSONObject> coupons = new ArrayList<>();
    /** The SOAP calls so far, in order, each as its method and parameters: M{CityID=1, PageNo=20}. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the service once, and points plain-http requests at it on every call. */
    public static synchronized CouponService start() throws IOException {
        if (running == null) {
            running = new CouponService();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(running.server.getAddress().getPort()));
        return running;
    }

    private CouponService() throws IOException {
        try {
            JSONObject data = new JSONObject(new String(read(resource("coupons.json")), StandardCharsets.UTF_8));
            for (JSONObject city : objects(data.getJSONArray("cities"))) {
                cities.put(city.getInt("CityID"), city);
            }
            for (JSONObject store : objects(data.getJSONArray("stores"))) {
                stores.put(store.getInt("StoreID"), store);
            }
            outlets.addAll(objects(data.getJSONArray("outlets")));
            coupons.addAll(objects(data.getJSONArray("coupons")));
        } catch (JSONException e) {
            throw new IOException("coupons.json is not valid", e);
        }
        coupons.sort((a, b) -> b.optString("CouponDate").compareTo(a.optString("CouponDate")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/LantaLin.asmx", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                soap(exchange);
            }
        });
        server.createContext("/logos/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                InputStream logo = resource(exchange.getRequestURI().getPath().substring(1));
                send(exchange, logo == null ? 404 : 200, "image/png", logo == null ? new byte[0] : read(logo));
            }
        });
        server.start();
    }

    private void soap(HttpExchange exchange) throws IOException {
        String method = null;
        String reply;
        int status = 200;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xp = factory.newPullParser();
            xp.setInput(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            while (xp.next() != XmlPullParser.START_TAG || !"Body".equals(xp.getName())) {
                if (xp.getEventType() == XmlPullParser.END_DOCUMENT) {
                    throw new IllegalArgumentException("No SOAP Body");
                }
            }
            xp.nextTag();
            method = xp.getName();
            Map<String, String> parameters = new HashMap<>();
            while (xp.nextTag() == XmlPullParser.START_TAG) {
                String name = xp.getName();
                boolean nil = "true".equals(xp.getAttributeValue(XSI, "nil"));
                String value = xp.nextText();
                if (!nil) {
                    parameters.put(name, value.trim());
                }
            }
            calls.add(method + new TreeMap<>(parameters));
            String json = answer(method, parameters);
            reply = "<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>"
                    + escape(json) + "</" + method + "Result></" + method + "Response>";
        } catch (Exception e) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + escape(method + ": " + e) + "</faultstring></soap:Fault>";
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + reply + "</soap:Body></soap:Envelope>";
        send(exchange, status, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
    }

    private String answer(String method, Map<String, String> p) throws JSONException {
        switch (method) {
            case "MST_CouponsforHome":
                return coupons(null, null, 10).toString();
            case "MST_CouponsforHomeByPageNo":
                return coupons(null, null, number(p, "PageNo")).toString();
            case "MST_CouponsByCityID":
                return coupons(id(p, "CityID"), null, 10).toString();
            case "MST_CouponsByCityIDPageNo":
                return coupons(id(p, "CityID"), null, number(p, "PageNo")).toString();
            case "MST_CouponsByCityIDOnline":
                return coupons(id(p, "CityID"), true, 10).toString();
            case "MST_CouponsByCityIDOnlineByPageNo":
                return coupons(id(p, "CityID"), true, number(p, "PageNo")).toString();
            case "MST_CouponsByCityIDLocal":
                return coupons(id(p, "CityID"), false, 10).toString();
            case "MST_CouponsByCityIDLocalByPageNo":
                return coupons(id(p, "CityID"), false, number(p, "PageNo")).toString();
            case "MST_CouponsByCouponID":
                return coupon(id(p, "CouponID")).toString();
            case "MST_CouponStoresByCityID":
                return storesInCity(id(p, "CityID")).toString();
            case "MST_CouponStoresByStoreID":
                return outlets(id(p, "StoreID"), id(p, "CityID")).toString();
            default:
                throw new IllegalArgumentException("Unknown method");
        }
    }

    /** The first rows coupons, newest first, of one city (all cities for null), online or local only. */
    private JSONArray coupons(Integer cityId, Boolean online, int rows) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject coupon : coupons) {
            JSONObject store = stores.get(coupon.getInt("StoreID"));
            if (list.length() < rows && (cityId == null || cityId == coupon.getInt("CityID"))
                    && (online == null || online == store.getBoolean("Online"))) {
                list.put(row(coupon, store));
            }
        }
        return list;
    }

    private JSONObject row(JSONObject coupon, JSONObject store) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : new String[] {"CouponID", "CouponTitle", "CouponCode", "CouponDate",
                "IsDineIn", "IsDelivery", "IsTakeAway"}) {
            row.putOpt(key, coupon.opt(key));
        }
        row.put("StoreLogoPath", store.getString("StoreLogoPath"));
        row.put("Store", store.getString("Store"));
        row.put("CityName", "City : " + cities.get(coupon.getInt("CityID")).getString("CityName"));
        return row;
    }

    private JSONArray coupon(int couponId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject coupon : coupons) {
            if (coupon.getInt("CouponID") == couponId) {
                JSONObject store = stores.get(coupon.getInt("StoreID"));
                int cityId = coupon.getInt("CityID");
                String city = cities.get(cityId).getString("CityName");
                int count = outlets(store.getInt("StoreID"), cityId).length();
                long days = ChronoUnit.DAYS.between(
                        LocalDateTime.parse(coupon.getString("CouponDate")).toLocalDate(), LocalDate.now());
                JSONObject row = row(coupon, store);
                row.put("CouponDetails", coupon.getString("CouponDetails"));
                row.put("DaysAgo", days + " days ago");
                row.put("StoreID", store.getInt("StoreID"));
                row.put("StoreName", store.getString("StoreName"));
                row.put("CityID", cityId);
                row.put("StoreCount", String.valueOf(count));
                row.put("StoresCityWise", count + " Stores in " + city);
                row.put("CityWiseStore", "All Stores in " + city);
                list.put(row);
            }
        }
        return list;
    }

    /** One row per store that has outlets in the city. */
    private JSONArray storesInCity(int cityId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject store : stores.values()) {
            int count = outlets(store.getInt("StoreID"), cityId).length();
            if (count > 0) {
                JSONObject row = new JSONObject();
                for (String key : new String[] {"StoreID", "StoreName", "StoreLogoPath", "Website",
                        "CustomerCareNumber", "Store"}) {
                    row.put(key, store.get(key));
                }
                row.put("StoreCount", String.valueOf(count));
                list.put(row);
            }
        }
        return list;
    }

    private JSONArray outlets(int storeId, int cityId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject outlet : outlets) {
            if (outlet.getInt("StoreID") == storeId && outlet.getInt("CityID") == cityId) {
                JSONObject store = stores.get(storeId);
                JSONObject row = new JSONObject();
                row.put("StoreName", outlet.getString("StoreName"));
                row.put("Website", store.getString("Website"));
                row.put("CustomerCareNumber", outlet.getString("CustomerCareNumber"));
                row.put("StoreLogoPath", store.getString("StoreLogoPath"));
                list.put(row);
            }
        }
        return list;
    }

    /** An id parameter; a nil or missing one matches no rows. */
    private static int id(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? -1 : Integer.parseInt(value);
    }

    private static int number(Map<String, String> p, String name) {
        return Integer.parseInt(p.get(name));
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static InputStream resource(String name) {
        return CouponService.class.getResourceAsStream(name);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
