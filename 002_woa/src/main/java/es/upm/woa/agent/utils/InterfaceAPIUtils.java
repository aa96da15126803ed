/*
 * Reports game events to an HTTP interface server. Each public method builds a small map of
 * fields, serializes it to JSON with Jackson and passes it, with a Constants.ApiPaths suffix, to
 * sendPost. Every failure is caught inside the public method and printed, so callers never receive
 * an exception. The only shared state is serverNotFound, which makes a refused connection print
 * its message once; later refused posts return silently.
 */
package es.upm.woa.agent.utils;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import es.upm.woa.object.Position;
import es.upm.woa.object.Tribe;
import es.upm.woa.object.Unit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class InterfaceAPIUtils {


    /**
     * Set on the first ConnectException and never reset, so only that first failure logs the
     * server address and stack trace.
     */
    private static boolean serverNotFound = false;

    /**
     * Base address that every ApiPaths suffix is appended to; because it is public and not final,
     * it can be pointed elsewhere before any post.
     */
    public static String INTERFACE_SERVER = "http://localhost:3000";


    public static void startGame(List<Tribe> tribeList) {

        // Players are listed by each tribe agent's local name, in the order of the given list.
        List<String> playerNames = tribeList.stream().map(t -> t.getAID().getLocalName()).collect(Collectors.toList());

        try {

            // Reads the whole map file with the platform default charset; if the file is missing,
            // the exception is caught below and no start request is sent.
            String fileContents = new String(Files.readAllBytes(Paths.get(Constants.MAP_FILENAME)));
            ObjectMapper mapper = new ObjectMapper();
            // Parsed into a JsonNode tree so the map is embedded in the request as a nested JSON
            // object rather than as an escaped string.
            JsonNode mapInfo = mapper.readValue(fileContents, JsonNode.class);

            Map<String, Object> jsonMap = new HashMap<>();

            jsonMap.put("players", playerNames);
            jsonMap.put("map",     mapInfo);

            String params = null;

            params = mapper.writeValueAsString(jsonMap);

            sendPost(INTERFACE_SERVER + Constants.ApiPaths.START_GAME, params);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("API: Game Started could not be sent");
        }


    }


    public static void createUnit(Unit unit) {


        Map<String, Object> jsonMap = new HashMap<>();

        jsonMap.put("player_id", unit.getTribe().getLocalName());
        jsonMap.put("agent_id", unit.getAID().getLocalName());
        // Only the cell's X and Y are copied into a new Position, so the tile field carries
        // coordinates rather than the cell object.
        jsonMap.put("tile", new Position(unit.getCell().getX(), unit.getCell().getY()));


        ObjectMapper mapper = new ObjectMapper();
        String params = null;

        try {
            // Jackson writes bytes as UTF-8, so decoding them as UTF-8 gives the same text that
            // writeValueAsString would.
            byte[] paramsByte = mapper.writeValueAsBytes(jsonMap);
            params = new String(paramsByte, StandardCharsets.UTF_8);

            sendPost(INTERFACE_SERVER + Constants.ApiPaths.CREATE_AGENT, params);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("API: Create unit could not be sent");
        }


    }


    public static void moveUnit(Unit unit) {


        Map<String, Object> jsonMap = new HashMap<>();

        jsonMap.put("agent_id", unit.getAID().getLocalName());
        jsonMap.put("tile", new Position(unit.getCell().getX(), unit.getCell().getY()));

        ObjectMapper mapper = new ObjectMapper();

        String params = null;

        try {

            params = mapper.writeValueAsString(jsonMap);

            sendPost(INTERFACE_SERVER + Constants.ApiPaths.MOVE_AGENT, params);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("API: Move unit could not be sent");
        }


    }

    public static void endOfGame() {


        // An empty map serializes to {}, so the end-of-game request has no fields.
        Map<String, Object> jsonMap = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();

        String params = null;

        try {

            params = mapper.writeValueAsString(jsonMap);

            sendPost(INTERFACE_SERVER + Constants.ApiPaths.END_GAME, params);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("API: Move unit could not be sent");
        }


    }


    public static void createBuilding(Unit unit, BuildingType buildingType) {


        Map<String, Object> jsonMap = new HashMap<>();

        jsonMap.put("agent_id", unit.getAID().getLocalName());
        jsonMap.put("type", buildingType.getName());

        ObjectMapper mapper = new ObjectMapper();

        String params = null;

        try {

            params = mapper.writeValueAsString(jsonMap);

            sendPost(INTERFACE_SERVER + Constants.ApiPaths.CREATE_BUILDING, params);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("API: Move unit could not be sent");
        }


    }



    public static void startExploit(Unit unit) {


            Map<String, Object> jsonMap = new HashMap<>();

            jsonMap.put("agent_id", unit.getAID().getLocalName());
            // The action type is always the literal exploit, sent to the start-action path with no
            // tile or resource attached.
            jsonMap.put("type", "exploit");

            ObjectMapper mapper = new ObjectMapper();

            String params = null;

            try {

                params = mapper.writeValueAsString(jsonMap);

                sendPost(INTERFACE_SERVER + Constants.ApiPaths.START_ACTION, params);

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("API: Move unit could not be sent");
            }


        }




    public static void gainResource(Unit unit , Tribe tribe , String resourceName, int amount) {


        Map<String, Object> jsonMap = new HashMap<>();

        // Here player_id is the tribe's team number, while createUnit sends the tribe's local name
        // under the same key.
        jsonMap.put("player_id", tribe.getTeamNumber());
        jsonMap.put("agent_id", unit.getAID().getLocalName());
        jsonMap.put("resource", resourceName);
        jsonMap.put("amount", amount);

        ObjectMapper mapper = new ObjectMapper();

        String params = null;

        try {

            params = mapper.writeValueAsString(jsonMap);

            sendPost(INTERFACE_SERVER + Constants.ApiPaths.GAIN_RESOURCE, params);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("API: Move unit could not be sent");
        }


    }

    /**
     * Sends the same four fields as gainResource; only the path differs.
     */
    public static void loseResource(Unit unit , Tribe tribe , String resourceName, int amount) {


        Map<String, Object> jsonMap = new HashMap<>();

        jsonMap.put("player_id", tribe.getTeamNumber());
        jsonMap.put("agent_id", unit.getAID().getLocalName());
        jsonMap.put("resource", resourceName);
        jsonMap.put("amount", amount);

        ObjectMapper mapper = new ObjectMapper();

        String params = null;

        try {

            params = mapper.writeValueAsString(jsonMap);

            sendPost(INTERFACE_SERVER + Constants.ApiPaths.LOST_RESOURCE, params);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("API: Move unit could not be sent");
        }


    }


    /**
     * Posts a JSON body and prints the status and the response text to standard output. A
     * ConnectException is handled here and returns quietly; any other exception reaches the
     * calling method's catch block.
     */
    private static void sendPost(String url, String parameters) throws Exception {

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        //add reuqest header
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");

        // For POST only - START
        con.setDoOutput(true);

        // It stays -1 only when the catch block returns, so the status printed afterwards is
        // always a real response code.
        int responseCode = -1;

        try {
            // The status is read inside this block so that a refused connection raised there is
            // also caught by the ConnectException handler. HttpURLConnection keeps the code, so
            // the later getResponseCode call does not send the request again.
            try(OutputStream os = con.getOutputStream()) {
                byte[] input = parameters.getBytes("utf-8");
                os.write(input, 0, input.length);

                responseCode = con.getResponseCode();
            }

        }catch (ConnectException ex){
            if(!serverNotFound) {
                System.out.println("Could not find server at location:"+ INTERFACE_SERVER+ "\n");
                ex.printStackTrace();
                serverNotFound = true;
            }
            return;
        }
        // For POST only - END


        System.out.println("Response of 'POST' request to URL : " + url + " [" + responseCode +"]");
        System.out.println("Post parameters : " + parameters);

        InputStream inputStream;
        // For codes of 400 and above, getInputStream throws, so the error stream is read instead;
        // the body is printed in both cases.
        if (con.getResponseCode()<400){ inputStream = con.getInputStream(); }
        else{inputStream = con.getErrorStream(); }
        // An error status with no body has no error stream.
        if (inputStream == null) { return; }

        StringBuffer response = new StringBuffer();
        String inputLine;

        // Lines are joined without separators, so a multi-line response prints as one line.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        }

        //print result
        System.out.println("ResponseText: " + response.toString());

    }


    /**
     * Indents both arrays and objects two spaces per level with newline breaks, whereas Jackson's
     * default printer keeps arrays on one line.
     */
    private static DefaultPrettyPrinter getPrinter() {
        DefaultPrettyPrinter printer = new DefaultPrettyPrinter();
        DefaultPrettyPrinter.Indenter indenter = new DefaultIndenter("  ", "\n");
        printer.indentArraysWith(indenter);
        printer.indentObjectsWith(indenter);
        return printer;
    }



}
