/*
 * Turns tribe, unit and building events into JSON bodies with Jackson and posts them to the
 * interface server through sendPost. Every public method catches any exception, prints the stack
 * trace and a short message, and returns normally, so a failed notification never stops the
 * caller. The only shared state is the server base address, which is prepended to each path from
 * Constants.ApiPaths.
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Class to send HTTP post requests to interface.
 */
public class InterfaceAPIUtils {

    /**
     * Base address that each endpoint path is appended to when a request URL is built.
     */
    private static String INTERFACE_SERVER = "http://localhost:3000";

    /**
     * Informs interface of the start of the game
     * @param tribeList
     */
    public static void startGame(List<Tribe> tribeList) {
        // Players are identified by each tribe's AID local name, in the order of the given list.
        List<String> playerNames = tribeList.stream()
                .map(t -> t.getAID().getLocalName()).collect(Collectors.toList());
        try {
            // Read json
            String fileContents = new String(
                    Files.readAllBytes(Paths.get(Constants.MAP_FILENAME)));
            ObjectMapper mapper = new ObjectMapper();
            // The map is parsed into a tree so that it is embedded as nested JSON rather than as a
            // quoted string.
            JsonNode mapInfo = mapper.readValue(fileContents, JsonNode.class);

            Map<String,Object> jsonMap = new HashMap<>();
            jsonMap.put("players", playerNames);
            jsonMap.put("map", mapInfo);

            String params = null;
            // The body is a JSON object with keys "players" and "map"; HashMap gives no fixed key
            // order.
            params = mapper.writeValueAsString(jsonMap);

            sendPost(INTERFACE_SERVER + Constants.ApiPaths.START_GAME, params);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("API: Game Started could not be sent");
        }

    }

    /**
     * Inform interface about the creation of unit
     * @param unit
     */
    public static void createUnit(Unit unit) {

        Map<String,Object> jsonMap = new HashMap<>();
        jsonMap.put("player_id", unit.getTribe().getLocalName());
        jsonMap.put("agent_id", unit.getAID().getLocalName());
        // The tile is a new Position built from the x and y of the unit's current cell.
        jsonMap.put("tile", new Position(unit.getCell().getX(), unit.getCell().getY()));
        ObjectMapper mapper = new ObjectMapper();

        String params = null;
        try {
            // Jackson writes the bytes as UTF-8, so decoding them with UTF-8 yields the same text
            // that writeValueAsString would produce.
            byte[] paramsByte = mapper.writeValueAsBytes(jsonMap);
            params = new String(paramsByte, StandardCharsets.UTF_8);
            sendPost(INTERFACE_SERVER + Constants.ApiPaths.CREATE_AGENT, params);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("API: Create unit could not be sent");
        }
    }

    /**
     * Informs interface of the movement of unit
     * @param unit
     */
    public static void moveUnit(Unit unit) {

        Map<String,Object> jsonMap = new HashMap<>();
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

    /**
     * Informs interface of the creation of buildings
     * @param unit
     * @param buildingType
     */
    public static void createBuilding(Unit unit, BuildingType buildingType) {

        Map<String,Object> jsonMap = new HashMap<>();
        jsonMap.put("agent_id", unit.getAID().getLocalName());
        // Only the unit's agent id and the building type name are sent; the position is left to
        // the interface.
        jsonMap.put("type", buildingType.getName());
        ObjectMapper mapper = new ObjectMapper();

        String params = null;
        try {
            params = mapper.writeValueAsString(jsonMap);
            sendPost(INTERFACE_SERVER + Constants.ApiPaths.CREATE_BUILDING, params);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("API: Create building could not be sent");
        }
    }


    /**
     * Helper post send for different endpoints
     * @param url
     * @param parameters
     * @throws Exception
     */
    private static void sendPost(String url, String parameters) throws Exception {

        URL obj = new URL(url);
        // openConnection does not contact the server yet; the connection is made when the output
        // stream is requested.
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        //add request header
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");


        // Send post request
        con.setDoOutput(true);
        try(OutputStream os = con.getOutputStream()) {
            // The body is encoded as UTF-8 to match the JSON content type.
            byte[] input = parameters.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        // getResponseCode completes the request and blocks until the status line arrives; the
        // later call reuses that status.
        int responseCode = con.getResponseCode();
        System.out.println("Response of 'POST' request to URL : " + url+" ["+responseCode+"]");
        System.out.println("Post parameters : " + parameters);
        // Error statuses have no readable input stream, so read the error stream instead

        InputStream inputStream = (con.getResponseCode() < 400)
                ? con.getInputStream() : con.getErrorStream();
        // An error status with no body has no error stream.
        if (inputStream == null) {
            // An error status with no body leaves nothing to read, so the method ends after
            // logging the status.
            return;
        }
        // The reader decodes with the platform default charset, and readLine drops line breaks, so
        // the printed response is joined into one line.
        BufferedReader in = new BufferedReader(
                new InputStreamReader(inputStream));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        //print result
        System.out.println("ResponseText: " + response.toString());

    }

    /**
     * Two-space indentation with line-feed breaks is applied to both arrays and objects.
     */
    private static DefaultPrettyPrinter getPrinter() {
        DefaultPrettyPrinter printer = new DefaultPrettyPrinter();
        DefaultPrettyPrinter.Indenter indenter = new DefaultIndenter("  ", "\n");
        printer.indentArraysWith(indenter);
        printer.indentObjectsWith(indenter);
        return printer;
    }



}
