/*
 * A stand-in for the Bingo game's server, which is not part of this repository: the HTTP protocol
 * the game speaks (Bingo, BingoCanvas, ChatController), answered from plain rules and state held in
 * memory, so that every multiplayer job can run on this machine.
 *
 * Start: java stubs/BingoServer.java [port]   (8080 by default; Bingo.jad's Server-URL points there)
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BingoServer implements HttpHandler {
    /** Milliseconds: the chat's poll delay; the game polls every three times this. */
    static final int PACE = 1000;

    static class Room {
        /** The running game's balls, comma-separated; null while none runs. */
        String balls;
        String winner;
        /** Whether a join has returned the winner since the last game ended. */
        boolean winnerTold;
        List<String> winners = new ArrayList<>();
        /** Message i has id i + 1. */
        List<String> chat = new ArrayList<>();
    }

    /** Each logged-in player and the room last seen in ("" before any). */
    private final Map<String, String> players = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();

    public BingoServer() {
        for (String name : new String[] {"Lobby", "Fast lane", "Night owls"})
            rooms.put(name, new Room());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Bingo stand-in server at http://localhost:" + port + "/servlet/BingoServlet");
    }

    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/servlet/BingoServlet", new BingoServer());
        server.start();
        return server;
    }

    /** Reads the fields written with writeUTF, answers one value a line. */
    public void handle(HttpExchange exchange) throws IOException {
        List<String> fields = new ArrayList<>();
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        try {
            while (true)
                fields.add(in.readUTF());
        } catch (EOFException end) {
        }
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        try {
            StringBuilder reply = new StringBuilder();
            for (String line : answer(query.substring(query.indexOf('=') + 1), fields))
                reply.append(line).append('\n');
            byte[] body = reply.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } catch (RuntimeException wrong) {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    List<String> answer(String command, List<String> fields) {
        List<String> reply = new ArrayList<>();
        String name = fields.get(1);
        Room room = fields.size() > 2 ? rooms.get(fields.get(2)) : null;
        if (room != null && players.containsKey(name))
            players.put(name, fields.get(2));
        if (command.equals("l")) {
            String given = name;
            for (int n = 2; players.containsKey(given); n++)
                given = name + n;
            players.put(given, "");
            reply.add(given);
            for (String roomName : rooms.keySet())
                reply.add(roomName + " (" + Collections.frequency(players.values(), roomName) + ")");
        } else if (command.equals("lo")) {
            players.remove(name);
            reply.add("ok");
        } else if (command.equals("w")) {
            reply.addAll(room.winners);
        } else if (command.equals("j")) {
            reply.add(Integer.toString(PACE));
            if (room.balls == null && (room.winner == null || room.winnerTold)) {
                List<Integer> balls = new ArrayList<>();
                for (int i = 1; i <= 75; i++)
                    balls.add(i);
                Collections.shuffle(balls);
                room.balls = balls.toString().replace(" ", "").replace("[", "").replace("]", "");
            }
            if (room.balls == null)
                room.winnerTold = true;
            reply.add(room.balls != null ? room.balls : room.winner);
        } else if (command.equals("s")) {
            reply.add(room.balls != null || room.winner == null ? "ok" : room.winner);
        } else if (command.equals("b")) {
            if (room.balls != null) {
                room.balls = null;
                room.winner = name;
                room.winnerTold = false;
                room.winners.add(name);
            }
            reply.add("ok");
        } else if (command.equals("c")) {
            if (fields.size() > 4)
                room.chat.add(name + ": " + fields.get(4).replace('\n', ' '));
            reply.add(Integer.toString(PACE));
            for (int id = room.chat.size(); id > Integer.parseInt(fields.get(3)); id--)
                reply.add(id + " " + room.chat.get(id - 1));
        } else
            throw new IllegalArgumentException(command);
        return reply;
    }
}
